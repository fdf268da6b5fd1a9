/*
 * Reads and writes the outgoing SMTP mail settings held on the notificationsConfig entity from the
 * ServiceLocator, for root users only. get wraps that entity in MailSettings. post either
 * validates and stores the full SMTP setup when enabled is set, or clears only the enable flag and
 * leaves the other stored fields as they were.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/admin/setup/email")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminSetupEmailResource implements Resource {
  @GET
  @Path("")
  public MailSettings get() {
    IsRootSecurityConstraint.check();
    return new MailSettings((Entity) ServiceLocator.getBean("notificationsConfig"));
  }

  @POST
  @Path("")
  public Response post(MailSettings settings) {
    IsRootSecurityConstraint.check();
    // The request body is checked before the config is fetched and before settings is dereferenced
    // below.
    ResponseUtil.isRequired("request_body", settings != null);
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    if (settings.getEnabled()) {
      // Host, a positive port and from are required only when mail is being enabled. Login and
      // password are copied without checks, so they may be written as null.
      ResponseUtil.isRequired("host", settings.getHost());
      ResponseUtil.isRequired("port", settings.getPort() > 0);
      ResponseUtil.isRequired("from", settings.getFrom());
      PrimitiveAssociationSemantics.set(config, "enableSmtp", true, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "smtpHost", settings.getHost(), String.class);
      PrimitiveAssociationSemantics.set(config, "smtpPort", settings.getPort(), Integer.class);
      // The secure flag chooses between the SMTPS and SMTP protocol constants.
      DirectedAssociationSemantics.setToOne(config, "mailProtocol", settings.getSecure() ? MailSendProtocolImpl.SMTPS.get() : MailSendProtocolImpl.SMTP.get());
      PrimitiveAssociationSemantics.set(config, "smtpLogin", settings.getLogin(), String.class);
      PrimitiveAssociationSemantics.set(config, "smtpPassword", settings.getPassword(), String.class);
      PrimitiveAssociationSemantics.set(config, "smtpFrom", settings.getFrom(), String.class);
    } else {
      // Disabling writes only the flag, so the previous host, port and credentials stay in place
      // for a later re-enable.
      PrimitiveAssociationSemantics.set(config, "enableSmtp", false, Boolean.class);
    }
    return Response.ok().build();
  }
}
