/*
 * Decodes the license key stored in the application metadata into per-instance limits and flags,
 * and exposes them through static accessors. Each accessor fetches the shared instance from the
 * charismaLicenseChecker container bean and falls back to 0, false or null if building it fails,
 * so callers get no exception. getLicenseError validates a decoded key in a fixed order of checks
 * and returns a localized message, or null when the key passes. applyLicenseRestrictions writes
 * licensed limits back into guest user and HTTPS settings.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.license.runtime.CharismaLicenseUtil;
import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DiskSpaceManagement;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.teamsys.license.runtime.InvalidLicenseException;
import jetbrains.teamsys.license.runtime.LicenseChecker;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

import webr.framework.controller.CentralManager;

public class CharismaLicenseChecker extends LicenseChecker {

  /**
   * Passed to the superclass together with the key, which the private constructor parses from
   * hexadecimal.
   */
  private static final BigInteger modulus = new BigInteger("263209838529653741309366162078767955401650210060093940479440536241110980313794956537153327107041219371342779419863684554849202277263853757273750327567871802106538309185809561001712198328099404198770096988081455939118836298393133358550417396551205893870871649995935725104508543665608276612812277299875371100701");

  /**
   * 1024 * 1024 = 1048576, used to turn the license's megabyte figures into bytes and to size
   * MIN_REQUIRED_PERM_GEN.
   */
  private static final int MB = 1024 * 1024;

  /**
   * getLicenseError rejects a key whose product type differs from 0, and whose minor version is
   * neither 0 nor BROADCAST_INT.
   */
  private static final int expectedProtuctType = 0;
  private static final int expectedProductMinorVersion = 0;
  /**
   * Integer.MAX_VALUE acts as an "unlimited" or "any" marker for disk space and users, and for
   * minor version and build number in getLicenseError.
   */
  private static final int BROADCAST_INT = Integer.MAX_VALUE;

  /**
   * Sentinels returned by getApplicationBuildNumber for pre-release versions, so a key for such a
   * build must carry the same sentinel or BROADCAST_INT.
   */
  private static final int EAP_BUILD_NUMBER = 1000000;
  private static final int BETA_BUILD_NUMBER = 1000001;
  private static final int RC_BUILD_NUMBER = 1000002;

  /**
   * Used when the key's free-upgrade day count decodes to 0.
   */
  private static final Period DEFAULT_FREE_UPGRADE_PERIOD = Period.years(1);

  /**
   * Set once in the static block below; getLicenseError compares freeUpgradeEnd against it for
   * non-hosted installs.
   */
  private static Long RELEASE_DATE;

  static {
    try {
      RELEASE_DATE = DateTimeOperations.parseDateTime((String) ServiceLocator.getBean("applicationReleaseDate"), DateFormats.INSTANCE.getFormatter("releaseDateFormat"), DateTimeZone.UTC, null, null).toInstant().getMillis();
    } catch (Exception ex) {
      // If parsing fails, the free-upgrade check compares against class-load time, so a key whose
      // upgrade window has already closed is rejected.
      RELEASE_DATE = System.currentTimeMillis(); // releaseDate is wrong, just set it to now
    }
  }

  /**
   * 128 * 1048576 = 134217728 bytes; isNotEnoughPermGen compares PERM_GEN against this.
   */
  public static final long MIN_REQUIRED_PERM_GEN = 128 * MB;
  /**
   * Computed once at class load by calculatePermGen and never refreshed.
   */
  public static final long PERM_GEN = calculatePermGen();

  protected static Log log = LogFactory.getLog(CharismaLicenseChecker.class);

  /**
   * Holds licensed users plus the decoded reporter count, because the constructor folds reporters
   * in here.
   */
  private final int userCount;
  private final long issueCount;
  private final int projectCount;
  private final int diskSpace;
  private final int reporterCount;
  private final long flags;
  private final short freeUpgradeDays;
  /**
   * Milliseconds: generation time plus the free-upgrade period.
   */
  private final Long freeUpgradeEnd;

  CharismaLicenseChecker() throws GeneralSecurityException {
    this(getNullSafeUsername(), getNullSafeLicense());
  }

  /**
   * Each field takes the result of one getValue call in this fixed sequence, so reordering or
   * removing a call changes which value lands in which field.
   */
  private CharismaLicenseChecker(String username, String license) throws GeneralSecurityException {
    super(username, new BigInteger(license, 16), modulus);
    int userCount = (int) getValue(31);
    this.issueCount = getValue(63);
    this.projectCount = (int) getValue(31);
    this.flags = getValue(63);
    this.freeUpgradeDays = (short) getValue(15);
    // The key's day count becomes the period, e.g. 30 gives 30 days after generation; 0 gives one
    // year.
    Period freeUpdatePeriod = (freeUpgradeDays == 0) ? DEFAULT_FREE_UPGRADE_PERIOD : Period.days(freeUpgradeDays);
    int ds = (int) getValue(31);
    // Zero or negative disk space becomes BROADCAST_INT, which isEnoughDiskSpace and
    // isUnlimitedDiskSpace treat as unlimited.
    this.diskSpace = (ds > 0) ? ds : BROADCAST_INT;
    int reporterCount = CharismaLicenseUtil.decodeReporter((int) getValue(12));
    this.userCount = userCount + reporterCount;
    // Reporters are already counted in userCount, so this field stays 0 and getReporterCount
    // returns 0 whether or not the lookup succeeds.
    this.reporterCount = 0;
    this.freeUpgradeEnd = DateTimeArithmetics.plus(getGenerationTime(), freeUpdatePeriod);
  }

  /**
   * Logs the cause at info level, then picks the message: a user-name or license message for
   * InvalidLicenseException, a generic invalid-key text for anything else.
   */
  private static String getInvalidKeyText(Throwable e) {
    if (log.isInfoEnabled()) {
      log.info("Invalid license key: " + getExceptionMessage(e));
    }
    if (e instanceof InvalidLicenseException) {
      return ((InvalidLicenseException) e).isUserNameInvalid() ?
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseChecker.User_name_is_invalid") :
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseChecker.License_is_invalid");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Invalid_license_key");
  }

  /**
   * Catches Throwable, so both a key that fails to decode and a failure inside the checks, such as
   * an unparsable build number, come back as invalid-key text instead of propagating.
   */
  public static String getLicenseError(String user, String license) {
    try {
      return getLicenseError(new CharismaLicenseChecker(user, license));
    } catch (Throwable e) {
      return getInvalidKeyText(e);
    }
  }

  /**
   * Same as the overload above, but validates the cached instance built from the stored username
   * and license.
   */
  public static String getLicenseError() {
    try {
      return getLicenseError(((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate());
    } catch (Throwable e) {
      return getInvalidKeyText(e);
    }
  }

  /**
   * Returns 0 when the checker can't be built; toMap and getLicenseError read the type directly
   * instead.
   */
  public static int getLicenseType_() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().getLicenseType();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Errors thrown while building the checker are not caught here; any Exception, such as a missing
   * or malformed key, yields false.
   */
  public static boolean checkFlag(LicenseFlags flag) {
    try {
      return flag.checkFlag(((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().flags);
    } catch (Exception e) {
      return false;
    }
  }

  public static int getUserCount() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().userCount;
    } catch (Exception e) {
      return 0;
    }
  }

  public static int getReporterCount() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().reporterCount;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Unlimited only when userCount is exactly Integer.MAX_VALUE after reporters have been added to
   * it.
   */
  public static boolean isUnlimitedUsers() {
    return getUserCount() == BROADCAST_INT;
  }

  public static boolean isUnlimitedDiskSpace() {
    return getDiskSpace() == BROADCAST_INT;
  }

  public static long getIssueCount() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().issueCount;
    } catch (Exception e) {
      return 0;
    }
  }

  public static Long getLicenseGenerationTime() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().getGenerationTime();
    } catch (Exception e) {
      return null;
    }
  }

  public static long getLicenseExpirationTime() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().getExpirationTime();
    } catch (Exception e) {
      return 0;
    }
  }

  public static Long getLicenseFreeUpdateEnd() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().freeUpgradeEnd;
    } catch (Exception e) {
      return null;
    }
  }

  public static int getProjectCount() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().projectCount;
    } catch (Exception e) {
      return 0;
    }
  }

  public static int getDiskSpace() {
    try {
      return ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().diskSpace;
    } catch (Exception e) {
      return 0;
    }
  }

  public static boolean isTrackerEnabled() {
    try {
      return !LicenseFlags.TRACKER_DISABLED.checkFlag(((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().flags);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * If the checker can't be built, getDiskSpace returns 0, so any stored data counts as exceeding
   * the limit.
   */
  public static boolean isEnoughDiskSpace() {
    final long allowedDiskSpace = getDiskSpace();
    if (allowedDiskSpace == BROADCAST_INT) {
      return true;
    }
    // The multiplication runs in long because allowedDiskSpace is long; e.g. 2048 * 1048576 =
    // 2147483648, which would overflow int.
    return ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSize() <= allowedDiskSpace * MB;
  }

  public static boolean isAgileEnabled() {
    try {
      return !LicenseFlags.AGILE_DISABLED.checkFlag(((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate().flags);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Throws a ConstraintsValidationException and attaches the ApplicationMetaData cast result as
   * the entity only when EntityOperations doesn't report it removed.
   */
  public static void checkIsEnoughDiskSpace() {
    if (!isEnoughDiskSpace()) {
      throw EntityOperations.isRemoved(DnqUtils.<Entity>cast((Entity) null, "ApplicationMetaData")) ?
              new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Can_t_complete_operation_due_to_license_restrictions_disk_space_limit_exceeded")))
              :
              new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Can_t_complete_operation_due_to_license_restrictions_disk_space_limit_exceeded"), (TransientEntity) DnqUtils.<Entity>cast((Entity) null, "ApplicationMetaData")));
    }
  }

  /**
   * Reads the user name and key from two classpath resources; an IOException is rethrown unchecked
   * with a localized message.
   */
  public static Tuples._2<String, String> getFreeLicense() {
    try {
      ClassLoader loader = CharismaLicenseChecker.class.getClassLoader();
      return MultiTuple.<String, String>from(IOUtils.toString(loader.getResourceAsStream("licenses/free-user-name.txt")),
              IOUtils.toString(loader.getResourceAsStream("licenses/free-license-key.txt")));
    } catch (IOException e) {
      throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Can_not_load_free_license"), e);
    }
  }

  public static Map<String, String> toMap() {
    // Created with insertion order (the third argument is false), so keys come out in the order
    // they are put below.
    Map<String, String> parameters = MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));
    try {
      CharismaLicenseChecker lc = ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")).getOrCreate();
      MapSequence.fromMap(parameters).put("productType", String.valueOf(lc.getProductType()));
      MapSequence.fromMap(parameters).put("productVersion", String.valueOf(lc.getProductVersion()));
      MapSequence.fromMap(parameters).put("productMinorVersion", String.valueOf(lc.getProductMinorVersion()));
      MapSequence.fromMap(parameters).put("buildNumber", String.valueOf(lc.getBuildNumber()));
      MapSequence.fromMap(parameters).put("licenseType", String.valueOf(lc.getLicenseType()));
      MapSequence.fromMap(parameters).put("expirationTime", String.valueOf(lc.getExpirationTime()));
      MapSequence.fromMap(parameters).put("userCount", String.valueOf(lc.userCount));
      MapSequence.fromMap(parameters).put("issueCount", String.valueOf(lc.issueCount));
      MapSequence.fromMap(parameters).put("projectCount", String.valueOf(lc.projectCount));
      MapSequence.fromMap(parameters).put("ldap", String.valueOf(LicenseFlags.LDAP_INTEGRATION.checkFlag(lc.flags)));
      MapSequence.fromMap(parameters).put("hostedSolution", String.valueOf(LicenseFlags.HOSTED_SOLUTION.checkFlag(lc.flags)));
      MapSequence.fromMap(parameters).put("changeLogoForbidden", String.valueOf(LicenseFlags.CHANGE_LOGO_FORBIDDEN.checkFlag(lc.flags)));
      MapSequence.fromMap(parameters).put("banGuestForbidden", String.valueOf(LicenseFlags.BAN_GUEST_FORBIDDEN.checkFlag(lc.flags)));
      MapSequence.fromMap(parameters).put("diskSpace", String.valueOf(lc.diskSpace));
      MapSequence.fromMap(parameters).put("reporterCount", String.valueOf(lc.reporterCount));
    } catch (Exception e) {
      // ignore
    }
    // If building the checker or any put throws, the map holds only the entries added before the
    // failure, possibly none.
    return parameters;
  }

  /**
   * Runs when the container's listener sees the application metadata change, after the cached
   * checker has been dropped, so checkFlag here sees the new key.
   */
  public static void applyLicenseRestrictions() {
    Entity guest = ((UserService) ServiceLocator.getBean("userService")).checkGuest();
    // When the license forbids banning the guest, extra users are banned first and the guest is
    // then unbanned; guest read permissions are restored in either case.
    if (checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
      if (((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(guest, "User")).isBanned(guest)) {
        ((UserService) ServiceLocator.getBean("userService")).banExtraUsers();
        ((UserImpl) DnqUtils.<Entity>getPersistentClassInstance(guest, "User")).setBanned(false, guest);
      }
      PermittedGroupUtil.restoreReadPermissions(guest);
    }
    // If HTTPS-only mode is on but the license lacks HTTPS_ENABLED, the mode is switched off and
    // the notification base URL is downgraded.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "httpsOnly", Boolean.class, null)
            && !checkFlag(LicenseFlags.HTTPS_ENABLED)) {
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "httpsOnly", false, Boolean.class);
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", ((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null)).
              replaceFirst("(?i)https://", "http://"), String.class);
      // Re-reads the configuration after the two settings above have changed.
      ConfigurationUtil.initConfiguration();
    }
  }

  /**
   * Null or empty username throws InvalidLicenseException, which the static accessors catch and
   * turn into their fallback values.
   */
  private static String getNullSafeUsername() throws InvalidLicenseException {
    String username = PrimitiveAssociationSemantics.getBlobAsString((Entity) ServiceLocator.getBean("applicationMetaData"), "username");
    if (username == null || username.length() == 0)
      throw new InvalidLicenseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.license.error.username_not_set"), true);
    return username;
  }

  private static String getNullSafeLicense() throws InvalidLicenseException {
    // Trimmed first, so a key made only of whitespace is rejected as not set.
    String license = trimOrNull(PrimitiveAssociationSemantics.getBlobAsString((Entity) ServiceLocator.getBean("applicationMetaData"), "license"));
    if (license == null || license.length() == 0)
      throw new InvalidLicenseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.License_is_not_set"));
    return license;
  }

  /**
   * Checks run in this order and the first failure's message is returned: generated too far ahead,
   * expired, free upgrade over, product type, minor version, build number, hosting mismatch.
   */
  private static String getLicenseError(CharismaLicenseChecker lc) {
    // Allows one day of clock skew: a generation time more than 24 hours after now is rejected.
    if (DateTimeOperations.compare(lc.getGenerationTime(), CompareType.GT, DateTimeArithmetics.plus(System.currentTimeMillis(), Period.days(1)), DateTimeFieldType.millisOfSecond())) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.The_license_was_not_generated_yet_;-");
    }
    boolean isHosted = ConfigurationUtil.isYoutrackHosted();
    if (lc.getExpirationTime() < System.currentTimeMillis()) {
      if (isHosted) {
        // Hosted installs get specific messages for license types 2 and 0; any other type falls
        // through to the generic expiry text.
        if (lc.getLicenseType() == 2)
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Thank_you_for_trying_YouTrack_Your_free_trial_has_ended_Don_t_worry_all_your_data_is_safe_Choose_one_of_the_commercial_plans_or_switch_to_a_free_plan_to_continue_right_from_where_you_left");
        if (lc.getLicenseType() == 0)
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Thank_you_for_choosing_YouTrack_Your_current_subscription_has_ended_Don_t_worry_all_your_data_is_safe_Please_extend_your_subscription_or_change_your_plan_to_continue_right_from_where_you_stopped");
      }
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.The_license_has_expired");
    }
    if (!isHosted) {
      // Only non-hosted installs check free-upgrade expiry: an upgrade window that ended before
      // RELEASE_DATE rejects the key.
      if (DateTimeOperations.compare(lc.freeUpgradeEnd, CompareType.LT, RELEASE_DATE, DateTimeFieldType.millisOfSecond()))
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Free_upgrade_period_has_expired");
    }
    if (expectedProtuctType != lc.getProductType()) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Invalid_product_type");
    }
    int productMinorVersion = lc.getProductMinorVersion();
    if (productMinorVersion != CharismaLicenseChecker.BROADCAST_INT &&
        productMinorVersion != expectedProductMinorVersion) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Invalid_product_minor_version");
    }
    int buildNumber = lc.getBuildNumber();
    // BROADCAST_INT in the key accepts any build; otherwise it must equal the running build or the
    // pre-release sentinel.
    if (buildNumber != BROADCAST_INT && buildNumber != getApplicationBuildNumber()) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Invalid_build_number");
    }
    // The hosted flag must match the deployment in both directions, so a hosted key fails
    // on-premise and a non-hosted key fails when hosted.
    boolean hostedSolution = LicenseFlags.HOSTED_SOLUTION.checkFlag(lc.flags);
    if (hostedSolution && !isHosted) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.This_license_can_be_used_only_for_YouTrack_InCloud");
    }
    if (!hostedSolution && isHosted) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Can_t_use_this_license_for_YouTrack_InCloud");
    }
    // Null means the key passed every check.
    return null;
  }

  private static String getExceptionMessage(Throwable e) {
    final String message = e.getMessage();
    // Falls back to a localized text with the exception class name when the exception has no
    // message.
    return (message == null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CharismaLicenseChecker.Error_{0}", e.getClass().getName()) : message;
  }

  private static int getApplicationBuildNumber() {
    // Checks run in order, so a version containing both "eap" and "beta" maps to EAP_BUILD_NUMBER.
    String versionLowerCase = ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion().toLowerCase();
    if (versionLowerCase.contains("eap")) {
      return EAP_BUILD_NUMBER;
    }
    if (versionLowerCase.contains("beta")) {
      return BETA_BUILD_NUMBER;
    }
    // Matches "rc" anywhere in the lowercased version, not just as a separate word.
    if (versionLowerCase.contains("rc") || versionLowerCase.contains("release candidate")) {
      return RC_BUILD_NUMBER;
    }
    // Parses the first space-separated token of the build string, e.g. "1234 abc" gives 1234; a
    // non-numeric token throws NumberFormatException.
    return Integer.valueOf(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild().split(" ")[0]);
  }

  /**
   * Returns the maximum size of the first memory pool whose name ends with "Perm Gen".
   */
  private static long calculatePermGen() {
    try {
      List<MemoryPoolMXBean> memBeans = ManagementFactory.getMemoryPoolMXBeans();
      for (MemoryPoolMXBean memBean : memBeans) {
        String name = memBean.getName();
        if (name.endsWith("Perm Gen")) {
          // MemoryUsage.getMax returns -1 when the maximum is undefined, which makes
          // isNotEnoughPermGen return true.
          return memBean.getUsage().getMax();
        }
      }
    } catch (Exception e) {
      // fall through to the unlimited value
    }

    return Long.MAX_VALUE; // no Perm Gen pool found or lookup failed
  }

  /**
   * True only when the detected maximum is below 134217728 bytes; Long.MAX_VALUE from a failed
   * lookup always passes.
   */
  public static boolean isNotEnoughPermGen() {
    return PERM_GEN < MIN_REQUIRED_PERM_GEN;
  }

  /**
   * Null stays null so callers can test for it before checking length.
   */
  public static String trimOrNull(String str) {
    return str == null ? null : str.trim();
  }
}
