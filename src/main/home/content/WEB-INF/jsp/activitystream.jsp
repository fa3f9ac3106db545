<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Activity</title></head>
<body>
<h1>Activity</h1>
<jsp:include page="/WEB-INF/jsp/activitystreamAjax.jsp"/>
</body></html>
