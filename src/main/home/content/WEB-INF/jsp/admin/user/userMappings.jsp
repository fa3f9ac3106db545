<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Committer mappings</title></head>
<body>
<h1>Committer mappings</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<p><a href="${pageContext.request.contextPath}/admin/editUserMapping-default.do">Add a mapping</a></p>
<p>Users with mappings:</p>
<ul><c:forEach var="u" items="${users}"><li><c:out value="${u}"/></li></c:forEach></ul>
<p>Repositories: <c:forEach var="r" items="${repositories}"><c:out value="${r.name}"/> </c:forEach></p>
</body></html>
