<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<div class="jira-issue">
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:if test="${not empty errorMsg}"><p class="error"><c:out value="${errorMsg}"/></p></c:if>
<c:forEach var="m" items="${credentialsRequired}"><p class="error"><c:out value="${m.message}"/></p></c:forEach>
<c:forEach var="m" items="${jiraExceptions}"><p class="error"><c:out value="${m.message}"/></p></c:forEach>
<c:choose>
<c:when test="${not empty issue}">
<p><a href="<c:out value='${jiraIssueUrl}'/>"><c:out value="${issue.key}"/></a> <c:out value="${issue.summary}"/></p>
<p><c:out value="${issue.type.name}"/>, <c:out value="${issue.status.name}"/>, assignee <c:out value="${issue.assignee.displayName}"/></p>
</c:when>
<c:otherwise><p>No issue <c:out value="${key}"/> was found.</p></c:otherwise>
</c:choose>
</div>
