/*
 * Renders the detail block for the issue held in the "issue" template parameter. It shows a
 * permitted-group child component and, only when that issue has attachments, an attachment link
 * and a popup panel holding a thumbnail preview list. renderTemplate writes the HTML and builds
 * the children as it goes, while doBuildComponentTree builds the same children without writing
 * output; both ask the builder context for an earlier child by name before creating one. The
 * "showPopup" event reaches showPopup, which looks up the "tpl" child to reload its HTML and then
 * opens the popup widget, inside the executor set by createExecutor.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachmentAndPermittedGroup_HtmlTemplateComponent extends TemplateComponent   {
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no controller or parent, the template name falls back to
   * "IssueAttachmentAndPermittedGroup"; the no-argument constructor below does the same but leaves
   * parameters to be set later.
   */
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentAndPermittedGroup", templateParameters);
  }
  public IssueAttachmentAndPermittedGroup_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentAndPermittedGroup");
  }

  /**
   * Client calls sent to the "methodCall_showPopup" event path are routed to showPopup on this
   * same instance.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
      public void handle() {
        IssueAttachmentAndPermittedGroup_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  /**
   * showPopup reads this executor field, so it must be set before a popup event is handled.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Only fills a missing "descriptionExpanded" entry; a value the caller supplied, including
   * false, is left as it is.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded",  false);
    }
  }

  /**
   * Output order is the permitted-group child first, then the attachment link and popup when
   * attachments exist, then a trailing blank line.
   */
  protected void renderTemplate(Map<String, Object> rootMap_31a6eez_a0, TBuilderContext builderContext) {
    // The child sees only the issue entity, the same object found under this component's own
    // "issue" parameter.
    Map<String, Object> childTemplateParameters_31a6eez_a0a = new StringHashMap<Object>();
    childTemplateParameters_31a6eez_a0a.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));;

    // With a current component, an earlier child named "IssuePermittedGroup" is reused and given
    // fresh parameters, or a new one is made under that parent; with no current component, a
    // parentless instance is created and given the parameters afterwards.
    TemplateComponent child_31a6eez_c0b = null, currentParentTemplateComponent_31a6eez_c0b = builderContext.getCurrentTemplateComponent();
    if (currentParentTemplateComponent_31a6eez_c0b != null) {
      String currentParentTemplateName_31a6eez_c0b = "IssuePermittedGroup";
      child_31a6eez_c0b = builderContext.getOldChildTemplateComponent(currentParentTemplateName_31a6eez_c0b);
      if (child_31a6eez_c0b == null) {
        child_31a6eez_c0b = new jetbrains.charisma.smartui.issueDetailLevel2.IssuePermittedGroup_HtmlTemplateComponent(currentParentTemplateComponent_31a6eez_c0b, currentParentTemplateName_31a6eez_c0b, childTemplateParameters_31a6eez_a0a);
      } else {
        child_31a6eez_c0b.setTemplateParameters(childTemplateParameters_31a6eez_a0a);
      }
    } else {
      child_31a6eez_c0b = new jetbrains.charisma.smartui.issueDetailLevel2.IssuePermittedGroup_HtmlTemplateComponent();
      child_31a6eez_c0b.setTemplateParameters(childTemplateParameters_31a6eez_a0a);
    }
    child_31a6eez_c0b.setRefName("IssuePermittedGroup");
    TemplateComponent currentTemplateComponent_31a6eez_c0b = builderContext.getCurrentTemplateComponent();
    // Adding the child under its template name is what lets a later getOldChildTemplateComponent
    // call with the same name return it.
    if (currentTemplateComponent_31a6eez_c0b != null)
      currentTemplateComponent_31a6eez_c0b.addChildTemplateComponent(child_31a6eez_c0b.getTemplateName(), child_31a6eez_c0b);
    // Renders the child's HTML into the builder context here, ahead of the attachment markup.
    TemplateComponent.buildTemplateComponent(child_31a6eez_c0b, builderContext);


    // doBuildComponentTree tests the same hasAttachments condition, so the built component tree
    // and the written markup contain the same children; when it is false, neither the link nor the
    // "tpl" child exists.
    if (((jetbrains.charisma.persistent.IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // The anchor's cn attribute carries the ref path of "previewAttachedFiles", and its id is
      // the checked full input name for that label, HTML-escaped before output.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"attachment\"");
      // javascript:void(0) keeps a click from navigating away, and the anchor's only content is a
      // single &nbsp;.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      // Each increaseIndent here is matched by a decreaseIndent, so the indentation of the markup
      // after the anchor is unchanged.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // showPopup asks for a widget by the same "attachedFilesPopup" name to find and show this
      // div.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      // Built the same way as the permitted-group child, but registered under "tpl", the name
      // showPopup later uses to find it.
      Map<String, Object> childTemplateParameters_31a6eez_b0b = new StringHashMap<Object>();
      childTemplateParameters_31a6eez_b0b.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));;

      TemplateComponent child_31a6eez_b1b = null, currentParentTemplateComponent_31a6eez_b1b = builderContext.getCurrentTemplateComponent();
      if (currentParentTemplateComponent_31a6eez_b1b != null) {
        String currentParentTemplateName_31a6eez_b1b = "tpl";
        child_31a6eez_b1b = builderContext.getOldChildTemplateComponent(currentParentTemplateName_31a6eez_b1b);
        if (child_31a6eez_b1b == null) {
          child_31a6eez_b1b = new jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent(currentParentTemplateComponent_31a6eez_b1b, currentParentTemplateName_31a6eez_b1b, childTemplateParameters_31a6eez_b0b);
        } else {
          child_31a6eez_b1b.setTemplateParameters(childTemplateParameters_31a6eez_b0b);
        }
      } else {
        child_31a6eez_b1b = new jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent();
        child_31a6eez_b1b.setTemplateParameters(childTemplateParameters_31a6eez_b0b);
      }
      child_31a6eez_b1b.setRefName("tpl");
      TemplateComponent currentTemplateComponent_31a6eez_b1b = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_31a6eez_b1b != null)
        currentTemplateComponent_31a6eez_b1b.addChildTemplateComponent(child_31a6eez_b1b.getTemplateName(), child_31a6eez_b1b);
      new AbstractWrapper(child_31a6eez_b1b) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The thumbnail list is rendered inside the jt-panel-content div opened just above.
      TemplateComponent.buildTemplateComponent(child_31a6eez_b1b, builderContext);
      // The inner div is closed right after the child output; the indent is lowered only before
      // the outer div is closed.
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Runs whether or not attachments exist, so output always ends with an indented empty line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate without writing HTML. In the parent branch the child is added to that
   * parent directly, and the parentless branch uses the map constructor, so the default template
   * name applies.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap_31a6eez_a0, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters_31a6eez_a0a = new StringHashMap<Object>();
    childTemplateParameters_31a6eez_a0a.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));;

    TemplateComponent child_31a6eez_c0b = null, currentParentTemplateComponent_31a6eez_c0b = builderContext.getCurrentTemplateComponent();
    if (currentParentTemplateComponent_31a6eez_c0b != null) {
      String currentParentTemplateName_31a6eez_c0b = "IssuePermittedGroup";
      child_31a6eez_c0b = builderContext.getOldChildTemplateComponent(currentParentTemplateName_31a6eez_c0b);
      if (child_31a6eez_c0b != null) {
        child_31a6eez_c0b.setTemplateParameters(childTemplateParameters_31a6eez_a0a);
      } else {
        child_31a6eez_c0b = new jetbrains.charisma.smartui.issueDetailLevel2.IssuePermittedGroup_HtmlTemplateComponent(currentParentTemplateComponent_31a6eez_c0b, currentParentTemplateName_31a6eez_c0b, childTemplateParameters_31a6eez_a0a);
      }
      currentParentTemplateComponent_31a6eez_c0b.addChildTemplateComponent(child_31a6eez_c0b.getTemplateName(), child_31a6eez_c0b);
    } else {
      child_31a6eez_c0b = new jetbrains.charisma.smartui.issueDetailLevel2.IssuePermittedGroup_HtmlTemplateComponent(childTemplateParameters_31a6eez_a0a);
    }
    // buildComponentTree recurses into the child so that its own subtree is also built.
    TemplateComponent.buildComponentTree(child_31a6eez_c0b, builderContext);


    // Same condition as renderTemplate, so the "tpl" child exists in the tree only when the popup
    // markup is rendered.
    if (((jetbrains.charisma.persistent.IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      Map<String, Object> childTemplateParameters_31a6eez_b0b = new StringHashMap<Object>();
      childTemplateParameters_31a6eez_b0b.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));;

      TemplateComponent child_31a6eez_b1b = null, currentParentTemplateComponent_31a6eez_b1b = builderContext.getCurrentTemplateComponent();
      if (currentParentTemplateComponent_31a6eez_b1b != null) {
        String currentParentTemplateName_31a6eez_b1b = "tpl";
        child_31a6eez_b1b = builderContext.getOldChildTemplateComponent(currentParentTemplateName_31a6eez_b1b);
        if (child_31a6eez_b1b != null) {
          child_31a6eez_b1b.setTemplateParameters(childTemplateParameters_31a6eez_b0b);
        } else {
          child_31a6eez_b1b = new jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent(currentParentTemplateComponent_31a6eez_b1b, currentParentTemplateName_31a6eez_b1b, childTemplateParameters_31a6eez_b0b);
        }
        currentParentTemplateComponent_31a6eez_b1b.addChildTemplateComponent(child_31a6eez_b1b.getTemplateName(), child_31a6eez_b1b);
      } else {
        child_31a6eez_b1b = new jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters_31a6eez_b0b);
      }
      TemplateComponent.buildComponentTree(child_31a6eez_b1b, builderContext);

    }

  }

  protected void doPopulateBindings(Map<String, Object> rootMap_31a6eez_a0, PopulateParameters populateParameters) {
  }

  /**
   * Must run after a render or tree build that had attachments, because it reads the "tpl" child
   * and the "attachedFilesPopup" widget.
   */
  public void showPopup() {
  ITransactionExecutor exec = executor;
  TransientStoreSession tran = exec.getThreadSession();
  // A new transaction is opened only when the thread has no session or has one that differs from
  // the executor's; otherwise the work joins the current session.
  boolean useExec = tran==null || tran != exec.getSession();
  if (useExec) tran = exec.prolog();
  try {
    if (useExec) exec.start();
    // Adds the reloaded HTML of the thumbnail list as a command response before the response that
    // shows the popup, so the panel content is refreshed before it appears.
    Widget.addCommandResponseSafe((ThumbnailPreviewList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("tpl"), HtmlTemplate.load((ThumbnailPreviewList_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("tpl")));

    // The popup is shown by the widget id resolved from the "attachedFilesPopup" name.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
  } catch (Throwable ex) {
    // In its own transaction, the error is passed to the executor and replaced by
    // DoNothingException; in a joined session, it is rethrown, with checked throwables wrapped in
    // RuntimeException.
    if (useExec) {exec.handleException(ex);throw new DoNothingException();}
    else if (ex instanceof RuntimeException) {throw(RuntimeException)ex;} else throw new RuntimeException(ex);
  } finally {
    // epilog runs only when prolog did, closing the transaction this call opened.
    if (useExec) exec.epilog(tran);
  }
  }

  /**
   * Reuses the earlier child stored under refName when a current component exists, otherwise
   * creates one with refName as its template name. With no current component, a default-named
   * instance is created. Every path then replaces the parameters with the given map, including
   * those of a reused child.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String refName, Map<String, Object> templateParameters) {
    TemplateComponent component, currentParentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(currentParentTemplateComponent != null){
      component = builderContext.getOldChildTemplateComponent(refName);
      if(component == null){
        component = new IssueAttachmentAndPermittedGroup_HtmlTemplateComponent(currentParentTemplateComponent, refName);
      }
    }else{
      component = new IssueAttachmentAndPermittedGroup_HtmlTemplateComponent();
    }
    component.setTemplateParameters(templateParameters);
    return component;
  }

}
