<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Favourites</title></head>
<body>
<h1>Favourites</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<p><c:out value="${numStars}"/> favourites</p>
<table>
<c:forEach var="s" items="${topStars}"><tr class="star"><td><c:out value="${s.type.name}"/></td><td><c:out value="${s.name}"/></td><td><c:out value="${s.label}"/></td><td><c:out value="${s.link}"/></td></tr>
</c:forEach></table>
</body></html>
