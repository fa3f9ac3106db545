<#-- A general message about a review. -->
<#if notificationEvent.review?exists><p>${notificationEvent.review.permaId?html}: ${notificationEvent.review.name?html}</p>
</#if>
<p><#if notificationEvent.actioner?exists><b>${notificationEvent.actioner.displayName?html}</b>: </#if>${notificationEvent.note?default("")?html?replace("\n", "<br/>\n")}</p>
