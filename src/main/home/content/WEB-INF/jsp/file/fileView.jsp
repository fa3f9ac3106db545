<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${p.fpath}"/></title></head>
<body>
<h1><c:out value="${p.fpath}"/></h1>
<table>
<tr><th>rev</th><td><c:out value="${p.rev}"/></td></tr>
<tr><th>revision</th><td><c:out value="${p.info.revision}"/></td></tr>
<tr><th>author</th><td><c:out value="${p.info.author}"/></td></tr>
<tr><th>comment</th><td><c:out value="${p.info.comment}"/></td></tr>
<tr><th>errorMessage</th><td><c:out value="${p.errorMessage}"/></td></tr>
<tr><th>earlierRev</th><td><c:out value="${p.earlierRev}"/></td></tr>
<tr><th>laterRev</th><td><c:out value="${p.laterRev}"/></td></tr>
<tr><th>syntaxname</th><td><c:out value="${p.syntaxname}"/></td></tr>
<tr><th>canAnnotate</th><td><c:out value="${p.canAnnotate}"/></td></tr>
<tr><th>viewDiff</th><td><c:out value="${p.viewDiff}"/></td></tr>
<tr><th>r1</th><td><c:out value="${p.r1}"/></td></tr>
<tr><th>r2</th><td><c:out value="${p.r2}"/></td></tr>
</table>
</body></html>
