/*
 * Static helpers that REST handlers use to build JAX-RS responses and to reject bad input. The
 * deletion helpers either remove an entity or set its deleted flag, and they answer 204 when given
 * nothing to delete. The validation helpers throw exceptions instead of returning a status.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;

import webr.framework.url.UrlUtil;

public class ResponseUtil {
  public static Response created(UrlUtil.Url url) {
    return Response.created(url.toURI()).build();
  }

  /**
   * A null entity gives 204 No Content; otherwise the entity is removed and the answer is 200 with
   * a text/plain UTF-8 type.
   */
  public static Response deleted(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      return Response.noContent().build();
    } else {
      EntityOperations.remove(entity);
      return Response.ok().type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
    }
  }

  /**
   * Soft delete: sets "deleted" to true instead of removing the entity, so it stays in the store.
   */
  public static Response markDeleted(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      return Response.noContent().build();
    } else {
      PrimitiveAssociationSemantics.set(entity, "deleted", true);
      return Response.ok().build();
    }
  }

  /**
   * A rename answers 301 Moved Permanently with url as its location. For example, old "A" and new
   * "B" gives 301, while a new name of null, "", or "A" gives 200.
   */
  public static Response updated(UrlUtil.Url url, String oldName, String newName) {
    Response response;
    if (newName != null && newName.length() > 0 && notEqual(newName, oldName)) {
      response = Response.status(Response.Status.MOVED_PERMANENTLY).location(url.toURI()).build();
    } else {
      response = Response.ok().build();
    }
    return response;
  }

  public static void assertExist(String subject, Object entity, String name, boolean shouldExist) {
    boolean exists = entity != null;

    if (shouldExist && !exists) {
      throw new RESTNotFoundException(subject, name);
    } else if (!shouldExist && exists) {
      throw new RESTAlreadyExistsException(subject, name);
    }
  }

  /**
   * Throws a 400 response that carries the message in its ETag header, not in the body; subject is
   * not used here.
   */
  public static void ensure(String subject, boolean condition, String message) {
    if (!condition) {
      Response response = Response.status(Response.Status.BAD_REQUEST).tag(message).build();
      throw new WebApplicationException(response);
    }
  }

  public static void isRequired(String subject, Object value) {
    ensure(subject, value != null, subject + " is required");
  }

  public static void isRequired(String subject, String value) {
    ensure(subject, value != null && value.length() > 0, subject + " is required");
  }

  public static void isRequired(String subject, String value, String message) {
    ensure(subject, value != null && value.length() > 0, message);
  }

  /**
   * Inequality that handles nulls: two nulls give false, and null against non-null gives true.
   */
  private static boolean notEqual(Object l, Object r) {
    return l != null ? !l.equals(r) : l != r;
  }
}
