<#-- Content shared by e-mail: who shared what, with the link and note. -->
<p><#if share.from?exists><b>${share.from.displayName?html}</b> shared </#if>${share.typeDescription?html} <a href="${share.url?default("")?html}">${share.linkText?default("")?html}</a></p>
<#if share.message?exists><p>${share.message?html}</p>
</#if>
