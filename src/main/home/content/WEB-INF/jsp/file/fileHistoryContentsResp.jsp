<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>History of <c:out value="${p.fpath}"/></title></head>
<body>
<h1>History of <c:out value="${p.fpath}"/></h1>
<ul><c:forEach var="r" items="${p.minimalRevisionTableData}"><li><c:out value="${r.revision}"/> <c:out value="${r.author}"/></li></c:forEach></ul>
</body></html>
