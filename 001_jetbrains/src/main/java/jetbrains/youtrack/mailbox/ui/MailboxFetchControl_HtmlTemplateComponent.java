/*
 * Renders a per-mailbox fetch control as an HTML span and routes clicks on its links to callbacks
 * supplied by the caller. renderTemplate reads the "mailbox" entity from the template parameters
 * and asks the "mailboxLifecycle" bean whether that mailbox is running and, if so, whether it is
 * canceling. It then writes one of four things: a disabled canceling label, a cancel link, a fetch
 * link, or a disabled fetch label. initEventHandlers binds clicks on the "run" and "cancel"
 * widgets to the "onFetch" and "onCancel" parameters, and each callback receives the same mailbox
 * entity. The widget names must stay in step between the two methods.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailboxFetchControl_HtmlTemplateComponent extends TemplateComponent {


  public MailboxFetchControl_HtmlTemplateComponent(TemplateComponent parentPrototype, String name, Map<String, Object> params) {
    super(null, parentPrototype, name, params);
  }

  public MailboxFetchControl_HtmlTemplateComponent(TemplateComponent parentPrototype, String name) {
    super(null, parentPrototype, name);
  }

  public MailboxFetchControl_HtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> params) {
    super(actionController, null, name, params);
  }

  public MailboxFetchControl_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentPrototype, String name, Map<String, Object> params) {
    super(actionController, parentPrototype, name, params);
  }

  /**
   * Constructors without a name use "MailboxFetchControl". Those without an action controller or a
   * parent prototype pass null in its place.
   */
  public MailboxFetchControl_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "MailboxFetchControl", params);
  }

  public MailboxFetchControl_HtmlTemplateComponent() {
    super(null, null, "MailboxFetchControl");
  }

  protected void initEventHandlers() {
    // The event name comes from the "run" widget, which is the name renderTemplate uses for the
    // fetch link's cn and id, so a click on that link reaches this handler. The casts throw
    // ClassCastException if "onFetch" is not a one-argument callback or "mailbox" is not an
    // Entity.
    this.addEventHandler(new TemplateEventHandler(getWidget("run").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onFetch")).invoke(((Entity) getTemplateParameters().get("mailbox")));
      }
    }));
    // The cancel link is bound the same way as the fetch link, through the "cancel" widget and the
    // "onCancel" callback. The mailbox parameter is read when the click is handled, not when the
    // handler is registered.
    this.addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onCancel")).invoke(((Entity) getTemplateParameters().get("mailbox")));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> context, final TBuilderContext tb) {
    String refreshElementId = ParameterUtil.<String>getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("fetchControl"));
    setRefreshElementId(refreshElementId);
    // When tryRenderHidden returns true, nothing more is written, not even the outer span.
    if (tryRenderHidden(context, tb, refreshElementId)) {
      return;
    }
    tb.appendIndent();
    tb.append("<span");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("fetchControl"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.<String>checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("fetchControl"))));
    tb.append("\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    {
      // Canceling is only checked while the mailbox is running. A mailbox that is not running goes
      // straight to the rules check.
      if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isRunning(((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("mailbox")))) {
        if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("mailbox")))) {
          // While a cancel is in progress, the control is a disabled span with a localized
          // tooltip, so no second cancel can be requested.
          tb.appendIndent();
          tb.append("<span");
          tb.append(" title=\"");
          tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailboxFetchControl.Canceling_is_in_progress", tb)));
          tb.append("\"");
          tb.append(" class=\"table__actions_i table__actions_i_disabled\"");
          tb.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxFetchControl.Canceling", tb);
          tb.append("</span>");
          tb.appendNewLine();
        } else {
          // The link's href does nothing. The click only has an effect through the "cancel" event
          // handler, whose name matches this link's cn and id.
          tb.appendIndent();
          tb.append("<a");
          tb.append(" cn=\"");
          tb.append(tb.getCurrentTemplateComponent().getRefPath("cancel"));
          tb.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(tb);
          tb.append(" id=\"");
          tb.append(HtmlStringUtil.html(tb.<String>checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
          tb.append("\"");
          tb.append(" class=\"table__actions_i\"");
          tb.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxFetchControl.Cancel", tb);
          tb.append("</a>");
          tb.appendNewLine();
        }
      } else {
        // Fetch is offered only when the mailbox's "rules" association has at least one entity.
        // Without rules, a disabled span with a tooltip is shown instead of a link.
        if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("mailbox")), "rules")))) {
          tb.appendIndent();
          tb.append("<a");
          tb.append(" cn=\"");
          tb.append(tb.getCurrentTemplateComponent().getRefPath("run"));
          tb.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(tb);
          tb.append(" id=\"");
          tb.append(HtmlStringUtil.html(tb.<String>checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("run"))));
          tb.append("\"");
          tb.append(" class=\"table__actions_i\"");
          tb.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxFetchControl.Fetch_1", tb);
          tb.append("</a>");
          tb.appendNewLine();
        } else {
          tb.appendIndent();
          tb.append("<span");
          tb.append(" title=\"");
          tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailboxFetchControl.No_rule_is_associated_with_the_server", tb)));
          tb.append("\"");
          tb.append(" class=\"table__actions_i table__actions_i_disabled\"");
          tb.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailboxFetchControl.Fetch_2", tb);
          tb.append("</span>");
          tb.appendNewLine();
        }
      }
    }
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</span>");
    tb.appendNewLine();

  }
}
