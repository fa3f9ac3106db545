<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Deleted</title></head>
<body>
<h1>Deleted</h1>
<p><c:out value="${p.fileRevision.path}"/> was deleted in revision <c:out value="${p.fileRevision.revision}"/>.</p>
</body></html>
