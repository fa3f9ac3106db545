<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${p.committer}"/></title></head>
<body>
<h1><c:out value="${p.committer}"/></h1>
<table>
<tr><th>popupSummaryData</th><td><c:out value="${p.popupSummaryData}"/></td></tr>
</table>
</body></html>
