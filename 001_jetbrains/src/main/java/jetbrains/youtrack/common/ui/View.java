/*
 * Defines the header navigation entries (agile board and reports). Each entry has a localization
 * key for its label and its own URL builder. getItemsAsJsonString walks every entry in declaration
 * order and writes one JSON object holding each label and URL, with "#" as the URL of the view
 * passed as current. The static helpers all read the current resident user from
 * CurrentUserResidence to build the header's user name, the login or logout title, and the logout
 * URL.
 */
package jetbrains.youtrack.common.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.errors.SecurityUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.UserExt;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public enum  View {
  AGILE("Header.Agile_Board") {
    @Override
    public String getUrl(final Entity folder, final String query) {
      UrlUtil.Url url;
      // The current user's default agile board picks the target: if there is one, the URL is
      // agile/<board unique id>/sprint with the search text as the q parameter.
      Entity agile = UserExt.getDefaultAgile(CurrentUserResidence.getResident());
      if (!EntityOperations.equals(agile, null)) {
        url = UrlUtil.getRestPathUri("agile").addPathElementsEncoded(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile)).addPathElementsEncoded("sprint").addPathElements().addQueryParameters(new QueryParameter("q", query));
      } else {
        // With no default board, the URL is the bare agile path with no query parameters, so the
        // query is dropped.
        url = UrlUtil.getRestPathUri("agile").addPathElements().addQueryParameters();
      }
      // The REST path is turned into a context-relative path before it is returned as a string.
      return UrlUtilExt.toContextPath(url).toString();
    }
  },
  REPORTS("Header.Reports") {
    @Override
    public String getUrl(final Entity folder, final String query) {
      // Folder and query are ignored; the URL is always the root URI followed by "reports".
      return UrlUtil.getRootURI() + "reports";
    }
  };

  /**
   * The value is stored as a localization key, not as display text; getName resolves it on each
   * call.
   */
  View(String name) {
    this.nameLocalizationId = name;
  }

  public String getName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(nameLocalizationId);
  }

  /**
   * Both constants override this, so the throwing base body is only reached if a new constant is
   * added without its own getUrl.
   */
  public String getUrl(@Nullable final Entity folder, @Nullable final String query) {
    throw new UnsupportedOperationException();
  }

  private final String nameLocalizationId;

  /**
   * For two views with AGILE current, this gives {"appPluginItem0": {"label" : "<agile label>",
   * "url" : "#"},"appPluginItem1": {...}}, where the keys are numbered by position.
   */
  public String getItemsAsJsonString(final Entity folder, final String query, final View currentView) {
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    int i = 0;
    for (View view : View.values()) {
      builder.append("\"").append("appPluginItem").append(i++).append("\"");
      builder.append(": {\"label\" : \"").append(view.getName()).append("\", \"url\" : \"");
      builder.append(view == currentView ? "#" : view.getUrl(folder, query)).append("\"},");
    }
    // Every entry ends with a comma, so the last character is cut before the closing brace is
    // added.
    String result = builder.toString();
    int len = result.length();
    if (len > 0) {
      result = result.substring(0, len - 1);
    }
    result += "}";
    return result;
  }

  public static String getUserVisibleName() {
    Entity user = CurrentUserResidence.getResident();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Guest");
    } else {
      String name = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
      // Names longer than 50 characters are cut to the first 50 and given the localized "dots"
      // suffix, so a 60-character name shows 50 characters plus the suffix.
      return name.length() > 50 ? (StringUtils.substring(name, 0, 50) + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderUser.dots")) : name;
    }
  }

  public static String getUserLoginActionTitle() {
    // Guests are offered the log-in title and all other users the log-out title.
    boolean isGuest = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident());
    return isGuest ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogIn") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogOut");
  }

  public static String getHackLogoutWithSideEffect() {
    // SecurityUtil.saveForwardedUrl runs on every call, before the logout URL is read from the
    // authentication manager bean.
    SecurityUtil.saveForwardedUrl();
    return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url();
  }
}
