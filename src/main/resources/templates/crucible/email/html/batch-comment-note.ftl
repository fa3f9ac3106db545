<#-- Comments and replies added to a review: each thread under its file, with its replies. -->
<p>${review.permaId?html}: ${review.name?html}</p>
<#list rootComments as pair>
<div>
<#if pair.first?exists && pair.first.fePath?exists><p>${pair.first.fePath?string?html}</p>
</#if>
<p><b>${pair.second.user.displayName?html}</b>: ${pair.second.message?html}</p>
<#list pair.second.comments as reply>
<p style="margin-left: 2em"><b>${reply.user.displayName?html}</b>: ${reply.message?html}</p>
</#list>
</div>
</#list>
