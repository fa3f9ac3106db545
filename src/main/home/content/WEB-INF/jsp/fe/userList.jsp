<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>People</title></head>
<body>
<h1>People</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<p>Page <c:out value="${pagingCalculator.page}"/> of <c:out value="${pagingCalculator.numPages}"/></p>
<table>
<tr><th>Name</th><th>Commits</th><th>Lines</th><th>Reviews</th></tr>
<c:forEach var="person" items="${peopleList}">
<tr><td><c:out value="${person.displayName}"/></td><td><c:out value="${person.numCommits}"/></td><td><c:out value="${person.loc}"/></td><td><c:out value="${person.numReviews}"/></td></tr>
</c:forEach>
</table>
</body></html>
