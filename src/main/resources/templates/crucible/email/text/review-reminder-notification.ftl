<#-- Reviews due soon, each with its due date and completion. -->
<#list segmentDataList as segment>
${segment.review.permaId}: ${segment.review.name}
    <#if segment.dueDateString?exists>due ${segment.dueDateString}, </#if>${segment.percentCompleted}% complete
<#if segment.message?exists>    ${segment.message}
</#if>
</#list>
