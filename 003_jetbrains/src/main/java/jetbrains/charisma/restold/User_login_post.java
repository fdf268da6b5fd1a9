/*
 * Signs a user in: process() reads the login and password inputs, asks the authentication manager
 * for a matching user, refuses with 403 when there is none, and logs the user into the session.
 * doAction runs process() before touching the response, so a failed login never gets the 200
 * reply.
 */
package jetbrains.charisma.restold;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;

/**
 * POST /user/login with the inputs login and password signs the session in, as the copy tools'
 * clients (User_login_post_Client) expect; the answer is LoginFix's &lt;login&gt;ok&lt;/login&gt;.
 */
public class User_login_post extends User_Resource {
  /**
   * Returns what follows "/login" after the parent's processing, e.g. "/login/x" gives "/x" and
   * "/login" gives "", or null when the prefix is absent so the request is not this handler's.
   */
  String processUrl(String path) {
    path = super.processUrl(path);
    if (path.startsWith("/login")) {
      path = path.substring("/login".length());
      return path;
    } else {
      return null;
    }
  }

  public void process() {
    Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(ControllerOperations.<String>getLabeledInputValue("login", String.class), ControllerOperations.<String>getLabeledInputValue("password", String.class)));
    if (user == null) {
      throw new RestException("Incorrect login or password.", HttpServletResponse.SC_FORBIDDEN);
    }
    ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    process();
    response.setContentType(outputType.contentType);
    response.setStatus(HttpServletResponse.SC_OK);
    LoginFix.toXml(new LoginFix(), response.getOutputStream());
  }

  /**
   * Same prefix rule as processUrl but on the raw path, without the parent's processing; null
   * input gives null.
   */
  public static String test(String path) {
    if (path == null) {
      return null;
    }
    if (path.startsWith("/login")) {
      path = path.substring("/login".length());
      return path;
    } else {
      return null;
    }
  }
}
