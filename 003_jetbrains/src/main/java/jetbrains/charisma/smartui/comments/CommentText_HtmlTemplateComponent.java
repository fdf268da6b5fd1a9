/*
 * Renders one comment as a table cell whose content is either a read-only child component named
 * "cc" or an editing child named "ecc", picked by the Boolean template parameter "edit". onEnter
 * defaults that flag to false, and both renderTemplate and doBuildComponentTree pick the child
 * from it, reusing an earlier child of the same name when the builder context still holds one.
 * Click handlers on the "cc" child's edit and restore links, checked against UPDATE and DELETE
 * access on the comment entity, either flip the flag or restore the comment and then call update.
 * update re-renders this component and sends browser script that refreshes the selected comment in
 * the issue list or in the full-screen issue view. toggleEdit and update open their own
 * transaction through the executor unless the thread's session is already the executor's session.
 */
package jetbrains.charisma.smartui.comments;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component that expects a "comment" Entity in its parameters and keeps its view/edit
 * state in the Boolean parameter "edit".
 */
public class CommentText_HtmlTemplateComponent extends TemplateComponent {

  public CommentText_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentText_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentText_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentText_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "CommentText", and those without a controller or
   * parent pass null for it to the superclass.
   */
  public CommentText_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "CommentText", templateParameters);
  }

  public CommentText_HtmlTemplateComponent() {
    super(null, null, "CommentText");
  }

  protected void initEventHandlers() {
    // Both click event names come from widgets of the "cc" child, so they depend on that child's
    // widget names "editCommentLink" and "restoreCommentLink".
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cc").getWidget("editCommentLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        toggleEdit();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Access check paired with the edit action: the comment's IssueComment persistent class
      // decides whether Operation.UPDATE is allowed on this comment entity.
      public Boolean invoke() {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("comment"));
      }
    }));
    // Restoring is paired with a DELETE access check, not UPDATE, and calls update afterwards so
    // the cell and the client-side comment list show the restored state.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "cc").getWidget("restoreCommentLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).restore((Entity) getTemplateParameters().get("comment"));
        update();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("comment"), "IssueComment")).isAccessible(Operation.DELETE, (Entity) getTemplateParameters().get("comment"));
      }
    }));
    // Exposes toggleEdit and update as named method-call events on this component's own event
    // path.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleEdit")) {
      public void handle() {
        toggleEdit();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_update")) {
      public void handle() {
        update();
      }
    });
  }

  protected void createExecutor() {
    // The executor created here supplies the sessions and transactions that toggleEdit and update
    // open and close.
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // Makes sure "edit" is present, because renderTemplate, doBuildComponentTree and toggleEdit
    // cast and unbox it, and a missing value would throw NullPointerException there.
    if (this.getTemplateParameters().get("edit") == null) {
      this.getTemplateParameters().put("edit", false);
    }
    if (((Boolean) this.getTemplateParameters().get("edit")) == null) {
      this.getTemplateParameters().put("edit", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived from the "comment_text" prefix and the comment entity, so each
    // comment gets its own id; registering it as the refresh id lets a refresh target this cell.
    String id = ParameterUtil.getParameterString("comment_text", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled this component, none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<td id=\"");
    // The id written into the markup is HTML-escaped and built from the same prefix and entity as
    // the refresh id above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("comment_text", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
    builderContext.append("\" class=\"comment\">");
    builderContext.appendNewLine();

    // Each increaseIndent here is matched by a decreaseIndent in reverse order after the child is
    // built, so the closing tags line up with their openings.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"tableCommentText\">");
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

    // Unboxing relies on onEnter having stored false when no value was given; true selects the
    // editing child.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit"))) {

      builderContext.appendIndent();

      // The editing child receives only the comment, while the read-only branch also passes
      // show=true.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ecc";
        // An earlier child named "ecc" is reused with fresh parameters so it is not recreated on
        // every render; otherwise a new one is created under this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditCommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created detached and gets its parameters through
        // the setter instead of the constructor.
        childTemplateComponent = new EditCommentContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("ecc");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child under its template name with the current component before building
        // it, so later lookups by that name find it.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Builds the child into the same builder context, so its markup lands inside the open td.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.appendNewLine();
    } else {
      // Read-only branch: mirrors the editing branch but uses the "cc" child, whose edit and
      // restore links drive the handlers in initEventHandlers.
      builderContext.appendIndent();

      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      childTemplateParameters.put("show", true);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("cc");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.appendNewLine();
    }

    // Closes the inner td, tr, table and outer td in the reverse order of their opening, undoing
    // one indent level each.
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

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }

  /**
   * Chooses the child by the same "edit" test and names as renderTemplate, but only builds the
   * component tree without writing markup; keeping both choices the same keeps the tree in line
   * with the rendered HTML.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("edit"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ecc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditCommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, this registers the child directly on the current component
        // whether it was reused or newly created.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is built from its parameters alone, with no
        // parent or template name given.
        childTemplateComponent = new EditCommentContent_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("comment", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      childTemplateParameters.put("show", true);

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentContent_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Flips the "edit" flag and re-renders, inside a transaction that this method opens only when it
   * needs one.
   */
  public void toggleEdit() {
    {
      ITransactionExecutor txExecutor = executor;

      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean useTxExecutor = false;
      // A new transaction is opened only if the thread has no session or its session differs from
      // the executor's; otherwise the work joins the session already in place.
      if (txSession == null || txSession != txExecutor.getSession()) {
        useTxExecutor = true;
        txSession = txExecutor.prolog();
      }
      try {
        if (useTxExecutor) {
          txExecutor.start();
        }
        // Example: a comment shown read-only has edit=false; this stores true, so the next render
        // builds the "ecc" editing child in place of "cc".
        getTemplateParameters().put("edit", !(((Boolean) getTemplateParameters().get("edit"))));
        update();
      } catch (Throwable ex) {
        // When this method opened the transaction, the executor handles the failure and
        // DoNothingException is thrown; otherwise runtime exceptions are rethrown as they are and
        // checked ones are wrapped in RuntimeException.
        if (useTxExecutor) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw ((RuntimeException) ex);
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (useTxExecutor) {
          // epilog runs only when prolog was called, and gets the session that prolog returned.
          txExecutor.epilog(txSession);
        }
      }
    }
  }

  /**
   * Sends two responses: a refresh of this component's HTML and a JavaScript snippet run in the
   * browser, using the same transaction handling as toggleEdit.
   */
  public void update() {
    {
      ITransactionExecutor txExecutor = executor;

      TransientStoreSession txSession = txExecutor.getThreadSession();
      boolean useTxExecutor = false;
      if (txSession == null || txSession != txExecutor.getSession()) {
        useTxExecutor = true;
        txSession = txExecutor.prolog();
      }
      try {
        if (useTxExecutor) {
          txExecutor.start();
        }
        // Queues the refreshed markup for this component, which targets the element id set in
        // renderTemplate.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        // The script refreshes the selected comment of the selected issue when the full-issue
        // screen is off, and the full-screen issue's selected comment when that instance exists;
        // both branches run if both conditions hold.
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (!charisma.smartui.App.APP.fullIssueScreen) {");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.APP.issuesList.getSelected().getComments().getSelected().refresh();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();

            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("if (charisma.smartui.FullScreenIssue.instance) {");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.FullScreenIssue.instance.commentsList.getSelected().refresh();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();

            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } catch (Throwable ex) {
        // Same failure policy as toggleEdit: the executor handles errors in a transaction this
        // method opened, and other errors propagate as RuntimeException.
        if (useTxExecutor) {
          txExecutor.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw ((RuntimeException) ex);
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        if (useTxExecutor) {
          txExecutor.epilog(txSession);
        }
      }
    }
  }

  /**
   * Static factory that reuses the builder context's earlier child of the given name when one
   * exists, otherwise creates a new component under the current one, or a detached one when there
   * is no current component.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CommentText_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new CommentText_HtmlTemplateComponent();
    }
    // Parameters are set in every case, replacing any that a reused component held before.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
