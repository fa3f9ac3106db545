<#-- All comments of a review: the general comments, then those on its files, each with its replies; drafts and deleted comments are left out. -->
<#macro thread comment depth>
<#if !comment.draft && !comment.deleted>
${formatter.indent(comment.user.displayName + ": " + comment.message, depth)}
<#list comment.comments as reply><@thread comment=reply depth=depth + 1/></#list>
</#if>
</#macro>
${review.permaId}: ${review.name}
<#list review.comments as comment>
<#if !comment.draft && !comment.deleted>

<@thread comment=comment depth=0/>
</#if>
</#list>
<#list frxComments as comment>
<#if !comment.draft && !comment.deleted>

<#if comment.frxComment?exists>${comment.frxComment.frx.fePath}<#elseif comment.inlineComment?exists>${comment.inlineComment.frx.fePath}</#if>
<@thread comment=comment depth=0/>
</#if>
</#list>
