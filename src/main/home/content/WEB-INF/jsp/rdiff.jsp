<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Differences <c:out value="${p.fpath}"/></title></head>
<body>
<h1><c:out value="${p.fpath}"/>: <c:out value="${fromTag}"/> to <c:out value="${empty toTag ? 'latest' : toTag}"/></h1>
<table>
<c:forEach var="d" items="${differences}">
<tr><td><c:out value="${d.path}"/></td>
<td><c:out value="${d.added ? 'added' : d.from.revision}"/></td>
<td><c:out value="${d.removed ? 'removed' : d.to.revision}"/></td>
<td><c:if test="${!d.added && !d.removed}"><a href="${pageContext.request.contextPath}/browse/<c:out value='${p.repname}'/>/<c:out value='${d.path}'/>?r1=<c:out value='${d.from.revision}'/>&amp;r2=<c:out value='${d.to.revision}'/>">diff</a></c:if></td></tr>
</c:forEach>
</table>
</body></html>
