<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Send a test email</title></head>
<body>
<h1>Send a test email</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/sendTestEmail.do">
<p>To <input name="to" value="<c:out value='${to}'/>"/> From <input name="from" value="<c:out value='${from}'/>"/></p>
<p>Subject <input name="subject" value="<c:out value='${subject}'/>"/></p>
<p><textarea name="message"><c:out value="${message}"/></textarea></p>
<input type="submit" value="Send"/>
</form>
<div class="log">${maillog}</div>
</body></html>
