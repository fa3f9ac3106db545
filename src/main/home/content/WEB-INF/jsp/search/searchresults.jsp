<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Search <c:out value="${p.fpath}"/></title></head>
<body>
<h1>Search <c:out value="${p.fpath}"/></h1>
<table>
<tr><th>qlStr</th><td><c:out value="${p.qlStr}"/></td></tr>
<tr><th>advanced</th><td><c:out value="${p.advanced}"/></td></tr>
<tr><th>path</th><td><c:out value="${p.path}"/></td></tr>
<tr><th>url</th><td><c:out value="${p.results.url}"/></td></tr>
</table>
<c:forEach var="e" items="${p.errors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:if test="${p.results != null}">
<p class="size"><c:out value="${p.results.size}"/> <c:out value="${p.results.resultType}"/></p>
<c:choose><c:when test="${p.results.tabularData}">
<table class="results">
<tr><c:forEach var="c" items="${p.results.tabularColumnNames}"><th><c:out value="${c.second}"/></th></c:forEach></tr>
<c:forEach var="r" items="${p.results.tabularRows}"><tr><c:forEach var="cell" items="${r.columns}"><td><c:out value="${cell.asDisplayString}"/></td></c:forEach></tr></c:forEach>
</table>
</c:when><c:otherwise>
<table class="results">
<tr><th>path</th><th>revision</th><th>author</th><th>date</th><th>comment</th></tr>
<c:forEach var="r" items="${p.results.items}"><tr><td><c:out value="${r.path}"/></td><td><c:out value="${r.changeSetId}"/></td><td><c:out value="${r.author}"/></td><td><c:out value="${r.dateValue}"/></td><td><c:out value="${r.comment}"/></td></tr></c:forEach>
</table>
</c:otherwise></c:choose>
</c:if>
<form method="get"><input name="ql" value="<c:out value='${p.qlStr}'/>"/><input type="submit" value="Search"/></form>
<form method="get" class="simple"><c:forEach var="f" items="comment,author,branch,tag,path,startDate,endDate"><c:out value="${f}"/> <input name="${f}" value="<c:out value='${param[f]}'/>"/> </c:forEach><input type="submit" value="Search"/></form>
</body></html>
