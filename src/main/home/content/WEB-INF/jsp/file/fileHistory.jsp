<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>History of <c:out value="${p.fpath}"/></title></head>
<body>
<h1>History of <c:out value="${p.fpath}"/></h1>
<table>
<tr><th>revname</th><td><c:out value="${p.revname}"/></td></tr>
<tr><th>r1</th><td><c:out value="${p.r1}"/></td></tr>
<tr><th>r2</th><td><c:out value="${p.r2}"/></td></tr>
</table>
<ul><c:forEach var="r" items="${p.hist.revisionsSorted}"><li><c:out value="${r.revision}"/> <c:out value="${r.author}"/> <c:out value="${r.comment}"/></li></c:forEach></ul>
</body></html>
