<#-- The changesets committed under a watched path. -->
<#list changesets as data>
${repname} ${data.cs.displayId} by ${data.cs.author}
${data.cs.comment}
</#list>
