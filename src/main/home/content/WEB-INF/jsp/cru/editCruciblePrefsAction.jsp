<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>EditCruciblePrefsAction</title></head>
<body>
<h1>EditCruciblePrefsAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>notifyStateChange</th><td><c:out value="${notifyStateChange}"/></td></tr>
<tr><th>notifyUncomplete</th><td><c:out value="${notifyUncomplete}"/></td></tr>
<tr><th>uncompleteOnDefect</th><td><c:out value="${uncompleteOnDefect}"/></td></tr>
<tr><th>uncompleteOnRevisionAdded</th><td><c:out value="${uncompleteOnRevisionAdded}"/></td></tr>
<tr><th>notifyComment</th><td><c:out value="${notifyComment}"/></td></tr>
<tr><th>notifyReply</th><td><c:out value="${notifyReply}"/></td></tr>
<tr><th>notifyGeneral</th><td><c:out value="${notifyGeneral}"/></td></tr>
<tr><th>notifyComplete</th><td><c:out value="${notifyComplete}"/></td></tr>
<tr><th>notifyMyActions</th><td><c:out value="${notifyMyActions}"/></td></tr>
<tr><th>email</th><td><c:out value="${email}"/></td></tr>
</table>
</body></html>
