/*
 * Holds the outcome of one update check: a success flag, whether a newer build exists, a message,
 * an optional release time as a Long and an optional download URL. Every setter is private, so
 * values are set only by the constructor and the available factory. The three outcomes without an
 * update are shared singletons that look up their message through the localizer on each getMessage
 * call. Available results carry the server's message as given.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import jetbrains.charisma.main.DateFormats;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class UpdateCheckResult {
  private static final UpdateCheckResult NOTHING_FOUND_TO_UPDATE = new LocalizedUpdateCheckResult(true, false, "UpdateCheckResult.Nothing_found_to_update");
  private static final UpdateCheckResult UPDATE_INFO_UNAVAILABLE = new LocalizedUpdateCheckResult(true, false, "UpdateCheckResult.Update_info_is_not_available");
  /**
   * FAIL differs from UPDATE_INFO_UNAVAILABLE only in its success flag; both show the same
   * localized text.
   */
  private static final UpdateCheckResult FAIL = new LocalizedUpdateCheckResult(false, false, "UpdateCheckResult.Update_info_is_not_available");
  protected static Log log = LogFactory.getLog(UpdateCheckResult.class);

  private boolean mySuccess;
  private boolean myUpdateAvailable;
  private String myMessage;
  private Long myDate;
  private String myDownloadUrl;

  public UpdateCheckResult(boolean success, boolean updateAvailable, String message) {
    setSuccess(success);
    setMessage(message);
    setUpdateAvailable(updateAvailable);
  }

  public boolean getSuccess() {
    return mySuccess;
  }

  private void setSuccess(boolean value) {
    mySuccess = value;
  }

  public boolean getUpdateAvailable() {
    return myUpdateAvailable;
  }

  private void setUpdateAvailable(boolean value) {
    myUpdateAvailable = value;
  }

  public String getMessage() {
    return myMessage;
  }

  private void setMessage(String value) {
    myMessage = value;
  }

  public Long getDate() {
    return myDate;
  }

  private void setDate(Long value) {
    myDate = value;
  }

  public String getDownloadUrl() {
    return myDownloadUrl;
  }

  private void setDownloadUrl(String value) {
    myDownloadUrl = value;
  }

  public static UpdateCheckResult nothingFoundToUpdate() {
    return NOTHING_FOUND_TO_UPDATE;
  }

  public static UpdateCheckResult notAvailable() {
    return UPDATE_INFO_UNAVAILABLE;
  }

  /**
   * The date string is parsed with the "releaseDateFormat" formatter in UTC, so the stored value
   * doesn't depend on the server's default zone. The download URL is stored as given, including
   * null.
   */
  public static UpdateCheckResult available(String message, String date, String downloadUrl) {
    UpdateCheckResult result = new UpdateCheckResult(true, true, message);
    if (date != null && date.length() > 0) {
      try {
        result.setDate(DateTimeOperations.convert(DateTimeOperations.parseDateTime(date, DateFormats.INSTANCE.getFormatter("releaseDateFormat"), DateTimeZone.UTC, null, null)));
      } catch (Exception e) {
        // an unparseable release date leaves the date unset
      }
    }
    result.setDownloadUrl(downloadUrl);
    return result;
  }

  /**
   * Logs the exception at error level when that level is enabled and returns the shared FAIL
   * instance, so the exception itself isn't kept in the result.
   */
  public static UpdateCheckResult fail(Exception e) {
    if (log.isErrorEnabled()) {
      log.error(e.getMessage(), e);
    }
    return FAIL;
  }

  private static class LocalizedUpdateCheckResult extends UpdateCheckResult {
    private String myLocalizationId;

    public LocalizedUpdateCheckResult(boolean success, boolean updateAvailable, String localizationId) {
      // The stored message stays null because getMessage is overridden to localize the id when it
      // is asked for.
      super(success, updateAvailable, null);
      setLocalizationId(localizationId);
    }

    /**
     * Looking the text up on each call lets the shared instances follow the localizer's current
     * locale, and it keeps any bean lookup out of class initialization.
     */
    public String getMessage() {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg(getLocalizationId());
    }

    public String getLocalizationId() {
      return myLocalizationId;
    }

    private void setLocalizationId(String value) {
      myLocalizationId = value;
    }
  }
}
