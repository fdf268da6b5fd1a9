/*
 * Renders a "My Tags" menu section for the current user. onEnter builds the tag list and stores it
 * in userTags, and renderTemplate reads that field back, so onEnter has to run before rendering.
 * The list holds the user's star tag first, when one is found, followed by the explicit tags. If
 * the list is non-empty, the output is a separator item with a localized heading, then one list
 * item per tag. Each item links to the tag's URL and shows a colored marker and a shortened name.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserTags_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Holds the query result from getOwnTags; it is only assigned in onEnter, so it is null if
   * rendering happens without onEnter.
   */
  private Iterable<Entity> userTags;

  public UserTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserTags", templateParameters);
  }

  public UserTags_HtmlTemplateComponent() {
    super(null, null, "UserTags");
  }

  @Override
  protected void onEnter() {
    this.userTags = getOwnTags();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The field is read through the builder context's current component, cast to this class, so
    // that component must be an instance of UserTags. An empty list skips the whole section, so no
    // "My Tags" heading appears without tags.
    if (!(QueryOperations.isEmpty(((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTags))) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-menu-separator\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTags.My_Tags", builderContext, new Object[]{});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      for (Entity tag : ((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userTags) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        // The tooltip carries the full, HTML-escaped name, while the visible label below uses the
        // shortened name from getTagName.
        builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(tag, null)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tag-container ");
        // The marker's CSS class comes from the tag's IssueTag persistent class; it is appended
        // unescaped inside the class attribute.
        builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append(" ");
        // Only the tag whose name equals the star tag name gets the extra star icon classes; any
        // other tag gets an empty string here.
        builderContext.append((nullSafeEquals(((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())), IssueTagImpl.getStar()) ? "star font-icon icon-star-2" : ""));
        builderContext.append("\">&nbsp;</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The visible label is cut by getTagName first and then HTML-escaped, so the ellipsis is
        // counted before any entity expansion.
        builderContext.append(HtmlStringUtil.html(((UserTags_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagName(tag)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Cuts names longer than 23 characters to their first 23 characters plus "...". For example, a
   * 30-character name becomes 26 characters, while a name of exactly 23 characters is returned
   * unchanged.
   */
  public String getTagName(Entity tag) {
    int maxLenght = 23;
    String name = ((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()));
    return (name.length() > maxLenght ? StringUtils.substring(name, 0, maxLenght) + "..." : name);
  }

  /**
   * Looks up the current user's star tag and places it ahead of the filtered "tags" association.
   * If no star tag is found, the result is just the explicit tags. The result is a lazy query,
   * evaluated when renderTemplate checks isEmpty and iterates.
   */
  public Iterable<Entity> getOwnTags() {
    Entity watch = IssueTagImpl.getTag(CurrentUserResidence.getResident(), IssueTagImpl.getStar(), false);
    Iterable<Entity> res = IssueTagImpl.whereExplicit(AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "tags"));
    if (!(EntityOperations.equals(watch, null))) {
      res = QueryOperations.concat(QueryOperations.singleton(watch), res);
    }
    return res;
  }

  /**
   * Treats two nulls as equal and a null against a non-null value as unequal, without calling
   * equals on null.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
