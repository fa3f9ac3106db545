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
<c:if test="${not empty feUser}">
<h2>Dashboard of <c:out value="${feUser.displayName}"/></h2>
<p>Reviews to do: <c:out value="${reviewsToDo.totalReviews}"/></p>
<ul class="reviews"><c:forEach var="r" items="${reviewsToDo.reviews}"><li><c:out value="${r.permaIdAndName}"/> <c:out value="${r.state}"/></li></c:forEach></ul>
</c:if>
<c:if test="${not empty activityHandler}"><jsp:include page="/WEB-INF/jsp/activitystreamAjax.jsp"/></c:if>
</body></html>
