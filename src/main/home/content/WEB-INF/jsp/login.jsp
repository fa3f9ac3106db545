<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<c:if test="${not empty p.errormsg}"><p class="error"><c:out value="${p.errormsg}"/></p></c:if>
<c:if test="${not empty errormsg}"><p class="error"><c:out value="${errormsg}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/login">
<p>Username <input name="username"/></p>
<p>Password <input type="password" name="password"/></p>
<c:if test="${not empty p.captchaId}"><p><img src="${pageContext.request.contextPath}/login?captcha=${p.captchaId}"/><input type="hidden" name="captchaId" value="${p.captchaId}"/><input name="captchaResponse"/></p></c:if>
<p><input type="checkbox" name="rememberme" value="yes"/> Remember me</p>
<input type="submit" value="Log in"/>
</form>
</body></html>
