<#-- The changesets committed under a watched path. -->
<#list changesets as data>
<p><b>${repname?html} ${data.cs.displayId?html}</b> by ${data.cs.author?html}</p>
<pre>${data.cs.comment?html}</pre>
</#list>
