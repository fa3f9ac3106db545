<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Repositories</title></head>
<body>
<h1>Repositories</h1>
<p><a href="${pageContext.request.contextPath}/fe/listRepositories.do">All repositories</a></p>
</body></html>
