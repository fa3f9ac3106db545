<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>EditBrowseAction</title></head>
<body>
<h1>EditBrowseAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>permaId</th><td><c:out value="${permaId}"/></td></tr>
<tr><th>review.name</th><td><c:out value="${review.name}"/></td></tr>
<tr><th>review.state.name</th><td><c:out value="${review.state.name}"/></td></tr>
<tr><th>editMode</th><td><c:out value="${editMode}"/></td></tr>
<tr><th>repositoryExplorer</th><td><c:out value="${repositoryExplorer}"/></td></tr>
<tr><th>dirTreeData</th><td><c:out value="${dirTreeData}"/></td></tr>
<tr><th>idsToRemove</th><td><ul><c:forEach var="i" items="${idsToRemove}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
</table>
</body></html>
