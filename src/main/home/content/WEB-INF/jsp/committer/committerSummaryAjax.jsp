<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="s" value="${p.popupSummaryData}"/>
<html><head><title><c:out value="${p.committer}"/></title></head>
<body>
<h1><c:out value="${p.committer}"/></h1>
<table>
<tr><th>user</th><td><c:out value="${s.user.username}"/></td></tr>
<tr><th>displayName</th><td><c:out value="${s.user.displayName}"/></td></tr>
<tr><th>otherImplicitCommitters</th><td><c:forEach var="r" items="${s.otherImplicitCommitters}"><c:forEach var="c" items="${r.value}"><c:out value="${r.key}"/>: <c:out value="${c}"/> </c:forEach></c:forEach></td></tr>
<tr><th>otherExplicitCommitters</th><td><c:forEach var="r" items="${s.otherExplicitCommitters}"><c:forEach var="c" items="${r.value}"><c:out value="${r.key}"/>: <c:out value="${c}"/> </c:forEach></c:forEach></td></tr>
</table>
</body></html>
