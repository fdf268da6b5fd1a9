Backup <#if exception??>failed: ${exception.message!}<#else>done</#if>
