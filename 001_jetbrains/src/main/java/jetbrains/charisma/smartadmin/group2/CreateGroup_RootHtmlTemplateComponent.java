/*
 * Root page component for creating a user group, shown only to users who hold the CREATE_USERGROUP
 * permission. renderTemplate writes a panel whose title holds an AdminBreadcrumb child and whose
 * body holds an EditGroupMain child, given "ug" set to null. doBuildComponentTree sets up the same
 * two children in the same order without writing markup. In both, a child left from the previous
 * build under the same name is reused and given fresh parameters. When the component is driven by
 * an action controller, it starts from an empty parameter map instead of the inherited one.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CreateGroup_RootHtmlTemplateComponent extends TemplateComponent {

  public CreateGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateGroup_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CreateGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CreateGroup_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateGroup_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateGroup", templateParameters);
  }

  public CreateGroup_RootHtmlTemplateComponent() {
    super(null, null, "CreateGroup");
  }

  /**
   * Looks up the User persistent class for the current resident and asks it whether that resident
   * holds Permission.CREATE_USERGROUP; the builder context is not consulted.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_USERGROUP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer panel id is derived from the labeled input name "createGroupPanel" and registered
    // as the refresh element id before anything is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createGroupPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this build, the method returns before any panel
    // markup or child component is produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createGroupPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createGroupPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel ");
    // The class attribute joins "jt-panel" with the short id that InlineClassIdMap holds for this
    // template's inline class key.
    builderContext.append(InlineClassIdMap.getInstance().getId("CreateGroup_8dv169_b1a0a0"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      Map<String, Object> __childTemplateParams__ = new StringHashMap<Object>();
      // The nav list holds two String arrays. The first pairs the localized "Groups" label with
      // the URI of the Groups template, giving a clickable step. The second has only the localized
      // "Create Group" label, with no URI. Each localized message gets the builder context as its
      // single argument.
      __childTemplateParams__.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CreateGroup.Groups", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Groups", "", new QueryParameter[0])}, new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CreateGroup.Create_Group", new Object[]{builderContext})}));
      TemplateComponent __currentParent__ = builderContext.getCurrentTemplateComponent();
      TemplateComponent __childTemplate__;
      // With a current parent, a child left from the previous build under "AdminBreadcrumb" is
      // reused and its parameters are replaced, so the new nav list is always applied. Otherwise a
      // new child is attached to the parent. Without a parent, a detached child with null
      // controller, parent and name is built.
      if (__currentParent__ != null) {
        // reuse the child component from the previous build if there is one
        String __childTemplateName = "AdminBreadcrumb";
        __childTemplate__ = (TemplateComponent)builderContext.getOldChildTemplateComponent(__childTemplateName);
        if (__childTemplate__ == null) {
          __childTemplate__ = new AdminBreadcrumb_HtmlTemplateComponent(__currentParent__, __childTemplateName, __childTemplateParams__);
        } else {
          __childTemplate__.setTemplateParameters(__childTemplateParams__);
        }
      } else {
        __childTemplate__ = new AdminBreadcrumb_HtmlTemplateComponent(null, null, null, __childTemplateParams__);
      }
      // The ref name is set on every path, including reuse, before the child is registered under
      // its template name with the parent.
      __childTemplate__.setRefName("AdminBreadcrumb");
      TemplateComponent __parentTemplate__ = builderContext.getCurrentTemplateComponent();
      if (__parentTemplate__ != null) {
        __parentTemplate__.addChildTemplateComponent(__childTemplate__.getTemplateName(), __childTemplate__);
      }
      // The child renders into the same builder context, so its markup lands inside the title div
      // at the current indent.
      TemplateComponent.buildTemplateComponent(__childTemplate__, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // No newline follows this opening tag, so the EditGroupMain output starts directly after it on
    // the same line.
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    {
      Map<String, Object> __childTemplateParams__ = new StringHashMap<Object>();
      // EditGroupMain receives "ug" explicitly set to null rather than omitted from the map.
      __childTemplateParams__.put("ug", null);
      TemplateComponent __currentParent__ = builderContext.getCurrentTemplateComponent();
      TemplateComponent __childTemplate__;
      if (__currentParent__ != null) {
        // reuse the child component from the previous build if there is one
        String __childTemplateName = "EditGroupMain";
        __childTemplate__ = (TemplateComponent)builderContext.getOldChildTemplateComponent(__childTemplateName);
        if (__childTemplate__ == null) {
          // Same reuse-or-create rule as for the breadcrumb, keyed on "EditGroupMain".
          __childTemplate__ = new EditGroupMain_HtmlTemplateComponent(__currentParent__, __childTemplateName, __childTemplateParams__);
        } else {
          __childTemplate__.setTemplateParameters(__childTemplateParams__);
        }
      } else {
        __childTemplate__ = new EditGroupMain_HtmlTemplateComponent(null, null, null, __childTemplateParams__);
      }
      __childTemplate__.setRefName("EditGroupMain");
      TemplateComponent __parentTemplate__ = builderContext.getCurrentTemplateComponent();
      if (__parentTemplate__ != null) {
        __parentTemplate__.addChildTemplateComponent(__childTemplate__.getTemplateName(), __childTemplate__);
      }
      TemplateComponent.buildTemplateComponent(__childTemplate__, builderContext);
    }
    // These closes end the center, wrapper and outer panel divs in reverse order; the two
    // decreaseIndent calls below, with the one after the title, balance the three increaseIndent
    // calls made earlier.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate, with the same names and parameters, but writes
   * no HTML. Here a reused or new child is added to the parent directly, and no ref name is set. A
   * parentless child uses the map-only constructor, so it gets its class's default template name.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> __childTemplateParams__ = new StringHashMap<Object>();
      __childTemplateParams__.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CreateGroup.Groups", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Groups", "", new QueryParameter[0])}, new String[]{((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CreateGroup.Create_Group", new Object[]{builderContext})}));
      TemplateComponent currentParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent child;
      if (currentParent != null) {
        String childName = "AdminBreadcrumb";
        child = (TemplateComponent)builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(__childTemplateParams__);
        } else {
          child = new AdminBreadcrumb_HtmlTemplateComponent(currentParent, childName, __childTemplateParams__);
        }
        currentParent.addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new AdminBreadcrumb_HtmlTemplateComponent(__childTemplateParams__);
      }
      // Recurses so the breadcrumb's own subtree is built before the EditGroupMain child is
      // handled.
      TemplateComponent.buildComponentTree(child, builderContext);
    }
    {
      Map<String, Object> __childTemplateParams__ = new StringHashMap<Object>();
      __childTemplateParams__.put("ug", null);
      TemplateComponent currentParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent child;
      if (currentParent != null) {
        String childName = "EditGroupMain";
        child = (TemplateComponent)builderContext.getOldChildTemplateComponent(childName);
        if (child != null) {
          child.setTemplateParameters(__childTemplateParams__);
        } else {
          child = new EditGroupMain_HtmlTemplateComponent(currentParent, childName, __childTemplateParams__);
        }
        currentParent.addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        child = new EditGroupMain_HtmlTemplateComponent(__childTemplateParams__);
      }
      // Builds the EditGroupMain subtree after the breadcrumb, matching the order used in
      // renderTemplate.
      TemplateComponent.buildComponentTree(child, builderContext);
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When the component is driven by an action controller, it starts from a new empty map. Only
    // components built without one fall back to the superclass parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
