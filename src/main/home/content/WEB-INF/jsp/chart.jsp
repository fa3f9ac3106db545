<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Charts <c:out value="${p.fpath}"/></title></head>
<body>
<h1>Charts <c:out value="${p.fpath}"/></h1>
<c:if test="${locEnabled}">
<p><img src="${pageContext.request.contextPath}/fe/locChart.do?context=changelog&amp;repname=<c:out value='${p.repname}'/>&amp;path=<c:out value='${p.path}'/>" alt="Lines of code"/></p>
</c:if>
<p><img src="${pageContext.request.contextPath}/fe/commitChartDay.do?context=changelog&amp;outputtype=image&amp;repname=<c:out value='${p.repname}'/>&amp;path=<c:out value='${p.path}'/>" alt="Commits"/></p>
</body></html>
