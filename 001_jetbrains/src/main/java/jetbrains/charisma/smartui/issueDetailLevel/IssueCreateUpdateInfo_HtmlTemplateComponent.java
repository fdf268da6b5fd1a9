/*
 * Shows who reported and who last updated an issue, and when. The beforeRenderHandler, set up in
 * initEventHandlers, reads the reporter, updater, created and updated values from the "issue"
 * entity and stores them in fields, together with the viewer's time zone; renderTemplate and
 * doBuildComponentTree read those fields, so both rely on the handler having run first. onEnter
 * sets the three boolean flags to false when they are missing. renderTemplate can write a reporter
 * span holding a UserInfo child, and an updater line with another UserInfo child. It always ends
 * with a div showing the update date. doBuildComponentTree repeats the two child branches under
 * the same conditions but writes no markup.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCreateUpdateInfo_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The reporter and updatedBy entities are filled by beforeRenderHandler and serve as the user
   * for the UserInfo children and as the source of fullName in the tooltips.
   */
  private Entity reporter;
  private Entity updatedBy;
  /**
   * Both timestamps are read as Long values from the issue and are converted to userTimeZone
   * before any formatting.
   */
  private Long updated;
  private Long created;
  /**
   * The viewer's time zone is used for all date strings this component writes.
   */
  private DateTimeZone userTimeZone;

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCreateUpdateInfo", templateParameters);
  }

  public IssueCreateUpdateInfo_HtmlTemplateComponent() {
    super(null, null, "IssueCreateUpdateInfo");
  }

  /**
   * The handler overwrites every field on each invocation, so the fields reflect the issue as it
   * is when the handler last ran, not as it was when the component was constructed.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.reporter = AssociationSemantics.getToOne((Entity)IssueCreateUpdateInfo_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "reporter");
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.updatedBy = AssociationSemantics.getToOne((Entity)IssueCreateUpdateInfo_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "updatedBy");
        // The null argument is passed straight to PrimitiveAssociationSemantics.get, and the
        // result is cast to Long.
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.updated = (Long)PrimitiveAssociationSemantics.get((Entity)IssueCreateUpdateInfo_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "updated", null);
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.created = (Long)PrimitiveAssociationSemantics.get((Entity)IssueCreateUpdateInfo_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "created", null);
        IssueCreateUpdateInfo_HtmlTemplateComponent.this.userTimeZone = IssueRequestDataHolder.get().getMyTimeZone();
      }
    };
  }

  /**
   * Each flag is later unboxed through a (Boolean) cast inside an if condition, where a null would
   * throw a NullPointerException. Filling in false here avoids that, and a value the caller
   * already passed is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("reporterIsVisible") == null) {
      getTemplateParameters().put("reporterIsVisible", false);
    }
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The reporter block is written only when reporterIsVisible is true, and it is off by default.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reporterIsVisible")) {
      builderContext.appendIndent();
      builderContext.append("<span title=\"");
      // The tooltip comes from the "ViewIssue.Reported_by_{0}_on_{1}" message. The builder context
      // is the first element of the argument array, followed by the reporter's escaped fullName
      // and the created time formatted with "humanDateTime" in the localizer's locale. The whole
      // message is escaped once more because it sits inside an attribute value.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Reported_by_{0}_on_{1}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(reporter, "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(created, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()))})));
      builderContext.append("\">");
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", reporter);
      // The UserInfo child is always asked to hide the online status.
      childTemplateParameters.put("hideOnlineStatus", true);
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        // A UserInfo child left from an earlier build is reused with the new parameters; otherwise
        // a new one is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("UserInfo");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child is rendered inside the span, so the span's tooltip covers the user display.
      buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // The updater line appears only when the description is expanded and the updater is a
    // different entity from the reporter. For example, if the reporter is user A and updatedBy is
    // also A, the line is left out even when expanded.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded") && !(EntityOperations.equals(reporter, updatedBy))) {
      builderContext.appendIndent();
      builderContext.append("<div>");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewIssue.upd_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("user", updatedBy);
          childTemplateParameters.put("hideOnlineStatus", true);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserInfo";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          }
          else {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("UserInfo");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }});
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div title=\"");
    // This tooltip is built the same way as the reporter's, using updatedBy's fullName and the
    // updated time in "humanDateTime" format.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Updated_by_{0}_at_{1}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(updatedBy, "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(updated, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()))})));
    builderContext.append("\" class=\"update-date ");
    // The compact class is added when compactMode is true or when the issue's description blob is
    // null or empty. For example, with compactMode false and an empty description, the class list
    // becomes "update-date update-date_compact".
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode") || isEmpty_aanc7m_a0a6a0a2(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))) {
      builderContext.append("update-date_compact");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The expanded view shows the full "humanDateTime" form; otherwise the shorter "gmailLike"
    // formatter is used. Both use userTimeZone and the localizer's locale.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(updated, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
    }
    else {
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(updated, userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate under the same two conditions, writing no markup.
   * It relies on the reporter and updatedBy fields having been filled by beforeRenderHandler.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reporterIsVisible")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", reporter);
      childTemplateParameters.put("hideOnlineStatus", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // The detached case here uses the constructor that takes only a parameter map, and no ref
        // name is set on this path.
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    }
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded") && !(EntityOperations.equals(reporter, updatedBy))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", updatedBy);
      childTemplateParameters.put("hideOnlineStatus", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns true for null or zero length, so a description made only of spaces counts as non-empty
   * and does not trigger the compact class.
   */
  public static boolean isEmpty_aanc7m_a0a6a0a2(String str) {
    return str == null || str.length() == 0;
  }

}
