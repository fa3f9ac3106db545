<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Quick search <c:out value="${query}"/></title></head>
<body>
<h1>Quick search <c:out value="${query}"/></h1>
<form method="get"><input name="q" value="<c:out value='${query}'/>"/><input type="submit" value="Search"/></form>
<c:if test="${redirectPath != null}"><p class="redirect"><c:out value="${redirectPath}"/></p></c:if>
<c:forEach var="m" items="${messages}"><p class="message"><c:out value="${m.title}"/> <c:out value="${m.body}"/> <c:out value="${m.details}"/></p></c:forEach>
<p class="total"><c:out value="${totalNumberOfResults}"/></p>
<c:forEach var="g" items="${resultsGroups.groups}">
<h2><c:out value="${g.group}"/> <c:out value="${g.scope}"/></h2>
<c:forEach var="rs" items="${g.results}">
<h3><c:out value="${rs.searchType.descriptionPlural}"/> (<c:out value="${rs.totalCount}"/>)</h3>
<ul><c:forEach var="r" items="${rs.results}"><li><c:choose>
<c:when test="${r.type.name == 'FILE_PATHS'}"><c:out value="${r.repository}"/> <c:out value="${r.logicalPath}"/></c:when>
<c:when test="${r.type.name == 'COMMITTERS'}"><c:out value="${r.repository}"/> <c:out value="${r.committer}"/></c:when>
<c:when test="${r.type.name == 'CONTENT'}"><c:out value="${r.repository}"/> <c:out value="${r.path}"/> <c:out value="${r.csid}"/></c:when>
<c:when test="${r.type.name == 'CHANGESET_COMMENTS' || r.type.name == 'CHANGESET_DIFFS'}"><c:out value="${r.repository}"/> <c:out value="${r.csid}"/> <c:out value="${r.author}"/> <c:out value="${r.comment}"/></c:when>
<c:otherwise><c:out value="${r}"/></c:otherwise>
</c:choose></li></c:forEach></ul>
</c:forEach>
</c:forEach>
</body></html>
