<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>EditPermSchemeAction</title></head>
<body>
<h1>EditPermSchemeAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>name</th><td><c:out value="${name}"/></td></tr>
<tr><th>id</th><td><c:out value="${id}"/></td></tr>
</table>
<table>
<tr><th>Action</th><th>All users</th><th>Anonymous</th><th>Users</th><th>Groups</th><th>Roles</th></tr>
<c:forEach var="a" items="${actions}"><tr><td><c:out value="${a.displayName}"/></td><td><c:out value="${a.allUsers}"/></td><td><c:out value="${a.anonymousUsers}"/></td>
<td><c:forEach var="u" items="${a.users}"><c:out value="${u.username}"/> </c:forEach></td><td><c:forEach var="g" items="${a.groups}"><c:out value="${g}"/> </c:forEach></td><td><c:forEach var="r" items="${a.roles}"><c:out value="${r}"/> </c:forEach></td></tr></c:forEach>
</table>
</body></html>
