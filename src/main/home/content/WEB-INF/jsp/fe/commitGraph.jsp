<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Commit graph</title></head>
<body>
<h1>Commit graph <c:out value="${repoName}"/></h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<p>Default branch: <c:out value="${defaultBranchName}"/></p>
<ul class="branches">
<c:forEach var="b" items="${branches}"><li><c:out value="${b}"/></li></c:forEach>
</ul>
</body></html>
