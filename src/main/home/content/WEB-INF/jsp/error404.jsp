<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><% response.setStatus(HttpServletResponse.SC_NOT_FOUND); %>
<html><head><title>Not found</title></head>
<body>
<h1>Not found</h1>
<p><c:out value="${requestScope['javax.servlet.error.message']}"/></p>
<p><a href="${pageContext.request.contextPath}/">Home</a></p>
</body></html>
