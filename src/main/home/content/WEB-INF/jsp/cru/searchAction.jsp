<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>SearchAction</title></head>
<body>
<h1>SearchAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>query</th><td><c:out value="${query}"/></td></tr>
<tr><th>httpSession</th><td><c:out value="${httpSession}"/></td></tr>
<tr><th>sort</th><td><c:out value="${sort}"/></td></tr>
<tr><th>order</th><td><c:out value="${order}"/></td></tr>
<tr><th>filteredReviewDetails</th><td><ul><c:forEach var="i" items="${filteredReviewDetails}"><li class="review"><c:out value="${i.review.permaIdAndName}"/></li></c:forEach></ul></td></tr>
<tr><th>reviewDetails</th><td><ul><c:forEach var="i" items="${reviewDetails}"><li class="review"><c:out value="${i.review.permaIdAndName}"/></li></c:forEach></ul></td></tr>
</table>
</body></html>
