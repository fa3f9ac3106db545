<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Project <c:out value="${project.projKey}"/></title></head>
<body>
<h1>Project <c:out value="${project.projKey}"/></h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>name</th><td><c:out value="${project.name}"/></td></tr>
<tr><th>loc</th><td><c:out value="${loc}"/></td></tr>
<tr><th>view</th><td><c:out value="${view}"/></td></tr>
</table>
<ul><c:forEach var="cr" items="${paths}"><li><c:out value="${cr}"/></li></c:forEach></ul>
</body></html>
