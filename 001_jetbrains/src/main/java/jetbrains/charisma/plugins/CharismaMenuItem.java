/*
 * A configurable menu entry. It points at an HTML template and takes its label from the localizer.
 * It belongs to one CharismaMenu, which is the key CharismaMenus groups it under.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class CharismaMenuItem {
  private CharismaMenu myMenu;
  /**
   * Also the sort key within a menu in CharismaMenus; ids compare as strings.
   */
  private String myId;
  private String myLocalizationId;
  private String myTemplateName;
  private boolean myOnTop;

  public CharismaMenuItem() {
    // Items are not pinned on top unless configured.
    setOnTop(false);
  }

  public String getUrl() {
    // The URL comes from the template name alone, with an empty query parameter array.
    return UrlUtil.getHtmlTemplateUri(CharismaMenuItem.this.getTemplateName(), null, new QueryParameter[0]);
  }

  /**
   * Ignores host and hash and returns the plain template URL; a subclass can override this to use
   * them.
   */
  public String getUrl(Entity host, String hash) {
    return CharismaMenuItem.this.getUrl();
  }

  public String getName() {
    // Resolved through the localizer on each call, so the label follows the current localization.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(CharismaMenuItem.this.getLocalizationId());
  }

  /**
   * The HTML-escaped name.
   */
  public String getTitle() {
    return HtmlStringUtil.html(getName());
  }

  public boolean isVisible() {
    // Always visible here; a subclass can override this to hide the item.
    return true;
  }

  public CharismaMenu getMenu() {
    return myMenu;
  }

  public void setMenu(CharismaMenu value) {
    myMenu = value;
  }

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  public String getLocalizationId() {
    return myLocalizationId;
  }

  public void setLocalizationId(String value) {
    myLocalizationId = value;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public boolean getOnTop() {
    return myOnTop;
  }

  public void setOnTop(boolean value) {
    myOnTop = value;
  }
}
