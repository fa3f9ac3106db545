<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Not permitted</title></head>
<body>
<h1>Not permitted</h1>
<p>You do not have permission to change the files of review <c:out value="${permaId}"/>.</p>
</body></html>
