<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Server settings</title></head>
<body>
<h1>Server settings</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>http</th><td><c:out value="${http}"/></td></tr>
<tr><th>ssl</th><td><c:out value="${ssl}"/></td></tr>
<tr><th>webContext</th><td><c:out value="${webContext}"/></td></tr>
<tr><th>siteUrl</th><td><c:out value="${siteUrl}"/></td></tr>
<tr><th>timezone</th><td><c:out value="${timezone}"/></td></tr>
<tr><th>defaultTimezone</th><td><c:out value="${defaultTimezone}"/></td></tr>
<tr><th>debugMode</th><td><c:out value="${debugMode}"/></td></tr>
<tr><th>downloadPolicyDescription</th><td><c:out value="${downloadPolicyDescription}"/></td></tr>
<tr><th>updateLastChecked</th><td><c:out value="${updateLastChecked}"/></td></tr>
<tr><th>latestUpdate</th><td><c:out value="${latestUpdate.version}"/> <c:out value="${latestUpdate.url}"/></td></tr>
<tr><th>updateAvailable</th><td><c:out value="${updateAvailable}"/></td></tr>
</table>
<c:if test="${not empty checkNowError}"><p class="error"><c:out value="${checkNowError}"/><c:if test="${showProxyError}"> (the proxy refused the request)</c:if></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/admin/editServerSettings-checkNow.do"><input type="submit" value="Check for updates now"/></form>
</body></html>
