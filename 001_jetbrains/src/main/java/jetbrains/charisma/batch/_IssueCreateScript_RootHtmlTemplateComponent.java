/*
 * Builds an admin page where a batch script file is uploaded, parsed into commands, shown through
 * a CommandList child component and then executed. The file-change handler fills the shared
 * commands field, copies it into the child's parameters and refreshes the child. The execute-click
 * handler reads that same field, so execution only has work to do after an upload. Execution first
 * checks, in a transient session, that no command time lies before the last stored PersistentEvent
 * timestamp. It then runs the commands in order, passing the latest created project to later issue
 * creations and resolving update commands by issue ref. Only users with the ADMIN_APP permission
 * can reach the page.
 */
package jetbrains.charisma.batch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class _IssueCreateScript_RootHtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Parsed commands, sorted by moment, shared by both event handlers and handed to the child as
   * "commands"; initTemplateProperties sets it to an empty list, so clicking Execute before any
   * upload loops over nothing.
   */
  private List<BatchCommand> commands;

  public _IssueCreateScript_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public _IssueCreateScript_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public _IssueCreateScript_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public _IssueCreateScript_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no controller and no parent, using "_IssueCreateScript" as the template
   * name; the no-argument constructor below does the same with the default parameters.
   */
  public _IssueCreateScript_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "_IssueCreateScript", templateParameters);
  }

  public _IssueCreateScript_RootHtmlTemplateComponent() {
    super(null, null, "_IssueCreateScript");
  }

  @Override
  protected void initEventHandlers() {
    {
      // Runs when the scriptFile input changes: reads the upload, parses it, and replaces both the
      // commands field and the list shown by the child.
      addEventHandler(new TemplateEventHandler(getWidget("scriptFile").getEventName("change"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          try {
            // The posted value is cast to DiskFileItem; when it is null nothing changes, so the
            // previous commands and the displayed list stay as they were.
            final DiskFileItem file = (DiskFileItem) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("scriptFile", new Object[0])).getWidgetId(), DiskFileItem.class);
            if (file != null) {
              // The upload is always decoded as UTF-8, whatever charset the browser sent.
              BufferedReader in = new BufferedReader(new InputStreamReader(file.getInputStream(), "UTF-8"));
              // Commands are ordered by getMoment, so execution follows script time rather than
              // the order of lines in the file.
              commands = ListSequence.fromList(BatchCommand.parse(in)).sort(new ISelector<BatchCommand, Comparable<?>>() {
                public Comparable<?> select(BatchCommand it) {
                  return it.getMoment();
                }
              }, true).toListSequence();

              ((CommandList_HtmlTemplateComponent) getChildrenTemplateComponents(_IssueCreateScript_RootHtmlTemplateComponent.this).get("CommandList")).getTemplateParameters().put("commands", commands);
              // The line above puts the new list into the child's own parameter map; this line
              // queues a refresh of that child so the page shows the new commands without a full
              // reload.
              Widget.addCommandResponseSafe(((CommandList_HtmlTemplateComponent) getChildrenTemplateComponents(_IssueCreateScript_RootHtmlTemplateComponent.this).get("CommandList")), HtmlTemplate.refresh(((CommandList_HtmlTemplateComponent) getChildrenTemplateComponents(_IssueCreateScript_RootHtmlTemplateComponent.this).get("CommandList"))));
            }
          } catch (IOException e) {
            // A read failure on the upload is rethrown as LocalizedLogicException, and commands
            // keeps its previous value.
            throw new LocalizedLogicException(e);
          }
        }
      }));
    }
    {
      // Runs when Execute is clicked: first validates command times against stored events, then
      // executes every command in order.
      addEventHandler(new TemplateEventHandler(getWidget("execute").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          {
            // A transient session is opened only when none is current, and the finally block
            // commits or aborts only a session opened here.
            final boolean noCurrentSession = DnqUtils.getCurrentTransientSession() == null;
            final TransientStoreSession transientSession = (noCurrentSession ? DnqUtils.beginTransientSession() : DnqUtils.getCurrentTransientSession());
            // Stays true unless the check loop finishes normally, so both a thrown exception and
            // the early return for a rejected command abort the session this handler opened.
            boolean wasException = true;
            try {
              Entity lastPersistentEvent = QueryOperations.getLast(QueryOperations.queryGetAll("PersistentEvent"));
              // bound is the timestamp of the last PersistentEvent, or -1 when there is none; with
              // no events every non-negative command time passes the check.
              long bound = (EntityOperations.equals(lastPersistentEvent, null) ? -1L : ((Long) PrimitiveAssociationSemantics.get(lastPersistentEvent, "timestamp", null)).longValue());

              // refuse to run a script containing commands older than the last recorded event
              for (BatchCommand command : ListSequence.fromList(commands)) {
                Long time = command.getMoment();
                // Commands with no moment skip the check; otherwise the comparison is strict, e.g.
                // with bound 1000 a time of 999 is rejected and a time of 1000 passes.
                if (DateTimeOperations.compare(time, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && time < bound) {
                  // Both times are printed in the current user's time zone, using the full
                  // date-time format and English.
                  String boundTime = DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(bound), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), Locale.ENGLISH);
                  String commandTime = DateTimeOperations.print(DateTimeOperations.convert(time, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), Locale.ENGLISH);
                  Widget.addCommandResponseSafe(_IssueCreateScript_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(_IssueCreateScript_RootHtmlTemplateComponent.this, new StringBuilder().append("Could apply command [line: ").append(command.getLineNumber()).append("], command time ").append(commandTime).append(" < ").append(" last event time ").append(boundTime).toString()));
                  // Returning here stops the handler before the execution loop, so no command in
                  // the script runs.
                  return;
                }
              }

              wasException = false;
            } finally {
              if (noCurrentSession && transientSession.isOpened()) {
                if (wasException) {
                  transientSession.abort();
                } else {
                  transientSession.commit();
                }
              }
            }
          }

          // Maps script issue refs to created issue entities; only CreateIssueCommand adds
          // entries, so an update must come after its create in the sorted order.
          Map<String, Entity> issues = MapSequence.fromMap(new HashMap<String, Entity>());
          // Stays null until a CreateProjectCommand has run, so an issue created before any
          // project command is given a null project.
          Entity project = null;
          for (BatchCommand command : ListSequence.fromList(commands)) {
            // The project is set before execute, so each issue goes into the most recent project
            // created earlier in this loop.
            if (command instanceof CreateIssueCommand) {
              ((CreateIssueCommand) command).setProject(project);
            }
            if (command instanceof UpdateIssueCommand) {
              UpdateIssueCommand updateCommand = (UpdateIssueCommand) command;
              Entity issue = MapSequence.fromMap(issues).get(updateCommand.getIssueRef());
              // An unknown ref throws LogicException and ends the loop, after the earlier commands
              // have already executed.
              if (EntityOperations.equals(issue, null)) {
                throw new LogicException("Undeclared issue with ref " + command.getIssueRef());
              }
              updateCommand.setIssue(issue);
            }
            // Inputs (project, issue) are set before this call and outputs (created project,
            // created issue) are read after it, because those values come from execution.
            command.execute();
            if (command instanceof CreateProjectCommand) {
              // Later CreateIssueCommands in the loop use this project.
              project = ((CreateProjectCommand) command).getProject();
            }
            if (command instanceof CreateIssueCommand) {
              CreateIssueCommand createCommand = (CreateIssueCommand) command;
              // A repeated ref replaces the earlier entry, so later updates go to the most
              // recently created issue with that ref.
              MapSequence.fromMap(issues).put(createCommand.getIssueRef(), createCommand.getIssue());
            }
          }
        }
      }));
    }
  }

  @Override
  protected void initTemplateProperties() {
    // Starts with an empty list so the handlers and the child never receive null.
    commands = ListSequence.fromList(new ArrayList<BatchCommand>());
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Sets the layout's page title.
    MapSequence.fromMap(templateParameters).put("title", "Issue create script");
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    // Grants access only when the current user has the ADMIN_APP permission.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Writes a panel holding a two-row table: the top row has the file label, the file input and the
   * Execute button; the bottom row embeds the CommandList child. The cn attributes carry each
   * widget's ref path.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"jt-tbl\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tbl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scriptFileLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptFileLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same full labeled input name as the file input's id,
    // which links the label to that input.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptFile")}));
    builderContext.append("\">Select script</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptFile"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("scriptFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptFile")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Registers the scriptFile input under its posted parameter name with no initial value.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("scriptFile"), true, new Object[0]), false);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("execute"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("execute")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Execute</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tbl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      // Child parameters are rebuilt on every render from the current commands field.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("commands", commands);
      final TemplateComponent currentCompoent = builderContext.getCurrentTemplateComponent();
      if (currentCompoent != null) {
        String childTemplateName = "CommandList";
        // A child left from the previous build is reused and only its parameters are replaced;
        // otherwise a new CommandList child is created under this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommandList_HtmlTemplateComponent(currentCompoent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the child is built standalone, with no controller, parent or
        // name.
        childTemplateComponent = new CommandList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
    }
    // The change handler looks up this child by the key "CommandList", which for a new child is
    // the template name it is registered under below.
    childTemplateComponent.setRefName("CommandList");
    {
      TemplateComponent currentCompoent = builderContext.getCurrentTemplateComponent();
      if (currentCompoent != null) {
        currentCompoent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    // The child's HTML is written at this point, inside the bottom table cell.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Sets up the CommandList child the same way as renderTemplate but writes no HTML, so the child
   * is present under this component when the component tree is built without rendering.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("commands", commands);
    final TemplateComponent currentCompoent = builderContext.getCurrentTemplateComponent();
    if (currentCompoent != null) {
      String childTemplateName = "CommandList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CommandList_HtmlTemplateComponent(currentCompoent, childTemplateName, childTemplateParameters);
      }
      currentCompoent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new CommandList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * When an action controller is present, parameters start from a new empty StringHashMap;
   * otherwise the parent class supplies them.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
