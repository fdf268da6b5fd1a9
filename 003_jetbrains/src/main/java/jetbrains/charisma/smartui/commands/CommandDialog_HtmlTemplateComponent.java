/*
 * Renders and drives a server-side dialog that applies a typed command, and optionally a comment,
 * to one focused issue or to a set of selected issues. renderTemplate writes the dialog markup and
 * a script block that builds a client dialog object, and that object's callbacks post back as
 * method-call events which initEventHandlers routes to the methods below. The methods share state
 * through template variables: "context" holds the target issues, "commandList" the parsed command,
 * "commentCommand" the comment command added to that list, "issuesCount" a cached count and
 * "previewComment" the checkbox state. The usual order is show to build the context, then repeated
 * update calls while the user types, then headlessSubmit, which leads through submit to doSubmit,
 * either directly or after a client confirm. The action and query methods each run inside the
 * component's transaction executor, or join the thread's session when it already belongs to that
 * executor.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.bl.Range;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog component that renders itself, builds its two children "cd" and "ccp", and holds its
 * per-dialog state in template variables and template parameters rather than in fields.
 */
public class CommandDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by every instance; in this class only update writes to it, when the "cd" child is
   * missing.
   */
  protected static Log log = LogFactory.getLog(CommandDialog_HtmlTemplateComponent.class);

  /**
   * Child component with no action controller of its own; the parent supplies the context and the
   * template name, and the given parameters become its template parameters.
   */
  public CommandDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters
    );
  }

  /**
   * Child component without initial parameters; callers such as getTemplateComponent set them
   * afterwards with setTemplateParameters.
   */
  public CommandDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName
    );
  }


  /**
   * Top-level component driven by an action controller, with no parent template component.
   */
  public CommandDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters
    );
  }

  /**
   * Component with both an action controller and a parent; the base constructor receives both.
   */
  public CommandDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters
    );
  }

  /**
   * Root component with a fixed template name of "CommandDialog"; doBuildComponentTree uses the
   * matching constructors of the children when there is no current component.
   */
  public CommandDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandDialog", templateParameters
    );
  }


  /**
   * Root component with the fixed template name and no parameters; getTemplateComponent uses it
   * when the builder context has no current component.
   */
  public CommandDialog_HtmlTemplateComponent() {
    super(null, null, "CommandDialog"
    );
  }


  /**
   * Registers two widget events and one handler per "methodCall_" event path. Each method-call
   * handler reads its arguments as event parameters named "__param__" plus the parameter name,
   * converts them to the declared class, and calls the method of the same name. The client script
   * from renderTemplate posts to showDlg, update, headlessSubmit and commentTextChanged, and the
   * confirm script in submit posts to doSubmit.
   */
  protected void initEventHandlers() {
    // The click on the preview checkbox forwards the current previewComment value into the "show"
    // parameter of the "ccp" child, then refreshes only that child. The bound value registered for
    // the checkbox in renderTemplate is what writes the submitted state into previewComment.
    this.addEventHandler(new TemplateEventHandler(getWidget("commandCommentPreviewCheckbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CommandDialog_HtmlTemplateComponent.this).get("ccp"))).getTemplateParameters().put("show", (Boolean) CommandDialog_HtmlTemplateComponent.this.getTemplateVariables().get("previewComment"));
        Widget.addCommandResponseSafe((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CommandDialog_HtmlTemplateComponent.this).get("ccp"), HtmlTemplate.refresh((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CommandDialog_HtmlTemplateComponent.this).get("ccp")));
      }
    }));
    // On the Load event of the group combobox, sends a script that replaces its options with the
    // groups visible for the current context, as sorted by
    // UserGroupImpl.getSortedGroupsForVisibility.
    this.addEventHandler(new TemplateEventHandler(getWidget("commandCommentGroups").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads "context" from template variables, so this handler relies on show or
        // headlessSubmit having stored a context first.
        final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility((Context) CommandDialog_HtmlTemplateComponent.this.getTemplateVariables().get("context"));
        CommandDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("commandCommentGroups").getWidgetId())));
            builderContext.append("\", []).update([");
            // The first option, labeled "All Users" with an empty id and the "empty" style, stands
            // for no group; it matches the empty state the combobox is rendered with when no group
            // value has been submitted.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("All Users"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Because first starts as false and nothing sets it to true, every record takes the
            // comma branch, so a comma always separates it from the "All Users" entry or from the
            // record before it.
            boolean first = false;
            // Shows a group by its "name" property, passing "All Users" as the default argument to
            // PrimitiveAssociationSemantics.get.
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
              }
            };
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = (false);
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id is the entity's string form from the "typeConvertManager" bean, the
              // same conversion renderTemplate uses for the combobox's _valueId and valueId
              // attributes, so a chosen option and the submitted value refer to the same group.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            // Closes the array passed to update; with two groups the script reads
            // cr.findGlobal("...", []).update([{All Users...},{group 1},{group 2}]);.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, CommandDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Entry point called by the client dialog's show callback; the focused issue arrives as an
    // Entity parameter and the selected issues come from the stored getter, not from the client.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.showDlg((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class));
      }
    });
    // Reached from the confirm script that submit emits for large selections, carrying the command
    // text as a string.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_doSubmit")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.doSubmit((String) ControllerOperations.getEventParameter("__param__command", String.class));
      }
    });
    // Entry point of the client dialog's submit callback; the focused issue and command text both
    // come from the client.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_headlessSubmit")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.headlessSubmit((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class), (String) ControllerOperations.getEventParameter("__param__command", String.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.submit((String) ControllerOperations.getEventParameter("__param__command", String.class));
      }
    });
    // The selected issues parameter is read as a raw Iterable and passed on unchecked to show.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_show")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.show((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class), (Iterable) ControllerOperations.getEventParameter("__param__selectedIssues", Iterable.class));
      }
    });
    // The returned command list is not sent back to the client by this handler.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCommandsRoot")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.getCommandsRoot();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setSelectedIssuesGetter")) {
       public void handle() {
        // The getter arrives as a zero-argument function object; showDlg and headlessSubmit invoke
        // it later to fetch the selection.
        CommandDialog_HtmlTemplateComponent.this.setSelectedIssuesGetter((_FunctionTypes._return_P0_E0) ControllerOperations.getEventParameter("__param__getter", _FunctionTypes._return_P0_E0.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_createContext")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.createContext((Entity) ControllerOperations.getEventParameter("__param__focusedIssue", Entity.class), (Iterable) ControllerOperations.getEventParameter("__param__selectedIssues", Iterable.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateCommentCommand")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.updateCommentCommand();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_update")) {
       public void handle() {
        // Casting the parameters to int and boolean unboxes them, so a request without cursorPos
        // or forceSuggest ends in a NullPointerException here.
        CommandDialog_HtmlTemplateComponent.this.update((String) ControllerOperations.getEventParameter("__param__command", String.class), (int) ControllerOperations.getEventParameter("__param__cursorPos", Integer.class), (boolean) ControllerOperations.getEventParameter("__param__forceSuggest", Boolean.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_commentTextChanged")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.commentTextChanged();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateCommandList")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.updateCommandList((String) ControllerOperations.getEventParameter("__param__newCommandText", String.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showSuggestionsAndOutlineCells")) {
       public void handle() {
        // Same unboxing as in the update handler: cursorPos and force must both be present in the
        // request.
        CommandDialog_HtmlTemplateComponent.this.showSuggestionsAndOutlineCells((String) ControllerOperations.getEventParameter("__param__command", String.class), (int) ControllerOperations.getEventParameter("__param__cursorPos", Integer.class), (boolean) ControllerOperations.getEventParameter("__param__force", Boolean.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showSuggestions")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.showSuggestions((Iterable) ControllerOperations.getEventParameter("__param__suggestions", Iterable.class), (String) ControllerOperations.getEventParameter("__param__query", String.class), (int) ControllerOperations.getEventParameter("__param__caret", Integer.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isCommandTextChanged")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.isCommandTextChanged((String) ControllerOperations.getEventParameter("__param__newCommandText", String.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isAppliedForAll")) {
       public void handle() {
        // The boolean result is discarded here; submit calls isAppliedForAll directly when it
        // needs the answer.
        CommandDialog_HtmlTemplateComponent.this.isAppliedForAll();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssuesCount")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.getIssuesCount();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getSelectedIssues")) {
       public void handle() {
        CommandDialog_HtmlTemplateComponent.this.getSelectedIssues();
      }
    });
  }

  /**
   * The executor created here is the one that every action and query method compares against the
   * thread's session to decide whether to open its own transaction or join the current one.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Intentionally empty hook; all rendering happens in renderTemplate.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * When the component is entered, comment preview starts switched on, so the checkbox renders
   * checked and the "ccp" child gets show set to true.
   */
  protected void onEnter() {
    (getTemplateVariables()).put("previewComment", true);
  }

  /**
   * Writes the whole dialog only when the current user has access to commands; otherwise nothing
   * at all is written, and doBuildComponentTree then creates no children either. The markup order
   * is the tool links, the title, the description child "cd", the command input, the comment
   * textarea, the preview checkbox, the group combobox, the Apply and Cancel buttons, the preview
   * child "ccp", and last a script block that creates the client dialog object.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The current user is loaded through DnqUtils as a "User" persistent class and asked whether
    // it may use commands; the same check guards doBuildComponentTree so the component tree and
    // the markup agree.
    final boolean allowed = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident());
    if (allowed) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute holds the ref path of the named widget, which is how the client runtime
      // ties this element to the server widget, and the event names used in initEventHandlers come
      // from that widget.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandDialog"));
      builderContext.append("\"");

      // Adds the template parameter attributes the runtime expects on each widget element; the
      // same call follows every cn attribute below.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      // The id comes from the full labeled input name passed through builderContext.checkId and is
      // HTML-escaped; the script block later finds the same element through
      // getWidget(...).getWidgetId().
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandDialog")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel commandsDialog jt-dialog\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();





      // Tool strip with a hidden focus anchor and a close link, both with javascript:void(0) so
      // clicking does not navigate.
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialod-focus\"");
      builderContext.append(" href=\"javascript:void(0)\"></a>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDialog"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialog-close\"");
      builderContext.append(" href=\"javascript:void(0)\"></a>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();





      // Fixed panel title; the label for the command field is replaced at runtime by show.
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      builderContext.append("Apply Command");
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();




      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();





      //---------begin CommandDescription---------
      {

        // The "cd" child is reused from the previous render when one exists, so its template
        // variables, such as the commandList that show clears and update feeds, survive
        // re-rendering; otherwise a new child is created with empty parameters.
        final Map<String, Object> childTemplateParameters = new StringHashMap<>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "cd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommandDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the child is created as a root and then receives the
          // parameter map.
          childTemplateComponent = new CommandDescription_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name "cd" is the key that show and update use with getChildrenTemplateComponents
        // to reach this child.
        childTemplateComponent.setRefName("cd");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // Registering the child under its template name happens only when there is a parent; a
          // root child is built standalone.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Builds the child's markup in place, inside the panel content div opened above.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      //---------end CommandDescription---------



      builderContext.appendIndent();
      builderContext.append("<div class=\"commandFields\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandDialogHelp"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandDialogHelp")))));
      builderContext.append("\"");

      builderContext.append(" class=\"help\"");
      builderContext.append(" target=\"_blank\" href=\"");
      // The help link points to the commands help page under the configured help base URL and
      // opens in a new window.
      builderContext.append(HtmlStringUtil.html((YouTrackInit.helpBaseUrl + "Contextual+Help.+Commands")));
      builderContext.append("\">&nbsp;");
      builderContext.append("</a>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandTextLabel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandTextLabel")))));
      builderContext.append("\"");

      builderContext.append(" class=\"light\"");
      builderContext.append(" for=\"");
      // The label's for attribute resolves to the id of the command input, so clicking the label
      // focuses the field.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText")}));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();


      builderContext.appendIndent();
      // Placeholder label text; show replaces the label content with "Command for" followed by a
      // description of the selected issues.
      builderContext.append("Command for ");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandText"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The command input is registered without a bound value, so its submitted text is only
      // echoed back; the command text reaches the server as an event parameter of update and the
      // submit methods instead.
      builderContext.append(HtmlStringUtil.html((builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandText")), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandCommentTextLabel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentTextLabel")))));
      builderContext.append("\"");

      builderContext.append(" class=\"light\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText")}));
      builderContext.append("\">");
      builderContext.append("Comment");

      builderContext.append("</label>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<textarea");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommandCommentText"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText")))));
      builderContext.append("\"");

      builderContext.append(" class=\"jt-input\"");
      builderContext.append(">");
      // The textarea's submitted value is echoed back here, and updateCommentCommand reads it by
      // widget id through getLabeledInputValue and trims it.
      builderContext.append(HtmlStringUtil.html((builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommandCommentText")), false))));

      builderContext.append("</textarea>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-west r1\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreviewCheckbox"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentPreviewCheckbox"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreviewCheckbox")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Binds the checkbox to the previewComment template variable: the current value decides
      // whether checked is written, and the populator stores the submitted state back into
      // previewComment, where the click handler and the "ccp" child read it.
      if (InputUtil.toBoolean((builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((java.lang.Boolean) (builderContext.getCurrentTemplateComponent().getTemplateVariables()
          .get("previewComment")))
          , new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<java.lang.Boolean> __bv = (BoundValue<java.lang.Boolean>) _bv;
          builderContext.getCurrentTemplateComponent().getTemplateVariables().put("previewComment", __bv.getParameterValue(Boolean.class));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreviewCheckbox")), false)))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentPreviewCheckboxLabel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreviewCheckboxLabel")))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip is the description of the "TogglePreview" key stroke followed by its
      // presentation in parentheses, both from the "keyContainer" bean.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getDescription() + " (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TogglePreview").getPresentation() + ")"));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentPreviewCheckbox")}));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();


      builderContext.appendIndent();
      // The accelerator span marks the letter that matches the preview shortcut shown in the
      // tooltip.
      builderContext.append("Comment <span class=\"accelerator\">p</span>review");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-center r2\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroupsLabel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroupsLabel")))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups")}));
      builderContext.append("\">");
      builderContext.append("Visible for Group:");

      builderContext.append("</label>");
      builderContext.appendNewLine();




      // The group combobox value is the previously submitted group entity, or null when none was
      // chosen, which stands for all users.
      Entity value = (Entity) (builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups")), false));



      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandCommentGroups"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups")))));
      builderContext.append("\" _valueId=\"");
      // The _valueId attribute and the inner input's valueId attribute both carry the same string
      // form from the type converter, matching the ids the Load handler sends for each option.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandCommentGroups"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no group chosen the input gets the "empty" class and the "All Users" text, the same
      // look the Load handler gives the first option.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // A chosen group shows its name, with "All Users" passed as the default when the name
      // property is empty.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "All Users" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;");
      builderContext.append("</a>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-east r3\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submitButton"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitButton")))));
      builderContext.append("\"");
      // Apply is the default button; its id is passed to the client dialog as submitButton, and
      // the server scripts in doSubmit, submit and show set its disabled flag back to false.
      builderContext.append(" class=\"jt-button jt-button-default\"");
      builderContext.append(">");
      builderContext.append("Apply");

      builderContext.append("</button>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton")))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">");
      builderContext.append("Cancel");

      builderContext.append("</button>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-south r4\">");

      //---------begin CommandCommentPreview---------
      {

        final Map<String, Object> childTemplateParameters = new StringHashMap<>();
        // The "ccp" child's show parameter is taken from previewComment on each render, so the
        // checkbox state decides whether the preview is shown; the click handler updates the same
        // parameter without a full render.
        childTemplateParameters.put("show", ((java.lang.Boolean) (builderContext.getCurrentTemplateComponent().getTemplateVariables()
            .get("previewComment"))));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "ccp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommandCommentPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommandCommentPreview_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name "ccp" is the key used by the click handler, show and commentTextChanged to
        // reach the preview child.
        childTemplateComponent.setRefName("ccp");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      //---------end CommandCommentPreview---------
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();





      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      // Writes an empty line inside an otherwise empty panel content block.
      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();




      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Everything up to endContentBlock goes into the "__JAVASCRIPT_CONTENT__" block rather than
      // inline markup, and creates the client dialog object with its widgets and server callbacks.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.NewCommandDialog(");
      builderContext.append("{");
      builderContext.append("dialog: cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("commandDialog").getWidgetId())));
      builderContext.append("\", []), ");
      builderContext.append("commandText: cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("newCommandText").getWidgetId())));
      builderContext.append("\", []), ");
      builderContext.append("commentText: cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("newCommandCommentText").getWidgetId())));
      builderContext.append("\", []), ");
      builderContext.append("getSelectedIssue: function () {");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("return eval(\"");
      // The focusedIssueGetter template parameter is escaped into a string literal and evaluated
      // on the client, so it must hold a script expression that yields the focused issue.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((java.lang.String) (builderContext.getCurrentTemplateComponent().getTemplateParameters()
          .get("focusedIssueGetter")))));
      builderContext.append("\");");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("}, ");
      builderContext.append("show: function (issue) {");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // The show callback posts the issue to methodCall_showDlg, which builds the context on the
      // server and replies with serverProcessedShow.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showDlg")));
      builderContext.append("\", {__param__focusedIssue: issue});");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("}, ");
      builderContext.append("update: function (command, cursorPos, forceSuggest) {");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_update")));
      // Each keystroke posts the text, the caret position and the force flag to methodCall_update,
      // with the processRecentOnly option set.
      builderContext.append("\", {__param__command: command, __param__cursorPos: cursorPos, __param__forceSuggest: forceSuggest}, {processRecentOnly: true});");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("}, ");
      builderContext.append("submit: function (issue, command) {");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // The client submit goes to headlessSubmit rather than submit, so the server rebuilds the
      // context from the focused issue before submitting; preventDoubleSubmit is passed as an
      // option.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_headlessSubmit")));
      builderContext.append("\", {__param__focusedIssue: issue, __param__command: command}, {preventDoubleSubmit: true});");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("}, ");
      builderContext.append("updateComment: function () {");
      builderContext.appendNewLine();

      builderContext.increaseIndent();



      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      // Comment edits post to commentTextChanged with no parameters; the server reads the comment
      // text and group from the submitted form values.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_commentTextChanged")));
      builderContext.append("\", {}, {processRecentOnly: true});");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();
      builderContext.append("}, ");
      builderContext.append("submitButton: cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("submitButton").getWidgetId())));
      builderContext.append("\", [])});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
  }

  /**
   * Builds the same two children as renderTemplate, under the same access check, without writing
   * markup, so that event handling sees the same component tree. It reuses an old child when
   * present and creates one otherwise; unlike renderTemplate, it sets no ref names.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final boolean allowed = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident());
    if (allowed) {

      //---------begin CommandDescription---------

      final Map<String, Object> childTemplateParameters = new StringHashMap<>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "cd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommandDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is registered under its template name on the parent, which is how
        // getChildrenTemplateComponents finds it later.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created as a root from the parameter map alone.
        childTemplateComponent = new CommandDescription_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      //---------end CommandDescription---------


      //---------begin CommandCommentPreview---------

      final Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
      // Passes the current previewComment state as the preview child's show parameter, exactly as
      // renderTemplate does.
      childTemplateParameters1.put("show", ((java.lang.Boolean) (builderContext.getCurrentTemplateComponent().getTemplateVariables()
          .get("previewComment"))));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1 = null;
      if (currentTemplateComponent1 != null) {
        final String childTemplateName = "ccp";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new CommandCommentPreview_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new CommandCommentPreview_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      //---------end CommandCommentPreview---------
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog for a focused issue: it fetches the selection from the stored getter, or
   * passes null when none was set, calls show to build the context and reset the children, and
   * then tells the client that the server side of show has finished.
   */
  private void showDlg(final Entity focusedIssue) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // The transaction pattern shared by the methods below: when the thread has no session, or one
    // that is not the executor's, the method opens its own with prolog and start and closes it
    // with epilog in finally; otherwise it runs inside the caller's session.
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The getter is invoked at this moment, so the selection reflects the caller's state when
      // the dialog opens, not when the getter was stored.
      show(focusedIssue, getTemplateParameters().get("selectedIssuesGetter") == null ? null : ((Iterable<Entity>) ((_FunctionTypes._return_P0_E0<? extends Iterable<Entity>>) getTemplateParameters().get("selectedIssuesGetter")).invoke()));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.NewCommandDialog.instance.serverProcessedShow();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();

        }
      }, false, this)));
    } catch (Throwable ex) {
      // With its own transaction the method lets the executor handle the failure and ends the
      // request with DoNothingException; when nested, runtime exceptions pass through unchanged
      // and checked ones are wrapped, leaving the handling to the outer transaction.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Parses the command again, then either reports errors or executes it. On errors it shows "Can't
   * submit incorrect command." and enables the Apply button again. On success it executes the
   * list, records the command as recent unless it is trivial, commits, hides the dialog, and calls
   * the onSubmit callback when the list has commands.
   */
  public void doSubmit(final String command) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Parsing here, rather than trusting the list built while typing, makes the executed list
      // match exactly the submitted text, and updateCommandList also attaches the current comment
      // text and group.
      updateCommandList(command);
      if (((ICommandList) getTemplateVariables().get("commandList")).hasErrors()) {
        // Shows the error message with 2000 as its last argument; the command list is left
        // unexecuted.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Can't submit incorrect command.", 2000));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("submitButton").getWidgetId())));
            builderContext.append("\", []).disabled = false;");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, this)));
      } else {
        ((ICommandList) getTemplateVariables().get("commandList")).execute();
        // Only commands that are not trivial go into the user's recent commands cache, which later
        // feeds suggestions in showSuggestionsAndOutlineCells.
        if (!(((ICommandList) getTemplateVariables().get("commandList")).onlyTrivialCommand())) {
          RecentCommandsCache.get(CurrentUserResidence.getResident()).commandExecuted(CurrentUserResidence.getResident(), command);
        }
        // Commits the changes within the current session before the hide script and the onSubmit
        // callback are issued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.NewCommandDialog.instance.hide();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, this)));
        // onSubmit is called only when the list holds at least one command, and it must then be
        // present among the template parameters, or the call fails with a NullPointerException.
        if (!(Sequence.fromIterable(((ICommandList) getTemplateVariables().get("commandList")).getCommands()).isEmpty())) {
          ((_FunctionTypes._void_P0_E0) (getTemplateParameters())
              .get("onSubmit")).invoke();
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Rebuilds the context from the client's focused issue and the stored selection getter, then
   * delegates to submit. Because createContext also clears the cached issue count, the size checks
   * in submit count the current selection.
   */
  public void headlessSubmit(final Entity focusedIssue, final String command) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateVariables().put("context", createContext(focusedIssue, getTemplateParameters().get("selectedIssuesGetter") == null ? null : ((Iterable<Entity>) ((_FunctionTypes._return_P0_E0<? extends Iterable<Entity>>) getTemplateParameters().get("selectedIssuesGetter")).invoke())));
      submit(command);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Decides how to apply the command to the current context. Without a context it reloads the
   * page. When the selection is larger than a results page, it alerts when the count exceeds 2000
   * and the user lacks the application admin permission, or asks for confirmation first. Otherwise
   * it calls doSubmit directly.
   */
  public void submit(final String command) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Example with 50 results per page: 30 issues go straight to doSubmit, 120 issues get the
      // confirm "You are about to change 120 issues.", and 2500 issues get the alert unless the
      // user is an admin.
      final int MAX_ISSUES_TO_UPDATE = 2000;
      // A missing context means show or headlessSubmit has not run for this component, for
      // instance after the server state was rebuilt, so the client reloads instead.
      if ((Context) getTemplateVariables().get("context") == null) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.reload();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, this)));
      } else {
        if (isAppliedForAll()) {
          final int size = getIssuesCount();
          // The 2000 limit applies only to users without Permission.ADMIN_APP; admins always reach
          // the confirm prompt.
          if (size > MAX_ISSUES_TO_UPDATE && !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()))) {
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("window.alert(\"Can't update more then \" + \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(MAX_ISSUES_TO_UPDATE));
                builderContext.append("\" + \" at a time.\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();

              }
            }, false, this)));
          } else {
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                // If the user confirms, the script posts the same command text back to
                // methodCall_doSubmit, which parses it again; if the user declines, it only
                // enables the Apply button again.
                builderContext.append("if (window.confirm(\"You are about to change \" + \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(size));
                builderContext.append("\" + \" issues.\")) {");
                builderContext.appendNewLine();

                builderContext.increaseIndent();



                builderContext.appendIndent();
                builderContext.append("Webr.Event.callMethod(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_doSubmit")));
                builderContext.append("\", {__param__command: \"");
                // The command is escaped as a string literal so that quotes or backslashes in the
                // user's text cannot break the generated script.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(command));
                builderContext.append("\"});");
                builderContext.appendNewLine();

                builderContext.decreaseIndent();


                builderContext.appendIndent();
                builderContext.append("} else {");
                builderContext.appendNewLine();

                builderContext.increaseIndent();



                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("submitButton").getWidgetId())));
                builderContext.append("\", []).disabled = false;");
                builderContext.appendNewLine();

                builderContext.decreaseIndent();


                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();

              }
            }, false, this)));
          }
        } else {
          // Selections that fit within one results page are applied without asking.
          doSubmit(command);
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Stores a new context for the given issues and resets the dialog for a new command. It sends a
   * script that sets the label to "Command for" plus a description of the selection and enables
   * Apply, clears the "cd" child's commandList, empties the "ccp" child's comment, and refreshes
   * both children. This component's own commandList is left as is until the next update parses new
   * text.
   */
  private void show(final Entity focusedIssue, final Iterable<Entity> selectedIssues) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      (getTemplateVariables()).put("context", createContext(focusedIssue, selectedIssues));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("newCommandTextLabel").getWidgetId())));
          builderContext.append("\", [])).html(\"");
          builderContext.append("Command for <span class='");
          builderContext.append("dark");
          builderContext.append("'>\" + \"");
          // The label text comes from CommandsContext.getSelectedIssuesDescription with false as
          // its second argument and is escaped before being placed inside the html call.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(CommandsContext.getSelectedIssuesDescription(((Context) CommandDialog_HtmlTemplateComponent.this.getTemplateVariables().get("context")), false)));
          builderContext.append("\" + \"</span>\");");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((builderContext.getCurrentTemplateComponent().getWidget("submitButton").getWidgetId())));
          builderContext.append("\", []).disabled = false;");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("//reset combo");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("//TODO: rework");
          builderContext.appendNewLine();

          builderContext.appendNewLine();

        }
      }, false, this)));
      // Both children exist only when the dialog was built for a user with command access, so each
      // is checked for null before it is reset.
      if ((CommandDescription_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

          .get("cd")) != null) {
        ((CommandDescription_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

            .get("cd"))).getTemplateVariables()
            .put("commandList", null);
        Widget.addCommandResponseSafe((CommandDescription_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

            .get("cd")), HtmlTemplate.refresh((CommandDescription_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

            .get("cd"))));
      }
      if ((CommandCommentPreview_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

          .get("ccp")) != null) {
        ((CommandCommentPreview_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

            .get("ccp"))).getTemplateParameters()
            .put("comment", "");
        Widget.addCommandResponseSafe((CommandCommentPreview_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

            .get("ccp")), HtmlTemplate.refresh((CommandCommentPreview_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

            .get("ccp"))));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * True when the last parsed command text deletes issues; false before any text was parsed.
   */
  public boolean isDeleteIssueCommad() {
    ICommandList commandList = getCommandsRoot();
    // A null list means no text has been parsed yet, which yields false without calling
    // CommandUtil.
    return commandList != null && CommandUtil.isCommandListWithDeleteIssue(commandList);
  }

  /**
   * Returns the list last parsed by updateCommandList, or null before the first parse; it reads
   * the template variable without parsing again.
   */
  public ICommandList getCommandsRoot() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return (ICommandList) getTemplateVariables().get("commandList");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Stores the getter in template parameters; showDlg and headlessSubmit invoke it on each call,
   * so the selection is read when it is used rather than when it is set.
   */
  public void setSelectedIssuesGetter(final _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> getter) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      (getTemplateParameters()).put("selectedIssuesGetter", getter);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds a new Context for the given selection, or for the focused issue alone when the
   * selection is empty, and clears the cached issue count so getIssuesCount counts the new
   * selection. The context is returned and not stored; show and headlessSubmit put it into the
   * "context" variable.
   */
  private Context createContext(Entity focusedIssue, Iterable<Entity> selectedIssues) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Context context = new Context();
      if (QueryOperations.isEmpty(selectedIssues)) {
        // The replacement sequence is lazy: nothing is produced until it is iterated, and it then
        // yields the focused issue once.
        selectedIssues = Sequence.fromClosure(new ISequenceClosure<Entity>() {
          public Iterable<Entity> iterable() {
            return new Iterable<Entity>() {
              public Iterator<Entity> iterator() {
                return new YieldingIterator<Entity>() {
                  private int __CP__ = 0;

                  // State trace: __CP__ starts at 0 and moves to 2; state 2 sets it to 1 and
                  // yields focusedIssue, returning true; the next call hits the default case and
                  // returns false, so the sequence has exactly one element. State -1 is not
                  // entered by this code.
                  protected boolean moveToNext() {
                    while (true) {
                      switch (__CP__) {
                        case -1:
                          assert false : "Internal error";
                          return false;
                        case 0:
                          __CP__ = 2;
                          continue;
                        case 2:
                          __CP__ = 1;
                          this.yield(focusedIssue);
                          return true;
                        default:
                          return false;
                      }
                    }
                  }
                };
              }
            };
          }
        });
      }
      context.setSelectedIssues(selectedIssues);
      (getTemplateVariables()).put("issuesCount", null);
      return context;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Keeps a single comment command in the parsed list in step with the comment textarea. With no
   * parsed list it does nothing. A non-empty trimmed text either creates the command, a
   * OneCellCommand with a CommentCell and an AddCommentCommandExecutor holding text and group, and
   * adds it to the list, or updates the text and group of the existing one. An empty text removes
   * it and clears the variable.
   */
  private void updateCommentCommand() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if ((ICommandList) getTemplateVariables().get("commandList") == null) {
        return;
      }
      // The text is trimmed, so "  done  " becomes "done" and a comment of only spaces counts as
      // empty and removes the comment command.
      String commentText = StringUtils.trim(ControllerOperations.<java.lang.String>getLabeledInputValue((getWidget(ParameterUtil.getParameterString("newCommandCommentText")).getWidgetId()), String.class));
      if (StringUtils.isNotEmpty(commentText)) {
        if ((ICommand) getTemplateVariables().get("commentCommand") == null) {
          // The group comes from the combobox's submitted value; a null group matches the "All
          // Users" choice.
          final AddCommentCommandExecutor ex = new AddCommentCommandExecutor(commentText, ControllerOperations.<Entity>getLabeledInputValue((getWidget(ParameterUtil.getParameterString("commandCommentGroups")).getWidgetId()), Entity.class));
          getTemplateVariables().put("commentCommand", new OneCellCommand((ICommandList) getTemplateVariables().get("commandList"), new CommentCell(), ex));
          ((ICommandList) getTemplateVariables().get("commandList")).addCommand((ICommand) getTemplateVariables().get("commentCommand"));
        } else {
          ((AddCommentCommandExecutor) ((ICommand) getTemplateVariables().get("commentCommand")).getCommandExecutor()).setText(commentText);
          ((AddCommentCommandExecutor) ((ICommand) getTemplateVariables().get("commentCommand")).getCommandExecutor()).setGroup(ControllerOperations.<Entity>getLabeledInputValue((getWidget(ParameterUtil.getParameterString("commandCommentGroups")).getWidgetId()), Entity.class));
        }
      } else {
        ((ICommandList) getTemplateVariables().get("commandList")).removeCommand((ICommand) getTemplateVariables().get("commentCommand"));
        // Clearing the variable lets the next non-empty comment create a fresh command instead of
        // updating one that is no longer in the list.
        getTemplateVariables().put("commentCommand", null);
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /*package*/ void update(String command, int cursorPos, boolean forceSuggest) {
    // Called on each keystroke with the text, the caret and the force flag. It parses only when
    // the text differs from the last parsed text, then pushes the new list to the "cd" child; it
    // always refreshes suggestions and cell underlines. A missing "cd" child is logged with the
    // command text and does not stop the suggestions.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (isCommandTextChanged(command)) {
        updateCommandList(command);
        CommandDescription_HtmlTemplateComponent descr = ((CommandDescription_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this)
            .get("cd"));
        if (descr != null) {
          descr.update((ICommandList) getTemplateVariables().get("commandList"));
        } else {
          if (log.isErrorEnabled()) {
            log.error("CommandDescription is null. Command was=" + command);
          }
        }
      }
      // A null command is passed on as "", so the suggestion and underline code always receives a
      // string.
      showSuggestionsAndOutlineCells((StringUtils.isEmpty(command) ? "" : command), cursorPos, forceSuggest);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /*package*/ void commentTextChanged() {
    // Updates the comment command from the textarea and the group combobox, then sets the "ccp"
    // child's comment parameter to the command's presentation, or to "" when there is no comment,
    // and refreshes that child. Unlike show, it does not check the child for null.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      updateCommentCommand();
      ((CommandCommentPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this)
          .get("ccp")).getTemplateParameters().put("comment", ((ICommand) getTemplateVariables().get("commentCommand") == null ? "" : ((ICommand) getTemplateVariables().get("commentCommand")).getCommandExecutor().getPresentation()));
      Widget.addCommandResponseSafe((CommandCommentPreview_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

          .get("ccp")), HtmlTemplate.refresh((CommandCommentPreview_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this)

          .get("ccp"))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Parses the text against the current context into a new command list and replaces
   * "commandList". The comment command is cleared before updateCommentCommand runs, because the
   * old one belonged to the previous list; the call then adds a fresh one to the new list when the
   * textarea holds text.
   */
  private void updateCommandList(String newCommandText) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      (getTemplateVariables()).put("commandList", CommandUtil.parse(newCommandText, (Context) getTemplateVariables().get("context")));
      getTemplateVariables().put("commentCommand", null);
      updateCommentCommand();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Sends the suggestion popup and the cell underlines for the current text. The suggestions are
   * at most Suggestion.OPTIONS_LIMIT items from the parsed list at the caret, followed by matches
   * from the user's recent commands, which take no limit of their own here. The underline response
   * marks the ranges of the parsed cells, with 5 passed as its last argument.
   */
  private void showSuggestionsAndOutlineCells(String command, int cursorPos, boolean force) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Iterable<SuggestItem> recentCommands = RecentCommandsCache.get(CurrentUserResidence.getResident()).getSuggests(command, cursorPos);
      // CommandUtil.suggest already receives the limit, and the take call caps the result again
      // before the recent commands are appended.
      showSuggestions(Sequence.fromIterable(CommandUtil.suggest(((ICommandList) getTemplateVariables().get("commandList")), cursorPos, Suggestion.OPTIONS_LIMIT)).take(Suggestion.OPTIONS_LIMIT).concat(Sequence.fromIterable(recentCommands)), command, cursorPos);
      // Reads "commandList" without a null check; on the update path it has been parsed at least
      // once, since isCommandTextChanged reports a change while no list exists.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("newCommandText")), HtmlTextComponent.underline((getWidget(ParameterUtil.getParameterString("newCommandText")).getWidgetId()), command, Sequence.fromIterable(((ICommandList) getTemplateVariables().get("commandList")).getCells()).<Range>select(new ISelector<ICell, Range>() {
        public Range select(ICell it) {
          // Each cell is itself a Range, so the identity selector only changes the element type
          // for HtmlTextComponent.underline.
          return it;
        }
      }), 5));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Sends a suggest response for the command input widget with the query text, the caret position
   * and the given items, in the order given.
   */
  private void showSuggestions(final Iterable<SuggestItem> suggestions, final String query, final int caret) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("newCommandText")), HtmlTextComponent.suggest((getWidget(ParameterUtil.getParameterString("newCommandText")).getWidgetId()), query, caret, Sequence.fromIterable(suggestions).select(new ISelector<SuggestItem, SuggestItem>() {
        public SuggestItem select(SuggestItem it) {
          return it;
        }
      })));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reports a change when nothing has been parsed yet or when the text differs from the parsed
   * list's text, with a comparison that accepts nulls. Example: a list parsed from "fixed" and a
   * new text of "fixed" gives false, so update skips parsing and only refreshes suggestions.
   */
  private boolean isCommandTextChanged(String newCommandText) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // ObjectUtils.equals treats two nulls as equal and a single null as unequal, so null text
      // after null text counts as unchanged when a list exists.
      return (ICommandList) getTemplateVariables().get("commandList") == null || !(ObjectUtils.equals(((ICommandList) getTemplateVariables().get("commandList")).getText(), newCommandText));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * True when the selection is larger than the resultsPerPage setting of the current user's search
   * request. Example: with 50 results per page, 50 issues give false and 51 give true.
   */
  private boolean isAppliedForAll() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final int size = getIssuesCount();
      return size > (Integer) PrimitiveAssociationSemantics.get(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "resultsPerPage", Integer.class, null);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Counts the context's selected issues with QueryOperations.getSize once and caches the result
   * in "issuesCount"; later calls reuse it until createContext sets the cache back to null. A
   * context must be present before the first call.
   */
  public int getIssuesCount() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if ((Integer) getTemplateVariables().get("issuesCount") == null) {
        (getTemplateVariables()).put("issuesCount", QueryOperations.getSize(((Context) getTemplateVariables().get("context")).getSelectedIssues()));
      }
      return (Integer) getTemplateVariables().get("issuesCount");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the selection held by the current context, either the issues passed in or the
   * one-element sequence of the focused issue built by createContext; it needs a context to have
   * been stored first.
   */
  public Iterable<Entity> getSelectedIssues() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      useExec = true;
      tran = exec.prolog();
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ((Context) getTemplateVariables().get("context")).getSelectedIssues();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory used by templates that embed this dialog: it reuses the old child of the given name
   * under the current component, or creates one, and in every case replaces its template
   * parameters. With no current component it creates a root instance, which takes the fixed name
   * "CommandDialog" and does not use templateName.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, templateName
        );
      }
    } else {
      result = new CommandDialog_HtmlTemplateComponent();
    }
    // Reused components also get the new parameter map, so values stored in template parameters,
    // such as the selection getter, are replaced unless the caller passes them again.
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
