<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Add user</title></head>
<body>
<h1>Add user</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/addUser.do">
<p>Username <input name="username" value="<c:out value='${username}'/>"/></p>
<p>Display name <input name="user.displayName" value="<c:out value='${user.displayName}'/>"/></p>
<p>Email <input name="user.email" value="<c:out value='${user.email}'/>"/></p>
<p>Password <input type="password" name="password1"/> Confirm <input type="password" name="password2"/></p>
<p><input type="checkbox" name="crucibleEnabled" value="true" <c:if test="${crucibleEnabled}">checked</c:if>/> Review user</p>
<input type="submit" value="Add"/>
</form>
</body></html>
