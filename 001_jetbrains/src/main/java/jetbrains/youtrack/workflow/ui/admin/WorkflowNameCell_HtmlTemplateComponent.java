/*
 * Renders one workflow's name cell on the workflow admin page as HTML, from the template
 * parameters "workflow", "project" and "withRulesCount". renderTemplate first writes the name in
 * one of two forms. If every rule of the workflow has non-empty html, the name is a link to the
 * ViewWorkflow page; otherwise it is a span with class lightText. It then writes a popup panel
 * with the description, a notice about the missing preview, and a last-modified line. onEnter
 * fills in withRulesCount before getWorkflowCaption reads it, and getWorkflowCaption supplies the
 * caption used by both the link and the span.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every constructor forwards to TemplateComponent. The ones without a template name use
 * "WorkflowNameCell", and a missing action controller or parent is passed as null.
 */
public  class WorkflowNameCell_HtmlTemplateComponent extends TemplateComponent 
{
 
  public WorkflowNameCell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowNameCell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkflowNameCell_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkflowNameCell_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowNameCell_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowNameCell", templateParameters);
  }

  public WorkflowNameCell_HtmlTemplateComponent() {
    super(null, null, "WorkflowNameCell");
  }

  /**
   * getWorkflowCaption casts this entry to Boolean and unboxes it, which would throw a
   * NullPointerException on null, so a missing or null value becomes false. A value of true or
   * false that the caller set is left as it is.
   */
  protected void onEnter() {
    // withRulesCount defaults to false when not supplied
    if(getTemplateParameters().get("withRulesCount") == null) {
    getTemplateParameters().put("withRulesCount", false);
    }
  }

  /**
   * Reads every parameter again from builderContext's current template component, not from
   * rootMap. Indentation goes up after each opening tag and down before its closing tag, so the
   * nested output stays aligned.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The link is written only when all rules' html blobs are non-null and non-empty. This test is
    // the reverse of the span test below. Rules A (html "x") and B (html "") fail here and get the
    // span instead.
    if (Sequence.fromIterable(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "rules")).all(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return WorkflowNameCell_HtmlTemplateComponent.isNotEmpty_sjpwlu_a0a0a0a0a0a0a0b0b(PrimitiveAssociationSemantics.getBlobAsString(it, "html"));
      }
    })) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The cn attribute holds the ref path for "nameLink", and the id comes from checkId on the
      // full labeled input name, HTML-escaped. The span and the popup repeat this pattern with
      // their own names.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The href points at the ViewWorkflow template with the query parameters name (the
      // workflow's name) and project (the project entity), both converted by the
      // typeConvertManager bean. The whole URI is escaped before it enters the attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ViewWorkflow", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "name", String.class, null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The caption comes from casting the current template component and calling
      // getWorkflowCaption. It is escaped here because getWorkflowCaption returns raw text.
      builderContext.append(HtmlStringUtil.html(((WorkflowNameCell_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWorkflowCaption()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
    // The span is written when at least one rule has null or empty html, so the name appears
    // without a link.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "rules")).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return WorkflowNameCell_HtmlTemplateComponent.isEmpty_sjpwlu_a0a0a0a0a0a0a0b0b0b(PrimitiveAssociationSemantics.getBlobAsString(it, "html"));
      }
    })))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameSpan"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSpan"))));
      builderContext.append("\"");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((WorkflowNameCell_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getWorkflowCaption()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("namePopup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("namePopup"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel popupComponent align-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The description paragraph appears only for a non-empty description blob. An empty string is
    // treated like null and writes nothing.
    if (isNotEmpty_sjpwlu_a0a0a0d0h0b0b(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "description"))) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "description")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // This uses the same rule-html test as the span branch. When some rule lacks html, the popup
    // explains why no preview is shown. A workflow with a linked model gets the outdated-workflow
    // message and a re-upload hint; one without a model gets the supplied-workflow message.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "rules")).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return WorkflowNameCell_HtmlTemplateComponent.isEmpty_sjpwlu_a0a0a0a0a0a0a0b0d0h0b0b(PrimitiveAssociationSemantics.getBlobAsString(it, "html"));
      }
    })))) {
      if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "model"), null))) {
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNameCell.Preview_not_available_for_outdated_workflows", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNameCell.Please_reupload_using_newer_workflow_editor", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" target=\"_blank\" href=\"");
            // When ConfigurationUtil.isEapOrBetaOrRC() returns true the first fixed address is
            // linked, otherwise the second. Either string is still passed through
            // HtmlStringUtil.html.
            builderContext.append(HtmlStringUtil.html(ConfigurationUtil.isEapOrBetaOrRC() ? "http://wiki.example/display/docs/Preview+Builds" : "http://downloads.example/editor/get.html#stand-alone"));
            builderContext.append("\"");
            builderContext.append(">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNameCell.insta_YouTrack_workflow_editor_5.1_or_higher", builderContext);
            builderContext.append("</a>");
          }
        });
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNameCell.Preview_not_available_for_supplied_workflow", builderContext);
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
    }
    // With an updatedBy user, the message gets two arguments. The first is the updated timestamp,
    // read as a Long and converted to the current user's time zone. It is printed with the
    // DateFormats formatter for "gmailLikeWithPreposition" in the localizer's locale. The second
    // is the modifier's visible name with login. Both are HTML-escaped before they reach the
    // output.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "updatedBy"), null))) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNameCell.Last_modified_{0}_by_{1}", builderContext, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "updated", null)), (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("gmailLikeWithPreposition"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())), HtmlStringUtil.html((((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "updatedBy"), "User"))).getVisibleNameWithLogin(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "updatedBy"))));
    } else {
      // Without updatedBy, only the date is shown, computed the same way as above.
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkflowNameCell.Last_modified_{0}", builderContext, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow"), "updated", null)), (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("gmailLikeWithPreposition"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.appendNewLine();
    }
    // These two decreases close the indentation opened by the popup div and its jt-panel-content
    // div, in reverse order.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the workflow's name. When withRulesCount is true, it appends the localized rules-count
   * message in parentheses, with the count taken by getToManySize on "rules". For a workflow named
   * Default with 3 rules, the result is "Default (" + the localized text for 3 + ")". The result
   * is not escaped; callers do that.
   */
  public String getWorkflowCaption() {
    if (((Boolean)getTemplateParameters().get("withRulesCount"))) {
      return (String)PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("workflow"), "name", String.class, null) + " (" + ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("WorkflowNameCell.{0}_rules", AssociationSemantics.getToManySize((Entity)getTemplateParameters().get("workflow"), "rules")) + ")";
    }
     
    return (String)PrimitiveAssociationSemantics.get((Entity)getTemplateParameters().get("workflow"), "name", String.class, null);
  }

  /**
   * Returns true only for a non-null string of length one or more. null and "" give false; " "
   * gives true, since whitespace is not trimmed.
   */
  public static boolean isNotEmpty_sjpwlu_a0a0a0a0a0a0a0b0b(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * The exact negation of the non-empty test: null or "" give true, and any other string,
   * whitespace included, gives false.
   */
  public static boolean isEmpty_sjpwlu_a0a0a0a0a0a0a0b0b0b(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * The same test as isNotEmpty_sjpwlu_a0a0a0a0a0a0a0b0b, applied to the workflow description.
   */
  public static boolean isNotEmpty_sjpwlu_a0a0a0d0h0b0b(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * The same test as isEmpty_sjpwlu_a0a0a0a0a0a0a0b0b0b, applied in the popup's preview-notice
   * condition.
   */
  public static boolean isEmpty_sjpwlu_a0a0a0a0a0a0a0b0d0h0b0b(String value) {
    return value == null || value.length() == 0;
  }
}
