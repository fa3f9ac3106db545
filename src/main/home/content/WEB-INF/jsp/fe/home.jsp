<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${global.productName}"/></title></head>
<body>
<h1><c:out value="${global.productName}"/> <c:out value="${global.version}"/></h1>
<c:forEach var="m" items="${global.messages}"><p class="<c:out value='${m.warning ? "warning" : "message"}'/>"><c:out value="${m.text}"/></p></c:forEach>
<ul>
<li><a href="${pageContext.request.contextPath}/browse">Repositories</a></li>
<li><a href="${pageContext.request.contextPath}/project">Projects</a></li>
<li><a href="${pageContext.request.contextPath}/people">People</a></li>
<li><a href="${pageContext.request.contextPath}/changelog">Activity</a></li>
<li><a href="${pageContext.request.contextPath}/login">Log in</a></li>
<li><a href="${pageContext.request.contextPath}/admin/systemInfo-default.do">Administration</a></li>
</ul>
</body></html>
