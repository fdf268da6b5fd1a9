/*
 * Renders the bookmarklet HTML shown when the user has no project to file into. It writes a header
 * that greets the current user by visible name and offers a logout link, then an error block with
 * a localized "no projects found" heading. Every constructor only forwards to TemplateComponent.
 * renderTemplate writes markup into the TBuilderContext, raising the indent after each opening div
 * and lowering it before the matching close. Text comes from the "localizer" bean, which is looked
 * up once for each message.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NoProjectFound_HtmlTemplateComponent extends TemplateComponent {
  public NoProjectFound_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NoProjectFound_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NoProjectFound_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NoProjectFound_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public NoProjectFound_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without an explicit name the component takes the name "NoProjectFound", the same prefix its
    // localization keys use.
    super(null, null, "NoProjectFound", templateParameters);
  }
  public NoProjectFound_HtmlTemplateComponent() {
    super(null, null, "NoProjectFound");
  }

  @Override
  protected void renderTemplate(Map<String, Object> _context, TBuilderContext tb) {
    tb.appendIndent();
    tb.append("<div");
    tb.append(" class=\"bm-header\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    
    // The visible name of the current resident user is HTML-escaped before it fills the {user}
    // placeholder of the welcome text, so characters in a name are emitted as text rather than
    // markup.
    tb.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoProjectFound.Welcome_{user}", tb, new Object[] {
      HtmlStringUtil.html(((((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).getVisibleName(CurrentUserResidence.getResident())))
    });
    tb.append("<a");
    tb.append(" cn=\"");
    // The cn attribute carries the reference path the current component builds for "login". The id
    // is then passed through tb.checkId with the full labeled input name for "login".
    tb.append(((TemplateComponent)tb.getCurrentTemplateComponent()).getRefPath("login"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[] {
      ((TemplateComponent)tb.getCurrentTemplateComponent()).getFullLabeledInputName("login")
    })));
    tb.append("\"");
    tb.append(" class=\"bm-logout\"");
    // With href set to javascript:void(0), the link itself navigates nowhere.
    tb.append(" href=\"javascript:void(0)\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoProjectFound.Log_out", tb, new Object[0]);
    tb.append("</a>");
    tb.appendNewLine();
    // This decreaseIndent balances the increaseIndent after the header div opened, so "</div>"
    // lines up with its opening tag.
    tb.decreaseIndent();
    
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div");
    tb.append(" class=\"bm-content nothing error\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    
    tb.appendIndent();
    tb.append("<h1>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoProjectFound.No_projects_found", tb, new Object[0]);
    tb.append("</h1>");
    tb.appendNewLine();
    // This decreaseIndent is paired with the increaseIndent after the content div opened.
    tb.decreaseIndent();
    
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
  }
}
