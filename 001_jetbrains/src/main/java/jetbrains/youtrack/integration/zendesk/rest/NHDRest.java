/*
 * Sends agreements and tickets to the partner helpdesk over HTTP with a Jersey client. The
 * constructor binds one base resource to the agreement's senderUrl. Each public method builds a
 * DTO from entities, picks a path under that base, and passes it to post or put, which add headers
 * and send the body as JSON. Posting a new agreement sends no token and only logs failures, while
 * every put carries the token and throws on failure.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.json.jackson.provider.JacksonJaxbContextResolverProvider;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rest utils class for network helpdesk sharing protocol.
 */
public class NHDRest {

  private static final String CONTENT_TYPE_HEADER = "Content-Type";
  private static final String CONTENT_TYPE_HEADER_VALUE = "application/json;charset=UTF-8";
  protected static Log log = LogFactory.getLog(NHDRest.class);
  private WebResource webResource;
  private final Entity agreement;

  public NHDRest(Entity agreement) {
    this.agreement = agreement;

    ClientConfig clientConfig = new DefaultClientConfig();
    // Registers the shared Jackson JAXB provider bean so the annotated DTOs are written as JSON.
    clientConfig.getSingletons().add((JacksonJaxbContextResolverProvider) ServiceLocator.getBean("jacksonJaxbProvider"));
    final Client client = com.sun.jersey.api.client.Client.create(clientConfig);
    client.setFollowRedirects(true);
    // every call names the sharing protocol's version
    client.addFilter(new NHDClientFielter());
    webResource = client.resource((String) PrimitiveAssociationSemantics.get(agreement, "senderUrl", String.class, null));
  }

  /**
   * Posts with addToken false, so no token header is attached and any error is only logged.
   */
  public void postNewAgreement() {
    final NHDAgreement agreementDTO = new NHDAgreement(agreement);
    post(getBuilderForAgreement(), agreementDTO, false);
  }

  public void putAgreement() {
    final NHDAgreement agreementDTO = new NHDAgreement(agreement);
    put(getBuilderForAgreement(), agreementDTO);
  }

  public void putTicket(Entity sharingInfo) {
    final NHDTicket ticketDTO = new NHDTicket(sharingInfo);
    final String uuid = (String) PrimitiveAssociationSemantics.get(sharingInfo, "uuid", String.class, null);

    // The path uses the sharing record's uuid rather than the agreement's, e.g. /tickets/t1 under
    // the senderUrl.
    put(webResource.path("/tickets/" + uuid).getRequestBuilder(), ticketDTO);
  }

  private WebResource.Builder getBuilderForAgreement() {
    final String uuid = (String) PrimitiveAssociationSemantics.get(agreement, "uuid", String.class, null);
    return webResource.path("/agreements/" + uuid).getRequestBuilder();
  }

  /**
   * Any exception from adding headers or sending is logged at error level and swallowed, so the
   * caller gets no signal that the post failed.
   */
  private void post(WebResource.Builder builder, Object object, boolean addToken) {
    try {
      addHeaders(builder, addToken);
      builder.post(object);
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error while sending changes to zendesk.", e);
      }
    }
  }

  private void put(WebResource.Builder builder, Object object) {
    try {
      addHeaders(builder, true);
      builder.put(object);
    } catch (Exception e) {
      // Wraps the failure and rethrows it, so it propagates to the caller.
      throw new LocalizedLogicException(e);
    }
  }

  private void addHeaders(WebResource.Builder b, boolean addToken) {
    if (addToken) {
      final String uuid = (String) PrimitiveAssociationSemantics.get(agreement, "uuid", String.class, null);
      final String key = (String) PrimitiveAssociationSemantics.get(agreement, "accessKey", String.class, null);
      // The token joins the agreement uuid and access key with a colon, e.g. uuid "a1" and key
      // "k9" give "a1:k9".
      b.header(NHDProtocol.TICKET_SHARING_TOKEN_HEADER, uuid + ":" + key);
    }
    b.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_HEADER_VALUE);
  }
}
