<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Repository not supported</title></head>
<body>
<h1>Repository not supported</h1>
<p>Repository <c:out value="${repoName}"/> is a <c:out value="${scmType}"/> repository, which this page does not support.</p>
</body></html>
