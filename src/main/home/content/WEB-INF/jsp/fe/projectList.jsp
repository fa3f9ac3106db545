<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Projects</title></head>
<body>
<h1>Projects</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<p>Page <c:out value="${pagingCalculator.page}"/> of <c:out value="${pagingCalculator.numPages}"/> (<c:out value="${pagingCalculator.numItems}"/> in all)</p>
<ul><c:forEach var="pr" items="${projects}"><li><a href="${pageContext.request.contextPath}/project/<c:out value='${pr.projKey}'/>"><c:out value="${pr.projKey}"/></a> <c:out value="${pr.name}"/></li></c:forEach></ul>
</body></html>
