${issue.id} ${issue.summary!}
<#if from??>${Utils.getPossessiveName(from, to)}</#if> <#if unvote>unvoted<#else>voted</#if>, votes: ${votes!}
