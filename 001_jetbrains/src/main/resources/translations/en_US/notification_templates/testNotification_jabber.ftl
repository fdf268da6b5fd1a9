Test message from ${application.name} ${url!}
