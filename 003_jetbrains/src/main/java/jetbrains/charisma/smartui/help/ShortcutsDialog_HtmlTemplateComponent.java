/*
 * Renders a server-side dialog that lists keyboard shortcuts and offers a bookmarklet link. It
 * also answers two client events: one fetches the bookmarklet script and one shows the dialog.
 * onEnter stores the detected browser and OS in the template variables, and renderTemplate reads
 * them back to format each key combination, so onEnter has to run before rendering. renderTemplate
 * writes markup straight into the TBuilderContext, pulling the application name, key strokes and
 * help URL from ServiceLocator beans and a static field. getScriptletBookmark and showDlg share
 * one transaction-wrapping pattern built on the executor that createExecutor installs, and the
 * static getTemplateComponent reuses or creates the component before applying its parameters.
 */
package jetbrains.charisma.smartui.help;

import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.smartui.workspace.ScriptletBookmark;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the shortcuts dialog. Its identity on the page is the "shorcutsDlg"
 * label, which renderTemplate uses for the root element's id and cn attributes and which showDlg
 * uses to find the widget it makes visible.
 */
public class ShortcutsDialog_HtmlTemplateComponent extends TemplateComponent {

/**
 * Each constructor forwards to TemplateComponent with a different mix of action controller, parent
 * component, template name and parameters, and passes null for whatever it does not take.
 */
public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Builds a component tied to an action controller with no parent component, as opposed to the
   * parent-only constructors above.
   */
  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name supplied, the template name is fixed to "ShortcutsDialog" and there is neither a
   * controller nor a parent. getTemplateComponent uses the parameterless form below when the
   * builder context has no current component.
   */
  public ShortcutsDialog_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "ShortcutsDialog", templateParameters);
  }

  public ShortcutsDialog_HtmlTemplateComponent() {
    super(null, null, "ShortcutsDialog");
  }

  /**
   * Registers one handler per client-callable method; each is keyed by an event path derived from
   * a "methodCall_" string. When that event arrives, the handler calls the matching public method
   * on this instance.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getScriptletBookmark")) {
      public void handle() {
        // The string returned by getScriptletBookmark is not used by this handler; only the call
        // itself happens.
        ShortcutsDialog_HtmlTemplateComponent.this.getScriptletBookmark();
      }
    });
      
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        // showDlg queues its own command responses, so this handler has nothing to return.
        ShortcutsDialog_HtmlTemplateComponent.this.showDlg();
      }
    });
  }

  /**
   * Supplies the executor field that getScriptletBookmark and showDlg read on every call. Both
   * dereference it without a null check, so it must be set before either event is handled.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  
}

/**
 * Captures the requesting client's browser and OS as template variables under the keys "browser"
 * and "os". renderTemplate casts these entries to UserBrowser and UserOS for nearly every shortcut
 * row. If this has not run, those lookups find no entry and the key presentations are computed
 * without the user's platform.
 */
protected void onEnter() {
    getTemplateVariables().put("browser", UserAgentUtil.getUserBrowser());
  getTemplateVariables().put("os", UserAgentUtil.getUserOS());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
          {
      // Resolves the root element id through ParameterUtil from the "id" parameter, with the full
      // labeled input name of "shorcutsDlg" as the argument. The same id is registered as the
      // refresh target, so a later refresh of this component replaces this element.
      String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlg")});
      setRefreshElementId(id);
      
      // When tryRenderHidden reports true, the method returns before appending anything. The rest
      // of the dialog markup is written only when it reports false.
      if (tryRenderHidden(rootMap, builderContext, id)) {
          return;
      }
    }
      // From here the dialog is written as indented HTML. Each increaseIndent after an opening tag
      // is matched by a decreaseIndent before its closing tag, so adding or removing an element
      // without keeping that pairing shifts the indentation of everything written after it.
      builderContext.appendIndent();
  
  builderContext.append("<div");
  
  // The cn attribute carries this component's reference path for the "shorcutsDlg" label. The two
  // anchors and the bookmarklet link below follow the same cn and id pattern with their own
  // labels.
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcutsDlg"));
  builderContext.append("\"");
      // Adds the template-parameter attributes to the open tag. It must come after cn and before
      // the closing ">" so the attributes land inside the element.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  // checkId is called with "id" and the labeled input name. Its result is HTML-escaped before it
  // goes into the attribute value, so special characters in a label cannot end the quoted
  // attribute early.
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlg"))));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-panel shortcutsDlg jt-dialog\"");
  builderContext.append(">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // The tools strip holds two anchors with href "javascript:void(0)", so clicking them does not
  // navigate. Any behaviour comes from whatever finds them by id or cn.
  builderContext.append("<div class=\"jt-tools\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  
  // An empty anchor labeled "getFocus". It has no visible content and exists as an addressable
  // element inside the dialog's tool strip.
  builderContext.append("<a");
  
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
  builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-dialod-focus\"");
  builderContext.append(" href=\"javascript:void(0)\"></a>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  
  // Close anchor labeled "shorcutsDlgClose". Like the focus anchor it gets a cn and an escaped id,
  // so it can be located by its label.
  builderContext.append("<a");
  
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcutsDlgClose"));
  builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlgClose"))));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-dialog-close\"");
  // The &nbsp; gives the close anchor content so it can be seen and clicked.
  builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<div class=\"jt-panel-title\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // The title text comes from the "centralManager" bean's application name, HTML-escaped, followed
  // by " Shortcuts". For example, an application name "A&B" is written as "A&amp;B Shortcuts".
  builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
  builderContext.append(" Shortcuts");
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
  // The body sits inside a wrapper div and a center div forced to full width. These are closed in
  // the nested run of closing tags near the end of the method.
  builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  
  builderContext.append("<div");
  builderContext.append(" class=\"jt-panel hints\"");
  builderContext.append(">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<div class=\"jt-panel-content\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // The shortcuts table has three rows: an intro cell spanning four columns, a rule, and a row
  // whose two cells each hold a nested two-column table of key and description.
  builderContext.append("<table class=\"shortcuts\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td colspan=\"4\" class=\"fp\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // The intro sentence is plain text split around the bookmarklet anchor. Text written here is not
  // escaped, so any markup characters added to it must already be entities.
  builderContext.append("You can easily create an issue from any page in your browser using bookmarklet. Drag bookmarklet ");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  
  builderContext.append("<a");
  
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("boolmarkletLink"));
  builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("boolmarkletLink"))));
  builderContext.append("\"");
  builderContext.append(" class=\"noteBrd\"");
  builderContext.append(" href=\"");
  // The href is "javascript:" followed by the scriptlet content, and the whole string is
  // HTML-escaped so quotes in the script become entities inside the attribute. The current
  // template component is cast to this class, so rendering this template under a different
  // component type fails with a ClassCastException. The call runs getScriptletBookmark's
  // transaction handling during rendering.
  builderContext.append(HtmlStringUtil.html("javascript:" + ((ShortcutsDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getScriptletBookmark()));
  builderContext.append("\">Create Issue</a>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  // The closing text continues the sentence started before the link; the leading space separates
  // it from the anchor.
  builderContext.append(" to the browser toolbar. For Internet Explorer users: add this link to your Favorites.");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // A rule spanning the full width separates the bookmarklet intro from the shortcut columns.
  builderContext.append("<td colspan=\"4\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<hr/>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // Left column of shortcuts: search and new-issue keys, a rule, then list navigation and issue
  // selection keys.
  builderContext.append("<td>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<table>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // Pattern for each key row: the "keyContainer" bean returns the key stroke registered under a
  // name, here "ToggleSearchField". getPresentation formats it for the OS and browser stored by
  // onEnter, and getDescription supplies the text. Both values are HTML-escaped, so a presentation
  // containing "<" or "&" renders literally. The bean and key stroke are looked up again for every
  // call, with no caching within the render.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleSearchField").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleSearchField").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // Same row pattern for "NewIssue". A name with no registered key stroke would make
  // getKeyStroke's result the receiver of getPresentation, so every name used here has to exist in
  // the container.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // This separator spans the two columns of the nested table, splitting the search and new-issue
  // keys from the navigation group that follows.
  builderContext.append("<td colspan=\"2\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<hr/>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // Four navigation rows follow in this order: NextPage, PrevPage, GoToFirst, GoToLast. Each uses
  // the stored OS and browser.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToFirst").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToFirst").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToLast").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToLast").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // Unlike the other rows, the visibility keys are formatted with the fixed
  // UserBrowser.INTERNET_EXPLORER constant instead of the browser stored by onEnter. Their shown
  // combination therefore varies only with the OS.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("IncreaseIssueVisibility").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), UserBrowser.INTERNET_EXPLORER)));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("IncreaseIssueVisibility").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // Same fixed-browser formatting as the increase row, so the two visibility entries always show
  // combinations computed the same way.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("DecreaseIssueVisibility").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), UserBrowser.INTERNET_EXPLORER)));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("DecreaseIssueVisibility").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // The issue rows SelectIssue, ExpandIssue, CollapseIssue and SelectIssueIdSummary return to the
  // stored OS and browser.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueIdSummary").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueIdSummary").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</table>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</td>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  // Right column of shortcuts: editing, screenshot and clipboard keys, the command dialog entries,
  // comment, select-all and preview.
  builderContext.append("<td>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<table>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // EditIssue and SubmitIssueEdit are listed next to each other. Like the other rows, both are
  // formatted with the user's OS and browser.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  // This row is a literal string, not a key container lookup. Its text stays the same whatever OS
  // or browser the user has and whatever keys are registered.
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">Any Letter</span></td><td>open Command dialog box (when focus is on the list of issues)</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // The registered CommandDialog key appears directly after the literal "Any Letter" row, so both
  // ways of opening the command dialog sit together.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getDescription()));
  builderContext.append("</td>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</tr>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  builderContext.append("<tr>");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
  // TogglePreview is the last row of the right column. The right table and its cell close
  // immediately after it.
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getPresentation(((UserOS)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("os")), ((UserBrowser)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("browser")))));
  builderContext.append("</span></td><td>");
  builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getDescription()));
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
  // The outer shortcuts table closes here, and the help link is placed below it inside the same
  // hints panel content.
  builderContext.append("</table>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  
  builderContext.append("<div");
  builderContext.append(" class=\"moreHelp\"");
  builderContext.append(">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  
  builderContext.append("<a");
  builderContext.append(" target=\"_blank\" href=\"");
  // The help link target is the static helpBaseUrl, HTML-escaped and opened in a new window
  // through target "_blank". Because the field is read at render time, a change to it shows up on
  // the next render.
  builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
  builderContext.append("\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("More help &raquo;");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</a>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  // These closing tags unwind, in order, the panel content, the hints panel, the center div and
  // the wrapper div. Each is preceded by decreaseIndent to balance the increases made when they
  // were opened.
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
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  builderContext.append("</div>");
  builderContext.appendNewLine();
        builderContext.appendIndent();
  // The south region is right-aligned and holds a panel whose content div opens and closes with no
  // children between.
  builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  
  builderContext.append("<div");
  builderContext.append(" class=\"jt-panel\"");
  builderContext.append(">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  builderContext.append("<div class=\"jt-panel-content\">");
  builderContext.appendNewLine();
  builderContext.increaseIndent();
        builderContext.appendIndent();
  
  
      builderContext.appendNewLine();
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
  builderContext.decreaseIndent();
        builderContext.appendIndent();
  // This final closing tag ends the root div that carries the dialog's id.
  builderContext.append("</div>");
  builderContext.appendNewLine();
}

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
      
  }

                              /**
                               * Returns the bookmarklet script from ScriptletBookmark.getContent
                               * inside a transaction. If the current thread already holds the
                               * executor's own session, it runs directly in it. Otherwise it opens
                               * a session with prolog and start, and ends it with epilog.
                               */
                              public String getScriptletBookmark(){
      ITransactionExecutor exec = executor;
      TransientStoreSession tran = exec.getThreadSession();
      boolean useExec;
      // Reuse applies only when the thread session is non-null and is the same instance as the
      // executor's session. Any other session, or none at all, leads to opening a new one, which
      // prevents nesting a second prolog inside an active one.
      if (tran != null && tran == exec.getSession()) {
        useExec = false;
      }
      else {
        // prolog returns the session that epilog must later receive. Keeping it in tran ties the
        // finally block to the session this call opened.
        tran = exec.prolog();
        useExec = true;
      }
      try {
        if (useExec) {
          exec.start();
        }
        // The return happens inside try, so the finally block still runs epilog before the value
        // reaches the caller.
        return ScriptletBookmark.getContent();
      }
      catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          // With its own session, the failure is passed to handleException and replaced by
          // DoNothingException, so the caller does not see the original exception.
          throw new DoNothingException();
        }
        // Inside an inherited session the exception propagates. For example, an
        // IllegalStateException is rethrown as-is, while a checked IOException arrives wrapped in
        // a RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
      finally {
        // epilog runs only for a session this call opened, on both success and failure. An
        // inherited session is left for its owner to close.
        if (useExec) {
          exec.epilog(tran);
        }
      }
    }

                    /**
                     * Makes the dialog appear on the client using the same session-reuse and error
                     * handling as getScriptletBookmark. The steps are: queue a refresh of this
                     * component, queue a load of it, then queue a command that sets the
                     * "shorcutsDlg" dialog widget visible.
                     */
                    public void showDlg(){
      ITransactionExecutor exec = executor;
      TransientStoreSession tran = exec.getThreadSession();
      boolean useExec;
      if (tran != null && tran == exec.getSession()) {
        useExec = false;
      }
      else {
        tran = exec.prolog();
        useExec = true;
      }
      try {
        if (useExec) {
          exec.start();
        }
                          // Refresh and load are queued before the visibility command, so the
                          // response carries the rendered component ahead of the instruction to
                          // show it.
                          Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
                Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
                // The widget is resolved twice from the "shorcutsDlg" parameter name: once as the
                // target of the response and once to read the widget id passed to
                // HtmlDialog.setVisible with true.
                Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("shorcutsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("shorcutsDlg")).getWidgetId(), true));
        
      }
      catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          // As in getScriptletBookmark, a failure in a session this call opened is handed to the
          // executor and turned into DoNothingException. Only failures in an inherited session
          // propagate as runtime exceptions.
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
      finally {
        if (useExec) {
          exec.epilog(tran);
        }
      }
    }

            /**
             * Factory used during rendering. Under a current component it first asks the builder
             * context for the old child of that template name, so a re-render keeps the same
             * instance and the template variables onEnter stored. Only when no such child exists
             * does it create a new one parented to the current component.
             */
            public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
          templateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (templateComponent == null) {
          templateComponent = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
          }
        }
    else {
    	// With no current component, a root instance is created with the default "ShortcutsDialog"
    	// name and the templateName argument is not used.
    	templateComponent = new ShortcutsDialog_HtmlTemplateComponent();
        }
    // Parameters are applied on every path, including a reused child, so the newest call's
    // parameters replace whatever the instance held before.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;  }
}
