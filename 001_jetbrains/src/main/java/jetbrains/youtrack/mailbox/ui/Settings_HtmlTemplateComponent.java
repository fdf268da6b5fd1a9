/*
 * Renders the shared mailbox settings: the fetch schedule as a cron expression from the
 * "mailboxSettings" bean, followed by a "Change" link. initEventHandlers binds a click on the
 * "editSettings" widget to showDlg on the child named "settingsDialog". renderTemplate renders
 * that dialog inside the div, and doBuildComponentTree only builds it. Both obtain the child
 * through settingsDialog, which registers it under that name so the click handler can find it.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxSettingsImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The common mailbox settings on the mailbox page: how often mail is fetched (the cron expression
 * of "mailboxSettings"), with a link that opens SettingsDialog ("settingsDialog") to change it.
 */
public class Settings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form, with a parent and a name.
   */
  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with the default template name "Settings".
   */
  public Settings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Settings", templateParameters);
  }

  /**
   * The handler finds the dialog by name among this component's children, so it relies on
   * settingsDialog having registered it with a parent during a pass.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("editSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Settings_HtmlTemplateComponent.this).get("settingsDialog")).showDlg();
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The settings entity is taken from the container on every render.
    Entity settings = (Entity) ServiceLocator.getBean("mailboxSettings");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-mailbox-settings\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Check mailboxes: ");
    // The cron expression comes from MailboxSettingsImpl.getOrCreateCronExpression for this
    // entity, passed through HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "MailboxSettings")).getOrCreateCronExpression(settings)));
    builderContext.append(" <a");
    builderContext.append(" cn=\"");
    // Uses the name "editSettings", the same name initEventHandlers uses for its click widget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editSettings"))));
    builderContext.append("\"");
    // javascript:void(0) keeps a click on the link from navigating, so only the bound handler
    // acts.
    builderContext.append(" href=\"javascript:void(0)\">Change</a>");
    builderContext.appendNewLine();
    // The dialog's markup is written inside the div, after the link.
    TemplateComponent.buildTemplateComponent(settingsDialog(builderContext), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The tree pass has no markup of its own, only the dialog child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent.buildComponentTree(settingsDialog(builderContext), builderContext);
  }

  /**
   * The dialog child, reused from the previous pass when there is one.
   */
  private TemplateComponent settingsDialog(TBuilderContext builderContext) {
    // A fresh empty parameter map every pass, so a reused dialog loses any parameters from the
    // last pass.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Reuse and registration happen only with a current component; without one a root dialog is
    // made and registered nowhere.
    if (currentTemplateComponent != null) {
      String childTemplateName = "settingsDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Registered under its template name, which is "settingsDialog" when it was created here.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    // The ref name is set on both paths, so a root dialog also gets it.
    childTemplateComponent.setRefName("settingsDialog");
    return childTemplateComponent;
  }

}
