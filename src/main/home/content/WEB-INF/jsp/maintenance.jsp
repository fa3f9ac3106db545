<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><jsp:useBean id="jspUtils" class="com.evbevex.fisheye.web.JspUtils"/><% response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE); %>
<html><head><title><c:out value="${global.productName}"/></title></head>
<body>
<h1>Down for maintenance</h1>
<p class="message"><c:out value="${jspUtils.maintenanceMessage}"/></p>
</body></html>
