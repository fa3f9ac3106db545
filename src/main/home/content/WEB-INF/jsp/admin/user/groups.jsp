<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Groups</title></head>
<body>
<h1>Groups</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/addGroup.do"><input name="groupname"/> <input type="submit" value="Add group"/></form>
<table>
<tr><th>Group</th><th>Type</th><th>Users</th><th>Admin</th><th></th></tr>
<c:forEach var="g" items="${groupDataList}">
<tr><td><c:out value="${g.info.name}"/></td><td><c:out value="${g.types}"/></td><td><c:out value="${g.numUsers}"/></td><td><c:out value="${g.admin}"/></td>
<td><a href="${pageContext.request.contextPath}/admin/editGroup-default.do?group=<c:out value='${g.info.name}'/>">edit</a>
 <a href="${pageContext.request.contextPath}/admin/deleteGroup-default.do?group=<c:out value='${g.info.name}'/>">delete</a></td></tr>
</c:forEach>
</table>
</body></html>
