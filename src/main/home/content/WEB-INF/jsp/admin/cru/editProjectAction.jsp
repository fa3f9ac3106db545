<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>EditProjectAction</title></head>
<body>
<h1>EditProjectAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>id</th><td><c:out value="${id}"/></td></tr>
<tr><th>projectData</th><td><c:out value="${projectData.key}"/>: <c:out value="${projectData.name}"/></td></tr>
</table>
</body></html>
