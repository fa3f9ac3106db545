<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Repository not running</title></head>
<body>
<h1>Repository not running</h1>
<p>This repository is not running.</p>
</body></html>
