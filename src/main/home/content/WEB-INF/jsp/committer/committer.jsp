<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Committer <c:out value="${p.committer}"/></title></head>
<body>
<h1>Committer <c:out value="${p.committer}"/></h1>
<table>
<tr><th>repname</th><td><c:out value="${p.repname}"/></td></tr>
<tr><th>displayName</th><td><c:out value="${p.user.displayName}"/></td></tr>
<tr><th>totalCommits</th><td><c:out value="${p.totalCommits}"/></td></tr>
<tr><th>totalCommitsThisWeek</th><td><c:out value="${p.totalCommitsThisWeek}"/></td></tr>
<tr><th>loc</th><td><c:out value="${p.loc}"/></td></tr>
<tr><th>locThisWeek</th><td><c:out value="${p.locThisWeek}"/></td></tr>
<tr><th>totalFileRevisions</th><td><c:out value="${p.totalFileRevisions}"/></td></tr>
<tr><th>fileRevisionsThisWeek</th><td><c:out value="${p.fileRevisionsThisWeek}"/></td></tr>
<tr><th>dateFirstCommitted</th><td><c:out value="${p.dateFirstCommitted}"/></td></tr>
<tr><th>dateLastCommitted</th><td><c:out value="${p.dateLastCommitted}"/></td></tr>
</table>
</body></html>
