<#-- Content shared by e-mail: who shared what, with the link and note. -->
<p><#if notificationEvent.actioner?exists><b>${notificationEvent.actioner.displayName?html}</b> shared </#if><a href="${notificationEvent.objectUrl?default("")?html}">${notificationEvent.objectType.singular?html} ${notificationEvent.objectName?default("")?html}</a></p>
<#if notificationEvent.note?exists><p>${notificationEvent.note?html}</p>
</#if>
