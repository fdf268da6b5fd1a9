/*
 * Renders an issue's property cells as a single HTML table row and builds the tree of child
 * template components behind those cells. renderTemplate writes the markup and, for each cell,
 * finds or creates a child component (Votes2, Priority, Type, State, Assignee, Subsystem,
 * AffectedVersions, FixVersions, FixBuild, a per-custom-field editor, IssueAttachmentCommentsDate)
 * and builds it into the same TBuilderContext. doBuildComponentTree makes the same choice of
 * children without writing any markup. Both methods read the shared template parameters issue,
 * propertyVisibility, descriptionExpanded and issueChange, and both reuse an earlier child found
 * under the same reference name.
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
import jetbrains.charisma.smartui.issueProperties.Priority_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.State_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Subsystem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Type_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component whose output depends on its template parameters, mainly the issue entity
 * and the propertyVisibility entity. onEnter fills in defaults, renderTemplate emits the table,
 * and getTemplateComponent is the static entry point that finds or creates an instance.
 */
@SuppressWarnings("all")
public class _IssueProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors that take a parent pass null as the action controller, so such an instance is
   * attached to a parent component rather than to a controller.
   */
  public _IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public _IssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Pairs a controller with no parent component, for an instance that is driven directly by a
   * TemplateActionController.
   */
  public _IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public _IssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "_IssueProperties" with no controller and no parent;
   * doBuildComponentTree does not use this form for the component itself.
   */
  public _IssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "_IssueProperties", templateParameters);
  }
  /**
   * Parameterless form that getTemplateComponent uses when no current component exists; the caller
   * must set the parameters afterwards.
   */
  public _IssueProperties_HtmlTemplateComponent() {
    super(null, null, "_IssueProperties");
  }
  /**
   * Installs an InheritTransactionExecutor, so entity reads made while rendering run under the
   * executor the caller supplies rather than under one created here.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  /**
   * Fills in the two boolean flags only when they are absent. An explicit false or true passed by
   * the caller is left unchanged.
   */
  @Override
  protected void onEnter() {
    // A missing flag becomes false. For example, parameters holding only issue and
    // propertyVisibility leave here with commentsExpanded=false and descriptionExpanded=false.
    if(getTemplateParameters().get("commentsExpanded") == null){
      getTemplateParameters().put("commentsExpanded", false);
    }
    // descriptionExpanded is later cast to Boolean and forwarded to the
    // IssueAttachmentCommentsDate child, so this default means the child receives false rather
    // than null.
    if(getTemplateParameters().get("descriptionExpanded") == null){
      getTemplateParameters().put("descriptionExpanded", false);
    }
  }
  /**
   * Writes one table with one row. The first cell holds the votes child, each later cell depends
   * on a visibility or state test, and the close tags follow. Every cell must leave the indent
   * level where it found it; otherwise the final three decreaseIndent calls before </tr>, </tbody>
   * and </table> misalign the closing tags.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the "issueProperties" key and the issue entity, so two issues
    // on one page get different refresh ids.
    String id = ParameterUtil.getParameterString("issueProperties", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    // The refresh id is recorded before the hidden check, so it is in place even when
    // tryRenderHidden ends rendering early.
    setRefreshElementId(id);
    // When the hidden path takes over, no table or child components are produced for this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The table's id comes from checkId with the same "issueProperties" key and issue that gave
    // the refresh id, passed through HtmlStringUtil.html before it is placed in the attribute.
    builderContext.appendIndent();
    builderContext.append("<table id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueProperties", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\" cellspacing=\"0\" cellpadding=\"0\" class=\"properties\">");
    builderContext.appendNewLine();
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
    builderContext.append("<td class=\"attributes ico-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The votes wrapper div carries the reference path for "voteForIssue" (cn), the issue as a
    // string (p0), the template parameter attributes, and an id. Its indent is raised twice, once
    // for the td and once for the div, and lowered twice after the child.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // getRefPath("voteForIssue") is written without HtmlStringUtil.html, unlike p0 and id, which
    // both pass through it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("voteForIssue"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The issue entity is turned into a string by the "typeConvertManager" bean fetched from the
    // ServiceLocator on each render. The value is then passed through HtmlStringUtil.html for the
    // attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    // Appends extra attributes for the current template parameters. It sits between p0 and id, so
    // all of them end up inside the same opening tag.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id combines the full labeled input name of "voteForIssue" with the issue, so each
    // issue's vote element gets its own id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("voteForIssue"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"attribute\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      // A new map is built for each render, so the child receives only the keys put here (for this
      // child, just issue) and no other parameters of this component.
      Map<String, Object> paramsMap = new StringHashMap<Object>();
      paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      if (currentTemplateComponent != null) {
        String templateComponentRefName = "ip";
        // Lookup by reference name is what preserves a child across renders. "ip" must match the
        // name used in doBuildComponentTree so that both methods find the same instance.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
        } else {
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
      } else {
        // With no current component, a standalone child is created and is not registered anywhere,
        // because the registration check below also sees null.
        childTemplateComponent = new Votes2_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(paramsMap);
      }
      childTemplateComponent.setRefName("ip");
      // The current component is fetched again and the child is registered under its template
      // name, not its reference name.
      TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (existChildTemplateComponent != null) {
        existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup into the same builder at the current indent, inside the wrapper
      // div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Unwinds the two indent levels raised for the td and the div, writing </div> and </td> at the
    // levels where they were opened.
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Each predefined property gets a cell only when its visibility test against the
    // propertyVisibility entity passes. A hidden property leaves no empty td, so the number of
    // cells in the row changes with the settings.
    if(PredefinedField.PRIORITY.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        if (currentTemplateComponent != null) {
          // The reference names "pr", "ty", "st", "as", "su", "av", "fv" and "fb" each identify
          // one property child. doBuildComponentTree uses the same strings.
          String templateComponentRefName = "pr";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Priority_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new Priority_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("pr");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // These simple cells raise no indent level, so the td opens and closes on one indent step
      // with the child's markup between them.
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // Type cell, under the same visibility pattern with reference name "ty".
    if(PredefinedField.TYPE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "ty";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Type_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new Type_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("ty");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // State cell under reference name "st". Its visibility is checked separately from the resolved
    // and duplicate tests that the fix-build cell applies later.
    if(PredefinedField.STATE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "st";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new State_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new State_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("st");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // PredefinedField.FOR decides whether the Assignee child is shown, under reference name "as".
    if(PredefinedField.FOR.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "as";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Assignee_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new Assignee_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("as");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // Subsystem cell under reference name "su".
    if(PredefinedField.SUBSYSTEM.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "su";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Subsystem_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new Subsystem_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("su");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // PredefinedField.AFFECTS decides whether the AffectedVersions child is shown, under reference
    // name "av".
    if(PredefinedField.AFFECTS.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "av";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AffectedVersions_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new AffectedVersions_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("av");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // PredefinedField.FIXEDIN decides whether the FixVersions child is shown, under reference name
    // "fv". This is separate from the fix-build cell that follows.
    if(PredefinedField.FIXEDIN.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"attributes\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "fv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new FixVersions_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new FixVersions_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("fv");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // The fix-build cell has three outcomes. A resolved issue gets a real cell. An unresolved,
    // non-draft issue gets a placeholder cell when the current user's profile has a filterProject.
    // Any other issue gets no cell.
    if(PredefinedField.FIXEDIN_BUILD.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      // The issue entity is wrapped through DnqUtils as an IssueImpl to call isResolved, and the
      // same entity is passed back in as the argument.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"attributes\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // A resolved issue whose state is IssueStateImpl.DUPLICATE shows read-only text instead of
        // the FixBuild child. doBuildComponentTree skips the "fb" child under the same condition,
        // so the two methods agree.
        if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "state"), IssueStateImpl.DUPLICATE)) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"attribute\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"attribute-name\">");
          // Shows the name of the issue's fixedInBuild entity, with "Next build" passed as the
          // default value, then passes it through HtmlStringUtil.html.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "fixedInBuild"), "name", String.class, "Next build")));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        } else {
          // A resolved issue that is not a duplicate gets the editable FixBuild child under
          // reference name "fb".
          builderContext.appendIndent();
          {
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent = null;
            Map<String, Object> paramsMap = new StringHashMap<Object>();
            paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            if (currentTemplateComponent != null) {
              String templateComponentRefName = "fb";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new FixBuild_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
              } else {
                childTemplateComponent.setTemplateParameters(paramsMap);
              }
            } else {
              childTemplateComponent = new FixBuild_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(paramsMap);
            }
            childTemplateComponent.setRefName("fb");
            TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (existChildTemplateComponent != null) {
              existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
        }
        // Lowers the indent raised right after this td opened, which covers both the duplicate and
        // the FixBuild branch.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      } else if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && !EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject"), null)) {
        builderContext.appendIndent();
        // The placeholder cell has an extra attribute-fish class and fixed text with no child
        // component, so doBuildComponentTree adds nothing for this case.
        builderContext.append("<td class=\"attributes attribute-fish\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"attribute\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"attribute-name\">Fixed in build</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    // Walks the custom fields that IssueImpl.getAccessibleCustomFields returns for this issue, in
    // that order. Each field that passes the test below adds one cell after the fix-build cell.
    for (final Entity cf : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // This HTML comment is written once for every accessible field, before the test, so it also
      // appears for fields that get no cell.
      builderContext.append("<!--TODO: Disabled all jira field types-->");
      builderContext.appendNewLine();
      // A field gets a cell only if the type of its prototype is not a ReadOnlyFieldType and
      // PropertyVisibilityImpl reports the prototype as visible. For example, a visible read-only
      // field still gets no cell.
      if (!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")) instanceof ReadOnlyFieldType) && ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"), "PropertyVisibility")).isVisible(AssociationSemantics.getToOne(cf, "prototype"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"attributes\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"attribute\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The editor is nested three levels deep (td, div, span), and the indent goes up once
        // after each opening tag and down once before each matching close.
        builderContext.append("<span class=\"attribute-name\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The editor receives both the issue and the field entity, under the keys "issue" and
          // "cf".
          final Map<String, Object> paramsMap = new StringHashMap<Object>();
          paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          paramsMap.put("cf", cf);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // The editor's template name comes from the field type's getEditor(), so the component
          // class is chosen at run time rather than fixed in this file.
          String templateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")).getEditor();
          TemplateComponent childTemplateComponent = null;
          if (currentTemplateComponent != null) {
            // The lookup key depends on the field entity, so each custom field finds its own
            // earlier editor instead of sharing one.
            String templateComponentRefName = ParameterUtil.getParameterString("cf", new Object[]{cf});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
            if (childTemplateComponent == null) {
              // TemplateComponent.create builds a component from the template name; the no-parent
              // branch below uses the one-argument form and sets the parameters afterwards.
              childTemplateComponent = TemplateComponent.create(templateName, currentTemplateComponent, templateComponentRefName, paramsMap);
            } else {
              childTemplateComponent.setTemplateParameters(paramsMap);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(templateName);
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
          // Because the editor template is chosen only at run time, its script dependencies are
          // registered here by name. doBuildComponentTree does not make this call.
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, templateName);
          // Unlike the lookup key above, the reference name set here is the plain "cf" for every
          // field; the field itself is attached as the call parameter on the next line.
          childTemplateComponent.setRefName("cf");
          childTemplateComponent.setCallParam(cf);
          TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (existChildTemplateComponent != null) {
            existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        // A shader span follows the editor inside the attribute-name span. It is written for every
        // rendered custom-field cell.
        builderContext.appendIndent();
        builderContext.append("<span class=\"shader\">&nbsp;</span>");
        builderContext.appendNewLine();
        // Unwinds the three indent levels raised for the td, div and span, in reverse order.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    // A draft issue gets no date cell. doBuildComponentTree applies the same isDraft test to the
    // "iacd" child.
    if(!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"date\">");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // This child receives four keys, unlike the single issue key of the property children:
        // descriptionExpanded (false by default, from onEnter), propertyVisibility and issueChange
        // are passed through from this component.
        paramsMap.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        paramsMap.put("propertyVisibility", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        paramsMap.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "iacd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          } else {
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
        } else {
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(paramsMap);
        }
        childTemplateComponent.setRefName("iacd");
        TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (existChildTemplateComponent != null) {
          existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // Three decrements undo the increments made after <table>, <tbody> and <tr>. This only lines
    // up if every cell above has left the indent as it found it.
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
   * Builds the child component tree without writing markup. It applies the same tests as
   * renderTemplate in the same order, and for each shown cell it reuses or creates the child under
   * the same reference name and recurses with buildComponentTree.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> paramsMap = new StringHashMap<Object>();
      paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      // Here the old child is checked first and gets the new parameters. Otherwise a child is
      // created with its parent, its reference name and the map, then registered under the current
      // component.
      if (currentTemplateComponent != null) {
        String templateComponentRefName = "ip";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(paramsMap);
        } else {
          childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
        }
        // Registration happens inside the non-null branch, so a standalone child from the else
        // branch is never attached.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the child is created from the parameter map alone, which is
        // the map-only constructor form rather than the parameterless form used in renderTemplate.
        childTemplateComponent = new Votes2_HtmlTemplateComponent(paramsMap);
      }
      // Recurses so the child can create its own children in turn.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // The visibility tests for priority, type, state, FOR, subsystem, AFFECTS and FIXEDIN match
    // those in renderTemplate one for one, so a hidden property has no child in the tree.
    if(PredefinedField.PRIORITY.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "pr";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new Priority_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Priority_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if(PredefinedField.TYPE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "ty";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new Type_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Type_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if(PredefinedField.STATE.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "st";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new State_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new State_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if(PredefinedField.FOR.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "as";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new Assignee_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Assignee_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if(PredefinedField.SUBSYSTEM.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "su";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new Subsystem_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Subsystem_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if(PredefinedField.AFFECTS.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "av";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new AffectedVersions_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AffectedVersions_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if(PredefinedField.FIXEDIN.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "fv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new FixVersions_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new FixVersions_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    if(PredefinedField.FIXEDIN_BUILD.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      // Combines the resolved and not-DUPLICATE tests into one condition, because only that case
      // renders the FixBuild child. The duplicate text and the placeholder cell create no
      // component.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && !EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "state"), IssueStateImpl.DUPLICATE)) {
        {
          Map<String, Object> paramsMap = new StringHashMap<Object>();
          paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          if (currentTemplateComponent != null) {
            String templateComponentRefName = "fb";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(paramsMap);
            } else {
              childTemplateComponent = new FixBuild_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new FixBuild_HtmlTemplateComponent(paramsMap);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    // Loops over the same accessible custom fields with the same read-only and visibility test, so
    // the tree holds one editor per rendered custom-field cell.
    for (final Entity cf : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      if (!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")) instanceof ReadOnlyFieldType) && ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"), "PropertyVisibility")).isVisible(AssociationSemantics.getToOne(cf, "prototype"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
        {
          final Map<String, Object> paramsMap = new StringHashMap<Object>();
          paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          paramsMap.put("cf", cf);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // The editor class is chosen from the field type's getEditor(), as in renderTemplate.
          String templateName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")).getEditor();
          TemplateComponent childTemplateComponent = null;
          if (currentTemplateComponent != null) {
            // The lookup key is specific to each field, the same as in renderTemplate, so each
            // field's editor can be found again on the next pass.
            String templateComponentRefName = ParameterUtil.getParameterString("cf", new Object[]{cf});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(templateName, currentTemplateComponent, templateComponentRefName, paramsMap);
            } else {
              childTemplateComponent.setTemplateParameters(paramsMap);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(templateName);
            childTemplateComponent.setTemplateParameters(paramsMap);
          }
          childTemplateComponent.setRefName("cf");
          childTemplateComponent.setCallParam(cf);
          // Custom field editors are added as children of the current component and built into
          // the tree here.
          TemplateComponent existChildTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (existChildTemplateComponent != null) {
            existChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Recurses into the editor so that its own children are created before rendering.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    // The draft test matches the date cell in renderTemplate, with the same four-key parameter
    // map.
    if(!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      {
        Map<String, Object> paramsMap = new StringHashMap<Object>();
        paramsMap.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        paramsMap.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        paramsMap.put("propertyVisibility", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        paramsMap.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String templateComponentRefName = "iacd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(templateComponentRefName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(paramsMap);
          } else {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, templateComponentRefName, paramsMap);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(paramsMap);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
  /**
   * Binds nothing: none of this component's parameters are filled from populate parameters here.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }
  /**
   * Returns a component for the given name with paramsMap set. It reuses an old child of the
   * current component when one exists, and otherwise creates a new instance.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> paramsMap) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    if (currentTemplateComponent != null) {
      // templateName is used both as the old-child lookup key and, below, as the child's template
      // name, so a reused instance must have been registered under that key.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // A new instance is attached to the current component as its parent; this two-argument
        // constructor does not set any parameters itself.
        templateComponent = new _IssueProperties_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component the instance has no parent and takes the default
      // "_IssueProperties" template name, whatever templateName was passed.
      templateComponent = new _IssueProperties_HtmlTemplateComponent();
    }
    // The parameters are set on every path, including reuse, so the returned component always
    // carries the caller's map.
    templateComponent.setTemplateParameters(paramsMap);
    return templateComponent;
  }
}
