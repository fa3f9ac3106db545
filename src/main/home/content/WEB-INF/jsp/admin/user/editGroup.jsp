<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Edit group</title></head>
<body>
<h1>Edit group</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editGroup.do">
<input type="hidden" name="group" value="<c:out value='${group}'/>"/>
<p>Group <c:out value="${group}"/></p>
<p>Members: <select name="removeUsers" multiple="multiple"><c:forEach var="u" items="${groupMembers}"><option><c:out value="${u}"/></option></c:forEach></select>
<input type="submit" name="removeUser" value="Remove"/></p>
<p>Others: <select name="addUsers" multiple="multiple"><c:forEach var="u" items="${nonGroupMembers}"><option><c:out value="${u}"/></option></c:forEach></select>
<input type="submit" name="addUser" value="Add"/></p>
<p><input type="checkbox" name="isAdmin" value="true" <c:if test="${isAdmin}">checked</c:if>/> System administrators <input type="submit" name="saveGroup" value="Save"/></p>
</form>
</body></html>
