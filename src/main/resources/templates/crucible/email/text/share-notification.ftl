<#-- Content shared by e-mail: who shared what, with the link and note. -->
<#if notificationEvent.actioner?exists>${notificationEvent.actioner.displayName} shared </#if>${notificationEvent.objectType.singular} ${notificationEvent.objectName?default("")}
${notificationEvent.objectUrl?default("")}
<#if notificationEvent.note?exists>
${notificationEvent.note}
</#if>
