<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>AddPatchAction</title></head>
<body>
<h1>AddPatchAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>permaId</th><td><c:out value="${permaId}"/></td></tr>
<tr><th>review.name</th><td><c:out value="${review.name}"/></td></tr>
<tr><th>review.state.name</th><td><c:out value="${review.state.name}"/></td></tr>
<tr><th>linkedSourceName</th><td><c:out value="${linkedSourceName}"/></td></tr>
<tr><th>pathExcess</th><td><c:out value="${pathExcess}"/></td></tr>
<tr><th>pathMissing</th><td><c:out value="${pathMissing}"/></td></tr>
<tr><th>anchorFailed</th><td><c:out value="${anchorFailed}"/></td></tr>
<tr><th>uploadedPatchId</th><td><c:out value="${uploadedPatchId}"/></td></tr>
<tr><th>errorMessage</th><td><c:out value="${errorMessage}"/></td></tr>
<tr><th>frxs</th><td><ul><c:forEach var="i" items="${frxs}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>editMode</th><td><c:out value="${editMode}"/></td></tr>
</table>
</body></html>
