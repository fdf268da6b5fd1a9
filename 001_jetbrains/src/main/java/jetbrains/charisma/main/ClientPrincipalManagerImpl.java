/*
 * Turns a User entity into a cookie value of the form password:login, and turns such a value back
 * into a principal through the userService bean's loginUserUsingCookies. A null principal or null
 * cookie yields null.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.ClientPrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ClientPrincipalManagerImpl implements ClientPrincipalManager {
  public ClientPrincipalManagerImpl() {
  }

  @Override
  public String toCookieString(Object principal) {
    return toCookieString_internal(DnqUtils.<Entity>cast(principal, "User"));
  }

  private String toCookieString_internal(final Entity principal) {
    String cookieValue = null;
    if (principal != null) {
      // The password comes first. The reader splits at the first colon only, so a login may
      // contain colons but a password may not.
      cookieValue = PrimitiveAssociationSemantics.get(principal, "password", String.class, null) + ":" + PrimitiveAssociationSemantics.get(principal, "login", String.class, "<no user>");
    }
    return cookieValue;
  }

  @Override
  public Object fromCookieString(String cookieValue) {
    Entity principal = null;
    if (cookieValue != null) {
      // With limit 2, "pw:a:b" gives password "pw" and login "a:b". A value without a colon yields
      // one element, so null is returned without asking the user service.
      String[] array = cookieValue.split(":", 2);
      if (array.length == 2) {
        String password = array[0];
        String login = array[1];
        principal = ((UserService) ServiceLocator.getBean("userService")).loginUserUsingCookies(login, password);
      }
    }
    return principal;
  }
}
