<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>MigrateDatabaseAction</title></head>
<body>
<h1>MigrateDatabaseAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>sourceDBControl</th><td><c:out value="${sourceDBControl}"/></td></tr>
<tr><th>targetDBControl</th><td><c:out value="${targetDBControl}"/></td></tr>
<tr><th>finished</th><td><c:out value="${finished}"/></td></tr>
<tr><th>failed</th><td><c:out value="${failed}"/></td></tr>
<tr><th>statusMessage</th><td><c:out value="${statusMessage}"/></td></tr>
</table>
</body></html>
