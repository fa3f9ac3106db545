<#-- Files of a review that got new revisions. -->
${review.permaId}: ${review.name}
${revisionsAddedCount} revision(s) added:
<#list orderedFrxs as frx>
    ${frx.fePath}
</#list>
