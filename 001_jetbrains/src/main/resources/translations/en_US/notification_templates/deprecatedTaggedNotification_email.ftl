<html><body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary!}</p>
<p><#if from??>${Utils.getPossessiveName(from, to)}</#if> <#if untag>untagged<#else>tagged</#if> ${Utils.getTrimmedTagName(tag)}</p>
<p>${reason!}</p>
</body></html>
