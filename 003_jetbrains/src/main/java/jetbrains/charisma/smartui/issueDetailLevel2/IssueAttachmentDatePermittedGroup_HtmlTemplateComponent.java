/*
 * Renders an issue's attachment indicator and its last-update time as HTML text through a
 * TBuilderContext. When IssueImpl.hasAttachments reports attachments on the "issue" entity,
 * renderTemplate emits a link and a popup div that holds a ThumbnailPreviewList child under the
 * name "tpl". doBuildComponentTree builds the same child without markup, so the component tree
 * matches what was rendered. The "methodCall_showPopup" event runs showPopup, which reloads that
 * child's HTML and shows the "attachedFilesPopup" widget. The "descriptionExpanded" parameter,
 * which onEnter defaults to false, chooses which date format the trailing span shows.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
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

public class IssueAttachmentDatePermittedGroup_HtmlTemplateComponent extends TemplateComponent {

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name falls back to
   * "IssueAttachmentDatePermittedGroup".
   */
  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentDatePermittedGroup", templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentDatePermittedGroup");
  }

  /**
   * Registers one handler, keyed by the event path "methodCall_showPopup". Its handle() calls
   * showPopup on the enclosing instance.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showPopup")) {
      public void handle() {
        IssueAttachmentDatePermittedGroup_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  /**
   * showPopup compares this executor's session with the thread's session to decide whether it must
   * open a transaction of its own.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  /**
   * The default is needed because renderTemplate unboxes this value with a (Boolean) cast. A
   * missing entry would make that unboxing throw a NullPointerException.
   */
  @Override
  protected void onEnter() {
    if (this.getTemplateParameters().get("descriptionExpanded") == null) {
      this.getTemplateParameters().put("descriptionExpanded", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The popup markup and its child component exist only when the issue has attachments.
    // Otherwise only the update span below is written. doBuildComponentTree repeats this exact
    // test, so the two stay consistent.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
      builderContext.append("\"");
      builderContext.append(" class=\"attachment\"");
      // A javascript:void(0) href keeps the browser from following the link when it is clicked.
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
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
      // The child receives only the issue entity. A reused child's old parameters are replaced by
      // this map, not merged with it.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tpl";
        // A child named "tpl" left over from an earlier render is reused with fresh parameters. If
        // there is none, a new one is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created standalone, and its parameters are set
        // after construction.
        childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // "tpl" is the key that showPopup later looks up through getChildrenTemplateComponents.
      childTemplateComponent.setRefName("tpl");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper is built around the child and is not stored. Its shouldRenderUnWrapped always
      // returns false.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The child's markup is written into the same builder, inside the jt-panel-content div,
      // before the two closing div tags.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The span is emitted whether or not there are attachments. Its title joins the updater's name
    // with the "updated" time in the humanDateTime format.
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" title=\"");
    builderContext.append("Recently updated by ");
    // The name is read from the issue's to-one "updatedBy" link as its "fullName" String, and it
    // is HTML-escaped before it is appended.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"), "fullName", String.class, null)));
    builderContext.append(" at ");
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When the flag is true, the "updated" Long is printed with humanDate and followed by a space.
    // When it is false, the gmailLike format is used instead.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null)));
      builderContext.append(" ");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("gmailLike"), null, null)));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the "tpl" child under the same attachment condition as renderTemplate, but writes no
   * markup. A reused child gets new parameters, and a new one is created under the current
   * component. In either case the child is registered with the current component, and its own
   * subtree is then built. With no current component, the child is constructed directly with its
   * parameters and is not registered anywhere.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tpl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Runs inside the caller's transaction when the thread already holds the executor's session.
   * Otherwise prolog opens a session and start is called on it, and epilog in the finally block
   * always closes it. useExec records which of these paths was taken, so that only a session
   * opened here is closed here.
   */
  public void showPopup() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Two command responses are queued in this order. The first carries the freshly loaded HTML
      // of the "tpl" child. The second shows the "attachedFilesPopup" widget, looked up by the id
      // read from the "attachedFilesPopup" parameter.
      Widget.addCommandResponseSafe(((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load(((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl"))));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(this.getWidget(ParameterUtil.<String>getParameterString("attachedFilesPopup")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * When a current component exists, an earlier child named templateName is reused, and a new
   * child is created only if none is found. With no current component, a standalone instance with
   * the default name is made. In every case the given parameters replace the result's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new IssueAttachmentDatePermittedGroup_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
