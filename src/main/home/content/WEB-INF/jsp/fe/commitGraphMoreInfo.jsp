<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="cs" value="${changesetHolder}"/>
<html><head><title>Changeset <c:out value="${csid}"/></title></head>
<body>
<c:choose><c:when test="${empty cs}"><p class="error">No changeset <c:out value="${csid}"/> in <c:out value="${repositoryName}"/></p></c:when><c:otherwise>
<h1>Changeset <c:out value="${cs.changeset.displayId}"/></h1>
<table>
<tr><th>author</th><td><c:out value="${cs.userDisplayName}"/></td></tr>
<tr><th>date</th><td><c:out value="${cs.date}"/></td></tr>
<tr><th>comment</th><td><c:out value="${cs.changeset.comment}"/></td></tr>
<tr><th>branches</th><td><c:forEach var="b" items="${cs.sortedBranches}"><c:out value="${b}"/> </c:forEach></td></tr>
<tr><th>tags</th><td><c:forEach var="t" items="${cs.sortedTags}"><c:out value="${t}"/> </c:forEach></td></tr>
<tr><th>parents</th><td><c:out value="${cs.parentCount}"/></td></tr>
<tr><th>children</th><td><c:out value="${cs.childCount}"/></td></tr>
<tr><th>comments</th><td><c:out value="${cs.numComments}"/></td></tr>
</table>
</c:otherwise></c:choose>
</body></html>
