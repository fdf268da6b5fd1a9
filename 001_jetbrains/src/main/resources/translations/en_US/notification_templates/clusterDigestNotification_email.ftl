<html><body>
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary!}</p>
<p><#if from??>${Utils.getPossessiveName(from, to)}</#if></p>
<#list change.events as event><#include "issue_event.ftl"></#list>
<p>${reason!}</p>
</body></html>
