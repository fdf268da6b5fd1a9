/*
 * Renders a list of batch commands as an HTML table with Line, User and Command columns, writing
 * markup straight into the TBuilderContext. renderTemplate resolves an element id and may stop
 * early through tryRenderHidden. Otherwise it emits one row per entry of the "commands" template
 * parameter, alternating an "odd" row class through the odd field that initTemplateProperties
 * resets. The Command cell depends on the command's runtime type: project creation shows names,
 * board states, time tracking and sprints, while other commands show the author and moment, plus
 * the issue reference and text for issue create and update commands. The castTo helpers narrow the
 * BatchCommand so each typed getter can be called.
 */
package jetbrains.charisma.batch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommandList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping flag that is flipped before each row is written; it starts false, so the first
   * row flips it to true and is marked odd.
   */
  private boolean odd;

  /**
   * Used for a child of another template: no action controller of its own, with the template name
   * and parameters supplied by the caller.
   */
  public  CommandList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public  CommandList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public  CommandList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public  CommandList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used at top level: no action controller and no parent, with the template name fixed as
   * "CommandList".
   */
  public  CommandList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandList", templateParameters);
  }

  public  CommandList_HtmlTemplateComponent() {
    super(null, null, "CommandList");
  }

  /**
   * With odd false when the row loop starts, four rows get the classes odd, empty, odd, empty.
   */
  protected void initTemplateProperties() {
    this.odd = false;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter lookup, with this component's labeled input name for
    // "commandList" given as the alternative; the same value is registered as the refresh element
    // id before anything is written.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandList")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, the table is not emitted at all, so the header and rows
    // below are skipped.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for "commandList"; HtmlComponentUtil then
    // adds the template-parameter attributes before id and class are written.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id attribute is computed again through checkId with the same alternative as above and
    // passed through HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandList")})));
    builderContext.append("\"");
    builderContext.append(" class=\"table\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent in this method is matched by a later decreaseIndent for the same
    // element, so thead, each row and cell, and the table all close at the depth they opened.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(" style=\"width: 40px\"");
    builderContext.append(">Line</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(" style=\"width: 65px\"");
    builderContext.append(">User</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">Command</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // Iterates the "commands" template parameter cast to an Iterable of BatchCommand; the entry
    // has to be present, because a null from get throws NullPointerException when the loop starts,
    // while an empty iterable leaves a table with only the header.
    for  (BatchCommand command : (Iterable<BatchCommand>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commands")) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(" class=\"");
      // The assignment sits inside the condition: odd is flipped first and the new value decides
      // whether "odd" is written, so the class attribute is either "odd" or empty.
      if (this.odd = !(this.odd)) {
        builderContext.append("odd");
      }
      builderContext.append("\"");
      builderContext.append(" style=\"margin-bottom: 20px\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(command.getLineNumber()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The avatar URL and the login title both come from the command's user entity; the login
      // lookup passes "<no user>" as its fallback value.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(command.getUser(), "User")).getAvatarUrl(command.getUser())));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(command.getUser(), "login", String.class, "<no user>")));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" style=\"vertical-align: top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The Command cell is chosen by runtime type: CreateProjectCommand gets its own layout, and
      // every other type falls into the else branch, where create and update issue commands add
      // their own pieces and any other type shows only its author and moment.
      if (command instanceof CreateProjectCommand) {
        builderContext.appendIndent();
        builderContext.append("Create project");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"bold\">");
        // Each castTo helper is called inside the instanceof check for its target class, so it
        // never returns null here.
        builderContext.append(HtmlStringUtil.html(castToCreateProjectCommandShortName(command, CreateProjectCommand.class).getShortName()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("-");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(castToCreateProjectCommandFullName(command, CreateProjectCommand.class).getFullName()));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("States: ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Board states are joined into one comma-separated string, for example Open, In Progress,
        // Done.
        builderContext.append(HtmlStringUtil.html(IterableUtils.join(Sequence.fromIterable(castToCreateProjectCommandBoardStates(command, CreateProjectCommand.class).getBoardStates()), ", ")));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Time Tracking:");
        builderContext.appendNewLine();
        // A null field list prints "disabled" for time tracking; otherwise the field names are
        // joined with ", ".
        if (castToCreateProjectCommandTimeTracking(command, CreateProjectCommand.class).getTimeTrackingFields() == null) {
          builderContext.append("disabled");
        } else {
          builderContext.append(HtmlStringUtil.html(IterableUtils.join(ListSequence.fromList(castToCreateProjectCommandTimeTrackingFields(command, CreateProjectCommand.class).getTimeTrackingFields()), ", ")));
        }
        // Each sprint tuple prints element _2 as text, then _0 and _1 as full dates separated by
        // "/". The Long moments are converted to the time zone of the current resident user, who
        // is the viewer rather than the command's author, and printed in English.
        for  (final Tuples._3<Long, Long, String> sprint : castToCreateProjectCommandSprints(command, CreateProjectCommand.class).getSprints()) {
          builderContext.appendIndent();
          builderContext.append("<br/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(sprint._2()));
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(sprint._0(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDate(), Locale.ENGLISH)));
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("/");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(sprint._1(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDate(), Locale.ENGLISH)));
          builderContext.appendNewLine();
        }
      } else {
        // The create and update checks are separate ifs, so each adds its bold [issueRef] header
        // only when the command's type matches.
        if (command instanceof CreateIssueCommand) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" style=\"font-size: larger\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"bold\">[");
          builderContext.append(HtmlStringUtil.html(command.getIssueRef()));
          builderContext.append("]</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("create");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        if (command instanceof UpdateIssueCommand) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" style=\"font-size: larger\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"bold\">[");
          builderContext.append(HtmlStringUtil.html(command.getIssueRef()));
          builderContext.append("]</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("update");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Every non-project command shows its author's visible name and moment; the moment uses
        // fullDateTime, while the sprint dates above use fullDate.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(command.getUser(), "User")).getVisibleName(command.getUser())));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("at");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(command.getMoment(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), Locale.ENGLISH)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        // Create commands show the summary in bold followed by the description; update commands
        // append their command text directly, without appendIndent or a newline.
        if (command instanceof CreateIssueCommand) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"bold\">");
          builderContext.append(HtmlStringUtil.html(castToCreateIssueCommandSummary(command, CreateIssueCommand.class).getSummary()));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(castToCreateIssueCommandDescription(command, CreateIssueCommand.class).getDescription()));
          builderContext.appendNewLine();
        }
        if (command instanceof UpdateIssueCommand) {
          builderContext.append(HtmlStringUtil.html(castToUpdateIssueCommand(command, UpdateIssueCommand.class).getCommand()));
        }
      }
      // Closes the cell and the row, undoing the two increaseIndent calls made for tr and td.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Returns o typed as clazz, or null when o is not an instance; all nine helpers share this body
   * and differ only by name.
   */
  private static <T> T castToCreateProjectCommandShortName(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToCreateProjectCommandFullName(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToCreateProjectCommandBoardStates(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToCreateProjectCommandTimeTracking(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToCreateProjectCommandTimeTrackingFields(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToCreateProjectCommandSprints(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToCreateIssueCommandSummary(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToCreateIssueCommandDescription(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castToUpdateIssueCommand(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }
}
