/*
 * Renders an information dialog and fills it from Java code. The dialog has a tools bar with an
 * empty focus anchor and a close link, a localized title, a 70 by 18 textarea showing the message,
 * and a Close button. show(msg) stores the text in the msg field, then queues two command
 * responses: a refresh of this component, which re-runs renderTemplate so it reads the new msg,
 * and a call that makes the dialog widget visible. msg is the only state shared by show and
 * renderTemplate, so it must be set before the refresh is queued. The constructors only forward a
 * controller, a parent, a template name and parameters to TemplateComponent.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each constructor passes null for whichever of controller and parent it does not take.
 */
public class InfoDlg_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the last text passed to show; it stays null until show is first called.
   */
  private String msg;

  public InfoDlg_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String tmplName, Map<String, Object> _templateParameters) {
    super(null, parentTemplateComponent, tmplName, _templateParameters);
  }

  public InfoDlg_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String tmplName) {
    super(null, parentTemplateComponent, tmplName);
  }

  public InfoDlg_HtmlTemplateComponent(TemplateActionController templateActionController, String tmplName, Map<String, Object> _templateParameters) {
    super(templateActionController, null, tmplName, _templateParameters);
  }

  public InfoDlg_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String tmplName, Map<String, Object> _templateParameters) {
    super(templateActionController, parentTemplateComponent, tmplName, _templateParameters);
  }

  /**
   * The constructors without a name use the template name "InfoDlg".
   */
  public InfoDlg_HtmlTemplateComponent(Map<String, Object> _templateParameters) {
    super(null, null, "InfoDlg", _templateParameters);
  }

  public InfoDlg_HtmlTemplateComponent() {
    super(null, null, "InfoDlg");
  }

  protected void renderTemplate(Map<String, Object> _rootPage, TBuilderContext _context) {
    // The dialog's element id comes from the "id" request parameter, looked up under the full
    // labeled input name for "infoDlg". It is also set as the refresh element id, so a later
    // refresh replaces this div.
    String infoDlg = ParameterUtil.getParameterString("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("infoDlg"));
    setRefreshElementId(infoDlg);
    // When tryRenderHidden returns true the method returns at once and writes none of the markup
    // below.
    if (tryRenderHidden(_rootPage, _context, infoDlg)) {
      return;
    }
    _context.appendIndent();
    _context.append("<div");
    _context.append(" cn=\"");
    // Each interactive element gets a cn attribute with its ref path and an id passed through
    // checkId. Both are keyed by the same label: infoDlg, getFocus, closeInfoDlg or closeBtn.
    _context.append(_context.getCurrentTemplateComponent().getRefPath("infoDlg"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("infoDlg"))));
    _context.append("\"");
    _context.append(" class=\"jt-panel jt-dialog\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"jt-tools\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<a");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("getFocus"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    _context.append("\"");
    _context.append(" class=\"jt-dialod-focus\"");
    // The anchor has no content, and its javascript:void(0) href keeps a click from navigating.
    _context.append(" href=\"javascript:void(0)\"></a>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<a");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("closeInfoDlg"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("closeInfoDlg"))));
    _context.append("\"");
    _context.append(" class=\"jt-dialog-close\"");
    // The non-breaking space gives the close link some content, so the link is not empty.
    _context.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("InfoDlg.Info", _context, new Object[]{});
    _context.append("</div>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<div class=\"jt-bl-wrapper\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<textarea");
    _context.append(" cols=\"");
    // The column and row counts are constants but go through the same escaping helper as dynamic
    // values.
    _context.append(HtmlStringUtil.html(Integer.valueOf(70)));
    _context.append("\"");
    _context.append(" rows=\"");
    _context.append(HtmlStringUtil.html(Integer.valueOf(18)));
    _context.append("\"");
    _context.append(" class=\"jt-input\"");
    _context.append(">");
    // The current template component is cast to this class to read msg. msg is wrapped in an
    // InputValue and registered as the component's input under its full labeled name with an empty
    // label, and the result is HTML-escaped, so markup inside msg appears as literal text.
    _context.append(HtmlStringUtil.html(_context.getCurrentTemplateComponent().registerInputValue(new InputValue(((InfoDlg_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).msg), ParameterUtil.getParameterStringWithPost(_context.getCurrentTemplateComponent().getFullLabeledInputName(""), true), false)));
    _context.append("</textarea>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div");
    _context.append(" class=\"jt-panel\"");
    _context.append(">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"jt-panel-content\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<button");
    _context.append(" cn=\"");
    _context.append(_context.getCurrentTemplateComponent().getRefPath("closeBtn"));
    _context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_context);
    _context.append(" id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("closeBtn"))));
    _context.append("\"");
    _context.append(" class=\"jt-button ring-btn\"");
    _context.append(">");
    // The button label is fetched with localizedMsg as a string and then escaped, unlike the
    // title, which is streamed into the context.
    _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Close", new Object[]{})));
    _context.append("</button>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    // Closes the outer dialog div; every increaseIndent above is matched by a decreaseIndent
    // before this line.
    _context.append("</div>");
    _context.appendNewLine();
  }

  /**
   * Needs the "infoDlg" parameter to name an existing widget, because its id is used to make the
   * dialog visible.
   */
  public void show(String msg) {
    this.msg = msg;
    // The refresh is queued before the visibility command, so the updated text is in the queue
    // before the command that opens the dialog.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // The dialog widget is looked up twice with the same parameter: once as the response target
    // and once for its widget id.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("infoDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("infoDlg")).getWidgetId(), true));
  }
}
