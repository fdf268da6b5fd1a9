/*
 * Renders a div holding two child template components, named "t" and "c", followed by a delimiter,
 * a localized reset caption and a reset-all button. Both children get the same "p" entity taken
 * from this component's parameters. Whether "p" is null decides which message keys the caption and
 * the button use. renderTemplate writes the markup and builds each child in place, while
 * doBuildComponentTree creates or reuses the same two children without writing markup, so both
 * methods must keep the same child names, order and parameters. An existing child with the same
 * name is looked up among the old children and gets fresh parameters instead of being recreated.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NotificationsTemplatesContainer_HtmlTemplateComponent extends TemplateComponent {

  public NotificationsTemplatesContainer_HtmlTemplateComponent(TemplateComponent aParentTemplateComponent, String aTemplateName, Map<String, Object> aParameters) {
    super(null, aParentTemplateComponent, aTemplateName, aParameters);
  }

  public NotificationsTemplatesContainer_HtmlTemplateComponent(TemplateComponent aParentTemplateComponent, String aTemplateName) {
    super(null, aParentTemplateComponent, aTemplateName);
  }

  public NotificationsTemplatesContainer_HtmlTemplateComponent(TemplateActionController aController, String aTemplateName, Map<String, Object> aParameters) {
    super(aController, null, aTemplateName, aParameters);
  }

  public NotificationsTemplatesContainer_HtmlTemplateComponent(TemplateActionController aController, TemplateComponent aParentTemplateComponent, String aTemplateName, Map<String, Object> aParameters) {
    super(aController, aParentTemplateComponent, aTemplateName, aParameters);
  }

  /**
   * Without a parent or a name, the fixed template name "NotificationsTemplatesContainer" is used.
   */
  public NotificationsTemplatesContainer_HtmlTemplateComponent(Map<String, Object> aParameters) {
    super(null, null, "NotificationsTemplatesContainer", aParameters);
  }

  public NotificationsTemplatesContainer_HtmlTemplateComponent() {
    super(null, null, "NotificationsTemplatesContainer");
  }

  /**
   * Builds the markup in document order into aBuilderContext: open div, child "t", child "c",
   * delimiter, caption, button, close div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext aBuilderContext) {
    // The refresh id comes from the labeled input name "ntc", the same name used for the div id
    // written below, so a refresh targets this div.
    String refid = ParameterUtil.getParameterString("id", new Object[]{aBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("ntc")});
    // Recorded before the hidden check, so the refresh target is set even when the rest of the
    // output is skipped.
    this.setRefreshElementId(refid);
    // When tryRenderHidden returns true, the method returns before writing any markup.
    if (tryRenderHidden(rootMap, aBuilderContext, refid)) {
      return;
    }

    aBuilderContext.appendIndent();
    aBuilderContext.append("<div");
    aBuilderContext.append(" cn=\"");
    aBuilderContext.append(aBuilderContext.getCurrentTemplateComponent().getRefPath("ntc"));
    aBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(aBuilderContext);
    aBuilderContext.append(" id=\"");
    // The id is HTML-escaped before it goes into the attribute value.
    aBuilderContext.append(HtmlStringUtil.html(aBuilderContext.checkId("id", new Object[]{aBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("ntc")})));
    aBuilderContext.append("\"");
    aBuilderContext.append(">");
    aBuilderContext.appendNewLine();
    // Matched by the last decreaseIndent before the closing div, so the content is indented one
    // level deeper.
    aBuilderContext.increaseIndent();
    {
      // Each child gets its own map, so changing one child's parameters does not affect the other;
      // a "p" value that is not an Entity fails the cast here.
      Map<String, Object> constructorParameters = new StringHashMap();
      constructorParameters.put("p", (Entity)aBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));

      TemplateComponent childTemplateComponent;
      TemplateComponent parentTemplateContainer = aBuilderContext.getCurrentTemplateComponent();
      if (parentTemplateContainer != null) {
        String templateName = "t";
        // Reuses the child named "t" from the previous tree when there is one, keeping its state
        // and only replacing its parameters.
        childTemplateComponent = aBuilderContext.getOldChildTemplateComponent(templateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NotificationsTemplatesContent_HtmlTemplateComponent(parentTemplateContainer, templateName, constructorParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(constructorParameters);
        }
      }
      else {
        // With no current component, the child is created without controller, parent or name.
        childTemplateComponent = new NotificationsTemplatesContent_HtmlTemplateComponent(null, null, null, constructorParameters);
      }
      // Set in every branch, so reused and new children both carry the ref name "t".
      childTemplateComponent.setRefName("t");

      TemplateComponent parentTemplateComponent = aBuilderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registered under the child's own template name, which for a new child is "t".
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Built at once, so the child's markup lands inside the div and before child "c".
      TemplateComponent.buildTemplateComponent(childTemplateComponent, aBuilderContext);

    }
    {
      Map<String, Object> constructorParameters = new StringHashMap();
      constructorParameters.put("p", (Entity)aBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));

      TemplateComponent childTemplateComponent;
      TemplateComponent parentTemplateContainer = aBuilderContext.getCurrentTemplateComponent();
      if (parentTemplateContainer != null) {
        String templateName = "c";
        // Same reuse rule as "t", but looked up under the name "c".
        childTemplateComponent = aBuilderContext.getOldChildTemplateComponent(templateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NotificationsTemplatesContentAux_HtmlTemplateComponent(parentTemplateContainer, templateName, constructorParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(constructorParameters);
        }
      }
      else {
        childTemplateComponent = new NotificationsTemplatesContentAux_HtmlTemplateComponent(null, null, null, constructorParameters);
      }
      // Set in every branch, so reused and new children both carry the ref name "c".
      childTemplateComponent.setRefName("c");

      TemplateComponent parentTemplateComponent = aBuilderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Built after "t", so its markup follows in the output.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, aBuilderContext);

    }
    aBuilderContext.appendIndent();
    aBuilderContext.append("<div class=\"block-delimiter\"></div>");
    aBuilderContext.appendNewLine();
    // A null "p" selects the default-reset keys; for example, null gives the "Reset_to_default..."
    // caption and the "Reset_All_to_Defaults" button text, and any entity gives the two
    // global-reset keys.
    if (EntityOperations.equals((Entity)aBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
      // The localizer bean is fetched per branch and writes the message straight into
      // aBuilderContext with no arguments.
      Localizer localizer = (Localizer)ServiceLocator.getBean("localizer");
      localizer.localizedMsgForTemplateContent("NotificationTemplates.Reset_to_default_all_notifications_and_template_components", aBuilderContext, new Object[]{});
    } else {
      Localizer localizer = (Localizer)ServiceLocator.getBean("localizer");
      localizer.localizedMsgForTemplateContent("NotificationsTemplatesContainer.Reset_to_global_all_notifications_and_template_components_for_this_project", aBuilderContext, new Object[]{});
    }
    aBuilderContext.appendIndent();
    aBuilderContext.append("&nbsp;");
    aBuilderContext.appendNewLine();
    aBuilderContext.appendIndent();
    aBuilderContext.append("<button");
    aBuilderContext.append(" cn=\"");
    // The button's cn and id come from the label "resetAll", in the same way as the div's come
    // from "ntc".
    aBuilderContext.append(aBuilderContext.getCurrentTemplateComponent().getRefPath("resetAll"));
    aBuilderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(aBuilderContext);
    aBuilderContext.append(" id=\"");
    aBuilderContext.append(HtmlStringUtil.html(aBuilderContext.checkId("id", new Object[]{aBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetAll")})));
    aBuilderContext.append("\"");
    aBuilderContext.append(" class=\"jt-button ring-btn\"");
    aBuilderContext.append(">");
    aBuilderContext.appendNewLine();
    aBuilderContext.increaseIndent();
    // Repeats the null test on "p" so the button text matches the caption chosen above.
    if (EntityOperations.equals((Entity)aBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
      Localizer localizer = (Localizer)ServiceLocator.getBean("localizer");
      localizer.localizedMsgForTemplateContent("NotificationsTemplatesContainer.Reset_All_to_Defaults", aBuilderContext, new Object[]{});
    } else {
      Localizer localizer = (Localizer)ServiceLocator.getBean("localizer");
      localizer.localizedMsgForTemplateContent("NotificationsTemplatesContainer.Reset_All_to_Global", aBuilderContext, new Object[]{});
    }
    // The first decrease closes the button's indent level, and the second closes the div's.
    aBuilderContext.decreaseIndent();
    aBuilderContext.appendIndent();
    aBuilderContext.append("</button>");
    aBuilderContext.appendNewLine();
    aBuilderContext.decreaseIndent();
    aBuilderContext.appendIndent();
    aBuilderContext.append("</div>");
    aBuilderContext.appendNewLine();
  }

  /**
   * Builds the child tree without markup, in the same order as renderTemplate: "t" first, then
   * "c". The reuse test is written the other way round, but the result is the same: reuse with new
   * parameters, or else create.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext aBuilderContext) {
    {
      TemplateComponent childTemplateComponent;
      Map<String, Object> constructorParameters = new StringHashMap();
      constructorParameters.put("p", (Entity)aBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      TemplateComponent parentTemplateComponent = aBuilderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String templateName = "t";
        childTemplateComponent = aBuilderContext.getOldChildTemplateComponent(templateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(constructorParameters);
        }
        else {
          childTemplateComponent = new NotificationsTemplatesContent_HtmlTemplateComponent(parentTemplateComponent, templateName, constructorParameters);
        }
        // Registration is here inside the non-null branch, so a child is only registered when a
        // current component exists.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // Uses the parameters-only constructor, unlike the four-argument null form in
        // renderTemplate.
        childTemplateComponent = new NotificationsTemplatesContent_HtmlTemplateComponent(constructorParameters);
      }
      // Recurses so the child sets up its own subtree before "c" is handled.
      TemplateComponent.buildComponentTree(childTemplateComponent, aBuilderContext);
    }
    {
      TemplateComponent childTemplateComponent;
      Map<String, Object> constructorParameters = new StringHashMap();
      constructorParameters.put("p", (Entity)aBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      TemplateComponent parentTemplateComponent = aBuilderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String templateName = "c";
        childTemplateComponent = aBuilderContext.getOldChildTemplateComponent(templateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(constructorParameters);
        }
        else {
          childTemplateComponent = new NotificationsTemplatesContentAux_HtmlTemplateComponent(parentTemplateComponent, templateName, constructorParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // Same fallback as for "t", with the auxiliary content component.
        childTemplateComponent = new NotificationsTemplatesContentAux_HtmlTemplateComponent(constructorParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, aBuilderContext);
    }
  }
}
