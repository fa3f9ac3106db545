<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Search <c:out value="${p.fpath}"/></title></head>
<body>
<h1>Search <c:out value="${p.fpath}"/></h1>
<table>
<tr><th>qlStr</th><td><c:out value="${p.qlStr}"/></td></tr>
<tr><th>advanced</th><td><c:out value="${p.advanced}"/></td></tr>
<tr><th>path</th><td><c:out value="${p.path}"/></td></tr>
<tr><th>url</th><td><c:out value="${p.results.url}"/></td></tr>
</table>
<c:forEach var="e" items="${p.errors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<form method="get"><input name="ql" value="<c:out value='${p.qlStr}'/>"/><input type="submit" value="Search"/></form>
</body></html>
