<#-- Reviews due soon, each with its due date and completion. -->
<#list segmentDataList as segment>
<p><b>${segment.review.permaId?html}</b>: ${segment.review.name?html}<br/>
<#if segment.dueDateString?exists>due ${segment.dueDateString?html}, </#if>${segment.percentCompleted}% complete
<#if segment.message?exists><br/>${segment.message?html}</#if></p>
</#list>
