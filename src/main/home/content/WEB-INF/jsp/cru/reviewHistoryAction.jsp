<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>ReviewHistoryAction</title></head>
<body>
<h1>ReviewHistoryAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>permaId</th><td><c:out value="${permaId}"/></td></tr>
<tr><th>review.name</th><td><c:out value="${review.name}"/></td></tr>
<tr><th>review.state.name</th><td><c:out value="${review.state.name}"/></td></tr>
<tr><th>firstEventDate</th><td><c:out value="${firstEventDate}"/></td></tr>
<tr><th>firstEventDateLong</th><td><c:out value="${firstEventDateLong}"/></td></tr>
<tr><th>events</th><td><ul><c:forEach var="i" items="${events}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>reviewStates</th><td><ul><c:forEach var="i" items="${reviewStates}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>content</th><td><c:out value="${content}"/></td></tr>
<tr><th>timeline</th><td><c:out value="${timeline}"/></td></tr>
<tr><th>reviewDuration</th><td><c:out value="${reviewDuration}"/></td></tr>
</table>
</body></html>
