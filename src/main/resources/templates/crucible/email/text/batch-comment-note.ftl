<#-- Comments and replies added to a review: each thread under its file, with its replies. -->
${review.permaId}: ${review.name}
<#list rootComments as pair>

<#if pair.first?exists && pair.first.fePath?exists>${pair.first.fePath}
</#if>
${pair.second.user.displayName}: ${pair.second.message}
<#list pair.second.comments as reply>
    ${reply.user.displayName}: ${reply.message}
</#list>
</#list>
