<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title><c:out value="${p.fpath}"/></title></head>
<body>
<h1><c:out value="${p.fpath}"/></h1>
<table>
<tr><th>rev</th><td><c:out value="${p.rev}"/></td></tr>
<tr><th>r1</th><td><c:out value="${p.r1}"/></td></tr>
<tr><th>r2</th><td><c:out value="${p.r2}"/></td></tr>
<tr><th>errorMessage</th><td><c:out value="${p.errorMessage}"/></td></tr>
</table>
<c:if test="${p.diffs != null}">
<pre class="diff">
<c:forEach var="line" items="${p.diffs.printer.linePairIterator}"><c:choose><c:when test="${line.type == 'ADDED'}">+<c:out value="${line.to.text}"/></c:when><c:when test="${line.type == 'REMOVED'}">-<c:out value="${line.from.text}"/></c:when><c:when test="${line.type == 'CHANGED'}">-<c:out value="${line.from.text}"/>+<c:out value="${line.to.text}"/></c:when><c:otherwise> <c:out value="${line.to.text}"/></c:otherwise></c:choose></c:forEach></pre>
</c:if>
</body></html>
