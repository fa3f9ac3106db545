<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>EditChangelogAction</title></head>
<body>
<h1>EditChangelogAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>permaId</th><td><c:out value="${permaId}"/></td></tr>
<tr><th>review.name</th><td><c:out value="${review.name}"/></td></tr>
<tr><th>review.state.name</th><td><c:out value="${review.state.name}"/></td></tr>
<tr><th>editMode</th><td><c:out value="${editMode}"/></td></tr>
<tr><th>jumptoid</th><td><c:out value="${jumptoid}"/></td></tr>
<tr><th>explorer</th><td><c:out value="${explorer}"/></td></tr>
<tr><th>recentChanges</th><td><c:out value="${recentChanges}"/></td></tr>
<tr><th>jumpToChangeSetNonexistent</th><td><c:out value="${jumpToChangeSetNonexistent}"/></td></tr>
<tr><th>jumpToChangeSetRepositoryIndexing</th><td><c:out value="${jumpToChangeSetRepositoryIndexing}"/></td></tr>
<tr><th>jumpToChangeSetPossiblyFiltered</th><td><c:out value="${jumpToChangeSetPossiblyFiltered}"/></td></tr>
</table>
</body></html>
