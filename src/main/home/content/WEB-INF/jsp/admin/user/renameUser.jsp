<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Rename user</title></head>
<body>
<h1>Rename user</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/renameUser.do">
<input type="hidden" name="uname" value="<c:out value='${uname}'/>"/>
<p>Rename <c:out value="${uname}"/> to <input name="newname" value="<c:out value='${newname}'/>"/></p>
<input type="submit" value="Rename"/>
</form>
</body></html>
