<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Crowd authentication</title></head>
<body>
<h1>Crowd authentication</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<form method="post" action="${pageContext.request.contextPath}/admin/editCrowdAuth-fetchGroups.do">
<p>Application name <input name="applicationName" value="<c:out value='${applicationName}'/>"/></p>
<p>Application password <input type="password" name="applicationPassword"/></p>
<p>Server URL <input name="crowdUrl" value="<c:out value='${crowdUrl}'/>"/></p>
<p>Add users on first log in <select name="crowdAuth.autoAdd"><option value="true" <c:if test="${crowdAuth.autoAdd}">selected</c:if>>yes</option><option value="false" <c:if test="${not crowdAuth.autoAdd}">selected</c:if>>no</option></select></p>
<input type="submit" value="Save and fetch groups"/>
</form>
<c:if test="${not empty groupLoadingProblem}"><p class="error"><c:out value="${groupLoadingProblem}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/admin/editCrowdAuth.do">
<p>Groups to synchronise <select name="syncGroups" multiple="multiple"><c:forEach var="g" items="${syncGroups}"><option selected><c:out value="${g}"/></option></c:forEach><c:forEach var="g" items="${groups}"><option><c:out value="${g}"/></option></c:forEach></select></p>
<input type="submit" value="Save groups"/>
</form>
<form method="post" action="${pageContext.request.contextPath}/admin/deleteCrowdAuth.do"><input type="submit" value="Remove Crowd"/></form>
</body></html>
