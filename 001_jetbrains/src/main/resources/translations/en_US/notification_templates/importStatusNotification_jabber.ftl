${message!}
<#if exception??>${exception.message!}</#if>
