<html><body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary!}</p>
<p><#if from??>${Utils.getPossessiveName(from, to)}</#if> <#if unvote>unvoted<#else>voted</#if>, votes: ${votes!}</p>
<p>${reason!}</p>
</body></html>
