<#-- Content shared by e-mail: who shared what, with the link and note. -->
<#if share.from?exists>${share.from.displayName} shared </#if>${share.typeDescription} ${share.linkText?default("")}
${share.url?default("")}
<#if share.message?exists>
${share.message}
</#if>
