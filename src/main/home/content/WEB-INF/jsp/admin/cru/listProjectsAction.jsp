<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>ListProjectsAction</title></head>
<body>
<h1>ListProjectsAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>projects</th><td><ul><c:forEach var="i" items="${projects}"><li class="project"><c:out value="${i.data.key}"/>: <c:out value="${i.data.name}"/></li></c:forEach></ul></td></tr>
</table>
</body></html>
