<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:forEach var="e" items="${remoteErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<ul class="activity">
<c:forEach var="item" items="${activityItems}">
<li><c:out value="${item.date}"/> <c:out value="${item.type}"/> <c:out value="${item}"/><c:if test="${item.type == 'review-comment'}"> <c:out value="${item.review.permaId}"/>: <c:out value="${item.comment.message}"/></c:if></li>
</c:forEach>
</ul>
<c:if test="${not empty pagingParams}">
<p><a href="<c:out value='${pagingParams.nextPageParamsQueryString}'/>">Newer</a>
<a href="<c:out value='${pagingParams.prevPageParamsQueryString}'/>">Older</a></p>
</c:if>
