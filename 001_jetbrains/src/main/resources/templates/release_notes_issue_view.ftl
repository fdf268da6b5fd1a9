<div class="release-notes-issue">
  <span class="summary">${issue.summary}</span>
<#if showDescription>
  <div class="description">${issue.description}</div>
</#if>
</div>
