<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Send a test email</title></head>
<body>
<h1>Send a test email</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>to</th><td><c:out value="${to}"/></td></tr>
<tr><th>from</th><td><c:out value="${from}"/></td></tr>
<tr><th>subject</th><td><c:out value="${subject}"/></td></tr>
<tr><th>message</th><td><c:out value="${message}"/></td></tr>
</table><pre><c:out value="${maillog}"/></pre>
</body></html>
