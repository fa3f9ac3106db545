<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>SCM client settings</title></head>
<body>
<h1>SCM client settings</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${e}"/></p></c:forEach></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>svnConfig</th><td><c:out value="${svnConfig}"/></td></tr>
<tr><th>svnConfiguration</th><td><c:out value="${svnConfiguration}"/></td></tr>
<tr><th>gitConfig</th><td><c:out value="${gitConfig}"/></td></tr>
<tr><th>hgConfig</th><td><c:out value="${hgConfig}"/></td></tr>
<tr><th>p4Config</th><td><c:out value="${p4Config}"/></td></tr>
</table>
<c:if test="${svnConfig != null}"><form method="post" action="${pageContext.request.contextPath}/admin/editSvnConfig.do">
<p>JavaHL jar <input name="svnConfig.jar" value="<c:out value='${svnConfig.jar}'/>"/></p>
<p>Native library <input name="svnConfig.jnilib" value="<c:out value='${svnConfig.jnilib}'/>"/></p>
<input type="submit" value="Save"/>
</form></c:if>
</body></html>
