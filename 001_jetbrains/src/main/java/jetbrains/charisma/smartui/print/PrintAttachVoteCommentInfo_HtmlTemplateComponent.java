/*
 * Renders the print-view icon strip for one issue: a div holding an attachment-icon child, a vote
 * count when the issue has more than zero votes, and a read-only comments toggler when the issue
 * has comments and a "propertyVisibility" parameter is present. renderTemplate writes the HTML and
 * builds each child in place, while doBuildComponentTree creates and registers the same children
 * without writing output. Both passes read "issue" and "propertyVisibility" from the current
 * template component on the builder context, not from rootMap. Both reuse an earlier child of the
 * same name through getOldChildTemplateComponent before creating a new one. Both test the same
 * toggler condition, so the two passes produce matching child sets.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.issueDetailLevel.IssueCommentsToggler_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintAttachVoteCommentInfo_HtmlTemplateComponent extends TemplateComponent {
  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // No action controller is passed, so actions are handled by whatever the parent component
    // provides.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name, the component registers under the template name
   * "PrintAttachVoteCommentInfo".
   */
  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintAttachVoteCommentInfo", templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent() {
    super(null, null, "PrintAttachVoteCommentInfo");
  }

  /**
   * Output order is fixed: attachment icon, then votes, then the comments toggler, all nested one
   * indent level inside the print-details__icons div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"print-details__icons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    TemplateComponent currentTemplateComponent = null;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The child receives only the issue entity and nothing else from this component's parameters.
    childTemplateParameters.put("issue", (Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintAttachmentIcon";
      // An existing child named "PrintAttachmentIcon" from an earlier render is kept and given
      // fresh parameters, so its state survives re-rendering.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is nothing to attach to, so the child is created detached,
      // with no controller, parent or name.
      childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("PrintAttachmentIcon");
    TemplateComponent iconAddParent = builderContext.getCurrentTemplateComponent();
    if (iconAddParent != null) {
      // Registering the child under its template name lets the next render pass find it again
      // through getOldChildTemplateComponent.
      iconAddParent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building here writes the child's markup into the same context, so the icon appears inside
    // the open div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The vote count is read with a null default and unboxed for the comparison; for example, 3
    // votes emits the like icon followed by "3", and 0 votes emits nothing.
    if (PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null) > 0) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"font-icon icon-like-2\"></span><span class=\"votes\">");
      // The count is escaped through HtmlStringUtil.html before it is appended, like the other
      // dynamic values.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "votes", Integer.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // The toggler is shown only when both hold: the issue has comments, and a
    // PropertyVisibilityDTO was supplied to this component.
    if ((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) && (((PropertyVisibilityDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) != null) {
      currentTemplateComponent = null;
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      Map<String, Object> togglerTemplateParameters = new StringHashMap();
      togglerTemplateParameters.put("issue", (Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      togglerTemplateParameters.put("propertyVisibility", (PropertyVisibilityDTO) ((PropertyVisibilityDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
      // readOnlyMode is always true here, so the toggler renders for print without interactive
      // behaviour.
      togglerTemplateParameters.put("readOnlyMode", true);
      TemplateComponent togglerComponent = null;
      if (currentTemplateComponent != null) {
        // The toggler is stored under the short name "t", which must match the lookup key used
        // when it is found again and the name used in doBuildComponentTree.
        String childTemplateName = "t";
        togglerComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (togglerComponent == null) {
          togglerComponent = new IssueCommentsToggler_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, togglerTemplateParameters);
        } else {
          togglerComponent.setTemplateParameters(togglerTemplateParameters);
        }
      } else {
        togglerComponent = new IssueCommentsToggler_HtmlTemplateComponent(null, null, null, togglerTemplateParameters);
      }
      togglerComponent.setRefName("t");
      TemplateComponent togglerAddParent = builderContext.getCurrentTemplateComponent();
      if (togglerAddParent != null) {
        togglerAddParent.addChildTemplateComponent(togglerComponent.getTemplateName(), togglerComponent);
      }
      TemplateComponent.buildTemplateComponent(togglerComponent, builderContext);
    }
    // Restores the indent raised after the opening div, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without producing output, so the reuse-by-name in
   * later renders finds these children.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent currentTemplateComponent = null;
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintAttachmentIcon";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike renderTemplate, the child is always attached to the current component whenever one
      // exists, whether it was reused or newly created.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // This is the same condition as in renderTemplate; if the two differ, the tree and the
    // rendered output would disagree about whether a toggler exists.
    if ((((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) && (((PropertyVisibilityDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) != null) {
      currentTemplateComponent = null;
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      Map<String, Object> togglerTemplateParameters = new StringHashMap();
      togglerTemplateParameters.put("issue", (Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      togglerTemplateParameters.put("propertyVisibility", (PropertyVisibilityDTO) ((PropertyVisibilityDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")));
      togglerTemplateParameters.put("readOnlyMode", true);
      TemplateComponent togglerComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "t";
        togglerComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (togglerComponent != null) {
          togglerComponent.setTemplateParameters(togglerTemplateParameters);
        } else {
          togglerComponent = new IssueCommentsToggler_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, togglerTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(togglerComponent.getTemplateName(), togglerComponent);
      } else {
        // Without a current component, the toggler is created from its parameters alone and is not
        // attached to any parent.
        togglerComponent = new IssueCommentsToggler_HtmlTemplateComponent(togglerTemplateParameters);
      }
      TemplateComponent.buildComponentTree(togglerComponent, builderContext);
    }
  }
}
