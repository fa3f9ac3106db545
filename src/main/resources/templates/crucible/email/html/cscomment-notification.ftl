<#-- A comment on a changeset. -->
<p>${notificationEvent.repository?html} ${notificationEvent.csid?html}</p>
<p><#if notificationEvent.actioner?exists><b>${notificationEvent.actioner.displayName?html}</b>: </#if>${notificationEvent.comment.message?html}</p>
