${issue.id} ${issue.summary!}
<#if from??>${Utils.getPossessiveName(from, to)}</#if>
${Utils.getCommentUrl(comment)}
