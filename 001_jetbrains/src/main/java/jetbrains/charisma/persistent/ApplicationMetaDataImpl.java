/*
 * Implements the persistent class of the ApplicationMetaData entity, which holds installation-wide
 * settings. Every instance method takes the entity as thiz. run registers this object so
 * DnqUtils.getPersistentClassInstance resolves to it, and the static constructor relies on that
 * registration. New entities get defaults. A before-flush trigger guards logo changes under a
 * license flag, pushes the upload size limit, and recounts users when the license changes. The
 * other methods build license-expiry messages, the logo URL, time zone and locale lookups, and
 * sequence numbers. setRestrictedMode writes the flag and drops the ApplicationMetaDataAux cache.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SuitableTimeZones;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.refactoring.RefactoringMaxUploadFileSize;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ApplicationMetaData";

  public static final int LOGO_MAX_WIDTH = 125;
  public static final int LOGO_MAX_HEIGHT = 25;
  /**
   * 27 * 24 * 60 * 60 = 2,332,800 fits in an int before the final 1000L widens it to long, giving
   * 2,332,800,000 ms; this is the warning window before license dates.
   */
  private static final long A_27_DAYS_MILLIS = 27*24*60*60*1000L;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity result = super._constructor(_entityType_);
    // Defaults for a newly created entity: setup not done, expiry warnings shown, REST on, and the
    // default locale as the server locale.
    PrimitiveAssociationSemantics.set(result, "setupComplete", false, Boolean.class);
    PrimitiveAssociationSemantics.set(result, "hideLicenseExpirationWarning", false, Boolean.class);
    PrimitiveAssociationSemantics.set(result, "restEnabled", true, Boolean.class);
    PrimitiveAssociationSemantics.set(result, "serverLocale", LocaleUtil.DEFAULT_LOCALE.toString(), String.class);
    return result;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity thiz) {
    super.executeBeforeFlushTrigger(thiz);
    // Rejects the flush only when a logo is present, the logo link changed in this transaction,
    // and the license reports CHANGE_LOGO_FORBIDDEN; clearing the logo to null passes.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thiz, "logo"), null)) && EntityOperations.hasChanges((TransientEntity)thiz, "logo") && CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN)) {
      // A removed entity gets an exception without the entity reference, while a live one has the
      // entity attached to the error.
      throw (EntityOperations.isRemoved(thiz) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData.Can_t_change_logo_due_to_license_restrictions")
      )) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData.Can_t_change_logo_due_to_license_restrictions"), (TransientEntity)thiz
      )));
    }
    // Runs on every flush of this entity, so the upload limit follows the stored
    // maxUploadFileSize.
    RefactoringMaxUploadFileSize.setMaxUploadFileSize((Long)PrimitiveAssociationSemantics.get(thiz, "maxUploadFileSize", Long.class, null));

    // A license change under a user-limited license makes each user recount its cached reporter
    // property.
    if (EntityOperations.hasChanges((TransientEntity)thiz, "license") && !(CharismaLicenseChecker.isUnlimitedUsers())) {
      for (Entity user : UserImpl.all()) {
        ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).recountReporterPropertyCached(user);
      }
    }
  }

  /**
   * True when any RefactoringDescriptor with this uid exists; thiz is not read.
   */
  public boolean refactoringApplied(final String uid, final Entity thiz) {
    Iterable<Entity> refactoring = QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", uid));
    return QueryOperations.isEmpty(refactoring) == false;
  }

  public void saveAsAppliedRefactoring(final String uid, final Entity thiz) {
    // Creating the descriptor is what makes refactoringApplied report this uid as applied.
    RefactoringDescriptorImpl.constructor(uid);
  }

  public void setLocale(Locale locale, Entity thiz) {
    PrimitiveAssociationSemantics.set(thiz, "serverLocale", locale.toString(), String.class);
  }

  private boolean licenseFreeUpgradeEnd(Entity thiz) {
    // True from 27 days before the free-update end onward, including after it has passed; for
    // example, an end 20 days ahead already returns true.
    return (CharismaLicenseChecker.getLicenseFreeUpdateEnd() - A_27_DAYS_MILLIS) < System.currentTimeMillis();
  }

  private boolean licenseWillExpireSoon(Entity thiz) {
    // Same 27-day window as above, applied to the license expiration time.
    return (CharismaLicenseChecker.getLicenseExpirationTime() - A_27_DAYS_MILLIS) < System.currentTimeMillis();
  }

  /*package*/List<String> collectExpirationMessages(Entity thiz) {
    final List<String> expireMessages = ListSequence.fromList(new ArrayList<String>());
    // Hidden warnings produce an empty list.
    if (!((Boolean)PrimitiveAssociationSemantics.get(thiz, "hideLicenseExpirationWarning", Boolean.class, null))) {
      // The free-upgrade message is skipped in hosted mode, while the license-expiry message below
      // is not.
      if (!(ConfigurationUtil.isYoutrackHosted()) && ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(thiz, "ApplicationMetaData")).licenseFreeUpgradeEnd(thiz)) {
        final Long licenseFreeUpdateEnd = CharismaLicenseChecker.getLicenseFreeUpdateEnd();
        // A date already in the past gets the "already expired" text. Otherwise the date is
        // printed in the current user's time zone, in full date-time format, using the localizer's
        // locale.
        if (DateTimeOperations.compare(licenseFreeUpdateEnd, CompareType.LT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
          expireMessages.add(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData._The_free_upgrade_period_for_this_YouTrack_instance_already_expired")
          );
        } else {
          expireMessages.add(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData._The_free_upgrade_period_for_this_YouTrack_instance_will_expire_on_{0}", DateTimeOperations.print(DateTimeOperations.convert(licenseFreeUpdateEnd, (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident()))), DateTimeFormat.fullDateTime(), ((Localizer)ServiceLocator.getBean("localizer")).getLocale(
          ))
          ));
        }
      }

      // Added whenever the expiration time is within 27 days, even if it has already passed.
      if (licenseWillExpireSoon(thiz)) {
        ListSequence.fromList(expireMessages).addElement(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ApplicationMetaData._Your_license_for_this_YouTrack_instance_will_expire_on_{0}", DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(CharismaLicenseChecker.getLicenseExpirationTime()), (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident()))), DateTimeFormat.fullDateTime(), ((Localizer)ServiceLocator.getBean("localizer")).getLocale(
        ))
        ));
      }
    }

    return expireMessages;
  }

  public String getLogoUrl(final Entity thiz) {
    // The default is the SVG sign.
    String logoUrl = UrlUtil.getClasspathResourceUri("/smartui/img/default/youtrack-sign-48.svg", true);

    // old Internet Explorer versions get a png logo
    if (BaseApplication.isInsideRequestProcessing() && UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER) {
      try {
        // A version string that cannot be parsed throws and is swallowed by the catch, leaving the
        // SVG; "8.0" switches to the PNG, while "9" keeps the SVG.
        float browserVersion = Float.parseFloat(UserAgentUtil.getKnownBrowserVersion());
        if (browserVersion <= 8) {
          logoUrl = UrlUtil.getClasspathResourceUri("smartui/img/default/youtrack-sign-48.png", true);
        }
      } catch (Throwable t) { }
    }

    // A stored logo replaces the default only while the license does not report
    // CHANGE_LOGO_FORBIDDEN.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(thiz, "logo"), null)) && !(CharismaLicenseChecker.checkFlag(LicenseFlags.CHANGE_LOGO_FORBIDDEN))) {
      new TBuilderContext();
      logoUrl = UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(thiz, "logo"), null, null, true);
    }
    return logoUrl;
  }

  public boolean containsLogo(Entity thiz) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(thiz, "logo"), null));
  }

  public String getDefaultTimeZoneId(Entity thiz) {
    // A null or empty stored id falls back to the SuitableTimeZones default.
    return ApplicationMetaDataImpl.isEmpty_p38qlr_a0a0a11((String)PrimitiveAssociationSemantics.get(thiz, "defaultTimeZoneId", String.class, null)) ? SuitableTimeZones.getDefaultTimeZondeId() : (String)PrimitiveAssociationSemantics.get(thiz, "defaultTimeZoneId", String.class, null);
  }

  public long getCustomFieldNumber(Entity thiz) {
    // Each call advances the "nextCFNumberGenerator" sequence in the current transient session and
    // returns the new value.
    return PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), thiz, "nextCFNumberGenerator");
  }

  public long getNextLinkId(Entity thiz) {
    // Advances the separate "linkId" sequence in the same way.
    return PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), thiz, "linkId");
  }

  public void setRestrictedMode(boolean restricted, Entity thiz) {
    PrimitiveAssociationSemantics.set(thiz, "restrictedMode", restricted, Boolean.class);
    ((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).clearRestrictedMode();
  }

  public DateTimeZone getTimeZone(final Entity thiz) {
    // Evaluated inside _Txn.eval so the entity can be read outside an open transaction.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<DateTimeZone>() {
      public DateTimeZone invoke() {
        // The zone keeps its daylight-saving rules, so each instant gets its own offset.
        return DateTimeZone.forTimeZone(TimeZone.getTimeZone(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(thiz, "ApplicationMetaData")).getDefaultTimeZoneId(thiz)));
      }
    }
    );
  }

  public static Entity constructor() {
    // Requires run to have registered the instance; otherwise the lookup has nothing to call
    // _constructor on.
    return ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Locale getLocale() {
    // Before the applicationMetaData bean exists, the default locale is returned.
    if (ServiceLocator.beanDefined("applicationMetaData")) {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<Locale>() {
        public Locale invoke() {
          String serverLocaleName = (String)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("applicationMetaData"), "serverLocale", String.class, null);
          // A missing serverLocale is repaired by storing the default and reading it back.
          if (serverLocaleName == null) {
            PrimitiveAssociationSemantics.set((Entity)ServiceLocator.getBean("applicationMetaData"), "serverLocale", LocaleUtil.DEFAULT_LOCALE.toString(), String.class);
            serverLocaleName = (String)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("applicationMetaData"), "serverLocale", String.class, null);
          }
          // The stored string is mapped to a Locale through the localizer's locale id lookup.
          return ((Localizer)ServiceLocator.getBean("localizer")).byLocaleId(serverLocaleName).getLocale();
        }
      }
      );
    }
    return LocaleUtil.DEFAULT_LOCALE;
  }

  public static boolean isEmpty_p38qlr_a0a0a11(String value) {
    return value == null || (value.length() == 0);
  }
}
