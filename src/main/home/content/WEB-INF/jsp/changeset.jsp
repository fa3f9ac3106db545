<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Changeset <c:out value="${p.changeset.changeset.displayId}"/></title></head>
<body>
<h1>Changeset <c:out value="${p.changeset.changeset.displayId}"/></h1>
<table>
<tr><th>repname</th><td><c:out value="${p.repname}"/></td></tr>
<tr><th>author</th><td><c:out value="${p.changeset.changeset.author}"/></td></tr>
<tr><th>comment</th><td><c:out value="${p.changeset.changeset.comment}"/></td></tr>
<tr><th>displayId</th><td><c:out value="${p.previousChangeSet.displayId}"/></td></tr>
<tr><th>displayId</th><td><c:out value="${p.nextChangeSet.displayId}"/></td></tr>
</table>
<ul class="files">
<c:forEach var="r" items="${changesetPage.changesetRevisions}">
<li><a href="${pageContext.request.contextPath}/browse/${p.repname}/${r.revision.path}?r=${r.revision.revision}"><c:out value="${r.revision.path}"/></a> <c:out value="${r.revision.revision}"/></li>
</c:forEach>
</ul>
</body></html>
