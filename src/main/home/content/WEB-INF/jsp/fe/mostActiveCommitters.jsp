<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Most active committers</title></head>
<body>
<h1>Most active committers</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<p><c:out value="${repname}"/> <c:out value="${path}"/>, last <c:out value="${numDays}"/> days</p>
<ol class="committers">
<c:forEach var="c" items="${activeCommitters}"><li><c:out value="${c.name}"/> <c:out value="${c.numCommits}"/></li></c:forEach>
</ol>
</body></html>
