/*
 * Renders an issue's attachment panel as HTML, listing only the attachments that pass
 * IssueAttachmentImpl.applyPermissions and counting the rest as inaccessible. onEnter seeds the
 * defaults: fullList false if absent, outlineLast false and shown 3. initTemplateVariables then
 * derives the permitted set, its size, the displayed list and the hidden count, in that order.
 * renderTemplate and doBuildComponentTree both walk the displayed list to create one Attachment
 * child per entity, plus an UpdateAttachmentDialog child when the issue has attachments. outline
 * and getAttachmentList run inside the executor's transaction, opening one only when the thread
 * has no matching session.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component keyed by the template name "AttachmentPanel" unless a caller passes its own
 * name; its state lives in the inherited template parameter and variable maps.
 */
public class AttachmentPanel_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  public AttachmentPanel_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public AttachmentPanel_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public AttachmentPanel_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public AttachmentPanel_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors without a name argument fall back to "AttachmentPanel"; those without a parent or
   * action controller pass null for it to the superclass.
   */
  public AttachmentPanel_HtmlTemplateComponent(java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "AttachmentPanel", templateParameters);
  }
  public AttachmentPanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentPanel");
  }
  /**
   * Binds two event paths to the public methods, so the client can call outline and
   * getAttachmentList by event name.
   */
  protected void initEventHandlers() {
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(getEventPath("methodCall_outline")) {
      public void handle() {
        // The attachment to test is read from the event parameter "__param__a" as an Entity.
        outline(ControllerOperations.<com.jetbrains.teamsys.database.Entity>getEventParameter("__param__a", com.jetbrains.teamsys.database.Entity.class));
      }
    });

    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(getEventPath("methodCall_getAttachmentList")) {
      public void handle() {
        getAttachmentList();
      }
    });
  }
  /**
   * InheritTransactionExecutor is the executor that outline and getAttachmentList consult to
   * decide whether to reuse the thread's session or open their own.
   */
  protected void createExecutor() {
    this.executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }
  protected void doBeforeRender(TBuilderContext __ctx) {
  }
  /**
   * Variables are stored on this component but read back through the context's current component,
   * which the code casts to this class, so the order of the puts matters: each later value reads
   * an earlier one.
   */
  protected void initTemplateVariables(Map<String, Object> __root, TBuilderContext __ctx) {
    this.getTemplateVariables().put("allowedAttachments", IssueAttachmentImpl.applyPermissions(((IssueImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    // allowed is the count of permitted attachments; getAttachmentList reads it, so it must be
    // stored before attachments is computed.
    this.getTemplateVariables().put("allowed", ((int)QueryOperations.getSize(((Iterable<Entity>) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments")))));
    // getAttachmentList sorts allowedAttachments and, unless fullList is set, trims the result to
    // the last shown entries.
    this.getTemplateVariables().put("attachments", ((AttachmentPanel_HtmlTemplateComponent) __ctx.getCurrentTemplateComponent()).getAttachmentList());
    // The hidden count is all of the issue's attachments minus the permitted ones, e.g. 7 total
    // and 5 allowed gives 2, which renderTemplate reports as inaccessible.
    this.getTemplateVariables().put("securedAttachmentsSize", ((int)(QueryOperations.getSize(((IssueImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) - ((int) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("allowed")))));
  }
  /**
   * Runs before initTemplateVariables' values are needed: fullList defaults to false only when the
   * caller left it null, so an explicit true survives, while outlineLast and shown are reset on
   * every entry.
   */
  @Override
  protected void onEnter() {
    if (this.getTemplateParameters().get("fullList") == null)
      this.getTemplateParameters().put("fullList", false);
    this.getTemplateVariables().put("outlineLast", false);
    this.getTemplateVariables().put("shown", 3);
  }
  protected void renderTemplate(Map<String, Object> __root, TBuilderContext __ctx) {
    // The element id is built from the "id" parameter, this component's labeled input name for
    // "attachmentsPanel" and the issue, and is also registered as the refresh target.
    String id = ParameterUtil.getParameterString((String) "id", __ctx.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), (com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled the component, nothing of the panel is written.
    if(tryRenderHidden(__root, __ctx, id)) return;
    __ctx.appendIndent();
    __ctx.append("<div");
    __ctx.append(" cn=\"");
    __ctx.append(__ctx.getCurrentTemplateComponent().getRefPath("attachmentsPanel"));
    __ctx.append("\"");
    __ctx.append(" p0=\"");
    // p0 carries the issue converted to text by the "typeConvertManager" bean, HTML-escaped.
    __ctx.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    __ctx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__ctx);
    __ctx.append(" id=\"");
    __ctx.append(HtmlStringUtil.html(__ctx.checkId("id", __ctx.getCurrentTemplateComponent().getFullLabeledInputName("attachmentsPanel"), (com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    __ctx.append("\"");
    __ctx.append(" class=\"");
    __ctx.append("attach-wrapper clearfix");
    __ctx.append("\"");
    __ctx.append(">");
    __ctx.appendNewLine();
    __ctx.increaseIndent();
    // The "Attachments" heading appears only in full-list mode and only if the issue has at least
    // one attachment, permitted or not.
    if (((boolean) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("fullList")) && ((IssueImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      __ctx.appendIndent();
      __ctx.append("<h3>");
      __ctx.appendNewLine();
      __ctx.increaseIndent();
      __ctx.appendIndent();
      __ctx.append("<span>");
      __ctx.appendNewLine();
      __ctx.increaseIndent();
      __ctx.appendIndent();
      __ctx.append("Attachments");
      // A colon follows the heading only for a draft issue; otherwise an empty string is appended.
      __ctx.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) ? ":" : ""));
      __ctx.appendNewLine();
      __ctx.decreaseIndent();
      __ctx.appendIndent();
      __ctx.append("</span>");
      __ctx.appendNewLine();
      __ctx.decreaseIndent();
      __ctx.appendIndent();
      __ctx.append("</h3>");
      __ctx.appendNewLine();
    }
    // The truncation notice appears only when more attachments are permitted than shown and the
    // full list was not requested, which is exactly when getAttachmentList skipped some entries.
    if (QueryOperations.getSize(((Iterable<Entity>) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments"))) > ((int) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("shown")) && !(((boolean) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("fullList")))) {
      __ctx.appendIndent();
      __ctx.append("<div");
      __ctx.append(" class=\"");
      __ctx.append("clearfix");
      __ctx.append("\"");
      __ctx.append(">");
      __ctx.appendNewLine();
      __ctx.increaseIndent();
      __ctx.appendIndent();
      __ctx.append("Last ");
      // This prints the size of the trimmed list, so with 5 permitted and shown 3 the text reads
      // "Last 3 attachments are shown", and the link below says "Click to see all 5 attachments".
      __ctx.append(HtmlStringUtil.html(QueryOperations.getSize(((Iterable<Entity>) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("attachments")))));
      __ctx.append(" attachments are shown. <a");
      __ctx.append(" href=\"");
      // The link targets the "Issue" template, passing the issue's id as the issueId query
      // parameter converted by the same typeConvertManager bean.
      __ctx.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
      __ctx.append("\">");
      __ctx.append("Click to see all ");
      __ctx.append(HtmlStringUtil.html(QueryOperations.getSize(((Iterable<Entity>) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments")))));
      __ctx.append(" attachments");
      __ctx.append("</a>");
      __ctx.append(".");
      __ctx.appendNewLine();
      __ctx.decreaseIndent();
      __ctx.appendIndent();
      __ctx.append("</div>");
      __ctx.appendNewLine();
    }
    // The notice about inaccessible attachments is written only for a positive hidden count; a
    // count of zero leaves it out.
    if (((int) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("securedAttachmentsSize")) > 0) {
      __ctx.appendIndent();
      __ctx.append("<div");
      __ctx.append(" class=\"");
      __ctx.append("lightText clearfix");
      __ctx.append("\"");
      __ctx.append(">");
      __ctx.appendNewLine();
      __ctx.increaseIndent();
      __ctx.appendIndent();
      __ctx.append(HtmlStringUtil.html((Integer)__ctx.getCurrentTemplateComponent().getTemplateVariables().get("securedAttachmentsSize")));
      __ctx.append(" ");
      // PluralUtil picks the singular or plural form of "attachment" from the same count printed
      // just before it.
      __ctx.append(HtmlStringUtil.html(PluralUtil.pluralize("attachment", (int) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("securedAttachmentsSize"))));
      __ctx.append(" more you don&#39;t have access to.");
      __ctx.appendNewLine();
      __ctx.decreaseIndent();
      __ctx.appendIndent();
      __ctx.append("</div>");
      __ctx.appendNewLine();
    }
    // One Attachment child per entity in the displayed list, in the order getAttachmentList
    // returned.
    for (Entity a : ((Iterable<Entity>) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("attachments"))) {
      __ctx.appendIndent();
      Map<String, Object> __params = new StringHashMap<String, Object>();
      __params.put("issue", (com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      __params.put("a", a);
      // outline is evaluated once per attachment in list order, so when it flips outlineLast off
      // on a match, later entities in the same pass get false.
      __params.put("outline", ((AttachmentPanel_HtmlTemplateComponent) __ctx.getCurrentTemplateComponent()).outline(a));
      __params.put("allowPreview", true);
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __parent = __ctx.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __new;
      if (__parent != null) {
        // The child name is derived from "a" and the entity, so a re-render finds the previous
        // child for the same attachment and only replaces its parameters instead of constructing a
        // new one.
        String __name = ParameterUtil.getParameterString("a", a);
        __new = __ctx.getOldChildTemplateComponent(__name);
        if (__new == null) {
          __new = new Attachment_HtmlTemplateComponent(__parent, __name, __params);
        } else {
          __new.setTemplateParameters(__params);
        }
      } else {
        __new = new Attachment_HtmlTemplateComponent();
        __new.setTemplateParameters(__params);
      }
      __new.setRefName("a");
      __new.setCallParam(a);
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __parent_1 = __ctx.getCurrentTemplateComponent();
      if (__parent_1 != null) {
        __parent_1.addChildTemplateComponent(__new.getTemplateName(), __new);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(__new, __ctx);
      __ctx.appendNewLine();
    }
    // The update dialog is added whenever the issue has any attachment, even if none of them are
    // permitted for display.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      __ctx.appendIndent();
      Map<String, Object> __params_1 = new StringHashMap<String, Object>();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __parent_2 = __ctx.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __new_1;
      if (__parent_2 != null) {
        // The dialog's name is derived from "ua" and the issue, giving one dialog per issue that
        // is reused across renders.
        String __name_1 = ParameterUtil.getParameterString("ua", ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        __new_1 = __ctx.getOldChildTemplateComponent(__name_1);
        if (__new_1 == null) {
          __new_1 = new UpdateAttachmentDialog_HtmlTemplateComponent(__parent_2, __name_1, __params_1);
        } else {
          // A reused dialog gets the new, empty parameter map, matching what a freshly constructed
          // one receives.
          __new_1.setTemplateParameters(__params_1);
        }
      } else {
        __new_1 = new UpdateAttachmentDialog_HtmlTemplateComponent();
        __new_1.setTemplateParameters(__params_1);
      }
      __new_1.setRefName("ua");
      __new_1.setCallParam(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __parent_3 = __ctx.getCurrentTemplateComponent();
      if (__parent_3 != null) {
        __parent_3.addChildTemplateComponent(__new_1.getTemplateName(), __new_1);
      }
      // Wraps the dialog component in an AbstractWrapper whose shouldRenderUnWrapped always
      // answers false.
      new jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper(__new_1) {
        public boolean shouldRenderUnWrapped(TBuilderContext __ctx) {
          return false;
        }
      };
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(__new_1, __ctx);
      __ctx.appendNewLine();
    }
    __ctx.decreaseIndent();
    __ctx.appendIndent();
    __ctx.append("</div>");
    __ctx.appendNewLine();
  }
  /**
   * Builds the same child components as renderTemplate without writing HTML, using the same names
   * ("a" per attachment, "ua" per issue) so both passes look up the same old children.
   */
  protected void doBuildComponentTree(Map<String, Object> __root, TBuilderContext __ctx) {
    for (Entity a : ((Iterable<Entity>) __ctx.getCurrentTemplateComponent().getTemplateVariables().get("attachments"))) {
      Map<String, Object> __params = new StringHashMap<String, Object>();
      __params.put("issue", (com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      __params.put("a", a);
      __params.put("outline", ((AttachmentPanel_HtmlTemplateComponent) __ctx.getCurrentTemplateComponent()).outline(a));
      __params.put("allowPreview", true);
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __parent = __ctx.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __new;
      if (__parent != null) {
        String __name = ParameterUtil.getParameterString("a", a);
        __new = __ctx.getOldChildTemplateComponent(__name);
        if (__new != null) {
          __new.setTemplateParameters(__params);
        } else {
          __new = new Attachment_HtmlTemplateComponent(__parent, __name, __params);
        }
        // Unlike renderTemplate, registration with the parent happens inside the parent branch, so
        // a parentless component registers its children nowhere.
        __parent.addChildTemplateComponent(__new.getTemplateName(), __new);
      } else {
        // Without a parent the child is built from the parameter map alone, with no name or
        // old-child lookup.
        __new = new Attachment_HtmlTemplateComponent(__params);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(__new, __ctx);
    }
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      Map<String, Object> __params_1 = new StringHashMap<String, Object>();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __parent_1 = __ctx.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __new_1;
      if (__parent_1 != null) {
        String __name_1 = ParameterUtil.getParameterString("ua", ((com.jetbrains.teamsys.database.Entity) __ctx.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        __new_1 = __ctx.getOldChildTemplateComponent(__name_1);
        if (__new_1 != null) {
          __new_1.setTemplateParameters(__params_1);
        } else {
          __new_1 = new UpdateAttachmentDialog_HtmlTemplateComponent(__parent_1, __name_1, __params_1);
        }
        __parent_1.addChildTemplateComponent(__new_1.getTemplateName(), __new_1);
      } else {
        __new_1 = new UpdateAttachmentDialog_HtmlTemplateComponent(__params_1);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(__new_1, __ctx);
    }
  }
  protected void doPopulateBindings(java.util.Map<java.lang.String, java.lang.Object> __root, PopulateParameters __params) {
  }
  /**
   * Returns true for at most one attachment per pass while outlineLast is true: the one equal to
   * the last entity of the displayed list, after which the flag is cleared. With outlineLast
   * false, as onEnter sets it, the answer is false for every entity.
   */
  public boolean outline(final Entity a) {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor __executor = this.executor;
    TransientStoreSession session = __executor.getThreadSession();
    boolean createdByMe;
    // A session is opened here only when the thread has none or its session is not the executor's;
    // in that case this call owns start, error handling and epilog.
    if (session == null || session != __executor.getSession()) {
      session = __executor.prolog();
      createdByMe = true;
    } else {
      createdByMe = false;
    }
    try {
      if (createdByMe) {
        __executor.start();
      }
      if (((boolean) this.getTemplateVariables().get("outlineLast"))) {
        boolean __res = com.jetbrains.teamsys.dnq.database.EntityOperations.equals(a, QueryOperations.getLast(((Iterable<Entity>) this.getTemplateVariables().get("attachments"))));
        if (__res) {
          // Clearing the flag makes any later call in the same render return false without
          // comparing entities.
          this.getTemplateVariables().put("outlineLast", false);
        }
        return __res;
      }
      return false;
    } catch (Throwable __ex) {
      // In an owned transaction the executor handles the failure and a DoNothingException is
      // thrown instead of the original error.
      if (createdByMe) {
        __executor.handleException(__ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      } else {
        if (__ex instanceof RuntimeException) {
          throw (RuntimeException)__ex ;
        } else {
          throw new RuntimeException(__ex);
        }
      }
    } finally {
      // epilog runs only for a session this call opened, so an inherited session stays open for
      // its owner.
      if (createdByMe) {
        __executor.epilog(session);
      }
    }
  }
  /**
   * Sorts the permitted attachments by their "created" long value and returns either all of them
   * or only the tail; it depends on allowedAttachments, allowed and shown already being stored,
   * and uses the same transaction pattern as outline.
   */
  public Iterable<Entity> getAttachmentList() {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor __executor = this.executor;
    TransientStoreSession session = __executor.getThreadSession();
    boolean createdByMe;
    if (session == null || session != __executor.getSession()) {
      session = __executor.prolog();
      createdByMe = true;
    } else {
      createdByMe = false;
    }
    try {
      if (createdByMe) {
        __executor.start();
      }
      // The comparator reads each attachment's "created" primitive as a Long; the final true is
      // passed through to SortOperations.sort unchanged.
      Iterable<Entity> sortedAttachments = SortOperations.sort("IssueAttachment", "created", ((Iterable<Entity>) this.getTemplateVariables().get("allowedAttachments")), SortOperations.<Entity>toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity a) {
          return (Long) PrimitiveAssociationSemantics.get(a, "created", null);
        }
      }), true);
      // Full-list mode returns the whole sorted list; otherwise, for example, allowed 5 and shown
      // 3 skip 5 - 3 = 2 entries, leaving the last 3, and allowed 2 returns both unchanged since 2
      // is not above 3.
      if (((boolean) this.getTemplateParameters().get("fullList"))) {
        return sortedAttachments;
      }
      // only the last "shown" attachments are listed unless the full list is requested
      return ((int) this.getTemplateVariables().get("allowed")) > ((int) this.getTemplateVariables().get("shown")) ? QueryOperations.skip(sortedAttachments, ((int) this.getTemplateVariables().get("allowed")) - ((int) this.getTemplateVariables().get("shown"))) : sortedAttachments;
    } catch (Throwable __ex) {
      if (createdByMe) {
        __executor.handleException(__ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      } else {
        if (__ex instanceof RuntimeException) {
          throw (RuntimeException)__ex ;
        } else {
          throw new RuntimeException(__ex);
        }
      }
    } finally {
      if (createdByMe) {
        __executor.epilog(session);
      }
    }
  }
  /**
   * Factory for a parent's template: reuses the parent's old child of the given name when one
   * exists, else constructs a new component, named when a parent exists and default-named
   * otherwise.
   */
  public static jetbrains.mps.webr.runtime.templateComponent.TemplateComponent getTemplateComponent(TBuilderContext __ctx, java.lang.String __name, java.util.Map<java.lang.String, java.lang.Object> __params) {
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __new;
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent __parent = __ctx.getCurrentTemplateComponent();
    if (__parent != null) {
      __new = __ctx.getOldChildTemplateComponent(__name);
      if (__new == null) {
        __new = new AttachmentPanel_HtmlTemplateComponent(__parent, __name);
      }
    } else {
      __new = new AttachmentPanel_HtmlTemplateComponent();
    }
    // Parameters are set on both reused and new components, so a reused one never keeps its
    // previous map.
    __new.setTemplateParameters(__params);
    return __new;
  }
}
