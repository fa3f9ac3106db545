<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Support zip</title></head>
<body>
<h1>Support zip</h1>
<c:if test="${not empty supportZip}"><p class="message">Saved the support zip to <c:out value="${supportZip.absolutePath}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/admin/supportZip.do">
<p><input type="checkbox" name="includeLogs" value="true" checked="checked"/> Logs</p>
<p><input type="checkbox" name="includeConfig" value="true" checked="checked"/> config.xml (passwords blanked)</p>
<p><input type="checkbox" name="includePlugins" value="true" checked="checked"/> Plugin configuration</p>
<p><input type="checkbox" name="includeThreadDumps" value="true" checked="checked"/> Thread dump</p>
<input type="submit" value="Create"/>
</form>
</body></html>
