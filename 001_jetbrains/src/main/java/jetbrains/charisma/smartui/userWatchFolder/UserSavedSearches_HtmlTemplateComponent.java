/*
 * Renders a "My Saved Searches" block of menu list items for the current user's own saved queries,
 * sorted by name. onEnter loads the sorted queries into savedSearches, and renderTemplate reads
 * that field, so onEnter must run before rendering. When the list is empty, nothing is written.
 * Otherwise a separator heading is followed by one link per saved search.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserSavedSearches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read in renderTemplate through the current template component.
   */
  private Iterable<Entity> savedSearches;

  public UserSavedSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the template name "UserSavedSearches" is used, and there is no
   * controller or parent.
   */
  public UserSavedSearches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserSavedSearches", templateParameters);
  }

  public UserSavedSearches_HtmlTemplateComponent() {
    super(null, null, "UserSavedSearches");
  }

  protected void onEnter() {
    // Queries the resident's own saved queries as "SavedQuery" entities and sorts them by the name
    // property.
    savedSearches = QueryOperations.query(SavedQueryImpl.getOwn(CurrentUserResidence.getResident()), "SavedQuery", new SortByProperty(null, "name", true));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // With no saved searches, neither the separator nor any item is written, so no empty heading
    // appears.
    if (!QueryOperations.isEmpty(((UserSavedSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).savedSearches)) {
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserSavedSearches.My_Saved_Searches", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      // Writes one list item per saved search, in the sorted order from onEnter.
      for (Entity savedSearch : ((UserSavedSearches_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).savedSearches) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" title=\"");
        // The title attribute uses the folder's title from IssueFolderImpl, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "IssueFolder")).getTitle(savedSearch)));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The link URL comes from SpecialFolders.getUrl with null as the second argument, so no
        // extra query is combined, unlike the combo redirect in IssuesItemAndUserWatchFolders.
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(savedSearch, null)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The visible text is the saved search's name, or the null-name placeholder when unset,
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(savedSearch, "name", String.class, IssueFolderImpl.getNullName())));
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
}
