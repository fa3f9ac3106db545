<#-- Reviewers who completed or uncompleted their part of a review. -->
<p>${review.permaId?html}: ${review.name?html}</p>
<#list complete as user>
<p><b>${user.displayName?html}</b> has completed the review.</p>
</#list>
<#list uncomplete as user>
<p><b>${user.displayName?html}</b> has uncompleted the review.</p>
</#list>
<#if allComplete><p>All reviewers have completed the review.</p>
</#if>
