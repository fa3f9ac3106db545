<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Watches</title></head>
<body>
<h1>Watches</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/profile/editUserSettings-updateWatchSettings.do">
<p>Mail <select name="profile.watchMode"><option value="0" <c:if test="${profile.watchMode == 0}">selected</c:if>>as commits arrive</option><option value="1" <c:if test="${profile.watchMode != 0}">selected</c:if>>nightly</option></select>
<input type="submit" value="Save"/></p>
</form>
<table>
<c:forEach var="w" items="${watches}"><tr class="watch"><td><c:out value="${w.rep}"/></td><td><c:out value="${w.path}"/></td>
<td><form method="post" action="${pageContext.request.contextPath}/profile/editUserSettings-deleteWatch.do"><input type="hidden" name="watchID" value="${w.id}"/><input type="submit" value="Delete"/></form></td></tr>
</c:forEach></table>
</body></html>
