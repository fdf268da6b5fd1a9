<html><body><p>${header!}</p><#if message??><p>${message}</p></#if><#if exception??><p>${exception.message!}</p></#if></body></html>
