/*
 * Implements openid4java's ConsumerAssociationStore on "OpenIdAssotiation" entities, each linked
 * by "opUrl" to an "OpenIdOpURL" and by "type" to an AssociationType, and holding a handle, a hex
 * mac key and an expiry in epoch milliseconds. Each instance serves either private or public
 * associations: every lookup goes through filterPrivate, which keeps only associations whose type
 * flag matches and returns the first one or null. save() suspends any current transient session
 * and works in its own session, which first deletes expired associations and then creates the new
 * entity; the outer session is resumed afterwards. The load methods rebuild an Association from
 * the stored fields by matching the type link against the AssociationTypeImpl constants.
 */
package jetbrains.charisma.openid.persistence;

import jetbrains.exodus.core.util.HexUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;
import java.util.Date;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.association.Association;
import org.openid4java.association.AssociationException;
import org.openid4java.consumer.ConsumerAssociationStore;

public class DNQConsumerAssociationStore implements ConsumerAssociationStore {
  protected static Log log = LogFactory.getLog(DNQConsumerAssociationStore.class);

  /**
   * getMacKey is resolved by reflection on every construction and stored in a static field shared
   * by all instances; if it cannot be found, the constructor fails with a RuntimeException.
   */
  public DNQConsumerAssociationStore(boolean isPrivate) {
    this.isPrivate = isPrivate;
    try {
      GET_MAC_KEY = Association.class.getMethod("getMacKey");
    } catch (NoSuchMethodException nsme) {
      throw new RuntimeException("Can't get method getMethod from Association class", nsme);
    }
  }


  public Association load(String opUrl, String handle) {
    // Matches both the handle and an opUrl link whose target has this url; returns null both when
    // nothing matches and when rebuilding fails with AssociationException.
    Entity association = filterPrivate(new TreeKeepingEntityIterable(null, "OpenIdAssotiation", new QueryTree.And(new QueryTree.PropertyEqual("handle", handle), new QueryTree.LinksEqualDecorator("opUrl", new QueryTree.PropertyEqual("url", opUrl), "OpenIdOpURL"))));
    if (EntityOperations.equals(association, null)) {
      if (log.isWarnEnabled()) {
        log.warn((isPrivate ? "[private]" : "[public]") + " Association not found for handle: " + handle);
      }
      return null;
    }
    try {
      return load(association, handle);
    } catch (AssociationException ae) {
      if (log.isErrorEnabled()) {
        log.error("Can't load assotiation by opUrl and handle: " + handle, ae);
      }
      return null;
    }
  }

  public Association load(String opUrl) {
    // With no handle given, any association of this privacy kind for the OP URL can be returned;
    // which one comes first is left to the query.
    Entity association = filterPrivate(new TreeKeepingEntityIterable(null, "OpenIdAssotiation", new QueryTree.LinksEqualDecorator("opUrl", new QueryTree.PropertyEqual("url", opUrl), "OpenIdOpURL")));
    if (EntityOperations.equals(association, null)) {
      if (log.isWarnEnabled()) {
        log.warn((isPrivate ? "[private]" : "[public]") + " Association not found for opUrl: " + opUrl);
      }
      return null;
    }
    try {
      String handle = (String)PrimitiveAssociationSemantics.get(association, "handle", String.class, null);
      // A handle of exactly one space marks a failed association, so only its stored expiry is
      // used and no key is decoded.
      if (" ".equals(handle)) {
        return Association.getFailedAssociation(DNQConsumerAssociationStore.dateFromDateTime((Long)PrimitiveAssociationSemantics.get(association, "expdate", Long.class, null)));
      } else {
        return load(association, handle);
      }
    } catch (AssociationException ae) {
      if (log.isErrorEnabled()) {
        log.error("Can't load assotiation by opUrl: " + opUrl, ae);
      }
      return null;
    }
  }

  public void save(String opUrl, Association association) {
    String handle = association.getHandle();
    // The outer session is suspended so the save commits on its own; the outer finally resumes it
    // even if the save throws.
    TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
    if (outerSession != null) {
      TransientStoreUtil.suspend(outerSession);
    }
    try {
      TransientStoreSession txSession = DnqUtils.beginTransientSession("save_0", false);
      try {
        // Expired associations are deleted inside the new session before the entity is created, so
        // the cleanup is committed together with it.
        OpenIdAssotiationImpl.cleanupExpired();
        Entity result = OpenIdAssotiationImpl.constructor(null);
        try {
          DirectedAssociationSemantics.setToOne(result, "opUrl", OpenIdOpURLImpl.getOrCreateOpURL(opUrl));
          // Throws AssociationException when the type is not known for this store's privacy flag.
          // That exception is logged, not rethrown, the new entity is removed, and the commit in
          // finally still runs.
          DirectedAssociationSemantics.setToOne(result, "type", AssociationTypeImpl.fromString(association.getType(), isPrivate));
          PrimitiveAssociationSemantics.set(result, "handle", handle, String.class);
          // The key is stored as a hex string of its encoded bytes; load reverses this with
          // HexUtil.stringToByteArray.
          Key key = (Key)GET_MAC_KEY.invoke(association);
          PrimitiveAssociationSemantics.set(result, "mackey", HexUtil.byteArrayToString(key.getEncoded()), String.class);
          // The expiry is stored as epoch milliseconds through dateTimeFromDate and read back with
          // dateFromDateTime.
          PrimitiveAssociationSemantics.set(result, "expdate", DNQConsumerAssociationStore.dateTimeFromDate(association.getExpiry()), Long.class);
        } catch (AssociationException ae) {
          EntityOperations.remove(result);
          if (log.isErrorEnabled()) {
            log.error("Can't save assotiation for opUrl: " + opUrl, ae);
          }
        } catch (InvocationTargetException ite) {
          EntityOperations.remove(result);
          if (log.isErrorEnabled()) {
            log.error("Can't save assotiation for opUrl: " + opUrl + " due to an reflection error", ite);
          }
        } catch (IllegalAccessException iae) {
          EntityOperations.remove(result);
          if (log.isErrorEnabled()) {
            log.error("Can't save assotiation for opUrl: " + opUrl + " due to an reflection error", iae);
          }
        }
      } catch (Throwable ex) {
        // Any other throwable is handed to TransientStoreUtil.abort with this session; a
        // RuntimeException follows only if abort returns.
        TransientStoreUtil.abort(ex, txSession);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        // On the three caught paths this commit also persists the removal of the partly built
        // entity and the expired-entry cleanup.
        TransientStoreUtil.commit(txSession);
      }
    } finally {
      if (outerSession != null) {
        DnqUtils.resumeTransientSession(outerSession);
      }
    }
  }

  public void remove(String opUrl, String handle) {
    // Works in the caller's current session without a transaction of its own; when nothing
    // matches, the call does nothing.
    Entity association = filterPrivate(new TreeKeepingEntityIterable(null, "OpenIdAssotiation", new QueryTree.And(new QueryTree.PropertyEqual("handle", handle), new QueryTree.LinksEqualDecorator("opUrl", new QueryTree.PropertyEqual("url", opUrl), "OpenIdOpURL"))));
    if (!EntityOperations.equals(association, null)) {
      if (log.isDebugEnabled()) {
        // The type string is read through the entity's "type" link, and the expiry is converted
        // back to a Date only for the message.
        log.debug("Deleting association, type: " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(association, "type"), "type", String.class, null) + " handle: " + (String)PrimitiveAssociationSemantics.get(association, "handle", String.class, null) + " expires: " + DNQConsumerAssociationStore.dateFromDateTime((Long)PrimitiveAssociationSemantics.get(association, "expdate", Long.class, null)));
      }
      EntityOperations.remove(association);
    }
  }

  /**
   * The handle comes from the caller rather than from the entity. The type is compared by entity
   * identity against the AssociationTypeImpl constants, so for example HMAC_SHA1_PRIVATE yields
   * createHmacSha1. Any other type, including one from a store the constants were not built for,
   * throws AssociationException.
   */
  private Association load(Entity association, String handle) throws AssociationException {
    Date expdate = DNQConsumerAssociationStore.dateFromDateTime((Long)PrimitiveAssociationSemantics.get(association, "expdate", Long.class, null));
    byte[] mackey = HexUtil.stringToByteArray((String)PrimitiveAssociationSemantics.get(association, "mackey", String.class, null));
    Entity type = AssociationSemantics.getToOne(association, "type");
    if (EntityOperations.equals(type, AssociationTypeImpl.HMAC_SHA1) || EntityOperations.equals(type, AssociationTypeImpl.HMAC_SHA1_PRIVATE)) {
      return Association.createHmacSha1(handle, mackey, expdate);
    } else {
      if (EntityOperations.equals(type, AssociationTypeImpl.HMAC_SHA256) || EntityOperations.equals(type, AssociationTypeImpl.HMAC_SHA256_PRIVATE)) {
        return Association.createHmacSha256(handle, mackey, expdate);
      }
    }
    throw new AssociationException("Unknown association type: " + type);
  }

  /**
   * Static, so each new instance overwrites it with the same Method.
   */
  private static Method GET_MAC_KEY;
  private boolean isPrivate;
  private Entity filterPrivate(Iterable<Entity> associations) {
    // Private stores keep associations whose type has isPrivate TRUE; public stores keep all
    // others, including types with the flag unset, matching the split used by
    // AssociationTypeImpl.fromString.
    return QueryOperations.getFirst(isPrivate ? new TreeKeepingEntityIterable(associations, "OpenIdAssotiation", new QueryTree.LinksEqualDecorator("type", new QueryTree.PropertyEqual("isPrivate", Boolean.TRUE), "AssociationType")) : new TreeKeepingEntityIterable(associations, "OpenIdAssotiation", new QueryTree.UnaryNot(new QueryTree.LinksEqualDecorator("type", new QueryTree.PropertyEqual("isPrivate", Boolean.TRUE), "AssociationType"))));
  }

  /**
   * The Long is unboxed here, so a missing expiry (null) raises NullPointerException.
   */
  public static Date dateFromDateTime(Long datetime) {
    return new Date(datetime);
  }

  /**
   * Returns milliseconds since the epoch, the form stored in "expdate" and passed to the nonce
   * code.
   */
  public static Long dateTimeFromDate(Date date) {
    return date.getTime();
  }
}
