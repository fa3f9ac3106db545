<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Branch set</title></head>
<body>
<h1>Branch set of <c:out value="${repositoryName}"/> (<c:out value="${branchMode}"/>)</h1>
<ul class="branches">
<c:forEach var="b" items="${visualisationPref.branchSet}"><li><c:out value="${b}"/></li></c:forEach>
</ul>
</body></html>
