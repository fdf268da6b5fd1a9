package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.database.Entity;

public interface IAuthenticationModule {

  Entity authenticate(LoginContext context);

  int getPriority();
}
