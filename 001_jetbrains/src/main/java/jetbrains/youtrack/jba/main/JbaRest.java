/*
 * Checks a login and password over HTTP against the JBA server named in the global settings. login
 * validates the URL, then the login, then the password, and raises a localized constraint error
 * for the first one that is missing. It then sends a GET with both credentials as query
 * parameters, using connect and read timeouts from the same settings. The reply is bound to
 * JbaUser and returned only if its success flag is set.
 */
package jetbrains.youtrack.jba.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.json.jackson.provider.JacksonJaxbContextResolverProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;

public class JbaRest implements IJbaRest {

  /**
   * Returns null for rejected credentials but throws for missing input; remote or parsing errors
   * propagate to the caller.
   */
  public JbaUser login(String login, String notHashedPassword) {
    JbaUser jbaUser = null;
    Entity settings = JbaServerSettingsImpl.GLOBAL.get();
    if (isEmpty_yayuv2_a0c0a((String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null))) {
      // If the settings entity is removed, the error carries no entity; otherwise it is attached
      // to the settings. The login and password checks follow the same pattern.
      throw EntityOperations.isRemoved(settings) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JbaRest.JetBrains_Accounts_server_URL_is_required", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JbaRest.JetBrains_Accounts_server_URL_is_required", new Object[0]), (TransientEntity) settings));
    } else if (login == null || login.length() == 0) {
      throw EntityOperations.isRemoved(settings) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JbaRest.Login_is_required", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JbaRest.Login_is_required", new Object[0]), (TransientEntity) settings));
    } else if (notHashedPassword != null && notHashedPassword.length() != 0) {
      ClientConfig config = new DefaultClientConfig();
      // Registers the Jackson provider bean so the response body can be mapped onto JbaUser.
      config.getSingletons().add((JacksonJaxbContextResolverProvider) ServiceLocator.getBean("jacksonJaxbProvider"));
      // Settings hold seconds and Jersey expects milliseconds, so a socketTimeout of 30 becomes
      // 30000.
      config.getProperties().put("com.sun.jersey.client.property.connectTimeout", ((Integer) PrimitiveAssociationSemantics.get(settings, "socketTimeout", Integer.class, null)).intValue() * 1000);
      config.getProperties().put("com.sun.jersey.client.property.readTimeout", ((Integer) PrimitiveAssociationSemantics.get(settings, "readTimeout", Integer.class, null)).intValue() * 1000);
      // A new client is created on every call; nothing is kept between logins.
      Client client = Client.create(config);
      WebResource webResource = client.resource((String) PrimitiveAssociationSemantics.get(settings, "url", String.class, null));
      // Credentials travel as the login and password query parameters of a GET on the configured
      // URL.
      webResource = webResource.queryParam("login", login);
      webResource = webResource.queryParam("password", notHashedPassword);
      jbaUser = (JbaUser) webResource.get(JbaUser.class);
      // A reply with success false means wrong credentials and yields null, which authenticate
      // logs at debug level.
      if (!jbaUser.isSuccess()) {
        jbaUser = null;
      }

      return jbaUser;
    } else {
      throw EntityOperations.isRemoved(settings) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JbaRest.Password_is_required", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JbaRest.Password_is_required", new Object[0]), (TransientEntity) settings));
    }
  }

  /**
   * True for null or zero-length strings; here it is used only for the URL check.
   */
  public static boolean isEmpty_yayuv2_a0c0a(String value) {
    return value == null || value.length() == 0;
  }
}
