/*
 * Builds the entity browser page as a root template component that lays out a single nested
 * "EntityTypes" child. Before rendering it supplies a layout title and limits access to users
 * holding the ADMIN_APP permission. Both renderTemplate and doBuildComponentTree find the child
 * the same way: they reuse the child the builder context kept from an earlier pass, or create a
 * new one, then register it under the current component. Each pass gives the child a fresh, empty
 * parameter map.
 */
package jetbrains.charisma.smartui.entityBrowser;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.entitybrowser.ui.EntityTypes_HtmlTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class EntityBrowser_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors only pass their arguments on to TemplateComponent; those without a name use
   * "EntityBrowser", and those without an action controller pass null for it.
   */
  public EntityBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EntityBrowser", templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent() {
    super(null, null, "EntityBrowser");
  }

  /**
   * Writes the page title into the layout parameters, built from the "centralManager" bean's
   * application name; an application named "App" gives "Entity Browser | App".
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters,
      TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ("Entity Browser | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
  }

  /**
   * Looks up the persistent "User" class instance for the current resident and asks whether that
   * same resident holds ADMIN_APP; the cast requires that instance to be a UserImpl.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();

    TemplateComponent childTemplateComponent;

    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "EntityTypes";
      // An old child under this name is kept, and its parameters are replaced, so state it holds
      // between requests survives a re-render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EntityTypes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component there is no parent or name to attach, so the child is built
      // with null controller, parent and name.
      childTemplateComponent = new EntityTypes_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set in both branches, so even a standalone child can be found as
    // "EntityTypes".
    childTemplateComponent.setRefName("EntityTypes");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent!=null) {
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),
          childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's child lookup but emits no markup; it only registers the child and
   * recurses to build its component tree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    TemplateComponent childTemplateComponent;

    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "EntityTypes";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EntityTypes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new EntityTypes_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

  }

  /**
   * When an action controller drives this root, it starts from a new empty map instead of the
   * superclass's parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
