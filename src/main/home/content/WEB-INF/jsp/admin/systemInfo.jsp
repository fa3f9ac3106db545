<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>System information</title></head>
<body>
<h1>System information</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<table>
<tr><th>fisheyeHome</th><td><c:out value="${fisheyeHome}"/></td></tr>
<tr><th>fisheyeInst</th><td><c:out value="${fisheyeInst}"/></td></tr>
<tr><th>javaVersion</th><td><c:out value="${javaVersion}"/></td></tr>
<tr><th>javaVendor</th><td><c:out value="${javaVendor}"/></td></tr>
<tr><th>JVMVersion</th><td><c:out value="${JVMVersion}"/></td></tr>
<tr><th>JVMVendor</th><td><c:out value="${JVMVendor}"/></td></tr>
<tr><th>OSInfo</th><td><c:out value="${OSInfo}"/></td></tr>
<tr><th>OSArch</th><td><c:out value="${OSArch}"/></td></tr>
<tr><th>userTimezone</th><td><c:out value="${userTimezone}"/></td></tr>
<tr><th>totalMemory</th><td><c:out value="${totalMemory}"/></td></tr>
<tr><th>freeMemory</th><td><c:out value="${freeMemory}"/></td></tr>
<tr><th>usedMemoryPcStr</th><td><c:out value="${usedMemoryPcStr}"/></td></tr>
<tr><th>debugEnabled</th><td><c:out value="${debugEnabled}"/></td></tr>
<tr><th>dbInfo</th><td><c:out value="${dbInfo}"/></td></tr>
<tr><th>dbVersion</th><td><c:out value="${dbVersion}"/></td></tr>
<tr><th>crowdUrl</th><td><c:out value="${crowdUrl}"/></td></tr>
</table>
<c:if test="${threadDumpWritten}"><p class="message">Thread dump written to <c:out value="${threadDumpFile}"/></p></c:if>
<c:if test="${errorWritingThreadDump}"><p class="error">Could not write the thread dump: <c:out value="${threadDumpWriteError}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/admin/systemInfo-writeThreadDump.do"><input type="submit" value="Write a thread dump"/></form>
<form method="post" action="${pageContext.request.contextPath}/admin/systemInfo-forceGC.do"><input type="submit" value="Collect garbage"/></form>
<h2>Plugins</h2>
<c:if test="${empty plugins}"><p>No plugins loaded</p></c:if>
<table><c:forEach var="pl" items="${plugins}"><tr><td><c:out value="${pl.name}"/></td><td><c:out value="${pl.key}"/></td><td><c:out value="${pl.version}"/></td><td><c:out value="${pl.state}"/></td><td><c:out value="${pl.errorMessage}"/></td></tr></c:forEach></table>
</body></html>
