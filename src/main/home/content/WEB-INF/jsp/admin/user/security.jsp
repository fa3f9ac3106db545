<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Security settings</title></head>
<body>
<h1>Security settings</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<p><a href="${pageContext.request.contextPath}/admin/editLDAP-default.do">LDAP</a> | <a href="${pageContext.request.contextPath}/admin/editCrowdAuth-default.do">Crowd</a> | <a href="${pageContext.request.contextPath}/admin/editHostAuth-default.do">Host</a> | <a href="${pageContext.request.contextPath}/admin/editCustomAuth-default.do">Custom</a> | <a href="${pageContext.request.contextPath}/admin/editAjpAuth-default.do">AJP</a> | <a href="${pageContext.request.contextPath}/admin/authTest-default.do">Test authentication</a> | <a href="${pageContext.request.contextPath}/admin/editSysAdmins-default.do">System administrators</a> | <a href="${pageContext.request.contextPath}/admin/users.do">Users</a></p>
<form method="post" action="${pageContext.request.contextPath}/admin/security.do">
<p>Captcha enabled: <c:out value="${captchaEnabled}"/>, maximum failed logins: <c:out value="${maxLogins}"/></p>
<p>User lists <select name="userListVisibility"><c:forEach var="o" items="${userListVisibilityOptions}"><option value="<c:out value='${o.key}'/>" <c:if test="${o.key == userListVisibility}">selected</c:if>><c:out value="${o.value}"/></option></c:forEach></select>
<input type="submit" value="Save"/></p>
</form>
<form method="post" action="${pageContext.request.contextPath}/admin/editEmailVisibility.do">
<p>Email addresses <select name="emailVisibility"><c:forEach var="o" items="${emailVisibilityOptions}"><option value="<c:out value='${o.key}'/>" <c:if test="${o.key == emailVisibility}">selected</c:if>><c:out value="${o.value}"/></option></c:forEach></select>
<input type="submit" value="Save"/></p>
</form>
<form method="post" action="${pageContext.request.contextPath}/admin/editGlobalPerms.do">
<p>Anonymous access <select name="allowAnon"><option value="true" <c:if test="${cfg.security.allowAnon}">selected</c:if>>yes</option><option value="false" <c:if test="${not cfg.security.allowAnon}">selected</c:if>>no</option></select></p>
<p>Anonymous review access <select name="allowCruAnon"><option value="true" <c:if test="${cfg.security.allowCruAnon}">selected</c:if>>yes</option><option value="false" <c:if test="${not cfg.security.allowCruAnon}">selected</c:if>>no</option></select></p>
<p>Users may map committers <select name="allowUserMapping"><option value="true" <c:if test="${cfg.security.allowUserMapping}">selected</c:if>>yes</option><option value="false" <c:if test="${not cfg.security.allowUserMapping}">selected</c:if>>no</option></select></p>
<input type="submit" value="Save permissions"/>
</form>
</body></html>
