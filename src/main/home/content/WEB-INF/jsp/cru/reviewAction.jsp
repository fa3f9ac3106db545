<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>ReviewAction</title></head>
<body>
<h1>ReviewAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>permaId</th><td><c:out value="${permaId}"/></td></tr>
<tr><th>review.name</th><td><c:out value="${review.name}"/></td></tr>
<tr><th>review.state.name</th><td><c:out value="${review.state.name}"/></td></tr>
<tr><th>review.description</th><td><c:out value="${review.description}"/></td></tr>
<tr><th>review.author</th><td><c:out value="${review.author.username}"/></td></tr>
<tr><th>review.moderator</th><td><c:out value="${review.moderator.username}"/></td></tr>
<tr><th>review.reviewers</th><td><ul><c:forEach var="u" items="${review.reviewers}"><li><c:out value="${u.username}"/></li></c:forEach></ul></td></tr>
<tr><th>review.allowReviewerToJoin</th><td><c:out value="${review.allowReviewerToJoin}"/></td></tr>
<tr><th>review.jiraIssueKey</th><td><c:out value="${review.jiraIssueKey}"/></td></tr>
<tr><th>review.frxs</th><td><ul><c:forEach var="f" items="${review.frxs}"><li class="frx" id="frx-<c:out value="${f.id}"/>"><c:out value="${f.fePath}"/></li></c:forEach></ul></td></tr>
<tr><th>viewableComments</th><td><ul><c:forEach var="cm" items="${viewableComments}"><li class="comment" id="comment-<c:out value="${cm.id}"/>"><c:out value="${cm.user.username}"/>: <c:out value="${cm.message}"/><c:if test="${cm.draft}"> (draft)</c:if></li></c:forEach></ul></td></tr>
<tr><th>frxComments</th><td><ul><c:forEach var="fc" items="${frxComments}"><li class="comment" id="comment-<c:out value="${fc.comment.id}"/>"><c:out value="${fc.comment.user.username}"/>: <c:out value="${fc.comment.message}"/><c:if test="${fc.comment.draft}"> (draft)</c:if></li></c:forEach></ul></td></tr>
<tr><th>myDraftCommentCount</th><td><c:out value="${myDraftCommentCount}"/></td></tr>
<tr><th>command</th><td><c:out value="${command}"/></td></tr>
<tr><th>summarize</th><td><c:out value="${summarize}"/></td></tr>
<tr><th>preview</th><td><c:out value="${preview}"/></td></tr>
<tr><th>anon</th><td><c:out value="${anon}"/></td></tr>
<tr><th>dueDateString</th><td><c:out value="${dueDateString}"/></td></tr>
<tr><th>snippetSyntax</th><td><c:out value="${snippetSyntax}"/></td></tr>
<tr><th>syntaxes</th><td><c:out value="${syntaxes}"/></td></tr>
</table>
</body></html>
