<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Map a committer to a user</title></head>
<body>
<h1>Map a committer to a user</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editUserMapping.do">
<input type="hidden" name="oldUserName" value="<c:out value='${oldUserName}'/>"/>
<input type="hidden" name="oldRepositoryName" value="<c:out value='${oldRepositoryName}'/>"/>
<input type="hidden" name="oldCommitterName" value="<c:out value='${oldCommitterName}'/>"/>
<p>User <select name="newUserName"><c:forEach var="u" items="${possibleUserNames}"><option <c:if test="${u == newUserName}">selected</c:if>><c:out value="${u}"/></option></c:forEach></select></p>
<p>Repository <select name="newRepositoryName"><c:forEach var="r" items="${possibleRepositoryNames}"><option <c:if test="${r.name == newRepositoryName}">selected</c:if>><c:out value="${r.name}"/></option></c:forEach></select></p>
<p>Committer <input name="newCommitterName" value="<c:out value='${newCommitterName}'/>" required/></p>
<input type="submit" value="Save"/>
</form>
</body></html>
