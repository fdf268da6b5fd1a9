/*
 * Renders the application logo setting: a labeled fieldset showing the current logo image, an edit
 * link and a set-to-default link, followed by the embedded ChangeAppLogoDialog child named cald. A
 * single LogoData object passed as the logoData template parameter is the shared state. The image
 * source reads it, the remove handler clears it, and the upload handler hands it to the dialog.
 * Each handler ends in a refresh of this component, so the element id set at render time is what
 * gets redrawn. Both renderTemplate and doBuildComponentTree create or reuse the cald child, so it
 * exists before the handlers look it up.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.charisma.misc.UploadedFiles;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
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

public class LogoPreview_HtmlTemplateComponent extends TemplateComponent {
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
    // Opens the cald dialog with the current LogoData. The child is found by the ref name cald,
    // which renderTemplate sets.
    addEventHandler(new TemplateEventHandler(getWidget("uploadFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent cald = (ChangeAppLogoDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(LogoPreview_HtmlTemplateComponent.this).get("cald");
        // The dialog receives the LogoData here rather than through its template parameters, which
        // are always an empty map.
        cald.showDlg((LogoData) getTemplateParameters().get("logoData"));
      }
    }));
    // Clears both the saved logo and any pending upload in the shared LogoData, then queues a
    // refresh so the image falls back to whatever source the cleared state gives.
    addEventHandler(new TemplateEventHandler(getWidget("removeLogo").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((LogoData) getTemplateParameters().get("logoData")).logo = null;
        ((LogoData) getTemplateParameters().get("logoData")).uploadedFile = null;
        // addCommandResponseSafe sends the refreshed HTML of this component back in the response
        // to the click.
        Widget.addCommandResponseSafe(LogoPreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(LogoPreview_HtmlTemplateComponent.this));
      }
    }));
    // Listens to the submit click of the cald child's widget, so this preview redraws after the
    // dialog is submitted.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(LogoPreview_HtmlTemplateComponent.this, "cald").getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(LogoPreview_HtmlTemplateComponent.this, HtmlTemplate.refresh(LogoPreview_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of applicationLogo unless an id
    // parameter is supplied.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("applicationLogo"));
    // Recorded before any markup is written, so later refreshes replace the element with this id.
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, nothing else is written and the cald child is not
    // built in this pass.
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
    // Uses the same default as the id computed above, passed through checkId and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("applicationLogo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label class=\"admin-settings-label\">");
    // The label text is localized on each render through the localizer bean.
    Localizer tempLocalizer = (Localizer) ServiceLocator.getBean("localizer");
    tempLocalizer.localizedMsgForTemplateContent("LogoPreview.Application_logo", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-data\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // If UploadedFiles.hasUri holds for the LogoData, the image shows that URI. Otherwise it shows
    // the logo URL from the application metadata entity, reached through its persistent class
    // instance. The result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html((UploadedFiles.hasUri((LogoData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("logoData"))) ? UploadedFiles.getUri((LogoData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("logoData")) : ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    // The image height is fixed at 25 in the markup.
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The image title is the application name from the central manager bean.
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" class=\"admin-settings-logo\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    tempLocalizer = (Localizer) ServiceLocator.getBean("localizer");
    // The localized message holds two placeholders. The first fragment writes the edit link. The
    // second, passed with the same hasUri test used for the image source, writes the
    // set-to-default text and link.
    tempLocalizer.localizedMsgForTemplateContent("LogoPreview.{Change}{conditional__or_Set_to_default}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");

        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        // The id defaults to the full labeled input name of uploadFile, matching the widget whose
        // click event is handled above.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        Localizer tempLocalizer = (Localizer) ServiceLocator.getBean("localizer");
        // The tooltip is localized separately from the surrounding message and HTML-escaped.
        builderContext.append(HtmlStringUtil.html(tempLocalizer.localizedMsg("LogoPreview.Set_your_application_logo", builderContext)));
        builderContext.append("\"");
        builderContext.append(" class=\"small-edit-ico\"");
        builderContext.append(" href=");
        builderContext.append("\"javascript:void(0)\"");
        builderContext.append("></a>");
        builderContext.appendNewLine();
      }
    }, UploadedFiles.hasUri((LogoData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("logoData")), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"admin-settings-logo-text\">");
        Localizer tempLocalizer = (Localizer) ServiceLocator.getBean("localizer");
        // A nested localized message wraps the removeLogo link, so the words around the link come
        // from the message key.
        tempLocalizer.localizedMsgForTemplateContent("LogoPreview._or_{Set_to_default}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");

            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeLogo"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            // The id defaults to the full labeled input name of removeLogo, matching the widget
            // handled in initEventHandlers.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeLogo"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            Localizer tempLocalizer = (Localizer) ServiceLocator.getBean("localizer");
            builderContext.append(HtmlStringUtil.html(tempLocalizer.localizedMsg("LogoPreview.Revert_application_logo_to_default", builderContext)));
            builderContext.append("\"");
            builderContext.append(" href=");
            builderContext.append("\"javascript:void(0)\"");
            builderContext.append(">");
            tempLocalizer = (Localizer) ServiceLocator.getBean("localizer");
            // The link text itself is a third localized message, written between the opening and
            // closing anchor tags.
            tempLocalizer.localizedMsgForTemplateContent("LogoPreview.Set_to_default", builderContext);
            builderContext.append("</a>");
          }
        });
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Writes an indented blank line, since the appended string is empty.
        builderContext.append("");
        builderContext.appendNewLine();
      }
    });
    // Closes the jt-fieldset-data div and undoes its indent; the outer div stays open so the
    // dialog renders inside it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The dialog gets a new, empty parameter map each render, and its LogoData arrives later
    // through showDlg.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // With a current component, an existing cald child is reused or a new one is created under it.
    // Without one, a detached dialog with null controller, parent and name is built.
    if (currentTemplateComponent != null) {
      String childTemplateName = "cald";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // This ref name is what the event handlers use to find the dialog and its submit widget.
    childTemplateComponent.setRefName("cald");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    // The dialog is registered as a child only when there is a current component.
    if (parentComponent != null) {
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    // the dialog is always rendered inside its wrapper
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's markup is written before the outer div closes, so it sits inside the
    // applicationLogo element and is redrawn with it on refresh.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Matches the first increaseIndent after the outer div opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the cald child in the component tree without writing markup, using the same
   * reuse-or-create rule as renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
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
      // Registration happens here on every path that has a current component.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the map-only constructor is used and the dialog is not
      // registered.
      childTemplateComponent = new ChangeAppLogoDialog_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
