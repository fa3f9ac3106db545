<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>AJP authentication</title></head>
<body>
<h1>AJP authentication</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editAjpAuth.do">
<p>Cache TTL <input name="ajpAuth.positiveCacheTtl" value="<c:out value='${ajpAuth.positiveCacheTtl}'/>"/></p>
<p>Add users on first log in <select name="ajpAuth.autoAdd"><option value="true" <c:if test="${ajpAuth.autoAdd}">selected</c:if>>yes</option><option value="false" <c:if test="${not ajpAuth.autoAdd}">selected</c:if>>no</option></select></p>
<input type="submit" value="Save"/>
</form>
</body></html>
