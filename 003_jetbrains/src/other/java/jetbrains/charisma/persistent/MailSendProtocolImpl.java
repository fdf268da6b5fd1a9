/*
 * Keeps the stored enum MailSendProtocol, with constants SMTP and SMTPS cached as static entities.
 * Each constant carries a "value" string, "smtp" or "smtps", as well as its constant name. run
 * registers this instance and calls init. init finds each constant by name and creates it when it
 * is missing. When it already exists, its value is rewritten from the code, so the stored values
 * follow what init passes. The cache stays valid only while the cached SMTP entity belongs to the
 * store currently registered as "transientEntityStore". When the store has changed, both constants
 * are cleared and init redoes the lookups.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailSendProtocolImpl extends BasePersistentClass {
  public static Entity SMTP;
  public static Entity SMTPS;
  public static String SMTP_PROTOCOL;

  public void run() {
    DnqUtils.setPersistentClassInstance("MailSendProtocol", this);
    init();
  }

  /**
   * Creates a new entity when _entity is null, otherwise fills in the given one. It sets both the
   * value and the constant name that find searches on.
   */
  private static Entity constructor(String value, String enumConstName, Entity _entity) {
    Entity entity;

    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("MailSendProtocol");
    } else {
      entity = _entity;
    }

    PrimitiveAssociationSemantics.set(entity, "value", value, String.class);
    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enumConstName, String.class);

    return entity;
  }

  /**
   * Overwrites only the value. The constant name of an existing entity is left as it is.
   */
  public static void updateConstructor(String value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "value", value, String.class);
  }

  //------------------------------------------------- initializing methods -------------------------------------------------
  private static boolean INITED = false;

  public static void init() {
    // The store check reads only SMTP, which is always set by the time INITED becomes true.
    if (INITED && initedForCurrentStore()) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [MailSendProtocol]");
    }
    initReferencedEnums();
    // Each constant is found and then created or updated on its own, so a store holding only one
    // of them gets the missing one created and the other updated.
    SMTP = find("SMTP");
    if (EntityOperations.equals(SMTP, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [SMTP]");
      }
      SMTP = constructor("smtp", "SMTP", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [SMTP]");
      }
      updateConstructor("smtp", SMTP);
    }
    SMTPS = find("SMTPS");
    if (EntityOperations.equals(SMTPS, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [SMTPS]");
      }
      SMTPS = constructor("smtps", "SMTPS", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [SMTPS]");
      }
      updateConstructor("smtps", SMTPS);
    }
    initStaticVariables();
    INITED = true;
  }

  private static boolean initedForCurrentStore() {
    // Compares by reference. On a mismatch it nulls both constants but leaves INITED true, so init
    // simply runs its full lookup again.
    boolean res = ((TransientEntityStore) SMTP.getStore()) == ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    if (!res) {
      MailSendProtocolImpl.SMTP = null;
      MailSendProtocolImpl.SMTPS = null;
    }

    return res;
  }

  private static void initStaticVariables() {
    // A plain string equal to SMTP's value. It is null until init has reached this point.
    SMTP_PROTOCOL = "smtp";
  }

  private static void initReferencedEnums() {
  }

  private static Entity find(String enumConstName) {
    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enumConstName + "]");
    }
    // Returns the first MailSendProtocol entity with the given constant name, or null when the
    // query is empty.
    Iterable<Entity> s = new TreeKeepingEntityIterable(null, "MailSendProtocol", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.isEmpty(s)) {
      return null;
    }
    return QueryOperations.getFirst(s);
  }

  protected static Log log = LogFactory.getLog(MailSendProtocolImpl.class);
}
