<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Change administration password</title></head>
<body>
<h1>Change administration password</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/changeAdminPassword.do">
<p>Current password <input type="password" name="password"/></p>
<p>New password <input type="password" name="newpassword"/></p>
<p>Confirm <input type="password" name="newpasswordconfirm"/></p>
<input type="submit" value="Save"/>
</form>
</body></html>
