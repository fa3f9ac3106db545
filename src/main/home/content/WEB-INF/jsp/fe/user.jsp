<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>User <c:out value="${feUser.displayName}"/></title></head>
<body>
<h1>User <c:out value="${feUser.displayName}"/> (<c:out value="${userName}"/>)</h1>
<table>
<tr><th>toReview</th><td><c:out value="${toReview}"/></td></tr>
<tr><th>outForReview</th><td><c:out value="${outForReview}"/></td></tr>
<tr><th>toSummarize</th><td><c:out value="${toSummarize}"/></td></tr>
<tr><th>open</th><td><c:out value="${open}"/></td></tr>
<tr><th>closed</th><td><c:out value="${closed}"/></td></tr>
<tr><th>total</th><td><c:out value="${total}"/></td></tr>
<c:if test="${not ajax}">
<tr><th>userFirstCommit</th><td><c:out value="${userFirstCommit}"/></td></tr>
<tr><th>userLastCommit</th><td><c:out value="${userLastCommit}"/></td></tr>
<tr><th>totalCommits</th><td><c:out value="${totalCommits}"/></td></tr>
<tr><th>totalCommitsThisWeek</th><td><c:out value="${totalCommitsThisWeek}"/></td></tr>
<tr><th>loc</th><td><c:out value="${loc}"/></td></tr>
<tr><th>locThisWeek</th><td><c:out value="${locThisWeek}"/></td></tr>
<tr><th>totalFileRevisions</th><td><c:out value="${totalFileRevisions}"/></td></tr>
<tr><th>fileRevisionsThisWeek</th><td><c:out value="${fileRevisionsThisWeek}"/></td></tr>
</c:if>
</table>
<c:if test="${not ajax and not empty activityHandler}"><jsp:include page="/WEB-INF/jsp/activitystreamAjax.jsp"/></c:if>
</body></html>
