<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Repositories</title></head>
<body>
<h1>Repositories</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<p>Page <c:out value="${pagingCalculator.page}"/> of <c:out value="${pagingCalculator.numPages}"/> (<c:out value="${pagingCalculator.numItems}"/> in all)</p>
<table>
<c:forEach var="r" items="${repositories}">
<tr><td><a href="${pageContext.request.contextPath}/browse/<c:out value='${r.repositoryHandle.name}'/>"><c:out value="${r.repositoryHandle.name}"/></a></td>
<td><c:out value="${r.repositoryHandle.stateDescription}"/><c:if test="${r.repositoryHandle.status.engineHasError}"> <span class="error"><c:out value="${r.repositoryHandle.status.engineError}"/></span></c:if></td></tr>
</c:forEach>
</table>
</body></html>
