/*
 * Renders one issue as a printable HTML panel. A single-row table's center cell holds the issue
 * id, title and description child templates, and its east cell shows who last updated the issue,
 * when, and who reported it. A properties child template follows the panel. Every part reads the
 * same "issue" entity from the current template component's parameters. renderTemplate writes the
 * markup and builds the children in place, doBuildComponentTree builds the same four children
 * without any markup, and the static getTemplateComponent creates or reuses an instance of this
 * component by ref name.
 */
package jetbrains.charisma.smartui.print;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueId_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds no fields of its own, so all state lives in the template parameters map, which must
 * contain an Entity under "issue" before rendering.
 */
public class PrintListContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: attaches to a parent component under the given ref name, with no action
   * controller.
   */
  public PrintListContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintListContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller, so it has no parent component.
   */
  public PrintListContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintListContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form that uses the fixed template name "PrintListContent" with the given
   * parameters.
   */
  public PrintListContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintListContent", templateParameters);
  }

  /**
   * Standalone form with no parameters; callers such as getTemplateComponent set them afterwards.
   */
  public PrintListContent_HtmlTemplateComponent() {
    super(null, null, "PrintListContent");
  }

  /**
   * Fills the executor field inherited from TemplateComponent; this override only chooses the
   * executor type.
   */
  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the markup in document order and builds each child at the point where its HTML must
   * appear. The indent count stays balanced: seven increaseIndent calls (div, table, tr, center
   * td, east td, reporter div, reported-by div) are matched by seven decreaseIndent calls, so the
   * indent ends where it started.
   */
  @Override
  protected void renderTemplate(final java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel issues\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"jt-tbl\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tbl-center center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // child template: IssueId
    java.util.Map<String, Object> childTemplateParameters0 = new StringHashMap<>();
    childTemplateParameters0.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_currentIssueId = builderContext.getCurrentTemplateComponent();
    TemplateComponent IssueId0 = null;
    if (CT_currentIssueId != null) {
      // The lookup key comes from the prefix "iid" and the current issue via ParameterUtil, so the
      // previous child is found by a name tied to this issue rather than by the bare prefix.
      String refName = ParameterUtil.getParameterString("iid", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      IssueId0 = builderContext.getOldChildTemplateComponent(refName);
      // A child from an earlier build is reused, and its parameters are replaced so it renders the
      // current issue.
      if (IssueId0 != null) {
        IssueId0.setTemplateParameters(childTemplateParameters0);
      } else {
        IssueId0 = new IssueId_HtmlTemplateComponent(CT_currentIssueId, refName, childTemplateParameters0);
      }
    } else {
      IssueId0 = new IssueId_HtmlTemplateComponent();
      IssueId0.setTemplateParameters(childTemplateParameters0);
    }

    // Sets the ref name to the plain prefix after the lookup, which used the issue-derived name.
    IssueId0.setRefName("iid");

    IssueId0.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_parentIssueId = builderContext.getCurrentTemplateComponent();
    // Registers the child under its template name only when a parent exists; a standalone child is
    // built without being registered.
    if (CT_parentIssueId != null) {
      CT_parentIssueId.addChildTemplateComponent(IssueId0.getTemplateName(), IssueId0);
    }

    // Builds the child into the same builderContext at the current indent, so its output lands
    // inside the center cell between the id and the description.
    TemplateComponent.buildTemplateComponent(IssueId0, builderContext);

    // child template: IssueTitle
    java.util.Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    childTemplateParameters1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_currentIssueTitle = builderContext.getCurrentTemplateComponent();
    TemplateComponent IssueTitle1 = null;
    if (CT_currentIssueTitle != null) {
      String refName = ParameterUtil.getParameterString("it", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      IssueTitle1 = builderContext.getOldChildTemplateComponent(refName);
      if (IssueTitle1 != null) {
        IssueTitle1.setTemplateParameters(childTemplateParameters1);
      } else {
        IssueTitle1 = new IssueTitle_HtmlTemplateComponent(CT_currentIssueTitle, refName, childTemplateParameters1);
      }
    } else {
      IssueTitle1 = new IssueTitle_HtmlTemplateComponent();
      IssueTitle1.setTemplateParameters(childTemplateParameters1);
    }

    IssueTitle1.setRefName("it");

    IssueTitle1.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_parentIssueTitle = builderContext.getCurrentTemplateComponent();
    if (CT_parentIssueTitle != null) {
      CT_parentIssueTitle.addChildTemplateComponent(IssueTitle1.getTemplateName(), IssueTitle1);
    }

    TemplateComponent.buildTemplateComponent(IssueTitle1, builderContext);

    // child template: IssueDescription
    java.util.Map<String, Object> childTemplateParameters2 = new StringHashMap<>();
    childTemplateParameters2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_currentIssueDescription = builderContext.getCurrentTemplateComponent();
    TemplateComponent IssueDescription2 = null;
    if (CT_currentIssueDescription != null) {
      String refName = ParameterUtil.getParameterString("id", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      IssueDescription2 = builderContext.getOldChildTemplateComponent(refName);
      if (IssueDescription2 != null) {
        IssueDescription2.setTemplateParameters(childTemplateParameters2);
      } else {
        IssueDescription2 = new IssueDescription_HtmlTemplateComponent(CT_currentIssueDescription, refName, childTemplateParameters2);
      }
    } else {
      IssueDescription2 = new IssueDescription_HtmlTemplateComponent();
      IssueDescription2.setTemplateParameters(childTemplateParameters2);
    }

    IssueDescription2.setRefName("id");

    IssueDescription2.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_parentIssueDescription = builderContext.getCurrentTemplateComponent();
    if (CT_parentIssueDescription != null) {
      CT_parentIssueDescription.addChildTemplateComponent(IssueDescription2.getTemplateName(), IssueDescription2);
    }

    TemplateComponent.buildTemplateComponent(IssueDescription2, builderContext);
    // Drops the indent raised for the center cell before closing it, then opens the east cell.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tbl-east nameOrDate\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"reporter\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Updated by: <b>");
    // Reads the issue's "updatedBy" link twice: once to obtain the UserImpl instance and once as
    // the argument to getVisibleName. The resulting name is HTML-escaped before being appended.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"))));
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    // Reads the "updated" property as a Long and formats it with the "humanDateTime" formatter
    // from _FormatTables. The formatted text is escaped, because the surrounding div adds no
    // escaping of its own.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Reported by: <b>");
    // Same pattern as the updater line, using the "reporter" link.
    builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "reporter"))));
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the east cell, row, table and outer div in the reverse of their opening order,
    // decreasing the indent once before each close.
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // child template: PrintIssueProperties
    java.util.Map<String, Object> childTemplateParameters3 = new StringHashMap<>();
    childTemplateParameters3.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters3.put("verticalLayout", false);

    TemplateComponent CT_currentPrintIssueProperties = builderContext.getCurrentTemplateComponent();
    TemplateComponent PrintIssueProperties3 = null;
    if (CT_currentPrintIssueProperties != null) {
      // Unlike the first three children, this ref name is a constant and does not depend on the
      // issue.
      String refName = "PrintIssueProperties";
      PrintIssueProperties3 = builderContext.getOldChildTemplateComponent(refName);
      if (PrintIssueProperties3 != null) {
        PrintIssueProperties3.setTemplateParameters(childTemplateParameters3);
      } else {
        PrintIssueProperties3 = new PrintIssueProperties_HtmlTemplateComponent(CT_currentPrintIssueProperties, refName, childTemplateParameters3);
      }
    } else {
      PrintIssueProperties3 = new PrintIssueProperties_HtmlTemplateComponent();
      PrintIssueProperties3.setTemplateParameters(childTemplateParameters3);
    }

    PrintIssueProperties3.setRefName("PrintIssueProperties");

    TemplateComponent CT_parentPrintIssueProperties = builderContext.getCurrentTemplateComponent();
    if (CT_parentPrintIssueProperties != null) {
      CT_parentPrintIssueProperties.addChildTemplateComponent(PrintIssueProperties3.getTemplateName(), PrintIssueProperties3);
    }

    // Builds last, so its output follows the closed panel in the text.
    TemplateComponent.buildTemplateComponent(PrintIssueProperties3, builderContext);
  }

  /**
   * Builds the same four children, with the same parameters and lookup names as renderTemplate,
   * but writes no markup. When a parent exists, each child is registered inside that branch;
   * otherwise a standalone child is constructed with its parameters, and buildComponentTree is
   * then applied to each child in turn.
   */
  @Override
  protected void doBuildComponentTree(final java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // child template: IssueId
    java.util.Map<String, Object> childTemplateParameters0 = new StringHashMap<>();
    childTemplateParameters0.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_currentIssueId = builderContext.getCurrentTemplateComponent();
    TemplateComponent IssueId0 = null;
    if (CT_currentIssueId != null) {
      // The lookup name is derived the same way as in renderTemplate, so both passes find the same
      // existing child.
      String refName = ParameterUtil.getParameterString("iid", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      IssueId0 = builderContext.getOldChildTemplateComponent(refName);
      if (IssueId0 != null) {
        IssueId0.setTemplateParameters(childTemplateParameters0);
      } else {
        IssueId0 = new IssueId_HtmlTemplateComponent(CT_currentIssueId, refName, childTemplateParameters0);
      }
      // Registration happens right after the create-or-reuse step, and only when a current
      // component exists.
      CT_currentIssueId.addChildTemplateComponent(IssueId0.getTemplateName(), IssueId0);
    } else {
      // The standalone child receives its parameters through the map constructor instead of a
      // separate setTemplateParameters call.
      IssueId0 = new IssueId_HtmlTemplateComponent(childTemplateParameters0);
    }

    // Recurses into the child's own tree before the next child is created, keeping the children in
    // the same order as the rendered output.
    TemplateComponent.buildComponentTree(IssueId0, builderContext);

    // child template: IssueTitle
    java.util.Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    childTemplateParameters1.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_currentIssueTitle = builderContext.getCurrentTemplateComponent();
    TemplateComponent IssueTitle1 = null;
    if (CT_currentIssueTitle != null) {
      String refName = ParameterUtil.getParameterString("it", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      IssueTitle1 = builderContext.getOldChildTemplateComponent(refName);
      if (IssueTitle1 != null) {
        IssueTitle1.setTemplateParameters(childTemplateParameters1);
      } else {
        IssueTitle1 = new IssueTitle_HtmlTemplateComponent(CT_currentIssueTitle, refName, childTemplateParameters1);
      }
      CT_currentIssueTitle.addChildTemplateComponent(IssueTitle1.getTemplateName(), IssueTitle1);
    } else {
      IssueTitle1 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters1);
    }

    TemplateComponent.buildComponentTree(IssueTitle1, builderContext);

    // child template: IssueDescription
    java.util.Map<String, Object> childTemplateParameters2 = new StringHashMap<>();
    childTemplateParameters2.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));

    TemplateComponent CT_currentIssueDescription = builderContext.getCurrentTemplateComponent();
    TemplateComponent IssueDescription2 = null;
    if (CT_currentIssueDescription != null) {
      String refName = ParameterUtil.getParameterString("id", new Object[]{((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
      IssueDescription2 = builderContext.getOldChildTemplateComponent(refName);
      if (IssueDescription2 != null) {
        IssueDescription2.setTemplateParameters(childTemplateParameters2);
      } else {
        IssueDescription2 = new IssueDescription_HtmlTemplateComponent(CT_currentIssueDescription, refName, childTemplateParameters2);
      }
      CT_currentIssueDescription.addChildTemplateComponent(IssueDescription2.getTemplateName(), IssueDescription2);
    } else {
      IssueDescription2 = new IssueDescription_HtmlTemplateComponent(childTemplateParameters2);
    }

    TemplateComponent.buildComponentTree(IssueDescription2, builderContext);

    // child template: PrintIssueProperties
    java.util.Map<String, Object> childTemplateParameters3 = new StringHashMap<>();
    childTemplateParameters3.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    // Keeps the same "verticalLayout" value as renderTemplate, so both passes give the properties
    // child identical parameters.
    childTemplateParameters3.put("verticalLayout", false);

    TemplateComponent CT_currentPrintIssueProperties = builderContext.getCurrentTemplateComponent();
    TemplateComponent PrintIssueProperties3 = null;
    if (CT_currentPrintIssueProperties != null) {
      String refName = "PrintIssueProperties";
      PrintIssueProperties3 = builderContext.getOldChildTemplateComponent(refName);
      if (PrintIssueProperties3 != null) {
        PrintIssueProperties3.setTemplateParameters(childTemplateParameters3);
      } else {
        PrintIssueProperties3 = new PrintIssueProperties_HtmlTemplateComponent(CT_currentPrintIssueProperties, refName, childTemplateParameters3);
      }
      CT_currentPrintIssueProperties.addChildTemplateComponent(PrintIssueProperties3.getTemplateName(), PrintIssueProperties3);
    } else {
      PrintIssueProperties3 = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters3);
    }

    TemplateComponent.buildComponentTree(PrintIssueProperties3, builderContext);
  }

  /**
   * Left empty: this template populates no bindings of its own.
   */
  @Override
  protected void doPopulateBindings(final java.util.Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns a component for the current build context: a reused child found under refName, a new
   * child attached to the current component, or a standalone instance when no component is
   * current.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String refName, java.util.Map<String, Object> actionParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    if (parentTemplateComponent != null) {
      // A non-null result is a component from an earlier build, so it is reused rather than
      // recreated.
      templateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (templateComponent == null) {
        templateComponent = new PrintListContent_HtmlTemplateComponent(parentTemplateComponent, refName);
      }
    } else {
      templateComponent = new PrintListContent_HtmlTemplateComponent();
    }
    // Parameters are assigned on every path, including reuse, so the returned component always
    // carries the given actionParameters.
    templateComponent.setTemplateParameters(actionParameters);
    return templateComponent;
  }
}
