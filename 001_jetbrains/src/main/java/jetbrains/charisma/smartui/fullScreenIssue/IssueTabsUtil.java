/*
 * Maps a search request's detail level to a CSS class name for the issue content area. SUMMARY
 * gives "oneLine", PROPERTIES gives "twoLine" and DESCRIPTION gives "threeLine"; any other level
 * gives an empty string.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTabsUtil {
  private IssueTabsUtil() {
  }

  public static String getIssueContentStyleClass(Entity searchRequest) {
    // The empty string is returned when the detail level matches none of the three constants.
    String styleClass = "";
    // Each branch fetches the request's detail level again and compares it with
    // EntityOperations.equals against the entity behind one DetailLevelImpl constant.
    if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).getDetailLevel(searchRequest), DetailLevelImpl.SUMMARY.get())) {
      styleClass = "oneLine";
    } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).getDetailLevel(searchRequest), DetailLevelImpl.PROPERTIES.get())) {
      styleClass = "twoLine";
    } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).getDetailLevel(searchRequest), DetailLevelImpl.DESCRIPTION.get())) {
      styleClass = "threeLine";
    }

    return styleClass;
  }
}
