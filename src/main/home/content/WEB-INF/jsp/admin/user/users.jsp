<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Users</title></head>
<body>
<h1>Users</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<p><a href="${pageContext.request.contextPath}/admin/addUser-default.do">Add user</a> | <a href="${pageContext.request.contextPath}/admin/groups.do">Groups</a> | <a href="${pageContext.request.contextPath}/admin/userMappings.do">Committer mappings</a> | <a href="${pageContext.request.contextPath}/admin/security-default.do">Authentication</a></p>
<form method="get" action="${pageContext.request.contextPath}/admin/users.do"><input name="filterString" value="<c:out value='${filterString}'/>"/> <input type="submit" value="Filter"/></form>
<p>Showing <c:out value="${totalMatching}"/> of <c:out value="${totalUsers}"/> users</p>
<table>
<tr><th>Username</th><th>Display name</th><th>Email</th><th>Admin</th><th></th></tr>
<c:forEach var="d" items="${displayUsers}">
<tr><td><c:out value="${d.user.username}"/></td><td><c:out value="${d.user.displayName}"/></td><td><c:out value="${d.user.email}"/></td><td><c:out value="${d.admin}"/></td>
<td><a href="${pageContext.request.contextPath}/admin/editUser-default.do?uname=<c:out value='${d.user.username}'/>">edit</a>
 <a href="${pageContext.request.contextPath}/admin/editUserGroups-default.do?uname=<c:out value='${d.user.username}'/>">groups</a>
 <a href="${pageContext.request.contextPath}/admin/changeUserPassword-default.do?uname=<c:out value='${d.user.username}'/>">password</a>
 <a href="${pageContext.request.contextPath}/admin/renameUser-default.do?uname=<c:out value='${d.user.username}'/>">rename</a>
 <a href="${pageContext.request.contextPath}/admin/deleteUser-default.do?uname=<c:out value='${d.user.username}'/>">delete</a>
 <form method="post" action="${pageContext.request.contextPath}/admin/logoutUser.do"><input type="hidden" name="uname" value="<c:out value='${d.user.username}'/>"/><input type="submit" value="Log out"/></form>
 <form method="post" action="${pageContext.request.contextPath}/admin/resetCaptcha.do"><input type="hidden" name="uname" value="<c:out value='${d.user.username}'/>"/><input type="submit" value="Reset failed logins"/></form></td></tr>
</c:forEach>
</table>
</body></html>
