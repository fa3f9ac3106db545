<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Sign up</title></head>
<body>
<h1>Sign up</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/login/signup.do">
<p>Username <input name="username" value="<c:out value='${username}'/>"/></p>
<p>Display name <input name="displayName" value="<c:out value='${displayName}'/>"/></p>
<p>Email <input name="email" value="<c:out value='${email}'/>"/></p>
<p>Password <input type="password" name="password1"/> Confirm <input type="password" name="password2"/></p>
<input type="hidden" name="captchaid" value="<c:out value='${captchaid}'/>"/>
<c:if test="${not empty captchaid}"><p><img src="${pageContext.request.contextPath}/login?captcha=<c:out value='${captchaid}'/>"/> <input name="captchaResponse"/></p></c:if>
<input type="submit" value="Sign up"/>
</form>
</body></html>
