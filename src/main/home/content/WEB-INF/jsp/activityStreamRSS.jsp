<%@ page contentType="application/rss+xml; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0"><channel>
<title>Activity</title>
<link>${pageContext.request.requestURL}</link>
<description>Activity</description>
<c:forEach var="item" items="${activityItems}">
<item><title><c:out value="${item.type}"/></title><guid isPermaLink="false"><c:out value="${item.opaqueId}"/></guid><description><c:out value="${item}"/><c:if test="${item.type == 'review-comment'}"> <c:out value="${item.review.permaId}"/>: <c:out value="${item.comment.message}"/></c:if></description></item>
</c:forEach>
</channel></rss>
