/*
 * Shows a confirmation dialog when a project that belongs to cross-project agile boards is being
 * archived. show stores the project, builds an HTML message from up to five board names, loads the
 * template and makes the dialog visible. renderTemplate writes the dialog markup, and
 * initEventHandlers binds the click handlers for its buttons. "yes" first detaches the project
 * from some boards; then both "yes" and "no" mark the project archived, flush the session, post an
 * info message, close the dialog and invoke the caller's refreshParent callback. The handlers and
 * the renderer read the project and message fields, so show must run before any button is clicked.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ConfirmProjectArhiving_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Project being archived; null until show assigns it, and read by the yes and no handlers.
   */
  private Entity project;
  /**
   * Boards passed to show; only the first five of them feed the message.
   */
  private Iterable<Entity> agiles;
  /**
   * HTML fragment built in show and written unescaped into the dialog body by renderTemplate.
   */
  private String message;
  public ConfirmProjectArhiving_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }
  public ConfirmProjectArhiving_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }
  public ConfirmProjectArhiving_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }
  public ConfirmProjectArhiving_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }
  /**
   * Uses the fixed template name "ConfirmProjectArhiving" with no action controller and no parent.
   */
  public ConfirmProjectArhiving_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ConfirmProjectArhiving", templateParameters);

  }
  public ConfirmProjectArhiving_HtmlTemplateComponent() {
    super(null, null, "ConfirmProjectArhiving");

  }
  /**
   * Each handler is keyed by a widget's click event name; the widget names "yes", "no", "cancel"
   * and "closeDialog" match the ref paths written by renderTemplate.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("yes").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Remove the project from every agile board that still has other non-archived projects
        Sequence.fromIterable((Iterable<Entity>) QueryOperations.queryGetAll("Agile")).where(new IWhereFilter<Entity>() {
          public boolean accept(final Entity it) {
            // A board qualifies only if it contains the project and at least one other project
            // that is not archived. For example, a board {P, Q archived} keeps P, while a board
            // {P, R not archived} loses P.
            return Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(it, "projects"))).contains(project) && !(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(it, "projects"))).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity project) {
                // The lambda parameter is also named project and shadows the field, so the outer
                // field has to be reached through the qualified this.
                return !(EntityOperations.equals(project, ConfirmProjectArhiving_HtmlTemplateComponent.this.project)) && !((Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null));
              }
            })));
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity agile) {
            DirectedAssociationSemantics.removeToMany(agile, "projects", project);
          }
        });
        // The flag is set only after the board filter has run, so the project itself is never
        // counted as a remaining live project.
        PrimitiveAssociationSemantics.set(project, "archived", true, Boolean.class);
        // Writes the pending changes of the current transient session, so the board removals and
        // the archived flag are stored before the response is built.
        DnqUtils.getCurrentTransientSession().flush();
        // The message is attached to the parent component, because this dialog is unloaded right
        // after.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), BaseHtmlTemplate.showInfoMessageDefault(getParentTemplateComponent(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfirmProjectArhiving.Project_archived_and_removed_from_agile_boards")));
        // Closes before refreshing the parent; the template parameters must contain a
        // refreshParent callback, otherwise the cast value is null and invoking it throws a
        // NullPointerException.
        close();
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("refreshParent")).invoke();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("no").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "no" path archives the project but leaves every board's project list unchanged.
        PrimitiveAssociationSemantics.set(project, "archived", true, Boolean.class);
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(getParentTemplateComponent(), BaseHtmlTemplate.showInfoMessageDefault(getParentTemplateComponent(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfirmProjectArhiving.Project_archived")));
        close();
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("refreshParent")).invoke();
      }
    }));
    // Cancel only hides and unloads the dialog; the project is not modified.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));
    // The corner close link behaves exactly like cancel.
    addEventHandler(new TemplateEventHandler(getWidget("closeDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));

  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Resolves the element id for the dialog root from the "id" parameter together with the
    // labeled name of confirmProjectArchiving.
    String id = (String) ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmProjectArchiving")});

    // Registers the id as the refresh target, so later reloads replace this element.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written for this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component ref path of a named element; the same names are
    // looked up with getWidget in the handlers and in close.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmProjectArchiving"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped before it is placed inside the attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmProjectArchiving")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    // Empty anchor named getFocus; no handler is bound to it here.
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // Ref path of the close link whose click handler calls close.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ConfirmProjectArhiving.Warning", builderContext);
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
    // Reads message through the current template component and appends it without escaping, which
    // is why show escapes the board names.
    builderContext.append(((ConfirmProjectArhiving_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).message);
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
    // Right-aligned footer that holds the three action buttons.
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
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The "yes" button, labelled with the remove-from-boards text, triggers the detach-and-archive
    // handler.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("yes"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yes")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ConfirmProjectArhiving.Remove_from_boards", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The "no" button, labelled Ignore, archives without touching the boards.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("no"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("no")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ConfirmProjectArhiving.Ignore", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    // Unlike the other labels, the cancel text is fetched as a string and escaped by hand.
    builderContext.append(HtmlStringUtil.html((String) ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // The closing tags come in reverse order, and each decreaseIndent pairs with an earlier
    // increaseIndent; the two must stay balanced, or the indentation of later output drifts.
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
  }
  /**
   * Must be called before any button can act, because it supplies the project that the handlers
   * use.
   */
  public void show(Entity project, Iterable<Entity> agiles) {
    this.project = project;
    this.agiles = agiles;
    // At most five board names are escaped, joined with ", " and substituted into {0}. For
    // example, boards "A<B" and "C" give "A&lt;B, C"; with seven boards only the first five are
    // listed.
    message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfirmProjectArhiving.The_project_to_be_archived_is_used_in_at_least_one_cross-project_agile_board_e_g_{0}", new Object[]{IterableUtils.join(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(agiles, 5))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        String name = (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        // the message is rendered as raw HTML
        return (name == null ? null : HtmlStringUtil.html(name));
      }
    }), ", ")});
    // A line-break tag and a second localized sentence are appended, so the message is HTML rather
    // than plain text.
    message = message + "</br>" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfirmProjectArhiving.which_will_become_inaccessible_to_users_unless_you_remove_the_project_from_the_board_s_settings");

    // Loads the template first, so the new message is rendered before the dialog is shown.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // Makes the dialog widget visible by its widget id.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmProjectArchiving")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmProjectArchiving")).getWidgetId(), true));
  }
  /**
   * Reverses show: hides the dialog widget and then unloads the template.
   */
  public void close() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmProjectArchiving")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmProjectArchiving")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }
}
