<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Edit user</title></head>
<body>
<h1>Edit user</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editUser.do">
<input type="hidden" name="uname" value="<c:out value='${uname}'/>"/>
<p>Username <c:out value="${uname}"/></p>
<p>Display name <input name="user.displayName" value="<c:out value='${user.displayName}'/>"/></p>
<p>Email <input name="user.email" value="<c:out value='${user.email}'/>"/></p>
<p>Groups: <c:forEach var="g" items="${userGroups}"><c:out value="${g}"/> </c:forEach></p>
<input type="submit" value="Save"/>
</form>
</body></html>
