<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Commit activity</title></head>
<body>
<h1>Commit activity</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<p><c:out value="${startDate}"/> - <c:out value="${endDate}"/></p>
<c:out value="${activityCalendar}"/>
</body></html>
