<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Committer mappings</title></head>
<body>
<h1>Committer mappings</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<p><a href="${pageContext.request.contextPath}/admin/editUserMapping-default.do">Add a mapping</a></p>
<table>
<tr><th>User</th><th>Repository</th><th>Committer</th><th></th></tr>
<c:forEach var="u" items="${users}"><c:forEach var="r" items="${requestScope['this'][0].getRepositories(u)}"><c:forEach var="cm" items="${requestScope['this'][0].getCommitters(u, r)}">
<tr class="mapping"><td><c:out value="${u}"/></td><td><c:out value="${r}"/></td><td><c:out value="${cm}"/></td>
<td><c:url var="edit" value="/admin/editUserMapping-default.do"><c:param name="oldUserName" value="${u}"/><c:param name="oldRepositoryName" value="${r}"/><c:param name="oldCommitterName" value="${cm}"/><c:param name="newUserName" value="${u}"/><c:param name="newRepositoryName" value="${r}"/><c:param name="newCommitterName" value="${cm}"/></c:url><a href="<c:out value='${edit}'/>">edit</a></td></tr>
</c:forEach></c:forEach></c:forEach>
</table>
<p>Repositories: <c:forEach var="r" items="${repositories}"><c:out value="${r.name}"/> </c:forEach></p>
</body></html>
