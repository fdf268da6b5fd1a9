<html><body>
<p>Backup <#if exception??>failed: ${exception.message!}<#else>done</#if></p>
<p>${reason!}</p>
</body></html>
