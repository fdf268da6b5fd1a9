<html><body>
<p>Test message from ${application.name} ${url!}</p>
<p>${reason!}</p>
</body></html>
