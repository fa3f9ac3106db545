<#-- Files of a review that got new revisions. -->
<p>${review.permaId?html}: ${review.name?html}</p>
<p>${revisionsAddedCount} revision(s) added:</p>
<ul>
<#list orderedFrxs as frx>
<li>${frx.fePath?string?html}</li>
</#list>
</ul>
