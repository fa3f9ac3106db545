<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Setup</title></head>
<body>
<h1>Setup: administration password</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/setup/adminPassword.do">
<p>Administration password <input type="password" name="newpassword"/></p>
<p>Confirm <input type="password" name="newpasswordconfirm"/></p>
<input type="submit" value="Next"/>
</form>
</body></html>
