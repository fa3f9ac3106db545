<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>CommentSearchAction</title></head>
<body>
<h1>CommentSearchAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>selectedStates</th><td><c:out value="${selectedStates}"/></td></tr>
<tr><th>commentDOs</th><td><ul><c:forEach var="i" items="${commentDOs}"><li class="comment"><c:out value="${i.review.permaId}"/>: <c:out value="${i.message}"/></li></c:forEach></ul></td></tr>
<tr><th>states</th><td><ul><c:forEach var="i" items="${states}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>search</th><td><c:out value="${search}"/></td></tr>
<tr><th>countDefectsInFilter</th><td><c:out value="${countDefectsInFilter}"/></td></tr>
<tr><th>defectClassificationReport</th><td><ul><c:forEach var="i" items="${defectClassificationReport}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>countMajorDefectsInFilter</th><td><c:out value="${countMajorDefectsInFilter}"/></td></tr>
<tr><th>countOtherDefectsInFilter</th><td><c:out value="${countOtherDefectsInFilter}"/></td></tr>
</table>
</body></html>
