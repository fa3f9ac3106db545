<#-- A comment on a changeset. -->
${notificationEvent.repository} ${notificationEvent.csid}
<#if notificationEvent.actioner?exists>${notificationEvent.actioner.displayName}: </#if>${notificationEvent.comment.message}
