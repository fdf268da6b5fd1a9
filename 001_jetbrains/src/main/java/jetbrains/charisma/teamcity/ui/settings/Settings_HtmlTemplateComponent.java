/*
 * Renders a localized "settings" link followed by a nested settings dialog child component, and
 * opens that dialog when the link is clicked. onEnter supplies a default for the
 * allowRegularUiUpdate parameter, and renderTemplate and doBuildComponentTree both forward that
 * flag to the dialog. Both methods reuse the dialog kept from the previous build, giving it fresh
 * parameters, or create one if none exists, and then register it as a child under its template
 * name. The click handler looks that child up by the key "settingsDialog", so it depends on one of
 * those builds having run first.
 */
package jetbrains.charisma.teamcity.ui.settings;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Settings_HtmlTemplateComponent extends TemplateComponent {

  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController controller, String name, Map<String, Object> templateParameters) {
    super(controller, null, name, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, name, templateParameters);
  }

  public Settings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Settings", templateParameters);
  }

  public Settings_HtmlTemplateComponent() {
    super(null, null, "Settings");
  }

  @Override
  protected void initEventHandlers() {
    // The click event name comes from the "settings" widget, which is the anchor emitted in
    // renderTemplate with the same ref name.
    addEventHandler(new TemplateEventHandler(getWidget("settings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The lookup key matches the name passed when the dialog is created, so the cast only
        // finds the dialog after a render or tree build has added it.
        SettingsDialog_HtmlTemplateComponent settingsDialogTemplateComponent = (SettingsDialog_HtmlTemplateComponent)getChildrenTemplateComponents(Settings_HtmlTemplateComponent.this).get("settingsDialog");
        settingsDialogTemplateComponent.showDlg();
      }
    }));
  }

  @Override
  protected void onEnter() {
    // A missing flag defaults to false, so the Boolean casts in renderTemplate and
    // doBuildComponentTree read a non-null value; a stored value that is not a Boolean would fail
    // those casts.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> params, TBuilderContext ctx) {
    ctx.appendIndent();
    ctx.append("<a");
    ctx.append(" cn=\"");
    // The cn attribute carries the ref path of the "settings" widget, which ties the rendered
    // anchor to the click handler registered in initEventHandlers.
    ctx.append(ctx.getCurrentTemplateComponent().getRefPath("settings"));
    ctx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(ctx);
    ctx.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before it is written into the attribute.
    ctx.append(HtmlStringUtil.html(ctx.checkId("id", ctx.getCurrentTemplateComponent().getFullLabeledInputName("settings"))));
    ctx.append("\"");
    ctx.append(" href=\"javascript:void(0)\">");
    // The localized label is escaped as well, so the message text cannot break the markup.
    ctx.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.common.settings")));
    ctx.append("</a>");
    ctx.appendNewLine();

    // The dialog gets a new parameter map holding only the flag, not a copy of this component's
    // parameters.
    Map<String, Object> myTemplateParameters2__ = new StringHashMap();
    myTemplateParameters2__.put("allowRegularUiUpdate", (Boolean)ctx.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent__ = ctx.getCurrentTemplateComponent();
    TemplateComponent mySettingsDialogTemplateComponent;
    if (currentTemplateComponent__ != null) {
      String componentName__ = "settingsDialog";
      // Reusing the previous child keeps dialog state between renders; only its parameters are
      // replaced.
      mySettingsDialogTemplateComponent = ctx.getOldChildTemplateComponent(componentName__);
      if (mySettingsDialogTemplateComponent == null) {
        mySettingsDialogTemplateComponent = new SettingsDialog_HtmlTemplateComponent(currentTemplateComponent__, componentName__, myTemplateParameters2__);
      } else {
        mySettingsDialogTemplateComponent.setTemplateParameters(myTemplateParameters2__);
      }
    } else {
      // With no current component the dialog is built with no controller, parent or name and is
      // never registered as a child.
      mySettingsDialogTemplateComponent = new SettingsDialog_HtmlTemplateComponent(null, null, null, myTemplateParameters2__);
    }
    // The ref name "settingsDialog" matches the key used by the click handler and the old-child
    // lookups.
    mySettingsDialogTemplateComponent.setRefName("settingsDialog");

    TemplateComponent currentTemplateComponent2__ = ctx.getCurrentTemplateComponent();
    if (currentTemplateComponent2__ != null) {
      currentTemplateComponent2__.addChildTemplateComponent(mySettingsDialogTemplateComponent.getTemplateName(), mySettingsDialogTemplateComponent);
    }
    new AbstractWrapper(mySettingsDialogTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext ctx) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(mySettingsDialogTemplateComponent, ctx);
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> params, TBuilderContext ctx) {
    Map<String, Object> myTemplateParameters0__ = new StringHashMap();
    // Same parameter forwarding as renderTemplate, so building the tree and rendering give the
    // dialog the same flag value.
    myTemplateParameters0__.put("allowRegularUiUpdate", (Boolean)ctx.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent__ = ctx.getCurrentTemplateComponent();
    TemplateComponent mySettingsDialogTemplateComponent;
    if (currentTemplateComponent__ != null) {
      String name__ = "settingsDialog";
      mySettingsDialogTemplateComponent = ctx.getOldChildTemplateComponent(name__);
      if (mySettingsDialogTemplateComponent != null) {
        mySettingsDialogTemplateComponent.setTemplateParameters(myTemplateParameters0__);
      } else {
        mySettingsDialogTemplateComponent = new SettingsDialog_HtmlTemplateComponent(currentTemplateComponent__, name__, myTemplateParameters0__);
      }
      currentTemplateComponent__.addChildTemplateComponent(mySettingsDialogTemplateComponent.getTemplateName(), mySettingsDialogTemplateComponent);
    } else {
      // A dialog built without a current component uses the parameters-only constructor and stays
      // detached from any parent.
      mySettingsDialogTemplateComponent = new SettingsDialog_HtmlTemplateComponent(myTemplateParameters0__);
    }
    TemplateComponent.buildComponentTree(mySettingsDialogTemplateComponent, ctx);
  }
}
