<#-- A user was mentioned: who mentioned them, where, and the link to it. -->
<p><#if mention.actioner?exists><b>${mention.actioner.displayName?html}</b><#else>Someone</#if> mentioned you in <a href="${mention.url?default("")?html}">${mention.permId?default("")?html}</a><#if mention.review?exists> (${mention.review.permaId?html}: ${mention.review.name?html})</#if>:</p>
<#if mention.review?exists><p>${mention.review.description?default("")?html}</p>
</#if>
