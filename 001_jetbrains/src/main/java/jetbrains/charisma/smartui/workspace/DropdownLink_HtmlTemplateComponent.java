/*
 * Renders one dropdown menu item for linking an issue with a given link prototype in one
 * direction. onEnter fills in the inward flag before rendering. renderTemplate reads linkPrototype
 * and inward from the component's template parameters and builds a clickable div labelled with the
 * prototype's role name. For the outward subtask link it also shows the keyboard shortcut for
 * creating a subtask.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DropdownLink_HtmlTemplateComponent extends TemplateComponent {
  public DropdownLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }
  
  public DropdownLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }
  
  public DropdownLink_HtmlTemplateComponent(TemplateActionController action, String refName, Map<String, Object> templateParameters) {
    super(action, null, refName, templateParameters);
  }
  
  public DropdownLink_HtmlTemplateComponent(TemplateActionController action, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(action, parentTemplateComponent, refName, templateParameters);
  }
  
  public DropdownLink_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DropdownLink", templateParameters);
  }
  
  public DropdownLink_HtmlTemplateComponent()
  {
    super(null, null, "DropdownLink");
  }
  
  /**
   * Defaults inward to false when the caller did not pass it; renderTemplate unboxes this Boolean,
   * which would throw a NullPointerException on null.
   */
  protected void onEnter()
  {
    if((Boolean)getTemplateParameters().get("inward") == null)
    {
      getTemplateParameters().put("inward", (boolean)false);
    }
  }
  
  protected void renderTemplate(Map<String, Object> context, TBuilderContext contentBuilder) {
    contentBuilder.appendIndent();
    contentBuilder.append("<div class=\"ring-dropdown__item yt-dropdown__item\" onclick=\"");
    // The click handler call is built as a plain string and then HTML-escaped as a whole, because
    // it sits inside a double-quoted attribute; with inward false it reads linkIssue('<prototype
    // as converted by typeConvertManager>', false).
    contentBuilder.append(HtmlStringUtil.html("ringController.config.methods.linkIssue(\'" + ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype")) + "\', " + (Boolean)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("inward") + ")"));
    contentBuilder.append("\">");
    contentBuilder.appendNewLine();
    contentBuilder.increaseIndent();
    contentBuilder.appendIndent();
    // The visible label is the prototype's role name for the chosen direction, so one prototype
    // can give two different labels, one for inward and one for outward.
    contentBuilder.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance((Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), "IssueLinkPrototype")).getRoleName((boolean)((Boolean)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("inward")), (Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"))));
    contentBuilder.appendNewLine();
    // The shortcut hint appears only for the subtask link type in the outward direction; an inward
    // subtask item or any other prototype gets the plain label alone.
    if(EntityOperations.equals((Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()) && (Boolean)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("inward") == false)
    {
      {
        contentBuilder.appendIndent();
        contentBuilder.append("&nbsp;");
        contentBuilder.appendNewLine();
        contentBuilder.appendIndent();
        contentBuilder.append("<span class=\"lightText\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssueMenuItem._{shortcut}", contentBuilder, new Object[]{HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSubtask").getPresentation())});
        contentBuilder.append("</span>");
        contentBuilder.appendNewLine();
      }
    }
    // Undoes the indent added before the label so the closing div lines up with its opening tag.
    contentBuilder.decreaseIndent();
    contentBuilder.appendIndent();
    contentBuilder.append("</div>");
    contentBuilder.appendNewLine();
  }

}
