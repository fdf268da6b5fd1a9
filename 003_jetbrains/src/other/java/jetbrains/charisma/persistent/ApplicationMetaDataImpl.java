/*
 * Manages the application-wide metadata entity. getInstance returns the first ApplicationMetaData
 * entity, creating one if none exists. The instance methods take that entity as a parameter and
 * derive evaluation status, logo URL, custom-field numbers and applied refactorings from it. The
 * restricted-mode and REST-enabled flags are cached in static Boolean fields and loaded lazily;
 * their setters write the entity and then clear the cache so the next read reloads it.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ApplicationMetaDataImpl extends BasePersistentClass {

  public static int LOGO_MAX_WIDTH = 125;
  public static int LOGO_MAX_HEIGHT = 25;
  /**
   * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647).
   * The L suffixes make the product long so it does not overflow.
   */
  private static long A_30_DAYS_MILLIS = 30L * 24L * 60L * 60L * 1000L;

  /**
   * null means not yet loaded; isRestrictedMode and isRestEnabled fill these, and the setters
   * reset them.
   */
  private static Boolean IS_RESTRICTED_MODE;
  private static Boolean IS_REST_ENABLED;

  public void run() {
    DnqUtils.setPersistentClassInstance("ApplicationMetaData", this);
  }

  /**
   * Applied means any RefactoringDescriptor carries this uid; the entity parameter is not
   * consulted.
   */
  public boolean refactoringApplied(String uid, final Entity applicationMetaData) {
    return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "RefactoringDescriptor", new QueryTree.PropertyEqual("uid", uid)));
  }

  public void saveAsAppliedRefactoring(String uid, final Entity applicationMetaData) {
    RefactoringDescriptorImpl.constructor(uid, null);
  }

  /**
   * Expiry is evaluationStarted plus 30 days; a start of 1,000,000 gives 2,593,000,000. If
   * evaluationStarted is unset, unboxing the null throws NullPointerException, which is why
   * hasEvaluationExpired checks for null first.
   */
  public Long evaluationExpirationTime(final Entity applicationMetaData) {
    Long started = (Long) PrimitiveAssociationSemantics.get(applicationMetaData, "evaluationStarted", null);
    return started + A_30_DAYS_MILLIS;
  }

  /**
   * Evaluation mode requires a missing username or license and an unexpired evaluation; with both
   * strings present, the result is false whatever the dates are.
   */
  public boolean isEvaluationMode(final Entity applicationMetaData) {
    String username = PrimitiveAssociationSemantics.getBlobAsString(applicationMetaData, "username");
    String license = PrimitiveAssociationSemantics.getBlobAsString(applicationMetaData, "license");
    if (StringUtils.isEmpty(username) || StringUtils.isEmpty(license)) {
      return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).hasEvaluationExpired(applicationMetaData);
    }
    return false;
  }

  public boolean hasEvaluationExpired(final Entity applicationMetaData) {
    Long started = (Long) PrimitiveAssociationSemantics.get(applicationMetaData, "evaluationStarted", null);
    // A missing start date counts as expired, which also keeps evaluationExpirationTime from
    // unboxing null.
    if (DateTimeOperations.isNull(started)) {
      return true;
    }
    // True once the expiry time lies before the current time.
    return DateTimeOperations.compare(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).evaluationExpirationTime(applicationMetaData), CompareType.LT, Long.valueOf(System.currentTimeMillis()), DateTimeFieldType.millisOfSecond());
  }

  public String getLogoUrl(final Entity applicationMetaData) {
    // The bundled default image is returned unless a logo entity is linked.
    String url = UrlUtil.getClasspathResourceUri("smartui/img/default/YouTrack.png", true);
    if (!EntityOperations.equals(AssociationSemantics.getToOne(applicationMetaData, "logo"), null)) {
      new TBuilderContext();
      url = UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(applicationMetaData, "logo"), null, null, true);
    }
    return url;
  }

  public boolean containsLogo(final Entity applicationMetaData) {
    return !EntityOperations.equals(AssociationSemantics.getToOne(applicationMetaData, "logo"), null);
  }

  public long getCustomFieldNumber(final Entity applicationMetaData) {
    // Each call advances the "nextCFNumberGenerator" sequence in the current session and returns
    // its new value, so every custom field gets its own number.
    return PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), applicationMetaData, "nextCFNumberGenerator");
  }

  public void setRestrictedMode(boolean restricted, Entity metadata) {
    // The property is written first and the cache cleared afterwards under the class lock, so the
    // next isRestrictedMode reads the stored value again.
    PrimitiveAssociationSemantics.set(metadata, "restrictedMode", Boolean.valueOf(restricted), Boolean.class);
    synchronized (ApplicationMetaDataImpl.class) {
      IS_RESTRICTED_MODE = null;
    }
  }

  public void setRestEnabled(boolean enabled, Entity metadata) {
    // Same pattern as setRestrictedMode: write the property, then drop the cached flag so
    // isRestEnabled reloads it.
    PrimitiveAssociationSemantics.set(metadata, "restEnabled", Boolean.valueOf(enabled), Boolean.class);
    synchronized (ApplicationMetaDataImpl.class) {
      IS_REST_ENABLED = null;
    }
  }

  private static Entity constructor(Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("ApplicationMetaData");
    } else {
      entity = _entity;
    }

    // A fresh instance starts at version 0 with setup not complete, and the evaluation clock
    // starts at creation.
    PrimitiveAssociationSemantics.set(entity, "version", Integer.valueOf(0), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "setupComplete", Boolean.valueOf(false), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "evaluationStarted", Long.valueOf(System.currentTimeMillis()));

    return entity;
  }

  public static Entity getInstance() {
    // Only the first ApplicationMetaData entity is used; if there are none, one is created in the
    // current transient session.
    Entity instance = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "ApplicationMetaData", new QueryTree.GetAll()));
    if (EntityOperations.equals(instance, null)) {
      instance = constructor(null);
    }
    return instance;
  }

  public static boolean isRestrictedMode() {
    // The first call after startup or after setRestrictedMode loads the flag through getInstance;
    // later calls return the cached value without a query.
    if (IS_RESTRICTED_MODE == null) {
      synchronized (ApplicationMetaDataImpl.class) {
        IS_RESTRICTED_MODE = (Boolean) PrimitiveAssociationSemantics.get(getInstance(), "restrictedMode", Boolean.class, null);
      }
    }

    return IS_RESTRICTED_MODE;
  }

  public static boolean isRestEnabled() {
    // Loaded and cached the same way as isRestrictedMode, and reset by setRestEnabled.
    if (IS_REST_ENABLED == null) {
      synchronized (ApplicationMetaDataImpl.class) {
        IS_REST_ENABLED = (Boolean) PrimitiveAssociationSemantics.get(getInstance(), "restEnabled", Boolean.class, null);
      }
    }

    return IS_REST_ENABLED;
  }
}
