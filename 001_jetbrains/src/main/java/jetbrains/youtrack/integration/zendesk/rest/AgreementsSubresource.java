/*
 * REST endpoints for agreements keyed by UUID: POST creates one, PUT updates selected fields, and
 * GET returns one as an NHDAgreement. POST validates the body first, then rejects a UUID that
 * already exists or a status name with no AgreementStatus entity, and finally builds the entity
 * and answers 201 with a Location header. PUT and GET pass through ZendeskAuthentificationFilter
 * and receive the entity already resolved by the agreementByUuid transformer, so an unknown UUID
 * fails before their bodies run. Each rejection inside these methods throws
 * UnprocessableEntityException.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.sun.jersey.spi.container.ResourceFilters;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementImpl;

import webr.framework.url.UrlUtil;

public class AgreementsSubresource implements Resource {

  @POST
  @Path("/{agreementUuid}")
  @Consumes({"application/json", "application/json;charset=UTF-8"})
  public Response post_AgreementUuid(@PathParam("agreementUuid") String agreementUuid, NHDAgreement agreement) {
    // A required string counts as missing when it is null or has length zero. The body's uuid must
    // equal the path segment exactly, so a body with no uuid is rejected as well. The boolean
    // flags go unchecked because they are primitives that default to false.
    if (isPathUuidMismatch(agreementUuid, agreement.getUuid()) || isNameEmpty(agreement.getName()) || isAccessKeyEmpty(agreement.getAccess_key()) || isReceiverUrlEmpty(agreement.getReceiver_url()) || isSenderUrlEmpty(agreement.getSender_url()) || isStatusEmpty(agreement.getStatus())) {
      throw new UnprocessableEntityException();
    }

    // An agreement that already has this UUID means a duplicate create, which is refused rather
    // than overwritten.
    Entity agreementEntity = QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", agreementUuid)));
    if (!(EntityOperations.equals(agreementEntity, null))) {
      throw new UnprocessableEntityException();
    }

    Entity status = QueryOperations.getFirst(QueryOperations.query(null, "AgreementStatus", new PropertyEqual("name", agreement.getStatus())));
    if (EntityOperations.equals(status, null)) {
      throw new UnprocessableEntityException();
    }

    // The status is resolved before the entity is constructed, so a failed status lookup leaves no
    // partly built agreement behind.
    agreementEntity = AgreementImpl.constructor(agreementUuid);
    PrimitiveAssociationSemantics.set(agreementEntity, "accessKey", agreement.getAccess_key(), String.class);
    PrimitiveAssociationSemantics.set(agreementEntity, "name", agreement.getName(), String.class);
    PrimitiveAssociationSemantics.set(agreementEntity, "receiverUrl", agreement.getReceiver_url(), String.class);
    PrimitiveAssociationSemantics.set(agreementEntity, "senderUrl", agreement.getSender_url(), String.class);
    DirectedAssociationSemantics.setToOne(agreementEntity, "status", status);
    // The flags are stored exactly as received, so flags missing from the JSON are saved as false.
    PrimitiveAssociationSemantics.set(agreementEntity, "syncTags", agreement.getSync_tags(), Boolean.class);
    PrimitiveAssociationSemantics.set(agreementEntity, "syncCustomFields", agreement.getSync_custom_fields(), Boolean.class);
    PrimitiveAssociationSemantics.set(agreementEntity, "allowsPublicComments", agreement.getAllows_public_comments(), Boolean.class);

    return Response.status(Response.Status.CREATED).header("Location", UrlUtil.getRestPathUri("networkedhelpdesk").addPathElementsEncoded("agreements").addPathElements(agreementUuid).addQueryParameters()).build();
  }

  @PUT
  @Path("/{agreement}")
  @ResourceFilters(ZendeskAuthentificationFilter.class)
  @Consumes({"application/json;charset=UTF-8"})
  public Response put_Agreement(@Transformer("agreementByUuid") @PathParam("agreement") Entity agreement, NHDAgreement newAgreement) {
    // The body's uuid must equal the stored one; a null uuid in the body against a non-null stored
    // uuid counts as a mismatch.
    if (isUuidMismatch(PrimitiveAssociationSemantics.get(agreement, "uuid", String.class, null), newAgreement.getUuid())) {
      throw new UnprocessableEntityException();
    }

    // A null sender or receiver URL in the body skips its check, while a non-null one must equal
    // the stored value, so PUT cannot change these URLs.
    if (newAgreement.getSender_url() != null && isSenderUrlMismatch(newAgreement.getSender_url(), PrimitiveAssociationSemantics.get(agreement, "senderUrl", String.class, null))) {
      throw new UnprocessableEntityException();
    }

    if (newAgreement.getReceiver_url() != null && isReceiverUrlMismatch(newAgreement.getReceiver_url(), PrimitiveAssociationSemantics.get(agreement, "receiverUrl", String.class, null))) {
      throw new UnprocessableEntityException();
    }

    // Status, access key and name are each optional, and null leaves the stored value as it is. A
    // status name with no matching AgreementStatus entity fails the request, and the sync flags
    // are not touched by PUT.
    if (newAgreement.getStatus() != null) {
      Entity status = QueryOperations.getFirst(QueryOperations.query(null, "AgreementStatus", new PropertyEqual("name", newAgreement.getStatus())));
      if (EntityOperations.equals(status, null)) {
        throw new UnprocessableEntityException();
      }
      DirectedAssociationSemantics.setToOne(agreement, "status", status);
    }

    if (newAgreement.getAccess_key() != null) {
      PrimitiveAssociationSemantics.set(agreement, "accessKey", newAgreement.getAccess_key(), String.class);
    }

    if (newAgreement.getName() != null) {
      PrimitiveAssociationSemantics.set(agreement, "name", newAgreement.getName(), String.class);
    }

    return Response.ok().build();
  }

  @GET
  @Path("/{agreement}")
  @ResourceFilters(ZendeskAuthentificationFilter.class)
  @Produces({"application/json;charset=UTF-8"})
  public NHDAgreement get_Agreement(@Transformer("agreementByUuid") @PathParam("agreement") Entity agreement) {
    // The response is built from the stored entity's current property values through the
    // NHDAgreement entity constructor.
    return new NHDAgreement(agreement);
  }

  /**
   * Null-aware test that is true when the two values differ. For example, ("a","a") gives false,
   * (null,null) gives false, and (null,"a") gives true. The other three *Mismatch helpers apply
   * the same rule.
   */
  private static boolean isPathUuidMismatch(Object o1, Object o2) {
    return (o1 != null ? !((Boolean) o1.equals(o2)) : o1 != o2);
  }

  /**
   * Empty means null or length zero, so a string of spaces is not empty; the four helpers below
   * apply the same test to their own fields.
   */
  public static boolean isNameEmpty(String query) {
    return null == query || 0 == query.length();
  }

  public static boolean isAccessKeyEmpty(String query) {
    return null == query || 0 == query.length();
  }

  public static boolean isReceiverUrlEmpty(String query) {
    return null == query || 0 == query.length();
  }

  public static boolean isSenderUrlEmpty(String query) {
    return null == query || 0 == query.length();
  }

  public static boolean isStatusEmpty(String query) {
    return null == query || 0 == query.length();
  }

  private static boolean isUuidMismatch(Object o1, Object o2) {
    return (o1 != null ? !((Boolean) o1.equals(o2)) : o1 != o2);
  }

  private static boolean isSenderUrlMismatch(Object o1, Object o2) {
    return (o1 != null ? !((Boolean) o1.equals(o2)) : o1 != o2);
  }

  private static boolean isReceiverUrlMismatch(Object o1, Object o2) {
    return (o1 != null ? !((Boolean) o1.equals(o2)) : o1 != o2);
  }
}
