<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>LDAP authentication</title></head>
<body>
<h1>LDAP authentication</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editLDAP.do">
<p>URL <input name="ldap.url" value="<c:out value='${ldap.url}'/>"/></p>
<p>Base DN <input name="ldap.baseDn" value="<c:out value='${ldap.baseDn}'/>"/></p>
<p>User filter <input name="ldap.filter" value="<c:out value='${ldap.filter}'/>"/></p>
<p>UID attribute <input name="ldap.uidAttr" value="<c:out value='${ldap.uidAttr}'/>"/></p>
<p>Email attribute <input name="ldap.emailAttr" value="<c:out value='${ldap.emailAttr}'/>"/></p>
<p>Display name attribute <input name="ldap.displaynameAttr" value="<c:out value='${ldap.displaynameAttr}'/>"/></p>
<p>Initial DN <input name="ldap.initialDn" value="<c:out value='${ldap.initialDn}'/>"/> secret <input type="password" name="ldap.initialSecret"/></p>
<p>Cache TTL <input name="ldap.positiveCacheTtl" value="<c:out value='${ldap.positiveCacheTtl}'/>"/> timeout <input name="ldap.serverTimeout" value="<c:out value='${ldap.serverTimeout}'/>"/></p>
<p><input type="checkbox" name="ldap.autoAdd" value="true" <c:if test="${ldap.autoAdd}">checked</c:if>/> Add users on first log in</p>
<input type="submit" value="Save"/>
</form>
<form method="post" action="${pageContext.request.contextPath}/admin/deleteLDAP.do"><input type="submit" value="Remove LDAP"/></form>
</body></html>
