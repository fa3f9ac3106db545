<#-- Reviews due soon, each with its due date and completion. -->
<#list segmentDataList as segment>
${segment.review.permaId}: ${segment.review.name}
    due ${segment.dueDateString}, ${segment.percentCompleted}% complete
<#if segment.message?exists>    ${segment.message}
</#if>
</#list>
