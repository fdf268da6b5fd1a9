${application.name}
