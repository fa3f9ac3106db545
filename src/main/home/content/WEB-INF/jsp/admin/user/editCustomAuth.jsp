<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Custom authentication</title></head>
<body>
<h1>Custom authentication</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editCustomAuth.do">
<p>Authenticator class <input name="customAuth.classname" value="<c:out value='${customAuth.classname}'/>"/></p>
<p>Properties <textarea name="customAuth.properties"><c:out value="${customAuth.properties}"/></textarea></p>
<p>Cache TTL <input name="customAuth.positiveCacheTtl" value="<c:out value='${customAuth.positiveCacheTtl}'/>"/></p>
<p>Add users on first log in <select name="customAuth.autoAdd"><option value="true" <c:if test="${customAuth.autoAdd}">selected</c:if>>yes</option><option value="false" <c:if test="${not customAuth.autoAdd}">selected</c:if>>no</option></select></p>
<input type="submit" value="Save"/>
</form>
</body></html>
