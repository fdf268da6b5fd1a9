/*
 * Renders a settings panel about GitHub integration as HTML text and ties its clicks to a
 * repository dialog. renderTemplate writes the panel markup into the shared TBuilderContext. It
 * then reuses or creates two child components and builds them in place: "rl", a RepositoriesList
 * component, and "egrd", an EditGithubRepoDialog component. Each child receives the Entity held
 * under this component's "p" parameter as its "project" parameter. doBuildComponentTree sets up
 * the same two children without writing any markup. The click handlers look up "egrd" among the
 * registered children only when a click arrives, so one of those two methods must have registered
 * it first.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class GithubIntegration_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take a parent component pass null as the action controller, and those that
   * take a controller but no parent pass null as the parent.
   */
  public GithubIntegration_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public GithubIntegration_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public GithubIntegration_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public GithubIntegration_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or a controller, the template name falls back to "GithubIntegration"; the
   * no-argument form below also passes no parameter map.
   */
  public GithubIntegration_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "GithubIntegration", templateParameters);
  }

  public GithubIntegration_HtmlTemplateComponent() {
    super(null, null, "GithubIntegration");
  }

  @Override
  protected void initEventHandlers() {
    // Clicking the "add" widget opens the "egrd" dialog with null in place of an entity.
    this.addEventHandler(new TemplateEventHandler(getWidget("add").<String>getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditGithubRepoDialog_HtmlTemplateComponent)TemplateComponent.<EditGithubRepoDialog_HtmlTemplateComponent>getChildrenTemplateComponents(GithubIntegration_HtmlTemplateComponent.this).get("egrd")).showDlg(null);
      }
    }));
    // The "edit" widget belongs to the "rl" child and is reached through
    // FakeTemplateComponent.getChild. Its handler reads request parameter 0 as an Entity and
    // passes it to showDlg, so this dialog gets an entity where "add" passes null.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "rl").getWidget("edit").<String>getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditGithubRepoDialog_HtmlTemplateComponent)TemplateComponent.<EditGithubRepoDialog_HtmlTemplateComponent>getChildrenTemplateComponents(GithubIntegration_HtmlTemplateComponent.this).get("egrd")).showDlg((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the full labeled input name of "rs"; the same name goes to checkId when
    // the outer div's id attribute is written below.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rs")});
    // The refresh id is recorded before tryRenderHidden runs. When that call returns true, nothing
    // else is written, and neither child is created or registered.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Opens the panel div and its content div, which the last two decreaseIndent and close pairs
    // end. Every increaseIndent in between has a matching decreaseIndent, so the indent level
    // returns to where it started.
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rs"));builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rs")})));builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<p");
    // The localizer bean is looked up on each call and writes the localized text straight into
    // builderContext, with no arguments.
    builderContext.append(">");((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GithubIntegration.Here_you_can_enable_and_configure_integration_of_your_project_with_your_GitHub_repository_When_the_integration_is_configured", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<ol");
    // The list's class value is fetched from InlineClassIdMap by a fixed key rather than written
    // as a literal class name.
    builderContext.append(" class=\"");builderContext.append(InlineClassIdMap.getInstance().getId("GithubIntegration_ej70cp_a0a0a0b0a0a0a0a0a0"));builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<li");
    builderContext.append(">");((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GithubIntegration.Git_commit_hash_will_be_auto-transformed_into_a_direct_link_to_the_commit", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<li");
    builderContext.append(">");((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GithubIntegration.You_will_be_able_to_apply_commands_to_issues_right_from_the_commit_comments", builderContext, new Object[0]);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</ol>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<a");
    // The help link is YouTrackInit.helpBaseUrl joined with "GitHub+Integration", passed through
    // HtmlStringUtil.html before it is written.
    builderContext.append(" href=\"");builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "GitHub+Integration"));builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GithubIntegration.Read_more>>", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    // The anchor takes its cn and id from the "add" label, the same label initEventHandlers looks
    // up with getWidget("add"). Its href does nothing, so the click handler alone decides what
    // happens.
    builderContext.appendIndent();builderContext.append("<a");
    builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("add"));builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("add")})));builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GithubIntegration.Add_GitHub_repository", builderContext, new Object[0]);builderContext.append("</a>");
    builderContext.appendNewLine();
    // A new parameter map is made on each render. The value under "p" is cast to Entity and copied
    // in as "project"; an absent "p" passes through as null, while a value of another type fails
    // the cast.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "rl";
      // A child that builderContext already holds under "rl" is kept and only gets the new
      // parameters. Otherwise a new child is created with this component as its parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new RepositoriesList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built detached, with null controller, parent and
      // template name.
      childTemplateComponent = new RepositoriesList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set in both branches, but the child is registered only when a current
    // component exists, keyed by its template name.
    childTemplateComponent.setRefName("rl");
    TemplateComponent currentTemplateComponent_0 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_0 != null) {
      currentTemplateComponent_0.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written at the current position, so the repository list follows the
    // "add" link and comes before the dialog.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The same reuse-or-create steps follow for "egrd". A new child is constructed with the name
    // "egrd" and registered under getTemplateName(), which is why the handlers' get("egrd") finds
    // it.
    Map<String, Object> childTemplateParameters_0 = new StringHashMap<Object>();
    childTemplateParameters_0.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_0;
    if (currentTemplateComponent_1 != null) {
      String childTemplateName_0 = "egrd";
      childTemplateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName_0);
      if (childTemplateComponent_0 == null) {
        childTemplateComponent_0 = new EditGithubRepoDialog_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_0, childTemplateParameters_0);
      } else {
        childTemplateComponent_0.setTemplateParameters(childTemplateParameters_0);
      }
    } else {
      childTemplateComponent_0 = new EditGithubRepoDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters_0);
    }
    childTemplateComponent_0.setRefName("egrd");
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_2 != null) {
      currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_0.getTemplateName(), childTemplateComponent_0);
    }
    new AbstractWrapper(childTemplateComponent_0) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent_0, builderContext);
    // The two closing divs end the content div and then the panel div opened at the top.
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds only the tree of child components. Unlike renderTemplate, it registers each child
   * inside the non-null branch, sets no ref names, and uses the constructor that takes only
   * parameters when there is no current component.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "rl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new RepositoriesList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new RepositoriesList_HtmlTemplateComponent(childTemplateParameters);
    }
    // buildComponentTree is applied to the "rl" child before "egrd" is handled, the same order
    // renderTemplate uses.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters_0 = new StringHashMap<Object>();
    childTemplateParameters_0.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    TemplateComponent currentTemplateComponent_0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_0;
    if (currentTemplateComponent_0 != null) {
      String childTemplateName_0 = "egrd";
      childTemplateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName_0);
      if (childTemplateComponent_0 != null) {
        childTemplateComponent_0.setTemplateParameters(childTemplateParameters_0);
      } else {
        childTemplateComponent_0 = new EditGithubRepoDialog_HtmlTemplateComponent(currentTemplateComponent_0, childTemplateName_0, childTemplateParameters_0);
      }
      currentTemplateComponent_0.addChildTemplateComponent(childTemplateComponent_0.getTemplateName(), childTemplateComponent_0);
    } else {
      childTemplateComponent_0 = new EditGithubRepoDialog_HtmlTemplateComponent(childTemplateParameters_0);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_0, builderContext);
  }
}
