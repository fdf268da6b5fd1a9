/*
 * Renders part of an issue detail view: a comment-toggle block shown only when the COMMENTED_BY
 * field is visible, an IssuePermittedGroup child that is always present, and, only when the issue
 * has attachments, a link plus a popup panel holding a ThumbnailPreviewList child. Each child gets
 * a new parameter map copied from this component's "issue", "propertyVisibility",
 * "commentsExpanded" and "issueChange" parameters. doBuildComponentTree and renderTemplate run the
 * same visibility and attachment tests, so the component tree and the emitted HTML hold the same
 * children, and a child from the previous build is reused by name when one exists. showPopup,
 * reached through the "methodCall_showPopup" event, depends on the "tpl" child those passes
 * register.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentsTitle2_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.PredefinedField;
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

public class IssueAttachmentCommentsDate_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that lack an action controller or a parent pass null for it. The two that take no
   * template name use the fixed name "IssueAttachmentCommentsDate", which getTemplateComponent
   * also relies on when no current component exists.
   */
  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentCommentsDate", templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentCommentsDate");
  }

  /**
   * The event path is built from "methodCall_showPopup" by getEventPath, and the handler calls
   * showPopup on this enclosing instance rather than on a copy.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showPopup")) {
      public void handle() {
        IssueAttachmentCommentsDate_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  /**
   * showPopup compares this executor's thread session with its own session to decide whether it
   * must open and close a transaction itself, so the executor must exist before any event is
   * handled.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Defaults are written only when a key is missing, so a value the caller passed, such as true,
   * survives. Without the "commentsExpanded" default, renderTemplate and doBuildComponentTree
   * would pass null instead of false to the CommentsTitle2 child.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("descriptionExpanded") == null) {
      this.getTemplateParameters().put("descriptionExpanded", false);
    }

    if (this.getTemplateParameters().get("commentsExpanded") == null) {
      this.getTemplateParameters().put("commentsExpanded", false);
    }

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The result depends on the "propertyVisibility" entity. doBuildComponentTree repeats this
    // exact test, and the two must stay in step or the rendered HTML and the built component tree
    // would disagree about the "ct" child.
    if (PredefinedField.COMMENTED_BY.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"commWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // No newline follows this opening tag, so the child's output starts on the same line and
      // "</div>" closes right after it. The three increaseIndent calls above are matched by the
      // three decreaseIndent calls below.
      builderContext.append("<div class=\"toggleComments\">");
      // A new map per child keeps the child's parameters apart from this component's own map.
      // "isAttribute" is always true here, and the other values are passed through unchanged,
      // including null when the key is absent.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("isAttribute", true);
      childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // When a current component exists, the child from the previous build named "ct" is reused
      // and only its parameters are replaced; otherwise a new one is created under this parent.
      // With no current component, a parent-less instance with the default constructor is used
      // instead.
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("ct");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its own template name. For a new instance created in the
        // branch above, that name is "ct", the same name getOldChildTemplateComponent looks up on
        // the next pass.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // The child writes into the same builder context, so its HTML lands inside the
      // toggleComments div opened above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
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
    }

    // This child is built whatever the visibility and attachment state, and it receives only the
    // "issue" parameter.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "IssuePermittedGroup";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new IssuePermittedGroup_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent2 = new IssuePermittedGroup_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters1);
    }

    childTemplateComponent2.setRefName("IssuePermittedGroup");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }

    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // The issue entity is resolved to its IssueImpl persistent class through the "Issue" name and
    // then asked about the same entity. When it has no attachments, neither the link, the popup
    // nor the "tpl" child is produced, and the "tpl" entry showPopup reads is therefore absent.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // The cn attribute carries the ref path for "previewAttachedFiles", and the id is the full
      // labeled input name passed through checkId and HTML-escaped. With href
      // "javascript:void(0)", clicking the link does not navigate.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"attachment\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The popup's id comes from "attachedFilesPopup", the same name showPopup passes to
      // getWidget, so renaming one without the other breaks the lookup. The classes "jt-panel
      // popupComponent" are written verbatim.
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
      // Only "issue" is passed on. The child is named "tpl" here and in doBuildComponentTree, and
      // showPopup looks it up under that name.
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "tpl";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent3 = new ThumbnailPreviewList_HtmlTemplateComponent();
        childTemplateComponent3.setTemplateParameters(childTemplateParameters2);
      }

      childTemplateComponent3.setRefName("tpl");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }

      new AbstractWrapper(childTemplateComponent3) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The thumbnail list renders inside the jt-panel-content div, which is closed right after it
      // together with the outer popup div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

  }

  /**
   * Mirrors renderTemplate without emitting HTML, using the same visibility and attachment
   * conditions and the same child names "ct", "IssuePermittedGroup" and "tpl". With no current
   * component, each child is created through its map-taking constructor instead of receiving
   * parameters afterwards.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (PredefinedField.COMMENTED_BY.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("isAttribute", true);
      childTemplateParameters.put("commentsExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        // Registration happens only when a parent exists. A parent-less child is built in
        // isolation and is not reachable through getChildrenTemplateComponents.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentsTitle2_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "IssuePermittedGroup";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new IssuePermittedGroup_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }

      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new IssuePermittedGroup_HtmlTemplateComponent(childTemplateParameters1);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // Same attachment test as renderTemplate. If a tree built here lacks "tpl", a later render
    // also lacks the popup markup.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "tpl";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }

        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters2);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }

  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Runs the popup response inside a transaction. When the thread already holds the executor's own
   * session, that session is used as is. Otherwise prolog opens one, start begins it and epilog in
   * the finally block closes it.
   */
  public void showPopup() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Both checks are needed. A thread session that belongs to another session, or none at all,
    // makes this call open its own transaction through prolog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if (useExec) {
        exec.start();
      }

      // The "tpl" child registered during the build is fetched from this component's children, and
      // a command response carrying HtmlTemplate.load of that child is added, reloading its
      // content.
      Widget.addCommandResponseSafe((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl"), HtmlTemplate.load((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl")));
      // The widget is looked up twice under the name ParameterUtil gives for "attachedFilesPopup":
      // once as the response target and once for its id, which is passed to
      // HtmlPopupComponent.show.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(this.getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction this call opened, and it runs even after
      // DoNothingException has been thrown from the catch block.
      if (useExec) {
        exec.epilog(tran);
      }

    }

  }

  /**
   * Reuses the previous build's child under templateName when a current component exists, and
   * otherwise creates one. Parameters are set on every path, so a reused instance has its whole
   * map replaced. With no current component, the templateName argument is ignored and the instance
   * keeps the default name "IssueAttachmentCommentsDate".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent result;
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new IssueAttachmentCommentsDate_HtmlTemplateComponent();
    }

    result.setTemplateParameters(templateParameters);
    return result;
  }
}
