<#-- A general message about a review. -->
<#if notificationEvent.review?exists>${notificationEvent.review.permaId}: ${notificationEvent.review.name}
</#if>
<#if notificationEvent.actioner?exists>${notificationEvent.actioner.displayName}: </#if>${notificationEvent.note?default("")}
