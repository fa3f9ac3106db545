<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>SMTP settings</title></head>
<body>
<h1>SMTP settings</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>smtp</th><td><c:out value="${smtp}"/></td></tr>
<tr><th>debug</th><td><c:out value="${debug}"/></td></tr>
</table>
<form method="post" action="${pageContext.request.contextPath}/admin/editSmtpConfig-deleteConfig.do"><input type="submit" value="Delete"/></form>
</body></html>
