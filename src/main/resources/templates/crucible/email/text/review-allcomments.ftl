<#-- All comments of a review: the general comments, then those on its files. -->
${review.permaId}: ${review.name}
<#list review.comments as comment>

${comment.user.displayName}: ${comment.message}
</#list>
<#list frxComments as comment>

<#if comment.frxComment?exists>${comment.frxComment.frx.fePath}<#elseif comment.inlineComment?exists>${comment.inlineComment.frx.fePath}</#if>
${comment.user.displayName}: ${comment.message}
</#list>
