<%@ page contentType="application/rss+xml; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0"><channel><title>Reviews</title><link>${pageContext.request.contextPath}/cru/reviewDashboard.do</link><description>Reviews matching the query</description>
<c:forEach var="d" items="${filteredReviewDetails}"><item><title><c:out value="${d.review.permaIdAndName}"/></title><link>${pageContext.request.contextPath}/cru/viewReview.do?reviewid=<c:out value="${d.review.id}"/></link><description><c:out value="${d.review.description}"/></description></item></c:forEach>
</channel></rss>
