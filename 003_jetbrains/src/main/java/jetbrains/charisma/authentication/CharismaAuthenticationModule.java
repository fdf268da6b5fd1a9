/*
 * Authenticates a login context against locally stored users, and does so only when no earlier
 * module has already set a user. The login is trimmed and its spaces become underscores, so " jo
 * doe " is looked up as "jo_doe". The guest login, or a missing login or password, yields the
 * guest user. Otherwise the result is the first User whose login and SHA-256 password hash both
 * match, or null.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.service.UserService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CharismaAuthenticationModule implements IAuthenticationModule {

  public Entity authenticate(LoginContext context) {
    Entity u = null;
    if (EntityOperations.equals(context.getUser(), null)) {
      String login = context.getLogin();
      // Trimming runs only for non-empty logins, so a null login stays null and falls through to
      // the guest branch.
      if (StringUtils.isNotEmpty(login)) {
        login = StringUtils.trim(login).replace(' ', '_');
      }
      String notHashedPassword = context.getPassword();
      if (ObjectUtils.equals(login, UserService.GUEST_LOGIN)) {
        u = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      } else if (login != null && notHashedPassword != null) {
        u = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.And(new QueryTree.PropertyEqual("login", login), new QueryTree.PropertyEqual("password", MessageDigestUtil.sha256(notHashedPassword)))));
      } else {
        u = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      }
    }
    return u;
  }

  public int getPriority() {
    return 0;
  }
}
