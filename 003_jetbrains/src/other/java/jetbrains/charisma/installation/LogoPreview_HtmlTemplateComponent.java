/*
 * Renders the application-logo settings row: the current logo image, a "Change" link, a "Set to
 * default" link when a custom logo is set, and an embedded child dialog component registered under
 * "cald". The template parameters "amd" (the application metadata entity) and "onLogoSubmit" (a
 * one-argument callback) are read by both rendering and the event handlers, so callers must supply
 * them. Clicking "Change" opens the child dialog with those two parameters. Clicking "Set to
 * default" calls the callback with null. Both removing the logo and submitting the dialog
 * re-render this component through its refresh element id. renderTemplate writes markup and
 * registers the child. doBuildComponentTree registers the same child without writing anything.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class LogoPreview_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller and parent they pass on, with null for the
   * other. The parameterless forms fix the template name to "LogoPreview".
   */
  public LogoPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LogoPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LogoPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LogoPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LogoPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LogoPreview", templateParameters);
  }

  public LogoPreview_HtmlTemplateComponent() {
    super(null, null, "LogoPreview");
  }

  @Override
  protected void initEventHandlers() {
    // The dialog is looked up in this component's children map by the key "cald", so this handler
    // depends on a render or tree build having registered the child under that name first.
    addEventHandler(new TemplateEventHandler(this.getWidget("uploadFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ChangeAppLogoDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(LogoPreview_HtmlTemplateComponent.this).get("cald")).showDlg((Entity)getTemplateParameters().get("amd"), (_FunctionTypes._void_P1_E0)getTemplateParameters().get("onLogoSubmit"));
      }
    }));
    // Passing null to the callback is how removal is requested; the refresh then re-renders the
    // row so the preview and the conditional link match whatever the callback changed.
    addEventHandler(new TemplateEventHandler(this.getWidget("removeLogo").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onLogoSubmit")).invoke(null);
        Widget.addCommandResponseSafe(LogoPreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(LogoPreview_HtmlTemplateComponent.this));
      }
    }));
    // This handler listens on a widget of the child dialog, reached through
    // FakeTemplateComponent.getChild, so a dialog submit re-renders this parent rather than only
    // the dialog.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cald").getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(LogoPreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(LogoPreview_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is derived from the full labeled input name of "applicationLogo" and becomes the
    // refresh element id, so HtmlTemplate.refresh in the handlers targets this outer div; it is
    // set before the hidden-render check so it holds even when that check ends rendering early.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("applicationLogo")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, none of the markup below, nor the child dialog, is
    // produced in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("applicationLogo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the generated id under the attribute name "id", and the result is
    // HTML-escaped before it is written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("applicationLogo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"field-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td style=\"text-align: right\">Application logo </td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The "amd" entity is wrapped as its ApplicationMetaData persistent class, and that wrapper
    // computes the logo URL for the same entity. The URL is HTML-escaped because it lands inside a
    // quoted attribute.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"), "ApplicationMetaData")).getLogoUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"))));
    builderContext.append("\" alt=\"");
    // The application name from the "centralManager" bean fills both alt and title; it is fetched
    // and escaped separately for each attribute.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The uploadFile and removeLogo anchors are the widgets whose click events initEventHandlers
    // binds by name, so renaming these input names would break those handlers.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Set your application logo"));
    builderContext.append("\"");
    builderContext.append(" class=\"change\"");
    builderContext.append(" href=\"");
    builderContext.append("javascript:void(0)");
    builderContext.append("\">");
    builderContext.append("Change");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The remove link is written only when the entity's "logo" to-one association is non-null, so
    // with the default logo the removeLogo widget is absent from the page.
    if (!EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("amd"), "logo"), null)) {
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeLogo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeLogo"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Revert application logo to default"));
      builderContext.append("\"");
      builderContext.append(" class=\"change\"");
      builderContext.append(" href=\"");
      builderContext.append("javascript:void(0)");
      builderContext.append("\">");
      builderContext.append("Set to default");
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // The dialog always gets a fresh, empty parameter map; the data it needs is passed later
    // through showDlg rather than through template parameters.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "cald";
      // Reusing the previous render's child of the same name keeps the dialog component across
      // refreshes; a new one is created only on first render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current parent, the dialog is created with its own default name and is not
      // attached to any parent.
      childTemplateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // Whichever branch ran, the reference name is set to "cald" so getRefPath-style lookups
    // resolve to this child.
    childTemplateComponent.setRefName("cald");
    {
      TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_ != null) {
        // The child is registered under its template name, which is "cald" in the parented branch
        // and is the key the uploadFile handler reads.
        currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The dialog is rendered inside the outer div, before the closing tag, so a refresh of this
      // component re-renders the dialog as well.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // This undoes the indent increase made after the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This builds the same "cald" child as renderTemplate, including reuse of an old child and a
    // fresh empty parameter map, but writes no markup. The handlers can therefore find the dialog
    // even when nothing is rendered.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "cald";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // In the parentless case, the parameter map goes to the constructor here, while
      // renderTemplate sets it afterwards; in both cases the child ends up with an empty map.
      childTemplateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Factory used by an enclosing template: it reuses the previous render's child of the given
   * name, or creates a new one attached to the current parent, or a standalone one when there is
   * no parent. The given parameters replace the old ones in all three cases.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new LogoPreview_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new LogoPreview_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
