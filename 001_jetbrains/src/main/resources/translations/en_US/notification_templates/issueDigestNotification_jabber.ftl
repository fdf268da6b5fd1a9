${issue.id} ${issue.summary!}
<#if from??>${Utils.getPossessiveName(from, to)}</#if>
<#list change.events as event><#include "issue_event.ftl"></#list>
