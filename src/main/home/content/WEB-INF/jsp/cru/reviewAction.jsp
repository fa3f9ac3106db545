<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>ReviewAction</title></head>
<body>
<h1>ReviewAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>permaId</th><td><c:out value="${permaId}"/></td></tr>
<tr><th>review.name</th><td><c:out value="${review.name}"/></td></tr>
<tr><th>review.state.name</th><td><c:out value="${review.state.name}"/></td></tr>
<tr><th>command</th><td><c:out value="${command}"/></td></tr>
<tr><th>summarize</th><td><c:out value="${summarize}"/></td></tr>
<tr><th>preview</th><td><c:out value="${preview}"/></td></tr>
<tr><th>anon</th><td><c:out value="${anon}"/></td></tr>
<tr><th>dueDateString</th><td><c:out value="${dueDateString}"/></td></tr>
<tr><th>snippetSyntax</th><td><c:out value="${snippetSyntax}"/></td></tr>
<tr><th>syntaxes</th><td><c:out value="${syntaxes}"/></td></tr>
</table>
</body></html>
