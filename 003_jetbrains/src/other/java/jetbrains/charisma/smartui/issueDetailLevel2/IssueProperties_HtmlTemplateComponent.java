/*
 * Renders one issue's property row as an HTML table and keeps a tree of child components that
 * follows that row. Data comes only from this component's parameter map: "issue",
 * "propertyVisibility", "issueChange" and the two expanded flags, which onEnter fills in first.
 * renderTemplate writes the markup and builds each child inside its cell. doBuildComponentTree
 * makes the same children in the same order under the same names, but writes nothing. Both passes
 * look up each child kept from the previous pass by a fixed name or a per-field key, so the two
 * methods must pick the same children for the same issue. getTemplateComponent is the static entry
 * point that returns a reused or new instance with fresh parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.fields.IssueStateImpl;
import jetbrains.charisma.smartui.issueProperties.AffectedVersions_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Assignee_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.FixBuild_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.FixVersions_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.IconProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Priority_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.State_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Subsystem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Type_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders one issue's properties as a single-row table and keeps a matching tree of child
 * components between passes. The row always starts with the icon cell. Each predefined field then
 * gets a cell only when its PredefinedField entry is visible under "propertyVisibility". Editable,
 * visible custom fields follow, and non-draft issues end with the date cell. Example: all
 * predefined fields visible, a resolved issue not in the DUPLICATE state, two visible editable
 * custom fields and a non-draft issue give 1 + 7 + 1 + 2 + 1 = 12 cells.
 */
public class IssueProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Creates a child instance that has a parent and a name but no action controller. The parameter
   * map is passed to the superclass as given.
   */
  public IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above, but starts with no parameter map. getTemplateComponent uses
   * this form and then calls setTemplateParameters, so the map is always set before use on that
   * path.
   */
  public IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates an instance attached to an action controller but with no parent component. This suits
   * a component that serves as the root of its own tree.
   */
  public IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * The most general form: it passes the controller, parent, name and parameters to
   * TemplateComponent unchanged, and any of them may be null.
   */
  public IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Top-level instance with no action controller and no parent, under the template name
    // "IssueProperties".
    super(null, null, "IssueProperties", templateParameters);
  }

  /**
   * Creates a parentless instance named "IssueProperties" with no parameters. getTemplateComponent
   * takes this path when the builder context has no current component.
   */
  public IssueProperties_HtmlTemplateComponent() {
    super(null, null, "IssueProperties");
  }

  /**
   * Sets the executor the superclass keeps in its executor field. This component uses an
   * InheritTransactionExecutor and does not build one of its own.
   */
  @Override
  protected void createExecutor() {
    // The executor is made fresh each time this is called, so it is never shared between
    // instances.
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing needs preparing before rendering. Every value renderTemplate needs is read from the
   * parameter map while the row is written.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Flags the caller left out default to false, and a value already given is kept. Once this has
    // run, descriptionExpanded reaches the date cell's child as false rather than null.
    if (this.getTemplateParameters().get("commentsExpanded") == null) {
      // The test is get() == null, so a key that is present but mapped to null is also replaced
      // with false, as is a missing key.
      this.getTemplateParameters().put("commentsExpanded", false);
    }
    if (this.getTemplateParameters().get("descriptionExpanded") == null) {
      // This default is what later lets the date child's descriptionExpanded parameter be cast to
      // Boolean without being null. commentsExpanded is defaulted the same way.
      this.getTemplateParameters().put("descriptionExpanded", false);
    }
  }

  /**
   * Writes the whole row in one fixed sequence: the icon cell; the predefined slots PRIORITY,
   * TYPE, STATE, FOR, SUBSYSTEM, AFFECTS, FIXEDIN and FIXEDIN_BUILD; the custom fields; then the
   * date cell. Each parameter is read again through builderContext.getCurrentTemplateComponent()
   * and not through this object, so values come from whichever component the context holds as
   * current while rendering.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh id is built from "issueProperties" and the issue, so each issue's properties
    // table can be refreshed on its own. The table id below uses the same prefix and issue.
    String id = ParameterUtil.getParameterString("issueProperties", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    // The refresh id is set before the hidden check, so it is registered even on a pass where
    // tryRenderHidden stops all output.
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true nothing more is written, not even the table element.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The table's id attribute comes from checkId with the same "issueProperties" prefix and issue
    // that went into the refresh id. Escaping it keeps quotes or angle brackets in the id from
    // breaking the attribute.
    builderContext.append("<table id=\"");
    // The id is escaped before it goes into the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueProperties", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\" cellspacing=\"0\" cellpadding=\"0\" class=\"properties\">");
    builderContext.appendNewLine();
    // The three increaseIndent calls for table, tbody and tr are undone by the three
    // decreaseIndent calls after the last cell. Every cell in between has to leave the indent
    // level as it found it.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The icon cell has no visibility test, so it is the one cell every rendered row has, even
    // when every predefined field is hidden.
    builderContext.append("<td class=\"ico-wrapper\">");
    {
      // Each child is looked up by its fixed name among the children kept from the previous pass.
      // A found child is reused with a fresh parameter map, and a missing one is created. Without
      // a current component the child is created standalone and never registered. The same shape
      // repeats for every cell below.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The icon child gets a map holding only the issue. propertyVisibility and the expanded
      // flags are not passed on to it.
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";
        // The lookup key is the fixed name "ip", so there is at most one icon child per table, and
        // the same name is used in doBuildComponentTree.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IconProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          // A reused child gets this pass's map in place of its old one, so it renders the current
          // issue even if it was first built for an earlier one.
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // The standalone child comes from the no-argument constructor and gets its map right
        // after. Nothing registers it, because there is no current component to own it.
        childTemplateComponent = new IconProperties_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // For fixed-name children the ref name equals the lookup name. Only the custom-field
      // children below use a ref name that differs from their lookup key.
      childTemplateComponent.setRefName("ip");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The child is registered under its own template name. In this branch that is "ip", taken
        // from the lookup or the constructor, so the next pass finds it under the same key.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its output into the same builder, right after the opening td and with no
      // newline, so its markup sits inside this cell.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The closing tag is appended without appendIndent, so it follows the child's output directly.
    // The indent level stays as it was when the cell opened.
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Each predefined-field cell appears only when that field is visible under
    // "propertyVisibility", and each of these children receives only the issue.
    if (PredefinedField.PRIORITY.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The names "ip", "pr", "ty", "st", "as", "su", "av", "fv", "fb" and "iacd" each appear
          // in both renderTemplate and doBuildComponentTree. A name changed in only one place
          // makes that pass miss the child the other pass kept.
          String childTemplateName = "pr";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Priority_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Priority_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("pr");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // TYPE controls the cell built under the name "ty", in the same way as the priority cell
    // above.
    if (PredefinedField.TYPE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ty";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Type_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Type_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("ty");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // STATE controls the "st" cell. Whether that cell is shown does not affect the DUPLICATE test
    // further down, which reads the issue's state association directly.
    if (PredefinedField.STATE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "st";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new State_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new State_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("st");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // The FOR slot renders the assignee child under the name "as". Only the issue is passed to it.
    if (PredefinedField.FOR.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "as";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Assignee_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Assignee_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("as");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // SUBSYSTEM controls the "su" cell, built the same way as the cells before it.
    if (PredefinedField.SUBSYSTEM.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "su";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Subsystem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Subsystem_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("su");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // AFFECTS controls the affected-versions cell built under "av".
    if (PredefinedField.AFFECTS.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "av";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AffectedVersions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new AffectedVersions_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("av");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // FIXEDIN controls the fix-versions cell "fv". It is a separate slot from FIXEDIN_BUILD below,
    // so each can be shown or hidden on its own.
    if (PredefinedField.FIXEDIN.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "fv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new FixVersions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new FixVersions_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("fv");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    if (PredefinedField.FIXEDIN_BUILD.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      // The FIXEDIN_BUILD slot has three outcomes. Resolved issues get a cell here, unresolved
      // non-draft issues may get the placeholder below, and all others get nothing.
      if (((IssueImpl) ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue"))).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        // This cell breaks the line right after its opening tag, unlike the earlier cells. Its
        // contents therefore go on their own indented lines.
        builderContext.appendIndent();
        builderContext.append("<td class=\"attributes\">");
        builderContext.appendNewLine();
        // Unlike the other cells, this one opens its own indent level, and the level is closed
        // after the branch below.
        builderContext.increaseIndent();
        // A resolved DUPLICATE issue gets no FixBuild child; the build name is written straight
        // into the cell as escaped text. doBuildComponentTree skips this case too, so any child
        // added here has to be added there as well.
        if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "state"), IssueStateImpl.DUPLICATE)) {
          builderContext.appendIndent();
          // In the DUPLICATE branch, the div and span are written here in place of a child
          // component. The indent opened for the div is closed again before the closing div tag.
          builderContext.append("<div class=\"attribute\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"attribute-name\">");
          // The name is read from the issue's fixedInBuild association, with "Next build" passed
          // as the lookup's default argument.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "fixedInBuild"), "name", String.class, "Next build")));
          // The closing span follows the escaped name on the same line, and then the line ends.
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        } else {
          // The indent is written before the child is built and a newline after, so the "fb"
          // child's markup gets a line of its own inside the cell.
          builderContext.appendIndent();
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              // This name is only reached for a resolved issue whose state is not DUPLICATE, which
              // is exactly the case in which doBuildComponentTree builds "fb".
              String childTemplateName = "fb";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new FixBuild_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new FixBuild_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("fb");
            currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
        }
        // This closes the indent level opened right after the cell's opening tag. Both inner
        // branches leave the level balanced, so this one decrease is enough.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      } else if (!((IssueImpl) ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((IssueProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue"))).isDraft((Entity) ((IssueProperties_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")) && !EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject"), null)) {
        builderContext.appendIndent();
        // Static text only: no child component is created, so doBuildComponentTree has nothing to
        // build for this branch.
        builderContext.append("<td class=\"attributes attribute-fish\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The div/span nesting matches the DUPLICATE branch, so the placeholder has the same
        // layout as a real build name.
        builderContext.append("<div class=\"attribute\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The label is fixed text with nothing to escape, unlike the build name in the DUPLICATE
        // branch.
        builderContext.append("<span class=\"attribute-name\">Fixed in build</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // These two decreases undo the two increases for the td and the div, which leaves the
        // level as it was before this cell.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    // Cells follow the order in which the issue returns its accessible custom fields.
    for (final Entity customField : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // This HTML comment is written once for each accessible custom field, before the visibility
      // test. A field that then gets no cell still leaves this line in the output.
      builderContext.append("<!--TODO: Disabled all jira field types-->");
      builderContext.appendNewLine();
      // Read-only field types never get a cell, and neither do fields whose prototype is hidden by
      // "propertyVisibility". doBuildComponentTree applies the same test, so the two passes agree
      // on which fields have children.
      if (!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")) instanceof ReadOnlyFieldType) && ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"), "PropertyVisibility")).isVisible(AssociationSemantics.getToOne(customField, "prototype"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
        builderContext.appendIndent();
        // Each visible, editable custom field gets its own td, and every one of these cells has
        // the same "attributes" class.
        builderContext.append("<td class=\"attributes\">");
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          // Custom-field children get the field entity under "cf" as well as the issue. That is
          // the only difference from the predefined-field maps.
          childTemplateParameters.put("cf", customField);
          TemplateComponent childTemplateComponent = null;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // Declared final and assigned once in the block below, so the editor name used to create
          // the child is the same one passed to the script dependency call.
          final String childTemplateName;
          {
            // The child template is picked at runtime from the field type's editor name, so
            // different custom fields can render with different component classes.
            // TemplateComponent.create builds the component by that name.
            childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")).getEditor();
          }
          if (currentTemplateComponent != null) {
            // The reuse key is built from "cf" and the field itself. Each custom field therefore
            // gets back its own component from the previous pass, even though all of them share
            // the ref name "cf".
            String childTemplateRefName = ParameterUtil.getParameterString("cf", new Object[]{customField});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              // The per-field key is passed in the template-name position, and registration
              // further down uses getTemplateName. So a child made here is stored under the same
              // key the next pass looks up.
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              // Two fields whose types share one editor still get separate instances, because the
              // lookup goes by the per-field key and not by the editor name.
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, the child is created from the editor name alone and gets
            // no per-field key.
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The template is only known by name at runtime, so its script dependencies are
          // registered here explicitly. doBuildComponentTree writes no page and does not do this.
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
          childTemplateComponent.setRefName("cf");
          // The call parameter is what tells apart the children that share the ref name "cf".
          childTemplateComponent.setCallParam(customField);
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // Registration is keyed by the child's template name. Fields must therefore produce
            // distinct keys, or a later field's child would share the earlier one's entry.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child gets its parameters, ref name and call parameter before it is built, so all
          // three are in place when it renders.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        // Each custom-field cell closes on the same line as the child's output, like the
        // predefined-field cells.
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    // Draft issues get no date cell. Unlike the field cells, this child also receives
    // descriptionExpanded, propertyVisibility and issueChange from this component's parameters.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      // The date cell is always last when present, after every custom-field cell.
      builderContext.append("<td class=\"date\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // The cast relies on onEnter having already put a Boolean here. A non-Boolean value
        // supplied by the caller would fail at this cast.
        childTemplateParameters.put("descriptionExpanded", (java.lang.Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        childTemplateParameters.put("propertyVisibility", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        // issueChange is passed on exactly as found. onEnter gives it no default, so it may be
        // absent from this component's map.
        childTemplateParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // "iacd" is the last fixed name. It is looked up only for non-draft issues, in this pass
          // and in doBuildComponentTree alike.
          String childTemplateName = "iacd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // As with the other standalone children, this one comes from the no-argument constructor
          // and gets its map right after.
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("iacd");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // The three tags close in the reverse of their opening order: tr, tbody, then table, each one
    // indent level further out.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children in the same order and under the same names as renderTemplate, but
   * through buildComponentTree and without writing markup. It makes no hidden check and sets no
   * refresh id, so children are built even when rendering would stop early. Ref names are not set
   * for the fixed-name children here. Only the custom-field children get a ref name and call
   * parameter in this pass.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // Each child again gets only the issue, the same map contents as in renderTemplate.
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // With a current component the child is registered under its template name; without one, a
      // standalone child is built from the parameter map alone.
      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The null test is the reverse of the one in renderTemplate, but the outcome is the same:
        // reuse with fresh parameters, or create with parent and name.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IconProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration uses the local fetched above; it is not read again from the context, unlike
        // in renderTemplate.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The standalone child uses the constructor that takes a map and no setRefName call
        // follows, which differs from renderTemplate's standalone path.
        childTemplateComponent = new IconProperties_HtmlTemplateComponent(childTemplateParameters);
      }
      // buildComponentTree goes down into the child's own tree. A child that renders
      // sub-components in its own template gets them built here too.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // The same PRIORITY test as in renderTemplate keeps the "pr" child in step with the priority
    // cell.
    if (PredefinedField.PRIORITY.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "pr";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Priority_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, a fresh priority child is built from the map alone and
          // nothing holds it.
          childTemplateComponent = new Priority_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the TYPE test in renderTemplate for the "ty" child.
    if (PredefinedField.TYPE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ty";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Type_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Type_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the STATE test for the "st" child.
    if (PredefinedField.STATE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "st";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new State_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new State_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the FOR test for the assignee child "as".
    if (PredefinedField.FOR.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "as";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Assignee_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Assignee_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the SUBSYSTEM test for the "su" child.
    if (PredefinedField.SUBSYSTEM.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "su";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Subsystem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Subsystem_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the AFFECTS test for the "av" child.
    if (PredefinedField.AFFECTS.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "av";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AffectedVersions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AffectedVersions_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the FIXEDIN test for the "fv" child.
    if (PredefinedField.FIXEDIN.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "fv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new FixVersions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new FixVersions_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if (PredefinedField.FIXEDIN_BUILD.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      // The "fb" child is built only for a resolved issue whose state is not DUPLICATE. This
      // matches renderTemplate, where the DUPLICATE case writes a plain span and the unresolved
      // case writes a static placeholder, and neither of those has a child component.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && !(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "state"), IssueStateImpl.DUPLICATE))) {
        {
          // Like the other fixed-name children, "fb" gets only the issue.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent childTemplateComponent = null;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "fb";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new FixBuild_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // The standalone fix-build child is made from its parameter map alone.
            childTemplateComponent = new FixBuild_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    // Same custom-field filter and per-field reuse key as in renderTemplate; no script
    // dependencies are registered in this pass.
    for (final Entity customField : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      // Uses the same read-only and visibility test as renderTemplate, applied to the same list of
      // accessible custom fields in the same order.
      if (!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")) instanceof ReadOnlyFieldType) && ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"), "PropertyVisibility")).isVisible(AssociationSemantics.getToOne(customField, "prototype"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("cf", customField);
          TemplateComponent childTemplateComponent = null;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          final String childTemplateName;
          {
            // The editor name comes from the prototype's type, so a field whose type changed
            // between passes gets a child of the new class, created under the same per-field key.
            childTemplateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")).getEditor();
          }
          if (currentTemplateComponent != null) {
            // The same per-field key as in renderTemplate, so both passes find one field's child
            // under one entry.
            String childTemplateRefName = ParameterUtil.getParameterString("cf", new Object[]{customField});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              // As in renderTemplate, the key goes in the template-name position, which makes the
              // registration below use that key.
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("cf");
          // The call parameter is set in this pass too, so a tree built without rendering still
          // tells apart the children that share the ref name "cf".
          childTemplateComponent.setCallParam(customField);
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Unlike renderTemplate, this pass registers no script dependencies for the editor
          // template.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    // Draft issues get no date child, as in renderTemplate.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      {
        // The date child gets the same four parameters here as in renderTemplate, with
        // descriptionExpanded read as a Boolean.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // This cast also relies on onEnter having put a Boolean in place of a missing flag.
        childTemplateParameters.put("descriptionExpanded", (java.lang.Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        childTemplateParameters.put("propertyVisibility", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        childTemplateParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "iacd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registered under "iacd", the name the next pass's lookup uses.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Left empty: this component binds nothing from populateParameters, and neither rootMap nor
   * populateParameters is read.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the component kept from the previous pass under templateName, or a new one. In both
   * cases the given parameters replace the component's current ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The lookup goes by the caller's templateName, so several property tables under one parent
      // stay apart only if they are asked for under different names.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // A new instance gets its parent and name here, but no parameters until the shared call
        // below.
        templateComponent = new IssueProperties_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a current component the result has no parent and takes the default template name
      // "IssueProperties".
      templateComponent = new IssueProperties_HtmlTemplateComponent();
    }
    // This runs on both paths, so a reused instance loses its previous map. Nothing in this method
    // calls addChildTemplateComponent; registration with the current component is left to the
    // caller.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
