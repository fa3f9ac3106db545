<%@ page contentType="application/json; charset=UTF-8" import="org.json.JSONObject,com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%
    ViewFileActionParams p = (ViewFileActionParams) request.getAttribute("p");
%>{"path": "<c:out value="${p.fpath}"/>", "rev": "<c:out value="${p.rev}"/>", "ageMap": <%= JSONObject.quote(p.getAgeMap()) %>, "blameMap": <%= JSONObject.quote(p.getBlameMap()) %>, "mixedMap": <%= JSONObject.quote(p.getMixedMap()) %>}
