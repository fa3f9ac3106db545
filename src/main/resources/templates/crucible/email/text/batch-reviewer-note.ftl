<#-- Reviewers who completed or uncompleted their part of a review. -->
${review.permaId}: ${review.name}
<#list complete as user>
${user.displayName} has completed the review.
</#list>
<#list uncomplete as user>
${user.displayName} has uncompleted the review.
</#list>
<#if allComplete>All reviewers have completed the review.
</#if>
