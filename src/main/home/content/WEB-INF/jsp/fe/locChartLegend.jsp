<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Lines of code</title></head>
<body>
<h1>Lines of code</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<ul><c:forEach var="l" items="${projectLegend}"><li><c:out value="${l}"/></li></c:forEach><c:forEach var="l" items="${userLegend}"><li><c:out value="${l}"/></li></c:forEach></ul>
</body></html>
