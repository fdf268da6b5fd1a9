<html><body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary!}</p>
<p>${issue.description!}</p>
<p><#if from??>${Utils.getPossessiveName(from, to)}</#if></p>
<p>${reason!}</p>
</body></html>
