<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Project content roots</title></head>
<body>
<h1>Project content roots</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<table>
<tr><th>project</th><td><c:out value="${project}"/></td></tr>
<tr><th>rep</th><td><c:out value="${rep}"/></td></tr>
<tr><th>path</th><td><c:out value="${path}"/></td></tr>
<tr><th>wholeRep</th><td><c:out value="${wholeRep}"/></td></tr>
</table>
<ul><c:forEach var="cr" items="${contentRoots}"><li class="root"><c:out value="${cr.repName}"/>:<c:out value="${cr.path}"/></li></c:forEach></ul>
</body></html>
