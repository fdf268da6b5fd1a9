/*
 * Renders the notification settings table on a user profile, with one WatchFolderNotifications
 * child for the user's tags and one for the user's saved searches. Each child is included only
 * when its collection is non-empty. The before-render handler loads both collections for the
 * "user" parameter into fields that renderTemplate, doBuildComponentTree and the two count getters
 * then read, so that handler has to run before any of them. onEnter makes sure "canEdit" is set,
 * because every child's "disabled" flag is computed by unboxing it. Both building passes reuse a
 * child already held under the same name instead of creating a new one.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.textBuilder.TBuilderContext;

public class ManageNotifications_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Tag entities of the "user" parameter, replaced by the before-render handler on every render;
   * they decide whether the tags section appears and what getTagsNumber counts.
   */
  private Iterable<Entity> tags;
  /**
   * Saved-query entities of the same user, loaded together with tags; they drive the
   * saved-searches section and getSavedSearchesNumber.
   */
  private Iterable<Entity> savedQueries;

  /**
   * The constructors differ only in which of action controller, parent and name are supplied; the
   * two that take no name use "ManageNotifications" as the template name.
   */
  public ManageNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ManageNotifications", templateParameters);
  }

  public ManageNotifications_HtmlTemplateComponent() {
    super(null, null, "ManageNotifications");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before rendering and reloads both collections, so the sections and counts reflect the
    // user's tags and saved queries at this render rather than at an earlier one.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        tags = IssueTagImpl.getTags(((Entity) getTemplateParameters()
            .get("user")));
        savedQueries = SavedQueryImpl.getSavedQueries(((Entity) getTemplateParameters()
            .get("user")));
      }
    };
  }

  @Override
  protected void onEnter() {

    // A missing "canEdit" defaults to false, which becomes disabled = true for both children; the
    // Boolean unboxing in the child parameters relies on this value being present.
    if (getTemplateParameters().get("canEdit") == null) {
      getTemplateParameters().put("canEdit", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"table manageNotifications\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The tags section is emitted only when the user has at least one tag; with zero tags neither
    // a tbody nor a child component is produced.
    if (!QueryOperations.isEmpty(tags)) {
      builderContext.appendIndent();
      builderContext.append("<tbody>");

      // Fresh parameter map for the child: the same user, a localized section name, the inverted
      // edit flag (canEdit true gives disabled false), the tags themselves and the rule types that
      // apply to tags.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", ((Entity) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("user")));
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ManageNotifications.Tags", new Object[]{
          builderContext
      }));
      childTemplateParameters.put("disabled", !(((Boolean) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("canEdit"))));
      childTemplateParameters.put("watchFolders", tags);
      childTemplateParameters.put("ruleTypes", RuleType.getTagsRuleTypes());

      TemplateComponent childTemplateComponent;
      TemplateComponent oldChildTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String name = "t";
        // Looks for a child left under the name "t" by an earlier pass; if one exists it is kept
        // and only handed the new parameters, otherwise a new child is created under that name.
        oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(name);
        if (oldChildTemplateComponent == null) {
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, name, childTemplateParameters);
        } else {
          oldChildTemplateComponent.setTemplateParameters(childTemplateParameters);
          childTemplateComponent = oldChildTemplateComponent;
        }
      } else {
        // Without a current component the child is built standalone, with no controller, parent or
        // template name.
        childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("t");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        // Registers the child with the current component under its template name, then writes its
        // markup inside the open tbody.
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
    }
    // The saved-searches section does not depend on the tags one and appears whenever saved
    // queries exist, even with no tags. It starts with a spacer tbody whose single empty cell
    // spans six columns.
    if (!QueryOperations.isEmpty(savedQueries)) {
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"6\">&nbsp;</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");

      // Same parameter set as the tags child, but with the saved-searches label, the saved queries
      // and the saved-search rule types.
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("user", ((Entity) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("user")));
      childTemplateParameters_1.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ManageNotifications.Saved_searches", new Object[]{
          builderContext
      }));
      childTemplateParameters_1.put("disabled", !(((Boolean) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("canEdit"))));
      childTemplateParameters_1.put("watchFolders", savedQueries);
      childTemplateParameters_1.put("ruleTypes", RuleType.getSavedSearchesRuleTypes());

      TemplateComponent childTemplateComponent_1;
      TemplateComponent oldChildTemplateComponent_1;
      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_2 != null) {
        // The name "sq" keeps this child apart from the "t" child, so each one is looked up and
        // reused on its own.
        String name_1 = "sq";
        oldChildTemplateComponent_1 = builderContext.getOldChildTemplateComponent(name_1);
        if (oldChildTemplateComponent_1 == null) {
          childTemplateComponent_1 = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent_2, name_1, childTemplateParameters_1);
        } else {
          oldChildTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          childTemplateComponent_1 = oldChildTemplateComponent_1;
        }
      } else {
        childTemplateComponent_1 = new WatchFolderNotifications_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("sq");
      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing markup. It applies the same non-empty checks and
   * parameters as renderTemplate, so the same "t" and "sq" children exist in both passes.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!QueryOperations.isEmpty(tags)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", ((Entity) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("user")));
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ManageNotifications.Tags", new Object[]{
          builderContext
      }));
      childTemplateParameters.put("disabled", !(((Boolean) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("canEdit"))));
      childTemplateParameters.put("watchFolders", tags);
      childTemplateParameters.put("ruleTypes", RuleType.getTagsRuleTypes());

      TemplateComponent childTemplateComponent;
      TemplateComponent oldChildTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String name = "t";
        oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(name);
        if (oldChildTemplateComponent != null) {
          oldChildTemplateComponent.setTemplateParameters(childTemplateParameters);
          childTemplateComponent = oldChildTemplateComponent;
        } else {
          childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent, name, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created through the map-only constructor and so
        // gets that class's default template name.
        childTemplateComponent = new WatchFolderNotifications_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so that its own nested components are built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    }
    if (!QueryOperations.isEmpty(savedQueries)) {
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("user", ((Entity) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("user")));
      childTemplateParameters_1.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ManageNotifications.Saved_searches", new Object[]{
          builderContext
      }));
      childTemplateParameters_1.put("disabled", !(((Boolean) builderContext
          .getCurrentTemplateComponent()
          .getTemplateParameters()
          .get("canEdit"))));
      childTemplateParameters_1.put("watchFolders", savedQueries);
      childTemplateParameters_1.put("ruleTypes", RuleType.getSavedSearchesRuleTypes());

      TemplateComponent childTemplateComponent_1;
      TemplateComponent oldChildTemplateComponent_1;
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        String name_1 = "sq";
        oldChildTemplateComponent_1 = builderContext.getOldChildTemplateComponent(name_1);
        if (oldChildTemplateComponent_1 != null) {
          oldChildTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          childTemplateComponent_1 = oldChildTemplateComponent_1;
        } else {
          childTemplateComponent_1 = new WatchFolderNotifications_HtmlTemplateComponent(currentTemplateComponent_1, name_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new WatchFolderNotifications_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);

    }
  }

  /**
   * Passes the tag count as the only message argument, so 3 tags gives the message built with 3.
   * With 0 tags it returns an empty string, and no count text is shown.
   */
  public String getTagsNumber() {
    int count = QueryOperations.getSize(tags);
    if (count > 0) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ManageNotifications_TemplateController.{0}_tags", new Object[]{count});
    }
    return "";
  }

  /**
   * Same as getTagsNumber but for saved queries: an empty string when there are none, otherwise
   * the localized message with the count.
   */
  public String getSavedSearchesNumber() {
    int count = QueryOperations.getSize(savedQueries);
    if (count > 0) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ManageNotifications_TemplateController.{0}_saved_searches", new Object[]{count});
    }
    return "";
  }


}
