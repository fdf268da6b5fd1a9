<#ftl attributes={"description": "One change of an issue, included by the issue notifications for each change"}>
<#if event??>
<#assign category = event.adaptedEventCategory.name>
<#if category == "commentText">
<p>${event.event.newPropertyValue}</p>
<#elseif category == "summary" || category == "description">
<p>${category}: ${event.event.oldPropertyValue} &rarr; ${event.event.newPropertyValue}</p>
<#elseif category == "customField">
<p>${event.name}: ${event.oldValue} &rarr; ${event.newValue}</p>
<#else>
<p>${category}</p>
</#if>
</#if>
