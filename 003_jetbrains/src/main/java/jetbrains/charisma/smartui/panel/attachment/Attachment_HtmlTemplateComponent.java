/*
 * Renders one issue attachment as an HTML fragment. The fragment is a span whose tooltip says who
 * added the file and for whom or when, a thumbnail child, optional edit and delete links, the file
 * name linking to the stored file, and a file-size child. The template parameters "issue" and "a"
 * (the attachment) drive all of it, and onEnter fills in missing boolean flags before rendering
 * reads them. While rendering, hasAccessToFileMenu checks permissions and stores them in the
 * "update" and "delete" template variables; these decide which links appear and are later read by
 * deleteAttachment. Edit opens a dialog owned by the parent panel, and both edit and delete end
 * with an intermediate commit and a refresh of the parent panel.
 */
package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Attachment_HtmlTemplateComponent extends TemplateComponent {

  public Attachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Attachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Attachment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Attachment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent and no controller, the component falls back to the template name "Attachment";
   * the no-argument constructor below does the same.
   */
  public Attachment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Attachment", templateParameters);
  }

  public Attachment_HtmlTemplateComponent() {
    super(null, null, "Attachment");
  }

  protected void initEventHandlers() {
    // The click on the "editAttachment" widget finds the update dialog among the parent's children
    // by the key built from "ua" and the issue, then opens it for this issue and attachment. This
    // cast requires the parent to be an AttachmentPanel component.
    addEventHandler(new TemplateEventHandler(this.getWidget("editAttachment").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UpdateAttachmentDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((AttachmentPanel_HtmlTemplateComponent)Attachment_HtmlTemplateComponent.this.getParentTemplateComponent()).get(ParameterUtil.getParameterString("ua", new Object[] {(Entity)Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("issue")}))).showDlg((Entity)Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), (Entity)Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), new _FunctionTypes._void_P1_E0<Entity>() {
          // Runs after the dialog finishes: the intermediate commit flushes the edit so that
          // re-rendering the parent panel shows it.
          public void invoke(Entity ia) {
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Widget.addCommandResponseSafe(Attachment_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(Attachment_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        });
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the click handler: the edit action runs only when the current user may update
      // this attachment.
      public Boolean invoke() {
        return IssueAttachmentImpl.checkAccess((Entity)Attachment_HtmlTemplateComponent.this.getTemplateParameters().get("a"), Operation.UPDATE_ATTACHMENT);
      }
    }));
    // Exposes hasAccessToFileMenu and deleteAttachment as named method-call events, so the client
    // can reach them by event path.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_hasAccessToFileMenu")) {
      public void handle() {
        Attachment_HtmlTemplateComponent.this.hasAccessToFileMenu();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_deleteAttachment")) {
      public void handle() {
        Attachment_HtmlTemplateComponent.this.deleteAttachment();
      }
    });
  }

  protected void createExecutor() {
    // The executor set here is the one hasAccessToFileMenu and deleteAttachment use to decide
    // whether to open their own transaction or join the thread's.
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the tooltip text. The author's fullName is used, or the issue reporter's fullName
    // when the attachment has no author. Then comes " for <group name>" when a permitted group is
    // set (group name defaulting to "All Users"), otherwise ", <created>" formatted as humanDate
    // in the server's default time zone. For example, with author "Ann" and no group the result is
    // "Added by Ann, <date>".
    this.getTemplateVariables().put("title", "Added by " + (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "author"), null)) ? (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "author"), "fullName", String.class, null) : (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "fullName", String.class, null)) + (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), null)) ? " for " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), "name", String.class, "All Users") : ", " + DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "created", null), DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null)));
    // Both flags start false on every variable initialisation; only hasAccessToFileMenu turns them
    // on, and only for an action the user is allowed to perform.
    this.getTemplateVariables().put("update", false);
    this.getTemplateVariables().put("delete", false);
  }

  protected void onEnter() {
    // Defaults to false are needed because renderTemplate and hasAccessToFileMenu unbox these
    // Booleans directly, and a missing value would throw a NullPointerException.
    if (null == this.getTemplateParameters().get("noActions")) {
      this.getTemplateParameters().put("noActions", false);
    }
    if (null == this.getTemplateParameters().get("outline")) {
      this.getTemplateParameters().put("outline", false);
    }
    if (null == this.getTemplateParameters().get("allowPreview")) {
      this.getTemplateParameters().put("allowPreview", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span class=\"attach ");
    // The "outline" flag only adds an extra CSS class to the outer span.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("outline")).booleanValue()) {
      builderContext.append("outline");
    }
    builderContext.append("\" title=\"");
    // The title is HTML-escaped because it contains user and group names.
    builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("title")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The thumbnail child gets the attachment under the key "attachment" and inherits the
      // allowPreview flag.
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("attachment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
      childTemplateParameters.put("allowPreview", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview"));

      TemplateComponent thisComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = null;
      TemplateComponent templateComponent = null;
      if (thisComponent != null) {
        childTemplateName = "at";
        // Reusing the child from the previous render keeps its state across refreshes; only its
        // parameters are replaced.
        templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (templateComponent == null) {
          templateComponent = new AttachmentThumbnail_HtmlTemplateComponent(thisComponent, childTemplateName, childTemplateParameters);
        } else {
          templateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        templateComponent = new AttachmentThumbnail_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(childTemplateParameters);
      }

      // The ref name "at" must match the child name used in doBuildComponentTree so that the
      // rendered child and the built tree agree.
      templateComponent.setRefName("at");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);

    }
    // This call also sets the "update" and "delete" variables read just below, so it has to run
    // before those checks. When it returns false, the controls div is left out entirely.
    if (((Attachment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasAccessToFileMenu()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"attach-controls\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("update")) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the component's ref path for the action, and the id is made
        // unique through checkId.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editAttachment"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editAttachment"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Edit attachment"));
        builderContext.append("\"");
        builderContext.append(" class=\"attach-edit\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
      }
      if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("delete")) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteAttachment"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteAttachment"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Delete attachment"));
        builderContext.append("\"");
        builderContext.append(" class=\"attach-delete\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<span class=\"attach-info\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<span class=\"attach-name\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The file name links to the persistent file URL of the attachment, escaped for use inside
        // an attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), null, null, Boolean.valueOf(true))));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // Attachments restricted to a group get a "secured" marker whose tooltip names the
          // group, with "All Users" when the group has no name.
          if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), null))) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html("Visible to: " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "permittedGroup"), "name", String.class, "All Users")));
            builderContext.append("\"");
            builderContext.append(" class=\"secured\"");
            builderContext.append(">&nbsp;</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          // The attachment name is HTML-escaped, because it comes from stored data.
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "name", String.class, null)));
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span class=\"light\">&nbsp;</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"attach-size\">");
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        // The size is read as a Long and may be null, since no default is given; the FileSize
        // child receives it as is.
        childTemplateParameters.put("size", (Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "size", Long.class, null));

        TemplateComponent thisComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = null;
        TemplateComponent templateComponent = null;
        if (thisComponent != null) {
          childTemplateName = "FileSize";
          templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (templateComponent == null) {
            templateComponent = new FileSize_HtmlTemplateComponent(thisComponent, childTemplateName, childTemplateParameters);
          } else {
            templateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          templateComponent = new FileSize_HtmlTemplateComponent();
          templateComponent.setTemplateParameters(childTemplateParameters);
        }

        templateComponent.setRefName("FileSize");
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if (parentComponent != null) {
          parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
        TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without producing HTML. It creates or reuses the same "at" thumbnail
   * and "FileSize" children with the same parameters as renderTemplate, so the tree matches what
   * gets rendered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("attachment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"));
    childTemplateParameters.put("allowPreview", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview"));

    TemplateComponent thisComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    if (thisComponent != null) {
      String childTemplateName = "at";
      templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        templateComponent = new AttachmentThumbnail_HtmlTemplateComponent(thisComponent, childTemplateName, childTemplateParameters);
      }
      thisComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      // With no current component the child is built standalone and is not registered under any
      // parent.
      templateComponent = new AttachmentThumbnail_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(templateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    childTemplateParameters1.put("size", (Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("a"), "size", Long.class, null));

    TemplateComponent thisComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent1 = null;
    if (thisComponent1 != null) {
      String childTemplateName1 = "FileSize";
      templateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (templateComponent1 != null) {
        templateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        templateComponent1 = new FileSize_HtmlTemplateComponent(thisComponent1, childTemplateName1, childTemplateParameters1);
      }
      thisComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    } else {
      templateComponent1 = new FileSize_HtmlTemplateComponent(childTemplateParameters1);
    }

    TemplateComponent.buildComponentTree(templateComponent1, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Decides whether to show the edit and delete controls, caching each permission in the "delete"
   * and "update" template variables. It returns false without touching those variables when
   * "noActions" is true or the issue is still temporary; otherwise it returns true if either
   * permission is granted.
   */
  public boolean hasAccessToFileMenu() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    // reuse the thread's session when it already belongs to this executor
    boolean sameSession = session != null && session == exec.getSession();
    if (!(sameSession)) {
      session = exec.prolog();
    }
    try {
      try {
        if (!(sameSession)) {
          exec.start();
        }
        // The issue parameter must be a TransientEntity here. A temporary issue, one that is not
        // yet saved, gets no file actions.
        if (!((Boolean)this.getTemplateParameters().get("noActions")) && !(((TransientEntity)(Entity)this.getTemplateParameters().get("issue")).isTemporary())) {
          this.getTemplateVariables().put("delete", IssueAttachmentImpl.checkAccess((Entity)this.getTemplateParameters().get("a"), Operation.DELETE_ATTACHMENT));
          this.getTemplateVariables().put("update", IssueAttachmentImpl.checkAccess((Entity)this.getTemplateParameters().get("a"), Operation.UPDATE_ATTACHMENT));
          return (Boolean)this.getTemplateVariables().get("delete") || (Boolean)this.getTemplateVariables().get("update");
        }
      } catch (Throwable ex) {
        // When this method owns the transaction, the executor handles the failure and
        // DoNothingException stops further processing. Inside a shared session the error is
        // rethrown unchecked so the outer owner deals with it.
        if (!(sameSession)) {
          exec.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (!(sameSession)) {
        exec.epilog(session);
      }
    }
    return false;
  }

  /**
   * Deletes the attachment only when the "delete" variable is true. That variable is set by
   * hasAccessToFileMenu during rendering and left false by initTemplateVariables, so a denied or
   * never-checked permission makes the call a no-op. Transaction handling follows the same
   * own-or-shared session pattern as hasAccessToFileMenu.
   */
  public void deleteAttachment() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession session = exec.getThreadSession();
    // reuse the thread's session when it already belongs to this executor
    boolean sameSession = session != null && session == exec.getSession();
    if (!(sameSession)) {
      session = exec.prolog();
    }
    try {
      try {
        if (!(sameSession)) {
          exec.start();
        }
        if (!((Boolean)this.getTemplateVariables().get("delete"))) {
          return;
        }
        ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).removeAttachment((Entity)this.getTemplateParameters().get("a"), (Entity)this.getTemplateParameters().get("issue"));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      } catch (Throwable ex) {
        if (!(sameSession)) {
          exec.handleException(ex);
          throw new DoNothingException();
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (!(sameSession)) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Factory used by enclosing templates: it reuses the previous child with this name when one
   * exists, else creates a new component. Parameters are set in both cases, so a reused component
   * gets the new values.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent thisComponent = builderContext.getCurrentTemplateComponent();
    if (thisComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Attachment_HtmlTemplateComponent(thisComponent, templateName);
      }
    } else {
      templateComponent = new Attachment_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
