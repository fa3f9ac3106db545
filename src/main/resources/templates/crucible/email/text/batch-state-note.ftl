<#-- State changes of a review, each with who made it. -->
${review.permaId}: ${review.name}
<#list stateChanges as change>
<#if change.actioner?exists>${change.actioner.displayName}: </#if>${change.description}: ${change.state}
</#list>
