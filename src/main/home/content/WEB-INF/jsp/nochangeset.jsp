<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>No such changeset</title></head>
<body>
<h1>No such changeset</h1>
<ul><c:forEach var="id" items="${p.similarChangeSetIds}"><li><c:out value="${id}"/></li></c:forEach></ul>
</body></html>
