/*
 * Renders the printable body of one issue as HTML and keeps a matching tree of child template
 * components for it. Both passes read the issue entity from the "issue" template parameter and the
 * Boolean "fsi" flag, which onEnter defaults to false when it is absent. renderTemplate writes the
 * wrapping divs itself and hands each section (properties, id, title, description, attachments,
 * tags, links, tabs) to a child component that is reused by name from the previous pass or newly
 * created, registered with the current component, and built in place. doBuildComponentTree makes
 * the same child choices under the same conditions without writing markup. The "fsi" flag moves
 * the properties panel between a side column and an inline spot after the title, and controls
 * whether the comments and history tabs appear.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTabs_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the print view of an issue; its constructors only differ in which of
 * action controller, parent component and parameter map they supply, passing null for the rest and
 * "PrintIssueContent" as the template name when none is given.
 */
public class PrintIssueContent_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Used when this component is nested under a parent template and receives its parameters from
   * it; no action controller is attached.
   */
  public PrintIssueContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Nested form without a parameter map; the superclass receives only parent and name.
   */
  public PrintIssueContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Top-level form driven by an action controller, with no parent component.
   */
  public PrintIssueContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  /**
   * Most general form; every other constructor reduces to one of the two superclass calls with
   * nulls in the unused slots.
   */
  public PrintIssueContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone form: no controller, no parent, and the fixed template name "PrintIssueContent".
   */
  public PrintIssueContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueContent", templateParameters);
  }
  /**
   * Standalone form with neither parameters nor controller.
   */
  public PrintIssueContent_HtmlTemplateComponent() {
    super(null, null, "PrintIssueContent");
  }
  @Override
  protected void onEnter() {
    if (this.getTemplateParameters().get("fsi") == null) {
      this.getTemplateParameters().put("fsi", false);
    }
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil using the "id" key together with this component's
    // labeled input name for "printIssueContent"; it is stored as the refresh element id before
    // any output so the same value later lands in the id attribute.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssueContent"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, nothing else is written and no
    // children are built or registered in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries this component's reference path, followed by any template parameter
    // attributes the HTML helper adds.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssueContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id passes through checkId and is then HTML-escaped before it is placed inside the
    // double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssueContent"))));
    builderContext.append("\"");
    // The class list always starts with "fsi-layout " and gets "resolved" only when the Issue
    // persistent class reports the entity resolved; for an open issue the attribute reads
    // class="fsi-layout " with the trailing space.
    builderContext.append(" class=\"fsi-layout ");
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("resolved");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here is matched by a decreaseIndent before the corresponding closing
    // tag, so the indentation of later markup depends on keeping these pairs balanced.
    builderContext.increaseIndent();
    // With "fsi" true the properties panel goes into its own column before the details; the inline
    // copy further down is skipped, because its condition is the exact opposite, so only one
    // PrintIssueProperties child is built per render.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"vertical-properties ");
      // The column goes west only when the current user's profile has propertiesOnTheLeft set and
      // the user is not a guest; a guest whose profile flag is true still gets
      // "vertical-properties-east".
      builderContext.append(((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "propertiesOnTheLeft", Boolean.class, null) && !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) ? "vertical-properties-west" : "vertical-properties-east"));
      builderContext.append("\">");
      // A fresh parameter map is built on every render, so a reused child is handed new values
      // rather than sharing the previous pass's map.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("fsi", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"));
      TemplateComponent childTemplateComponent;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintIssueProperties";
        // A child built under this name in the previous pass is reused and only its parameters are
        // replaced; otherwise a new one is created with this component as parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created detached, with no controller, parent or
        // name, and is not registered anywhere below.
        childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("PrintIssueProperties");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name lets the next pass find it again through
        // getOldChildTemplateComponent.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its markup straight into the shared builder at this point, so it lands
      // inside the column div opened above and before its closing tag.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The details column wraps the id, title, optional inline properties, description,
    // attachments, tags, links, votes and tabs, and stays open until the matching closing div near
    // the end.
    builderContext.append("<div class=\"center print-details\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent childTemplateComponent;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Unlike the properties child, whose name is the fixed string "PrintIssueProperties", this
        // child's name is derived from the "IssueId" label and the issue entity, and the same
        // derivation is used in doBuildComponentTree so lookups in both passes agree.
        String childTemplateName = ParameterUtil.getParameterString("IssueId", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("IssueId");
      // Besides the parameter map, the issue is also passed as the call parameter of the child.
      childTemplateComponent.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent childTemplateComponent;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The title child follows the same pattern under a name derived from "it" and the issue,
        // with the issue as call parameter too.
        String childTemplateName = ParameterUtil.getParameterString("it", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("it");
      childTemplateComponent.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Inline placement of the properties panel for the non-fsi layout; it receives the same
    // "issue" and "fsi" values as the side-column copy, so the child can tell which layout it is
    // in.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("fsi", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"));
      TemplateComponent childTemplateComponent;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintIssueProperties";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("PrintIssueProperties");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent childTemplateComponent;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The description child is always built, named from "IssueDescription" and the issue, and
        // takes the issue as call parameter.
        String childTemplateName = ParameterUtil.getParameterString("IssueDescription", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueDescription_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("IssueDescription");
      childTemplateComponent.setCallParam(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Attachments get a print-block wrapper only when the Issue persistent class reports any;
    // otherwise neither the wrapper nor the child appears in the output or the component tree.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-block\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // The attachments child always receives "fsi" false here, whatever this component's own
        // flag is.
        childTemplateParameters.put("fsi", (Boolean)false);
        TemplateComponent childTemplateComponent;
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "PrintAttachments";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new PrintAttachments_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new PrintAttachments_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("PrintAttachments");
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Tags follow the same rule as attachments: wrapper and child only when the issue has tags,
    // with "plain" set true for the child.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTags(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-block\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("plain", (Boolean)true);
        TemplateComponent childTemplateComponent;
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "tp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tp");
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    {
      // The link panel is built on every render with no condition, under the fixed name "lp", with
      // "FSI" false and "lightVersion" true.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("FSI", (Boolean)false);
      childTemplateParameters.put("lightVersion", (Boolean)true);
      TemplateComponent childTemplateComponent;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "lp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new LinkPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("lp");
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    // The votes block also holds the visibility line below; each part is written only when its own
    // condition holds, so the div can be empty.
    builderContext.append("<div class=\"print-votes\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The vote count is written only when it is above zero; an issue with 0 votes gets no vote
    // text at all.
    if (((int)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null) > 0)) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintIssueContent.{votes}{count}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintIssueContent.Votes", builderContext);
          builderContext.append("</span>");
        }
      }, PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null));
    }
    // The visibility line is written only when the issue has a permittedGroup; an issue with none
    // shows nothing here.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), null))) {
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintIssueContent.{visible_to}{group_name}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintIssueContent.Issue_is_visible_to", builderContext);
          builderContext.append("</span>");
        }
      }, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
    }
    // Closes the votes block opened above and restores the indentation of the details column.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // In the fsi layout the tabs child is added only when the issue has comments or a non-empty
    // history; an issue with neither gets no tabs, and in the non-fsi layout tabs never appear.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
      if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) || !(QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // The tabs child is told via "printView" true that it is rendering for print.
        childTemplateParameters.put("printView", (Boolean)true);
        TemplateComponent childTemplateComponent;
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "IssueTabs";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueTabs_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("IssueTabs");
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the details column, then the outer div; the two decreaseIndent calls undo the
    // increases made when each was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Side-column properties child for the fsi layout, mirroring the first PrintIssueProperties
    // block of renderTemplate.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
      TemplateComponent childTemplateComponent;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintIssueProperties";
        // Lookup happens before the parameter map is built; the map is then either handed to the
        // reused child or passed to a new one.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("fsi", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"));
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration under the template name is what renderTemplate later finds through
        // getOldChildTemplateComponent.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("fsi", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"));
        // Without a current component the child is made with the single-map constructor, so it
        // carries the default template name rather than the null name used in the matching branch
        // of renderTemplate.
        childTemplateComponent = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters);
      }
      // buildComponentTree recurses into the child so its own children are created in this same
      // pass.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    TemplateComponent childTemplateComponent;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The id child's name is derived from "IssueId" and the issue exactly as in renderTemplate;
      // the id child is always added, with no condition.
      String childTemplateName = ParameterUtil.getParameterString("IssueId", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent = new IssueId_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    TemplateComponent childTemplateComponent1;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Title child, always added, named from "it" and the issue as in renderTemplate.
      String childTemplateName = ParameterUtil.getParameterString("it", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent1 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent1 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // Inline properties child for the non-fsi layout; together with the block at the top of this
    // method exactly one PrintIssueProperties child is added per pass.
    if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      TemplateComponent childTemplateComponent2;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "PrintIssueProperties";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("fsi", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"));
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent2 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("fsi", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"));
        childTemplateComponent2 = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
    TemplateComponent childTemplateComponent3;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      // Description child, always added, named from "IssueDescription" and the issue.
      String childTemplateName = ParameterUtil.getParameterString("IssueDescription", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent3 = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateComponent3 = new IssueDescription_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    // Attachments child only when the issue has attachments, again with "fsi" forced to false.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      TemplateComponent childTemplateComponent4;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "PrintAttachments";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("fsi", (Boolean)false);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent4 = new PrintAttachments_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("fsi", (Boolean)false);
        childTemplateComponent4 = new PrintAttachments_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    }
    // Tags child only when the issue has tags, with "plain" true, matching the tags block of
    // renderTemplate.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTags(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      TemplateComponent childTemplateComponent5;
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        String childTemplateName = "tp";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("plain", (Boolean)true);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent5 = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("plain", (Boolean)true);
        childTemplateComponent5 = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
    }
    // Link panel child is added unconditionally under the name "lp" with the same "FSI" and
    // "lightVersion" values used when rendering.
    TemplateComponent childTemplateComponent6;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "lp";
      childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("FSI", (Boolean)false);
      childTemplateParameters.put("lightVersion", (Boolean)true);
      if (childTemplateComponent6 != null) {
        childTemplateComponent6.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent6 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("FSI", (Boolean)false);
      childTemplateParameters.put("lightVersion", (Boolean)true);
      childTemplateComponent6 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
    // Tabs child only in the fsi layout and only when the issue has comments or history, with
    // "printView" true, the same test renderTemplate applies.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
      if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) || !(QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
        TemplateComponent childTemplateComponent7;
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent7 != null) {
          String childTemplateName = "IssueTabs";
          childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("printView", (Boolean)true);
          if (childTemplateComponent7 != null) {
            childTemplateComponent7.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent7 = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
        } else {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("printView", (Boolean)true);
          childTemplateComponent7 = new IssueTabs_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
      }
    }
  }
}
