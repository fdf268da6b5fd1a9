/*
 * Renders one history entry about attachment changes as HTML. An outer wrapper holds a child
 * attachment panel for added attachments and, nested in an "inline old" block, a second panel for
 * removed ones. renderTemplate writes the markup and builds both children, while
 * doBuildComponentTree builds the same two children without markup. Children are reused across
 * renders under the names "aa" and "ar" and get fresh parameter maps each time. The callback from
 * getAttachmentDeleted is handed to the "aa" panel; it refreshes the history entry and feeds its
 * added list back into that panel.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.smartui.issueCommon.IssueHistoryItem;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads template parameters "issue" (an Entity), "change" (an IssueHistoryItem) and the callbacks
 * "attachmentUpdated" and "attachmentDeleted". "change" must be present, because both build
 * methods read fields from it.
 */
public class AttachmentChangePanel_HtmlTemplateComponent extends TemplateComponent {
  public AttachmentChangePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentChangePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentChangePanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentChangePanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone forms use the fixed template name AttachmentChangePanel, with no controller and
   * no parent.
   */
  public AttachmentChangePanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentChangePanel", templateParameters);
  }

  public AttachmentChangePanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentChangePanel");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an explicit "id" parameter if one is given, otherwise from the
    // full labeled input name of "cp". It is also registered as this component's refresh element
    // id.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cp"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written and neither child is built in
    // this pass.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=");
    builderContext.append("\"");
    // The cn attribute carries the reference path for "cp". Template-parameter attributes are
    // appended before the id and class attributes.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    // checkId gets the same fallback name as above, and its result goes through
    // HtmlStringUtil.html before entering the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cp"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("change-wrapper");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The indent depth rises here and again for the inner block. The two decreaseIndent calls at
    // the end restore it, so any markup added here must keep them paired.
    builderContext.increaseIndent();

    TemplateComponent templateComponent;
    // A new map is built on every render, and a reused child receives it whole through
    // setTemplateParameters rather than having it patched key by key.
    Map<String, Object> childTemplateParameters = new jetbrains.exodus.util.StringHashMap<Object>();
    childTemplateParameters.put("issue", (((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    // The added-attachments panel gets the change's addedAttachments, the full list, the outer
    // "attachmentUpdated" callback, and this component's own deletion callback rather than the
    // outer one. As a result, a deletion first refreshes the change here.
    childTemplateParameters.put("commentAttachments", (((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).addedAttachments));
    childTemplateParameters.put("fullList", (true));
    childTemplateParameters.put("attachmentUpdated", (((_FunctionTypes._return_P1_E0<? extends Void, ? super Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"))));
    childTemplateParameters.put("customMsg", (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.added", builderContext)));
    childTemplateParameters.put("attachmentDeleted", (((AttachmentChangePanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAttachmentDeleted()));
    templateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (templateComponent != null) {
      final String childTemplateName = "aa";
      // A child left from the previous render under the same name is kept and only given new
      // parameters, which preserves its state. Otherwise a new child is created under this parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built detached, with no controller, parent or
      // name.
      childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The name "aa" must stay in step with getAttachmentDeleted, which looks this child up by that
    // key.
    childTemplateComponent.setRefName("aa");
    templateComponent = builderContext.getCurrentTemplateComponent();
    if (templateComponent != null) {
      // The child is registered under its template name, which is the name looked up through
      // getOldChildTemplateComponent on the next render.
      templateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=");
    builderContext.append("\"");
    // The removed-attachments panel sits inside this "inline old" block, nested within the wrapper
    // rather than beside it.
    builderContext.append("inline old");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    Map<String, Object> childTemplateParameters1 = new jetbrains.exodus.util.StringHashMap<Object>();
    childTemplateParameters1.put("issue", (((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    childTemplateParameters1.put("commentAttachments", (((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).removedAttachments));
    childTemplateParameters1.put("fullList", (true));
    // The removed-attachments panel gets noAction set to true and neither callback, and it uses
    // the "deleted" message key instead of "added".
    childTemplateParameters1.put("noAction", (true));
    childTemplateParameters1.put("customMsg", (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.deleted", builderContext)));
    TemplateComponent templateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (templateComponent1 != null) {
      final String childTemplateName1 = "ar";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new AttachmentPanel_HtmlTemplateComponent(templateComponent1, childTemplateName1, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("ar");
    TemplateComponent templateComponent2 = builderContext.getCurrentTemplateComponent();
    if (templateComponent2 != null) {
      templateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // Closing tags unwind in reverse order: the inner block first, then the wrapper, each after
    // one decreaseIndent.
    builderContext.appendNewLine();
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
   * Builds the component tree without markup, creating or reusing "aa" and "ar" with parameter
   * maps that match renderTemplate's key for key. A key added to only one of the two methods
   * reaches the children along only that path.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent subComponent;
    Map<String, Object> childTemplateParameters = new jetbrains.exodus.util.StringHashMap<Object>();
    childTemplateParameters.put("issue", (((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    childTemplateParameters.put("commentAttachments", (((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).addedAttachments));
    childTemplateParameters.put("fullList", (true));
    childTemplateParameters.put("attachmentUpdated", (((_FunctionTypes._return_P1_E0<? extends Void, ? super Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"))));
    childTemplateParameters.put("customMsg", (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.added", builderContext)));
    childTemplateParameters.put("attachmentDeleted", (((AttachmentChangePanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAttachmentDeleted()));
    TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
    if (templateComponent != null) {
      final String childTemplateName = "aa";
      subComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // The reuse test is written in the opposite order from renderTemplate, but the outcome is
      // the same: an existing child gets new parameters and a missing one is created.
      if (subComponent != null) {
        subComponent.setTemplateParameters(childTemplateParameters);
      } else {
        subComponent = new AttachmentPanel_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
      }
      templateComponent.addChildTemplateComponent(subComponent.getTemplateName(), subComponent);
    } else {
      subComponent = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    // Building the child's own tree happens right after registration, so "aa" is fully built
    // before "ar" is started.
    TemplateComponent.buildComponentTree(subComponent, builderContext);
    TemplateComponent subComponent1;
    Map<String, Object> childTemplateParameters1 = new jetbrains.exodus.util.StringHashMap<Object>();
    childTemplateParameters1.put("issue", (((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    childTemplateParameters1.put("commentAttachments", (((IssueHistoryItem)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).removedAttachments));
    childTemplateParameters1.put("fullList", (true));
    childTemplateParameters1.put("noAction", (true));
    childTemplateParameters1.put("customMsg", (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachmentChangePanel.deleted", builderContext)));
    TemplateComponent templateComponent1 = builderContext.getCurrentTemplateComponent();
    if (templateComponent1 != null) {
      final String childTemplateName1 = "ar";
      subComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (subComponent1 != null) {
        subComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        subComponent1 = new AttachmentPanel_HtmlTemplateComponent(templateComponent1, childTemplateName1, childTemplateParameters1);
      }
      templateComponent1.addChildTemplateComponent(subComponent1.getTemplateName(), subComponent1);
    } else {
      subComponent1 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(subComponent1, builderContext);
  }


  /**
   * Returns a new callback on each call. It reads "change" and the "aa" child when invoked, not
   * when created, so it sees whichever child is registered at that time.
   */
  public _FunctionTypes._void_P0_E0 getAttachmentDeleted() {
    return new _FunctionTypes._void_P0_E0() {
      // The change is refreshed first, so the addedAttachments then written into the "aa" child's
      // parameter map are read after refresh(). The panel therefore shows that list on its next
      // render.
      public void invoke() {
        ((IssueHistoryItem)getTemplateParameters().get("change")).refresh();
        ((AttachmentPanel_HtmlTemplateComponent)getChildrenTemplateComponents(AttachmentChangePanel_HtmlTemplateComponent.this).get("aa")).getTemplateParameters().put("commentAttachments", (((IssueHistoryItem)getTemplateParameters().get("change")).addedAttachments));
        // The outer "attachmentDeleted" parameter is optional. When it is absent only the local
        // refresh happens; when present it is invoked last, so outer listeners see the refreshed
        // change.
        if (((_FunctionTypes._void_P0_E0)getTemplateParameters().get("attachmentDeleted")) != null) {
          ((_FunctionTypes._void_P0_E0)getTemplateParameters().get("attachmentDeleted")).invoke();
        }
      }
    };
  }

}
