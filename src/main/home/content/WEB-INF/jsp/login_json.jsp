<%@ page contentType="application/json; charset=UTF-8" %>{"loginRequired": true, "loginUrl": "${pageContext.request.contextPath}/login"}
