<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>System administrators</title></head>
<body>
<h1>System administrators</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editSysAdmins.do">
<p>Admin users: <select name="removeUsers" multiple="multiple"><c:forEach var="u" items="${adminUsers}"><option><c:out value="${u}"/></option></c:forEach></select> <input type="submit" name="removeUser" value="Remove"/></p>
<p>Other users: <select name="addUsers" multiple="multiple"><c:forEach var="u" items="${nonAdminUsers}"><option><c:out value="${u}"/></option></c:forEach></select> <input type="submit" name="addUser" value="Add"/></p>
<p>Admin groups: <select name="removeGroups" multiple="multiple"><c:forEach var="g" items="${adminGroups}"><option><c:out value="${g}"/></option></c:forEach></select> <input type="submit" name="removeGroup" value="Remove"/></p>
<p>Other groups: <select name="addGroups" multiple="multiple"><c:forEach var="g" items="${nonAdminGroups}"><option><c:out value="${g}"/></option></c:forEach></select> <input type="submit" name="addGroup" value="Add"/></p>
</form>
</body></html>
