<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Profile</title></head>
<body>
<h1>Profile</h1>
<c:forEach var="e" items="${actionErrors}"><p class="error"><c:out value="${e}"/></p></c:forEach>
<c:forEach var="m" items="${actionMessages}"><p class="message"><c:out value="${m}"/></p></c:forEach>
<c:forEach var="f" items="${fieldErrors}"><c:forEach var="e" items="${f.value}"><p class="error"><c:out value="${f.key}"/>: <c:out value="${e}"/></p></c:forEach></c:forEach>
<c:set var="name" value="${empty displayName ? user.displayName : displayName}"/><c:set var="mail" value="${empty email ? user.email : email}"/>
<form method="post" action="${pageContext.request.contextPath}/profile/editUserSettings-updateEmail.do">
<p>Display name <input name="displayName" value="<c:out value='${name}'/>"/></p>
<p>Email <input name="email" value="<c:out value='${mail}'/>"/></p>
<input type="submit" value="Save"/>
</form>
<form method="post" action="${pageContext.request.contextPath}/profile/editUserSettings.do">
<input type="hidden" name="displayName" value="<c:out value='${name}'/>"/>
<input type="hidden" name="email" value="<c:out value='${mail}'/>"/>
<p>Time zone <select name="timezone"><option value="">(default <c:out value="${defaultTimezone}"/>)</option><c:forEach var="t" items="${timezones}"><option <c:if test="${t == timezone}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select></p>
<p>Changesets per page <input name="profile.changesetsPerPage" value="<c:out value='${profile.changesetsPerPage}'/>"/></p>
<p>Tab width <input name="profile.tabwidth" value="<c:out value='${profile.tabwidth}'/>"/></p>
<input type="submit" value="Save preferences"/>
</form>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/profile/editUserSettings-uploadAvatar.do">
<p><img src="${pageContext.request.contextPath}/action/avatar.do?username=<c:out value='${user.username}'/>&amp;noCache=true" alt="avatar"/> Avatar <input type="file" name="avatar"/> <input type="submit" value="Upload"/></p>
</form>
<p><a href="${pageContext.request.contextPath}/profile/editUserSettings-loadFavourites.do">Favourites</a> | <a href="${pageContext.request.contextPath}/profile/editUserSettings-loadWatches.do">Watches</a></p>
<c:if test="${changePasswordEnabled}"><p>Your password is kept by this server.</p></c:if>
</body></html>
