/*
 * Reads and writes the Jabber notification settings on the notificationsConfig entity, for root
 * users only. post branches on ConfigurationUtil.isYoutrackHosted. On a non-hosted instance,
 * enabling requires and stores the server, port, login and password. On a hosted instance the
 * request may only toggle the enable flags, and any connection field makes it a bad request. The
 * three isNotEmpty helpers share one rule: a value counts as set only when it is non-null and
 * non-empty.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/admin/setup/jabber")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminSetupJabberResource implements Resource {
  @GET
  @Path("")
  public JabberSettings get() {
    IsRootSecurityConstraint.check();
    return new JabberSettings((Entity) ServiceLocator.getBean("notificationsConfig"));
  }

  @POST
  @Path("")
  public Response post(JabberSettings settings) {
    IsRootSecurityConstraint.check();
    ResponseUtil.isRequired("request_body", settings != null);
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    if (settings.getEnabled()) {
      // Non-hosted instances must supply every connection field when enabling.
      if (!ConfigurationUtil.isYoutrackHosted()) {
        ResponseUtil.isRequired("server", settings.getServer());
        // Port is a boxed value here, so it is null-checked before the positive test; a missing
        // port fails the requirement instead of throwing.
        ResponseUtil.isRequired("port", settings.getPort() != null && settings.getPort() > 0);
        ResponseUtil.isRequired("login", settings.getLogin());
        ResponseUtil.isRequired("password", settings.getPassword());
        PrimitiveAssociationSemantics.set(config, "jabberServer", settings.getServer(), String.class);
        PrimitiveAssociationSemantics.set(config, "jabberPort", settings.getPort(), Integer.class);
        PrimitiveAssociationSemantics.set(config, "jabberLogin", settings.getLogin(), String.class);
        PrimitiveAssociationSemantics.set(config, "jabberPassword", settings.getPassword(), String.class);
      } else {
        // Any non-empty login, password or server, or any port at all, rejects the request before
        // anything is written. Empty strings are tolerated, so login "" with no port passes.
        if (isNotEmptyLogin(settings.getLogin()) || isNotEmptyPassword(settings.getPassword()) || isNotEmptyServer(settings.getServer()) || settings.getPort() != null) {
          return Response.status(Response.Status.BAD_REQUEST).tag("In hosted solution you can only enable and disable jabber with rest").build();
        }

      }
      // Both the hosted and non-hosted paths reach here, so enabling always sets enableJabber and
      // copies the bot flag as given.
      PrimitiveAssociationSemantics.set(config, "enableJabber", true, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "enableJabberBot", settings.getJabberBotEnabled(), Boolean.class);
    } else {
      // Disabling leaves the stored server, credentials and bot flag untouched.
      PrimitiveAssociationSemantics.set(config, "enableJabber", false, Boolean.class);
    }

    return Response.ok().build();
  }

  public static boolean isNotEmptyLogin(String login) {
    return login != null && login.length() > 0;
  }

  public static boolean isNotEmptyPassword(String password) {
    return password != null && password.length() > 0;
  }

  public static boolean isNotEmptyServer(String server) {
    return server != null && server.length() > 0;
  }

}
