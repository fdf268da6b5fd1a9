/*
 * Builds the HTML for one issue's attachment list, showing only the attachments the current user
 * may see. doBeforeRender filters the issue's attachments through the permission check and stores
 * the results in the template variables map. It stores either the single attachment and its
 * preview template, or the newest "shown" attachments taken from getAttachmentList. renderTemplate
 * writes the wrapper div, the notices and one child component per attachment. doBuildComponentTree
 * repeats the same branching to build the child component tree without writing output.
 * getAttachmentList reads "allowedAttachments", "allowed" and "shown", so those must be stored
 * before it runs; "shown" is only stored by onEnter.
 */
package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "ThumbnailPreviewList" whose input is the "issue" template parameter,
 * an Entity of persistent class "Issue".
 */
public class ThumbnailPreviewList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor passes null to the superclass for any controller or parent it is not given;
   * the constructors that take no name use the fixed template name "ThumbnailPreviewList".
   */
  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ThumbnailPreviewList", templateParameters);
  }

  public ThumbnailPreviewList_HtmlTemplateComponent() {
    super(null, null, "ThumbnailPreviewList");
  }

  /**
   * Registers a handler on the event path "methodCall_getAttachmentList" that calls
   * getAttachmentList and discards the returned list.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getAttachmentList")) {
      public void handle() {
        getAttachmentList();
      }
    });
  }

  /**
   * getAttachmentList uses this executor either to join the thread's current session or to open
   * and close its own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Fills the template variables that renderTemplate and doBuildComponentTree read, so it must run
   * before either of them.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    // The issue's attachments after applyPermissions; every later count and list is taken from
    // this filtered set.
    getTemplateVariables().put("allowedAttachments", IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue"))));
    if (!((Boolean) QueryOperations.isEmpty((Iterable) getTemplateVariables().get("allowedAttachments")))) {
      // The "allowed" count is stored before getAttachmentList is called below, because that
      // method reads it to decide how many entries to skip.
      getTemplateVariables().put("allowed", QueryOperations.getSize((Iterable) getTemplateVariables().get("allowedAttachments")));
      // With exactly one visible attachment its preview template is looked up, so the render step
      // can choose between a preview child and a plain attachment row.
      if (((Integer) getTemplateVariables().get("allowed")) == 1) {
        Entity a = ((Entity) QueryOperations.getFirst((Iterable) getTemplateVariables().get("allowedAttachments")));
        getTemplateVariables().put("singleAttachment", a);
        getTemplateVariables().put("previewTemplate", FilePreviewFactory.getPreviewForFile(a));
      } else {
        // With two or more visible attachments only the list from getAttachmentList is kept, so
        // "singleAttachment" and "previewTemplate" stay unset on this path.
        getTemplateVariables().put("visibleAttachments", getAttachmentList());
      }
    } else {
      // Storing 0 keeps every Integer comparison in renderTemplate and doBuildComponentTree
      // working on a value rather than a missing entry.
      getTemplateVariables().put("allowed", 0);
    }
    // Number of attachments hidden by permissions: the unfiltered count minus the allowed count;
    // for example 5 attachments with 3 allowed gives 2.
    getTemplateVariables().put("securedAttachmentsSize", QueryOperations.getSize(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue"))) - ((Integer) getTemplateVariables().get("allowed")));
  }

  protected void onEnter() {
    // The limit on how many attachments are listed; doBeforeRender, getAttachmentList and
    // renderTemplate all compare "allowed" against it.
    getTemplateVariables().put("shown", 3);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id combines the labeled input name "previewList" with the issue, so each issue's
    // list has its own refresh target.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewList"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method returns before writing any markup.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries the component's ref path, and "p0" carries the issue converted to
    // a string by the typeConvertManager bean and HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewList"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewList"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The hidden-attachments notice appears only when some attachments are hidden and the list is
    // not cut down. For example, with 2 allowed, a limit of 3 and 1 hidden, it writes "1", a
    // space, the pluralised word "attachment" and then "more you don't have access to."
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("securedAttachmentsSize")) > 0 && ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowed")) <= ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("shown"))) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("securedAttachmentsSize")));
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(PluralUtil.format("%2$s", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("securedAttachmentsSize")), "attachment")));
      builderContext.append(" more you don&#39;t have access to.");
      builderContext.appendNewLine();
    }
    // When more attachments are allowed than the limit, this writes a bold note and a link to the
    // Issue page. For example, with 5 allowed and a limit of 3 it writes "Last 3 attachments are
    // shown." followed by "Click to see all 5 attachments".
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowed")) > ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("shown"))) {
      builderContext.appendIndent();
      builderContext.append("<b>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Last ");
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("shown")));
      builderContext.append(" attachments are shown.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The link target is the "Issue" template URI, with the issue id passed as the "issueId"
      // query parameter and converted by the typeConvertManager.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">Click to see all ");
      // The total in the link text is recounted from "allowedAttachments"; this matches the stored
      // "allowed" value because both come from the same filtered set.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments")))));
      builderContext.append(" attachments</a>.");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br class=\"clr\"/>");
      builderContext.appendNewLine();
    }
    // These branches must match the ones in doBeforeRender, because each branch reads only the
    // variables that doBeforeRender stored for that case.
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowed")) > 0) {
      if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowed")) == 1) {
        // A single attachment that has a preview is rendered through a Preview child named "p". A
        // child with that name left from an earlier pass is reused with the new parameters;
        // otherwise a new one is created under this component.
        if (((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")).hasPreview()) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("template", ((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")));
          childTemplateParameters.put("attachment", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleAttachment")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "p";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Preview_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("p");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // The child is registered with the current component under its template name before it
            // is built, so a later pass can find it through getOldChildTemplateComponent.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("a", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleAttachment")));
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowPreview", false);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "at";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("at");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
      } else {
        // Each visible attachment gets its own Attachment child. The name built from "at" and the
        // attachment keeps each one separate for reuse, while all of them share the ref name "at"
        // and carry the attachment as call parameter.
        for (Entity a : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("visibleAttachments"))) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("a", a);
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowPreview", false);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("at", new Object[]{a});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("at");
          childTemplateComponent.setCallParam(a);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
      }
    }
    // Closes the wrapper div at the indent level it was opened with, followed by an empty line.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children under the same names as renderTemplate, but does not write any
   * output. Any change to the branching or child parameters in renderTemplate has to be repeated
   * here, or the built tree and the rendered markup will stop matching. Without a current
   * component, the children are created with the constructors that take parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowed")) > 0) {
      if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowed")) == 1) {
        if (((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")).hasPreview()) {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("template", ((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")));
          childTemplateParameters.put("attachment", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleAttachment")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "p";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // The child is attached to the current component here directly, and this covers both a
            // reused child and a new one.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Preview_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        } else {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("a", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleAttachment")));
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowPreview", false);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "at";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      } else {
        // Each child name is derived from its attachment, as in renderTemplate, so the same
        // instance is found again on the next pass.
        for (Entity a : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("visibleAttachments"))) {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("a", a);
          childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("allowPreview", false);
          childTemplateParameters.put("noActions", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("at", new Object[]{a});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Attachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Attachment_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * This template has no inputs to bind, so the method is left empty.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  // Allowed attachments sorted by creation time, limited to the last "shown" ones.
  private Iterable<Entity> getAttachmentList() {
    // If the thread already holds this executor's session, the query runs inside it. Otherwise
    // prolog opens a session and start begins the work, and only in that case does the finally
    // block call epilog.
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useExecutor;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      txSession = txExecutor.prolog();
      useExecutor = true;
    }

    try {
      if (useExecutor) {
        txExecutor.start();
      }

      // Sorts the allowed attachments by their "created" value, which is read as a Long.
      Iterable<Entity> ia = SortOperations.sort("IssueAttachment", "created", ((Iterable<Entity>) getTemplateVariables().get("allowedAttachments")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (Long) PrimitiveAssociationSemantics.get(it, "created", null);
        }
      }), true);
      // When more are allowed than the limit, the method skips allowed minus shown entries. For
      // example, with 5 allowed and a limit of 3 it drops the first 2 in sorted order and returns
      // the other 3; otherwise it returns the whole sorted list.
      return ((Integer) getTemplateVariables().get("allowed")) > ((Integer) getTemplateVariables().get("shown")) ? QueryOperations.skip(ia, ((Integer) getTemplateVariables().get("allowed")) - (Integer) getTemplateVariables().get("shown")) : ia;
    } catch (Throwable ex) {
      // With its own session, the executor handles the exception and then a DoNothingException is
      // thrown. Inside an existing session, a runtime exception is rethrown as it is and any other
      // Throwable is wrapped in a RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Static factory that reuses a child of the current component with the same name from an earlier
   * pass, or creates a new one. In every case the given parameters are applied before it returns.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a current component, a new parentless instance with the default template name is
      // created, and the templateName argument is not used.
      templateComponent = new ThumbnailPreviewList_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
