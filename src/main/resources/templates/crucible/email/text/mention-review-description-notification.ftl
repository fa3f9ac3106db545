<#-- A user was mentioned: who mentioned them, where, and the link to it. -->
<#if mention.actioner?exists>${mention.actioner.displayName}<#else>Someone</#if> mentioned you in ${mention.permId?default("")}<#if mention.review?exists> (${mention.review.permaId}: ${mention.review.name})</#if>:
<#if mention.review?exists>${mention.review.description?default("")}
</#if>
${mention.url?default("")}
