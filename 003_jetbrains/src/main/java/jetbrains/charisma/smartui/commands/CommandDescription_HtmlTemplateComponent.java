/*
 * Renders the "commandList" template variable as an HTML preview: a div with a header and an
 * ordered list showing each command's executor presentation or its error text. The
 * "methodCall_update" event handler passes the event's command list to update, which stores it as
 * a template variable and queues a refresh of this component. Update runs inside the executor's
 * transaction unless the current thread already holds that executor's session. The static
 * getTemplateComponent reuses a child component remembered by the builder context, or creates a
 * new one.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class CommandDescription_HtmlTemplateComponent extends TemplateComponent {

  public CommandDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors given neither a parent nor a controller use the template name
   * "CommandDescription".
   */
  public CommandDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandDescription", templateParameters);
  }

  public CommandDescription_HtmlTemplateComponent() {
    super(null, null, "CommandDescription");
  }

  protected void initEventHandlers() {
    // The handler reads the event parameter "__param__commandList" as an ICommandList and hands it
    // to update on this component.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_update")) {
      public void handle() {
        CommandDescription_HtmlTemplateComponent.this.update(ControllerOperations.<ICommandList>getEventParameter("__param__commandList", ICommandList.class));
      }
    });
  }

  protected void createExecutor() {
    // The executor set here is the one update later asks for its thread session, session, prolog,
    // start and epilog.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the request parameter "newCommandDescription" and is also set as
    // the refresh id, so a refresh targets this same element.
    String id = ParameterUtil.getParameterString("newCommandDescription");
    setRefreshElementId(id);

    // When tryRenderHidden reports the component as already rendered, the method returns so the
    // div is not written a second time.
    boolean alreadyRendered = tryRenderHidden(rootMap, builderContext, id);
    if (alreadyRendered) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // The id attribute is passed through checkId and then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("newCommandDescription")));
    builderContext.append("\" class=\"commandList\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The header is always written; renderCommandItems writes the list only when there are
    // commands.
    renderPreviewHeader(rootMap, builderContext);
    renderCommandItems(rootMap, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When the thread's session is the executor's own session, the body runs directly and exceptions
   * propagate, with checked ones wrapped in RuntimeException. Otherwise prolog opens a
   * transaction, start runs, and epilog closes it in the finally block. For example, an update
   * called from within a request that already runs under this executor skips prolog and epilog
   * entirely.
   */
  public void update(ICommandList commandList) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession transaction = txExecutor.getThreadSession();
    boolean useExecutor;
    if (transaction != null && transaction == txExecutor.getSession()) {
      useExecutor = false;
    } else {
      transaction = txExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      } 
      // The list is stored before the refresh is built, because renderCommandItems reads it back
      // from the template variables.
      getTemplateVariables().put("commandList", commandList);
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        // Inside its own transaction the exception goes to handleException and is replaced by
        // DoNothingException, so the caller never sees the original.
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        // Epilog runs only when this call ran prolog, and it runs after a failure as well.
        txExecutor.epilog(transaction);
      } 
    }
  }

  private void renderPreviewHeader(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p class=\"light\">Command Preview:</p>");
    builderContext.appendNewLine();
  }

  private void renderCommandItems(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The list is read from the current template component's variables rather than from rootMap;
    // when it is null or has no commands, no ol element is written.
    if (((ICommandList)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("commandList")) != null && Sequence.fromIterable((((ICommandList)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("commandList"))).getCommands()).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<ol>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (ICommand c : (((ICommandList)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("commandList"))).getCommands()) {
        // Commands whose executor is an AddCommentCommandExecutor are left out. Commands with an
        // executor show its presentation. Commands without one appear only when isError is true,
        // and all others are skipped.
        if (!((c.getCommandExecutor() instanceof AddCommentCommandExecutor))) {
          if (c.getCommandExecutor() != null) {
            builderContext.appendIndent();
            builderContext.append("<li class=\"light\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span class=\"normal\">");
            // Unlike the error branch below, the presentation is appended without
            // HtmlStringUtil.html.
            builderContext.append(c.getCommandExecutor().getPresentation());
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          } else if (c.isError()) {
            builderContext.appendIndent();
            builderContext.append("<li class=\"error\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span class=\"error\">");
            builderContext.append(HtmlStringUtil.html(c.getText()));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          } 
        } 
      }
      // Closes the indent opened before the list items, so the closing ol tag lines up with the
      // opening one.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ol>");
      builderContext.appendNewLine();
    } 
  }

  /**
   * Under a current component, an old child with the same template name is reused, or a new child
   * is created under that parent. With no current component, a root with the default template name
   * is created. The parameters are set in every case, including on a reused child.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CommandDescription_HtmlTemplateComponent(currentTemplateComponent, templateName);
      } 
    } else {
      templateComponent = new CommandDescription_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
