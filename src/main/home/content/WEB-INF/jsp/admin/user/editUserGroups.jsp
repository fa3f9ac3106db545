<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Groups of a user</title></head>
<body>
<h1>Groups of a user</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<p>User <c:out value="${uname}"/></p>
<form method="post" action="${pageContext.request.contextPath}/admin/editUserGroups.do">
<input type="hidden" name="uname" value="<c:out value='${uname}'/>"/>
<p>Member of: <select name="deleteGroups" multiple="multiple"><c:forEach var="g" items="${userGroups}"><option><c:out value="${g}"/></option></c:forEach></select>
<input type="submit" name="leave" value="Leave"/></p>
<p>Other groups: <select name="addGroups" multiple="multiple"><c:forEach var="g" items="${availableGroups}"><option><c:out value="${g}"/></option></c:forEach></select>
<input type="submit" name="join" value="Join"/></p>
</form>
</body></html>
