<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>ReviewDashboardAction</title></head>
<body>
<h1>ReviewDashboardAction</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>sort</th><td><c:out value="${sort}"/></td></tr>
<tr><th>order</th><td><c:out value="${order}"/></td></tr>
<tr><th>state</th><td><c:out value="${state}"/></td></tr>
<tr><th>author</th><td><c:out value="${author}"/></td></tr>
<tr><th>moderator</th><td><c:out value="${moderator}"/></td></tr>
<tr><th>creator</th><td><c:out value="${creator}"/></td></tr>
<tr><th>reviewer</th><td><c:out value="${reviewer}"/></td></tr>
<tr><th>title</th><td><c:out value="${title}"/></td></tr>
<tr><th>orRoles</th><td><c:out value="${orRoles}"/></td></tr>
<tr><th>complete</th><td><c:out value="${complete}"/></td></tr>
<tr><th>filterName</th><td><c:out value="${filterName}"/></td></tr>
<tr><th>filterDescription</th><td><c:out value="${filterDescription}"/></td></tr>
<tr><th>filter</th><td><c:out value="${filter}"/></td></tr>
<tr><th>projectKey</th><td><c:out value="${projectKey}"/></td></tr>
<tr><th>project</th><td><c:out value="${project}"/></td></tr>
<tr><th>projects</th><td><ul><c:forEach var="i" items="${projects}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>states</th><td><ul><c:forEach var="i" items="${states}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>reviewTypes</th><td><ul><c:forEach var="i" items="${reviewTypes}"><li><c:out value="${i}"/></li></c:forEach></ul></td></tr>
<tr><th>reviewType</th><td><c:out value="${reviewType}"/></td></tr>
<tr><th>filterParams</th><td><c:out value="${filterParams}"/></td></tr>
<tr><th>filteredReviewDetails</th><td><ul><c:forEach var="i" items="${filteredReviewDetails}"><li class="review"><c:out value="${i.review.permaIdAndName}"/></li></c:forEach></ul></td></tr>
<tr><th>someResultsHidden</th><td><c:out value="${someResultsHidden}"/></td></tr>
<tr><th>reviewFilterTree</th><td><c:out value="${reviewFilterTree}"/></td></tr>
<tr><th>snippetOnlyFilter</th><td><c:out value="${snippetOnlyFilter}"/></td></tr>
</table>
</body></html>
