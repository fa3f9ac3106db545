<#-- State changes of a review, each with who made it. -->
<p>${review.permaId?html}: ${review.name?html}</p>
<#list stateChanges as change>
<p><#if change.actioner?exists><b>${change.actioner.displayName?html}</b>: </#if>${change.description?html}: ${change.state?html}</p>
</#list>
