<html><body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary!}</p>
<p><#if from??>${Utils.getPossessiveName(from, to)}</#if></p>
<p>${Utils.getCommentUrl(comment)}</p>
<p>${reason!}</p>
</body></html>
