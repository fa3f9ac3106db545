<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${p.fpath}"/></title></head>
<body>
<h1><c:out value="${p.fpath}"/></h1>
<table>
<tr><th>repname</th><td><c:out value="${p.repname}"/></td></tr>
<tr><th>path</th><td><c:out value="${p.path}"/></td></tr>
<tr><th>wbSpec</th><td><c:out value="${p.wbSpec}"/></td></tr>
<tr><th>watching</th><td><c:out value="${p.watchParams.watching}"/></td></tr>
<tr><th>tarballEnabled</th><td><c:out value="${p.tarballEnabled}"/></td></tr>
<tr><th>rssFeedUrl</th><td><c:out value="${p.rssFeedUrl}"/></td></tr>
</table>
<ul>
<c:forEach var="f" items="${p.repositoryExplorer.files}">
<li><a href="${pageContext.request.contextPath}/browse/${p.repname}/${f.path}"><c:out value="${f.path}"/></a> <c:out value="${f.latestRevision.revision}"/></li>
</c:forEach>
</ul>
</body></html>
