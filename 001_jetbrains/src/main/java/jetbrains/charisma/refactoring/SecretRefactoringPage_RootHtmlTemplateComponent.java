/*
 * Admin-only page that shows a heading and embeds the RefactoringsList child component. Clicking a
 * re-apply link in the child deletes that descriptor entity, flushes, and refreshes the child so
 * the list re-renders without it. Both renderTemplate and doBuildComponentTree resolve the child
 * by the name "RefactoringsList". They reuse the instance the builder context already holds when
 * there is one, and the click handler looks the child up under that same name.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class SecretRefactoringPage_RootHtmlTemplateComponent extends TemplateComponent {

  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SecretRefactoringPage", templateParameters);
  }

  public SecretRefactoringPage_RootHtmlTemplateComponent() {
    super(null, null, "SecretRefactoringPage");
  }

  protected void initEventHandlers() {
    // The event name comes from the child's "reapply" widget click, matching the cn reference
    // written on each link.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "RefactoringsList").getWidget("reapply").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the descriptor sent in the link's p0 attribute; the flush makes the
        // deletion visible before the list is refreshed.
        EntityOperations.remove(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
        DnqUtils.getCurrentTransientSession().flush();
        // Queues a refresh of the child component as the command response, so only the ul
        // registered as its refresh element is re-rendered.
        Widget.addCommandResponseSafe(((RefactoringsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SecretRefactoringPage_RootHtmlTemplateComponent.this).get("RefactoringsList")), HtmlTemplate.refresh(((RefactoringsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SecretRefactoringPage_RootHtmlTemplateComponent.this).get("RefactoringsList"))));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Sets the page title for the layout from a localized message.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SecretRefactoringPage.Manage_refactorings", new Object[]{builderContext}));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access requires the ADMIN_APP permission for the current user.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SecretRefactoringPage.List_of_applied_refactorings", builderContext);
    builderContext.append("</h1>");
    builderContext.appendNewLine();

    // The child is given an empty parameter map.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "RefactoringsList";
      // An existing child of this name from the builder context is reused with fresh parameters;
      // otherwise a new one is made under the current component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child has no controller or parent, and it gets a null
      // template name.
      childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("RefactoringsList");
    final TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
    // The child is registered with its owner only when one exists, which lets the click handler
    // find it by name.
    if (ownerTemplateComponent != null) {
      ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  /**
   * Builds the component tree without writing HTML, resolving the child the same way
   * renderTemplate does. In the no-owner case, however, it uses the map-only constructor, which
   * names the template "RefactoringsList".
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "RefactoringsList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new RefactoringsList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * When an action controller is present, it starts from an empty map instead of the parameters
   * from the superclass.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
