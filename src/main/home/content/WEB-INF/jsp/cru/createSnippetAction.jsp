<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>CreateSnippetAction</title></head>
<body>
<h1>CreateSnippetAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>title</th><td><c:out value="${title}"/></td></tr>
<tr><th>project</th><td><c:out value="${project}"/></td></tr>
<tr><th>uploadText</th><td><c:out value="${uploadText}"/></td></tr>
<tr><th>uploadContentType</th><td><c:out value="${uploadContentType}"/></td></tr>
<tr><th>permaId</th><td><c:out value="${permaId}"/></td></tr>
<tr><th>syntaxes</th><td><c:out value="${syntaxes}"/></td></tr>
<tr><th>extension</th><td><c:out value="${extension}"/></td></tr>
<tr><th>defaultSnippetProject</th><td><c:out value="${defaultSnippetProject}"/></td></tr>
</table>
</body></html>
