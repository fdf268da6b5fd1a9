/*
 * Shows a modal dialog for choosing one user and adding them to a bundle's "individuals"
 * association. A caller first runs showDlg, which stores the bundle and a callback in fields and
 * queues load, refresh and show responses. renderTemplate then writes the dialog markup, including
 * a combobox. The combobox's Load event calls getuserSelectorData, which returns JavaScript that
 * feeds one page of users to the client widget. Save runs submit, which writes the association,
 * flushes, hides the dialog and fires the callback; cancel and close only hide it. Because submit
 * and the loader read the stored fields, showDlg must run on the same instance before those events
 * arrive.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.service.UserFilterService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddUserToBundleDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Bundle being edited; showDlg sets it, and submit and getuserSelectorData read it, so it must
   * be set before the save or Load events are handled.
   */
  private Entity bundle;
  /**
   * Callback from showDlg; submit runs it last, after the dialog has been hidden and the session
   * flushed.
   */
  private _FunctionTypes._void_P0_E0 onSubmit;

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Only this constructor and the no-argument one fix the template name to "AddUserToBundleDialog"
   * with no controller or parent; the others take the name from the caller.
   */
  public AddUserToBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddUserToBundleDialog", templateParameters);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent() {
    super(null, null, "AddUserToBundleDialog");
  }

  /**
   * Binds client events by widget name, so these names must match the labels rendered in
   * renderTemplate. Cancel and close share closeDialog, save goes through submit, and the
   * combobox's Load event is answered with a script to evaluate.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        closeDialog();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        closeDialog();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("userSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip values come from the Load event parameters; a null prefix is
        // accepted because getuserSelectorData replaces it with an empty string.
        String data = getuserSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Each increaseIndent below has a matching decreaseIndent, so any nesting added here must keep
   * them balanced or later output will be indented wrongly.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root element's id comes from the "id" parameter and falls back to the full labeled input
    // name of "userDialog".
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userDialog"));
    // Registering the id means that later refresh responses replace this root div.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing further is written and the dialog markup is
    // skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userDialog"))));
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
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
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddUserToBundleDialog.Add_user", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is resolved the same way as the combobox div's id below, so the
    // two refer to the same element.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddUserToBundleDialog.Select_user", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Current selection, taken from the posted userSelector parameter. It decides the input's
    // style, its shown text and both value id attributes.
    Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"))));
    builderContext.append("\"");
    // The outer div's _valueId and the inner input's valueId both hold the same converted string
    // of the selection.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no selection the input gets class "empty" and shows the localized no-user text.
    // Otherwise it shows the user rendered in the ME_VISIBLE_NAME_LOGIN style.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? ((AddUserToBundleDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEmptyElementText() : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
    // Footer with the save and cancel buttons. Their labels, "save" and "cancel", are the widget
    // names that initEventHandlers listens to.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
   * Stores the state before queuing any response, because the render and the later events depend
   * on it. The template is loaded and refreshed, so it is rendered with the new state, and only
   * then made visible.
   */
  public void showDlg(Entity bundle, _FunctionTypes._void_P0_E0 onSubmit) {
    this.bundle = bundle;
    this.onSubmit = onSubmit;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("userDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("userDialog")).getWidgetId(), true));
  }

  /**
   * Reads the selection from the userSelector widget. If nothing was picked, nothing is added, but
   * the flush, close and callback still run. For example, pressing save with the empty entry
   * chosen just closes the dialog and calls onSubmit.
   */
  private void submit() {
    Entity user = ((Entity)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("userSelector")).getWidgetId(), Entity.class));
    if (!EntityOperations.equals(user, null)) {
      DirectedAssociationSemantics.createToMany(bundle, "individuals", user);
    }
    // Flushing the transient session writes the new association before the callback runs, so the
    // caller sees the added user.
    DnqUtils.getCurrentTransientSession().flush();
    closeDialog();
    onSubmit.invoke();
  }

  /**
   * Hides the dialog widget first, then queues the unload of this template.
   */
  private void closeDialog() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("userDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("userDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Localized text used in two places: shown in the input when nothing is selected, and as the
   * leading empty option in every page of choices.
   */
  private String getEmptyElementText() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AddUserToBundleDialog_TemplateController.No_user_selected");
  }

  /**
   * Builds a script that declares an array `a` of options and then calls update on the client
   * widget with size, from, to, a small-result flag, the page size 25 and an exactSize flag. The
   * records come from the user filter service, given the bundle's current users and the typed
   * prefix.
   */
  public String getuserSelectorData(final String prefix, Integer skip) {
    Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return ((UserFilterService)ServiceLocator.getBean("userFilterService")).searchExcept(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle), prefix);
      }
    }.invoke(prefix == null ? "" : prefix);
    boolean remote = true;
    int step = 25;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The total is unknown at first, so size starts at Integer.MAX_VALUE. The window bounds from
    // and to are then derived from skip through FilterUtil, with a page size of 25.
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, 25);
    from.value = FilterUtil.substract(to.value, 25);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // When the localized text is non-empty, an entry with an empty id is placed first on every
        // page. Setting first to false makes the first user entry get a leading comma.
        String emptyValue = getEmptyElementText();
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        // Same renderer as the input's shown value, so the list text matches what appears once a
        // user is chosen.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
          }
        };
        int count = 0;
        // Skips `from` records and then emits at most 25 users, so one response holds at most 26
        // entries counting the empty option.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < 25) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both text and id go inside double-quoted JavaScript strings, so each passes through
          // JsStringUtil.stringLiteral.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the string form of the entity from the typeConvertManager service.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // A remaining record means more pages exist, so size is set to the window end and
        // exactSize stays false. Otherwise the total is known. For example, with from = 25 and 10
        // records left, count is 10, so size and to become 35 and exactSize is true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The script finds the client object through the userSelector widget id of the current
        // template component and passes it the array and the window numbers.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userSelector"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        // True only when the reported size is below the page size. For example, 10 matches
        // starting from 0 give size 10, so the flag is true.
        builderContext.append(Boolean.toString(size.value < 25));
        builderContext.append(", ");
        builderContext.append(String.valueOf(25));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
