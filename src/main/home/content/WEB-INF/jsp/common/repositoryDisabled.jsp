<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Repository disabled</title></head>
<body>
<h1>Repository disabled</h1>
<p>This repository is disabled.</p>
</body></html>
