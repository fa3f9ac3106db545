<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>BaseDatabaseAction</title></head>
<body>
<h1>BaseDatabaseAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>builtInConfig</th><td><c:out value="${builtInConfig}"/></td></tr>
<tr><th>dbConfig</th><td><c:out value="${dbConfig}"/></td></tr>
<tr><th>dbTypes</th><td><c:out value="${dbTypes}"/></td></tr>
<tr><th>driverSources</th><td><c:out value="${driverSources}"/></td></tr>
<tr><th>builtIn</th><td><c:out value="${builtIn}"/></td></tr>
<tr><th>editMode</th><td><c:out value="${editMode}"/></td></tr>
</table>
</body></html>
