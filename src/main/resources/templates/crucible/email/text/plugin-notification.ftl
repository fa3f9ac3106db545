<#-- A message a plugin sent about a review; the body comes as the plugin wrote it. -->
<#if review?exists>${review.permaId}: ${review.name}
</#if>
${body?default("")}
