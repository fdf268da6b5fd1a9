${issue.id} ${issue.summary!}
<#if from??>${Utils.getPossessiveName(from, to)}</#if> <#if untag>untagged<#else>tagged</#if> ${Utils.getTrimmedTagName(tag)}
