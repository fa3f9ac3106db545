<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Line <c:out value="${line}"/> of <c:out value="${p.fpath}"/></title></head>
<body>
<h1>Line <c:out value="${line}"/> of <c:out value="${p.fpath}"/> revision <c:out value="${revision.revision}"/></h1>
<p>Last changed in revision <c:out value="${changedIn.revision}"/> by <c:out value="${changedIn.author}"/>
(line <c:out value="${changedLine}"/> there): <c:out value="${changedIn.comment}"/></p>
</body></html>
