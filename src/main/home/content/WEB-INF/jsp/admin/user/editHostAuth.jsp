<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Host authentication</title></head>
<body>
<h1>Host authentication</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editHostAuth.do">
<p>Domain <input name="hostauth.domain" value="<c:out value='${hostauth.domain}'/>"/></p>
<p>Required group <input name="hostauth.requiredGroup" value="<c:out value='${hostauth.requiredGroup}'/>"/></p>
<p>Cache TTL <input name="hostauth.positiveCacheTtl" value="<c:out value='${hostauth.positiveCacheTtl}'/>"/></p>
<p>Add users on first log in <select name="hostauth.autoAdd"><option value="true" <c:if test="${hostauth.autoAdd}">selected</c:if>>yes</option><option value="false" <c:if test="${not hostauth.autoAdd}">selected</c:if>>no</option></select></p>
<input type="submit" value="Save"/>
</form>
<form method="post" action="${pageContext.request.contextPath}/admin/deleteHostAuth.do"><input type="submit" value="Remove host authentication"/></form>
</body></html>
