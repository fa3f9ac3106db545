<#-- A message a plugin sent about a review; the body comes as the plugin wrote it. -->
<#if review?exists><p>${review.permaId?html}: ${review.name?html}</p>
</#if>
${body?default("")}
