/*
 * Renders the comments title block for an issue as HTML and supplies the CSS class names for its
 * toggle element. renderTemplate writes a root div and registers that div's id as the refresh
 * element id. When the isAttribute parameter is true, it renders a clickable toggle div if the
 * issue allows creating or viewing comments, and a disabled placeholder otherwise. When
 * isAttribute is false, it renders only a span holding the comment count. Both renderTemplate and
 * getClasses unbox isAttribute and commentsExpanded, so onEnter's false defaults must be in place
 * first, or the unboxing throws NullPointerException. getClasses runs inside the executor's
 * transaction unless the thread already holds that session, and an event handler lets a client
 * request it by event.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "CommentsTitle2". The constructors differ only in which of controller,
 * parent, template name and parameters they pass on to TemplateComponent, with null for any that
 * is not given.
 */
public class CommentsTitle2_HtmlTemplateComponent extends TemplateComponent {

  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name argument, the template name is fixed to "CommentsTitle2", the same name
   * renderTemplate's root constructor path in getTemplateComponent relies on.
   */
  public CommentsTitle2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsTitle2", templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle2");
  }

  @Override
  protected void initEventHandlers() {
    // Handles the "methodCall_getClasses" event by reading the "__param__disabled" event parameter
    // as a Boolean and calling getClasses with it; the returned string is discarded here, and a
    // missing parameter would fail on unboxing.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getClasses")) {
      public void handle() {
        getClasses((Boolean)(ControllerOperations.<Boolean>getEventParameter("__param__disabled", java.lang.Boolean.class)));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // getClasses reads this executor field to decide whether to open its own transaction, so it
    // must be set before getClasses can run.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Fills in false only for parameters that are absent, so values supplied by the caller are kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("isAttribute") == null) {
      getTemplateParameters().put("isAttribute", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The id is derived from the full labeled input name of commentsTitleRoot and registered as
    // the refresh element id before anything is written, so it is already set even when
    // tryRenderHidden handles the output and the method returns early.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsTitleRoot"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"))));
    builderContext.append("\"");
    builderContext.append(" class=\"block\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // In attribute mode, the output depends on access: a toggle div with an id and cn reference
    // for users who can create or view comments, and an inert placeholder for everyone else.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute")).booleanValue()) {
      // The persistent class instance is looked up from the issue entity, and that same entity is
      // then passed back as the argument; every issue check in this method follows that pattern.
      if (((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).canCreateOrViewComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsDiv"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsDiv"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip is "Show comments" when the issue already has comments and "Add comment"
        // when it has none, matching the body text chosen below.
        builderContext.append(HtmlStringUtil.html((((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))?"Show comments":"Add comment")));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        // With disabled false and isAttribute true, getClasses returns " toggleCommentsAnchor",
        // prefixed by " active" when commentsExpanded is true, for example " active
        // toggleCommentsAnchor".
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getClasses(false));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"comments\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Shows only the new-comment count, in bold with a plus sign, when an issueChange is
          // present and reports more than zero new comments. For example, 3 new comments render as
          // +3. Otherwise the total count is shown instead.
          if (new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "issueLinks2")) != null && !(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), null)) && (((IssueChangeImpl)DnqUtils.<IssueChangeImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), "IssueChange")).getNewCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"))) > 0)) {
            builderContext.appendIndent();
            builderContext.append("<strong>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("+");
            builderContext.append(HtmlStringUtil.html(((IssueChangeImpl)DnqUtils.<IssueChangeImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), "IssueChange")).getNewCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")))));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</strong>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            // Writes the issue's total comment count as escaped text.
            builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
            builderContext.appendNewLine();
            if (new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "issueLinks2")) != null && !(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), null)) && (((IssueChangeImpl)DnqUtils.<IssueChangeImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), "IssueChange")).getNewCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"))) > 0)) {
              builderContext.appendIndent();
              builderContext.append("(<strong>");
              builderContext.append(HtmlStringUtil.html(((IssueChangeImpl)DnqUtils.<IssueChangeImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")), "IssueChange")).getNewCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")))));
              builderContext.append("</strong>)");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          // An issue with no comments shows the word "add" in place of a count.
          builderContext.append("add");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // The placeholder has no id or cn attribute, so it is not addressable like the toggle div.
        // getClasses(true) gives it the class " disabled", and its span holds only a non-breaking
        // space.
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("No access to comments"));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getClasses(true));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"comments\">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"comments\">");
      // Outside attribute mode, the count is looked up only when hasComments is true; otherwise 0
      // is written directly.
      builderContext.append(HtmlStringUtil.html((((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))?((IssueImpl)DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getCommentsCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))):0)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Builds the class string for the toggle element from the isAttribute and commentsExpanded
   * parameters, wrapping the work in the component's transaction handling.
   */
  public String getClasses(final boolean disabled) {

    final ITransactionExecutor exec = executor;
    final TransientStoreSession tran;
    final boolean useExec;
    {
      // If the thread's current session is the executor's own session, the call is nested in an
      // open transaction and reuses it. In that case prolog, start and epilog are all skipped.
      final TransientStoreSession _transactionSession = exec.getThreadSession();
      if (_transactionSession != null && _transactionSession == exec.getSession()) {
        // nested transaction - do nothing
        useExec = false;
        tran = _transactionSession;
      } else {
        // not in transaction
        tran = exec.prolog();
        useExec = true;
      }
    }
    try {
      if (useExec) {
        exec.start();
      }
      final StringBuilder classes = new StringBuilder();
      // Every class is appended with a leading space, so a non-empty result always begins with a
      // space. Outside attribute mode the result is the empty string whatever disabled is.
      if (((Boolean)getTemplateParameters().get("isAttribute")).booleanValue()) {
        if (disabled) {
          classes.append(" disabled");
        } else {
          if (((Boolean)getTemplateParameters().get("commentsExpanded")).booleanValue()) {
            classes.append(" active");
          }
          classes.append(" toggleCommentsAnchor");
        }
      }
      return classes.toString();
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the failure and
      // DoNothingException is thrown in its place. When the call is nested, the exception is
      // rethrown unchanged, or wrapped in RuntimeException if checked, so the enclosing
      // transaction sees it.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only when prolog was called above, and it runs on both the success and failure
      // paths.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses the old child component registered under templateName in the current parent when one
   * exists, and otherwise creates a new child. With no current component, it creates a root
   * component named "CommentsTitle2", and templateName is then unused.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String,Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CommentsTitle2_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new CommentsTitle2_HtmlTemplateComponent();
    }
    // The given parameters are set on both reused and new components, so a reused child renders
    // with the caller's current values.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
