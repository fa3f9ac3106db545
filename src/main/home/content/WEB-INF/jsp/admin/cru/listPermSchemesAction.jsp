<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>ListPermSchemesAction</title></head>
<body>
<h1>ListPermSchemesAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>permissionSchemes</th><td><ul><c:forEach var="i" items="${permissionSchemes}"><li class="scheme"><c:out value="${i.name}"/></li></c:forEach></ul></td></tr>
</table>
</body></html>
