<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>JIRA server</title></head>
<body>
<h1>JIRA server</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>name</th><td><c:out value="${jiraServerName}"/></td></tr>
<tr><th>subtask type</th><td><c:out value="${subtaskId}"/></td></tr>
<tr><th>test connection</th><td><c:out value="${testConnection}"/></td></tr>
</table>
<p>Subtask types: <c:forEach var="t" items="${issueTypes}"><c:out value="${t.name}"/> </c:forEach></p>
<p>Resolutions: <c:forEach var="r" items="${resolutions}"><c:out value="${r.name}"/> </c:forEach></p>
<form method="post" action="${pageContext.request.contextPath}/admin/updateJiraServer-testConnection.do"><input type="hidden" name="id" value="<c:out value='${id}'/>"/><input type="submit" value="Test connection"/></form>
</body></html>
