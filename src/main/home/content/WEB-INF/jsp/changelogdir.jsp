<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Changelog <c:out value="${p.fpath}"/></title></head>
<body>
<h1>Changelog <c:out value="${p.fpath}"/></h1>
<table>
<tr><th>repname</th><td><c:out value="${p.repname}"/></td></tr>
<tr><th>path</th><td><c:out value="${p.path}"/></td></tr>
<tr><th>commitsThisWeek</th><td><c:out value="${p.commitsThisWeek}"/></td></tr>
<tr><th>lastCommit</th><td><c:out value="${p.lastCommit}"/></td></tr>
<tr><th>linesAddedThisWeek</th><td><c:out value="${p.linesAddedThisWeek}"/></td></tr>
<tr><th>totalLoc</th><td><c:out value="${p.totalLoc}"/></td></tr>
<tr><th>view</th><td><c:out value="${p.view}"/></td></tr>
</table>
<jsp:include page="/WEB-INF/jsp/activitystreamAjax.jsp"/>
</body></html>
