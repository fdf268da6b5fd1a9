${issue.id} ${issue.summary!}
${issue.description!}
<#if from??>${Utils.getPossessiveName(from, to)}</#if>
