${header!}<#if message??> ${message}</#if><#if exception??> ${exception.message!}</#if>
