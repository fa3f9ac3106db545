<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Administration log in</title></head>
<body>
<h1>Administration log in</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:if test="${not empty errormsg}"><p class="error"><c:out value="${errormsg}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/admin/login.do">
<input type="hidden" name="origUrl" value="<c:out value='${param.origUrl}'/>"/>
<p>Administration password <input type="password" name="adminPassword"/></p>
<input type="submit" value="Log in"/>
</form>
</body></html>
