<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Licenses</title></head>
<body>
<h1>Licenses</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${e}"/></p></c:forEach></c:forEach>
<table>
<tr><th>feLicense</th><td><c:out value="${feLicense}"/></td></tr>
<tr><th>cruLicense</th><td><c:out value="${cruLicense}"/></td></tr>
<tr><th>cruEvalOnly</th><td><c:out value="${cruEvalOnly}"/></td></tr>
</table>
<form method="post" action="${pageContext.request.contextPath}/admin/editLicense.do">
<p>FishEye <textarea name="feLicense" rows="8" cols="70"><c:out value="${feLicense}"/></textarea></p>
<p>Crucible <textarea name="cruLicense" rows="8" cols="70"><c:out value="${cruLicense}"/></textarea></p>
<input type="submit" value="Save"/>
</form>
</body></html>
