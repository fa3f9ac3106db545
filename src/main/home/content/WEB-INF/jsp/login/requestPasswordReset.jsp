<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Reset your password</title></head>
<body>
<h1>Reset your password</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/login/requestPasswordReset.do">
<p>Username or email <input name="usernameOrEmail" value="<c:out value='${usernameOrEmail}'/>"/></p>
<input type="hidden" name="captchaId" value="<c:out value='${captchaId}'/>"/>
<c:if test="${not empty captchaId}"><p><img src="${pageContext.request.contextPath}/login?captcha=<c:out value='${captchaId}'/>"/> <input name="captchaResponse"/></p></c:if>
<input type="submit" value="Send"/>
</form>
</body></html>
