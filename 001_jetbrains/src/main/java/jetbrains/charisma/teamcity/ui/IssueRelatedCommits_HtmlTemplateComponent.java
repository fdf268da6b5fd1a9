/*
 * Renders an issue's panel of TeamCity commits, which wraps a TeamcityChanges child built from the
 * issue's changes and, for application admins only, a ForcedUpdater child. renderTemplate writes
 * the markup and renders each child inside it, while doBuildComponentTree creates or reuses the
 * same children without writing markup. The two methods must create the same children under the
 * same conditions, or the component tree and the rendered page stop matching. Both methods read
 * the "issue" template parameter as an Entity.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChangeDTO;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChanges_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "IssueRelatedCommits" template; its constructors only forward to
 * TemplateComponent, and the no-name variants use that fixed template name.
 */
public class IssueRelatedCommits_HtmlTemplateComponent extends TemplateComponent {

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent) null, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueRelatedCommits", templateParameters);
  }

  public IssueRelatedCommits_HtmlTemplateComponent() {
    super(null, (TemplateComponent) null, "IssueRelatedCommits");
  }

  /**
   * Writes the outer panel div, an inner div that holds the changes child, and then the optional
   * updater child, all into the same builder in that order.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("issueRelatedCommitsPanel", new Object[0]);
    // The panel id from the "issueRelatedCommitsPanel" parameter becomes the refresh target, so a
    // partial update replaces the whole panel.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueRelatedCommitsPanel", new Object[0])));
    builderContext.append("\" class=\"issueFsiTab\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    // Because && binds tighter than ||, this reads as admin OR (issue can have TeamCity changes
    // AND user may update private issues); for example, a non-admin with that update permission on
    // an issue that cannot have changes gets no tc-toolbar class.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) || TCIntegrationMethods.canHaveTCChanges((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident())) {
      builderContext.append(" class=\"tc-toolbar\"");
    }
    builderContext.append(">");
    {
      // The child gets the issue, the changes of that issue converted to DTOs, and
      // isEmailNotification set to false, so the changes list is rendered for the page and not for
      // an email.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // The changes are fetched and converted again on every render, and once more in
      // doBuildComponentTree, so they reflect the current data each time.
      childTemplateParameters.put("changes", TeamcityChangeDTO.build(TCIntegrationMethods.getChanges((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      childTemplateParameters.put("isEmailNotification", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "TeamcityChanges";
        // Reuses the child from the previous build when one exists and only swaps its parameters,
        // so the same component instance stays in place across re-renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is no parent, so the child is built with null
        // controller, parent and name and is not registered anywhere.
        childTemplateComponent = new jetbrains.charisma.teamcity.ui.changes.TeamcityChanges_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The reference name ties this child to its markup under "TeamcityChanges", the same string
      // used for the template name.
      childTemplateComponent.setRefName("TeamcityChanges");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child into the same builder, so its markup lands inside the inner div, before
      // the closing tag written next.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Only users with the ADMIN_APP permission get the forced-update control; doBuildComponentTree
    // repeats the same check so both paths create the same children.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // Hands the updater this panel component under "toBeRefreshed", together with the same
        // issue.
        childTemplateParameters.put("toBeRefreshed", (IssueRelatedCommits_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent());
        childTemplateParameters.put("issue", (Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ForcedUpdater";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new jetbrains.charisma.teamcity.ui.ForcedUpdater_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new jetbrains.charisma.teamcity.ui.ForcedUpdater_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // Registered under "ForcedUpdater", matching the template name passed when the child was
        // created above.
        childTemplateComponent.setRefName("ForcedUpdater");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child components without writing markup, reusing children from the previous build
   * where possible; the parameters and the admin condition mirror renderTemplate.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
      childTemplateParameters.put("changes", TeamcityChangeDTO.build(TCIntegrationMethods.getChanges((Entity) ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
      childTemplateParameters.put("isEmailNotification", false);
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "TeamcityChanges";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The standalone constructor is used here when there is no current component, unlike
        // renderTemplate, which passes nulls to the four-argument constructor.
        childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so that its own children join the tree as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("toBeRefreshed", (IssueRelatedCommits_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent());
        childTemplateParameters.put("issue", (Entity) ((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ForcedUpdater";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new jetbrains.charisma.teamcity.ui.ForcedUpdater_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registers the updater under its template name, so a later
          // getOldChildTemplateComponent("ForcedUpdater") can find and reuse it.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new jetbrains.charisma.teamcity.ui.ForcedUpdater_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

}
