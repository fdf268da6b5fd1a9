/*
 * Renders the administrator-only Statistics page as a titled panel with a refresh icon, with the
 * Telemetry component embedded in its body. The framework builds the component tree through
 * doBuildComponentTree and writes HTML through renderTemplate. Both reuse a Telemetry child left
 * in the builder context when one exists, so that child carries over across refreshes. Clicking
 * the refresh icon re-renders this component, and setRefreshElementId ties that refresh to the
 * outer panel element. Access requires the current user's ADMIN_APP permission, and
 * fillLayoutParameters supplies the localized page title to the surrounding layout.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Statistics_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent are known; the two that
   * take no name use "Statistics" as the template name, the same name the controller passes.
   */
  public Statistics_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Statistics_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Statistics_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Statistics_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Statistics_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Statistics", templateParameters);
  }

  public Statistics_RootHtmlTemplateComponent() {
    super(null, null, "Statistics");
  }

  /**
   * Binds the click event of the refreshScreen widget (the span written in the title) to a command
   * response that refreshes this whole component; the widget name must match the one used with
   * getRefPath and getFullLabeledInputName in renderTemplate.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("refreshScreen").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Statistics_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Statistics_RootHtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is computed from the "id" parameter and the statisticPanel input name and is
    // registered as the refresh element, so a refresh replaces the outer div written below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statisticPanel"));
    this.setRefreshElementId(id);

    // The refresh id is set before this check, so it is in place even when tryRenderHidden handles
    // the output and nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statisticPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The element id comes from the same statisticPanel input name as the refresh id above,
    // HTML-escaped; keeping the two in step is what lets a refresh find the panel.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statisticPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    // Each increaseIndent is paired with a decreaseIndent before its closing tag, so the closing
    // divs at the end fall back to the panel's indent level.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Statistics.Statistics", builderContext);
    // After the localized heading, a non-breaking space separates it from the refresh icon.
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This span is the refreshScreen widget whose click handler is registered in
    // initEventHandlers; its cn and id both derive from that widget name.
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshScreen"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshScreen"))));
    builderContext.append("\"");
    builderContext.append(" class=\"ring-font-icon ring-font-icon_refresh yt-link-action\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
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
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    {
      // The Telemetry child gets a fresh, empty parameter map on each render. A child left from
      // the previous build is looked up by name and reused with the new map; otherwise a new one
      // is created under the current component.
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName1 = "Telemetry";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new Telemetry_RootHtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created with no controller, parent or template
        // name.
        childTemplateComponent1 = new Telemetry_RootHtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The child gets its ref name and, when there is a current component, is registered with it
      // under its template name before being built into the output.
      childTemplateComponent1.setRefName("Telemetry");
      TemplateComponent currentTemplateComponent1_s = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1_s != null) {
        currentTemplateComponent1_s.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }

    // Closes the center block, then the wrapper, then the panel div, in reverse order of opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Sets the layout's title from the Statistics.Statistics_|_{0} message, passing the builder
    // context and the HTML-escaped application name as the message arguments.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Statistics.Statistics_|_{0}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  /**
   * Builds the same Telemetry child as renderTemplate without writing HTML: the old child is
   * reused or a new one created, then registered with the current component. With no current
   * component, the child is built from the parameter map alone and attached to no parent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName1 = "Telemetry";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent1 = new Telemetry_RootHtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new Telemetry_RootHtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Looks up the persistent User for the current resident and grants access only when that user
    // has Permission.ADMIN_APP.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected Map<String, Object> initTemplateParameters() {
    // As the root of an action, this component starts from an empty parameter map; nested under
    // another component, it falls back to the superclass behavior.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
