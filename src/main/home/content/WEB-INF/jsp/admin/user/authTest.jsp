<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Test authentication</title></head>
<body>
<h1>Test authentication</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/authTest.do">
<p>Username <input name="username" value="<c:out value='${username}'/>"/> Password <input type="password" name="password"/> <input type="submit" value="Test"/></p>
</form>
<c:if test="${hasResults}">
<ul><c:forEach var="r" items="${results.results}"><li><c:out value="${r.success ? 'OK' : 'FAILED'}"/>: <c:out value="${r.message}"/></li></c:forEach></ul>
<div class="log">${results.debug}</div>
</c:if>
</body></html>
