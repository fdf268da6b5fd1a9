<html><body>
<p>${message!}</p>
<#if exception??><p>${exception.message!}</p></#if>
<p>${reason!}</p>
</body></html>
