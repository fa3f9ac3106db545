<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>ProjectDashboardAction</title></head>
<body>
<h1>ProjectDashboardAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>project.projKey</th><td><c:out value="${project.projKey}"/></td></tr>
<tr><th>project.name</th><td><c:out value="${project.name}"/></td></tr>
<tr><th>sort</th><td><c:out value="${sort}"/></td></tr>
<tr><th>order</th><td><c:out value="${order}"/></td></tr>
<tr><th>commentReportDO</th><td><c:out value="${commentReportDO}"/></td></tr>
<tr><th>reviewReportDO</th><td><c:out value="${reviewReportDO}"/></td></tr>
<tr><th>ageBuckets</th><td><c:out value="${ageBuckets}"/></td></tr>
<tr><th>pagedSearch</th><td><c:out value="${pagedSearch}"/></td></tr>
<tr><th>filter</th><td><c:out value="${filter}"/></td></tr>
<tr><th>filterState</th><td><c:out value="${filterState}"/></td></tr>
<tr><th>filterLinks</th><td><ul><c:forEach var="i" items="${filterLinks}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>reviewStartCounts</th><td><ul><c:forEach var="i" items="${reviewStartCounts}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>statItems</th><td><ul><c:forEach var="i" items="${statItems}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>reviewsStartedImageParams</th><td><c:out value="${reviewsStartedImageParams}"/></td></tr>
<tr><th>someReviewsStarted</th><td><c:out value="${someReviewsStarted}"/></td></tr>
<tr><th>filteredReviewDetails</th><td><ul><c:forEach var="i" items="${filteredReviewDetails}"><li class="review"><c:out value="${i.review.permaIdAndName}"/></li></c:forEach></ul></td></tr>
<tr><th>filterParams</th><td><c:out value="${filterParams}"/></td></tr>
<tr><th>filterName</th><td><c:out value="${filterName}"/></td></tr>
</table>
</body></html>
