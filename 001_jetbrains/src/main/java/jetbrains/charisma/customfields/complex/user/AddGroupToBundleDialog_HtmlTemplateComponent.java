/*
 * Shows a dialog in which the user picks a user group to add to a bundle entity's "groups"
 * collection, and handles that dialog's events. showDlg stores the bundle and a callback, then
 * queues responses that load, refresh and show the dialog. renderTemplate writes the markup and
 * binds the selector input to selectedGroup. The selector's Load event calls getgroupSelectorData,
 * which returns a script that fills the list with every UserGroup not already in the bundle. Save
 * adds the chosen group, flushes the session, closes the dialog and then runs the callback, while
 * cancel and close only hide and unload it; both save and the lookup read bundle, so showDlg must
 * run first.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.IHtmlPanel;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddGroupToBundleDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Bundle whose "groups" collection receives the selection; set only by showDlg and read by
   * submit and by the lookup query.
   */
  private Entity bundle;
  /**
   * Callback run at the end of submit, after the close responses are queued; cancel and close
   * never invoke it.
   */
  private _FunctionTypes._void_P0_E0 onSubmit;
  /**
   * Group chosen in the selector; cleared before each render and written by the input's
   * ValuePopulator when a posted value is bound. When it is null, submit adds nothing.
   */
  private Entity selectedGroup;

  /**
   * Constructors pass straight through to TemplateComponent; those that take a parent but no
   * controller pass null as the controller.
   */
  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the component uses the template name "AddGroupToBundleDialog" and has
   * no controller or parent.
   */
  public AddGroupToBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddGroupToBundleDialog", templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent() {
    super(null, null, "AddGroupToBundleDialog");
  }

  /**
   * Handlers are found by widget name, so "cancel", "close", "save" and "groupSelector" must match
   * the refPath names used when rendering.
   */
  protected void initEventHandlers() {

    // Resetting before every render keeps a group chosen in an earlier showing from being carried
    // into the next rendering of the dialog.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        selectedGroup = null;
      }
    };

    // Cancel and the close link do the same thing: hide and unload the dialog without touching the
    // bundle or calling onSubmit.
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

    // Save is the only path that changes the bundle and calls the onSubmit callback.
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }));

    // The combobox raises "Load" with "prefix" and "skip" event parameters; the script built from
    // them is sent back as an eval response, which runs it in the browser.
    addEventHandler(new TemplateEventHandler(getWidget("groupSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getgroupSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The root element's id comes from the "id" parameter, defaulting to the labeled name
    // "groupDialog"; that id is registered as the element to refresh.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDialog"));
    setRefreshElementId(id);

    // When tryRenderHidden returns true, rendering stops here and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // Each element that carries a cn attribute gets its refPath and an id checked through checkId;
    // these names are how the event handlers and showDlg reach the widgets.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDialog"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      {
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
      }
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // The localizer writes the title text straight into the builder rather than returning a
      // string.
      builderContext.append("<div class=\"jt-panel-title\">");
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddGroupToBundleDialog.Add_group", builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");

          builderContext.append(">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelectorLabel"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelectorLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            // The label's for attribute is the "id" parameter, defaulting to the labeled
            // "groupSelector" name, which is the same default the selector div's id starts from.
            builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector")));
            builderContext.append("\">");
            {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddGroupToBundleDialog.Select_group", builderContext);
            }
            builderContext.append("</label>");
            builderContext.appendNewLine();

            // registerInputValue binds the posted "groupSelector" parameter to selectedGroup: the
            // populator casts the bound value to an Entity and stores it on the current component,
            // and the returned value is what the selector below displays.
            Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((AddGroupToBundleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedGroup, new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Entity> __bv = (BoundValue<Entity>) _bv;
                ((AddGroupToBundleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedGroup = (Entity) __bv.getParameterValue(Entity.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"), true), false);

            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelector"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
            builderContext.append("\"");
            // The string form of the current value goes into both _valueId here and valueId on the
            // input.
            builderContext.append(" class=\"combobox\" _valueId=\"");
            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
            builderContext.append("\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"inputWrapper\">");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<input name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
                builderContext.append("\" autocomplete=\"off\" class=\"");

                // With no value the input gets class "empty" and shows the localized no-group text
                // instead of a group name.
                if (EntityOperations.equals(value, null)) {
                  builderContext.append("empty");
                }

                builderContext.append("\" value=\"");
                // For a chosen group the text comes from the same "name" lookup that
                // getgroupSelectorData uses, so the input shows the same text as the matching list
                // entry.
                builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? ((AddGroupToBundleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getEmptyElementText() : (new _FunctionTypes._return_P1_E0<String, Entity>() {
                  public String invoke(Entity group) {
                    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
                  }
                }).invoke(value)));
                builderContext.append("\" valueId=\"");
                builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();

              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();

              builderContext.appendIndent();
              builderContext.append("<a class=\"arrow\">&nbsp;</a>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();

            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();

          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        // Footer with the save and cancel buttons; their labels are localized and HTML-escaped.
        builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"jt-panel\"");

          builderContext.append(">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.appendNewLine();

            builderContext.increaseIndent();
            {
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
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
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
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
              builderContext.append("</button>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();

            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();

          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Stores the bundle and callback before queuing anything, because later events read them. The
   * queued responses load the template, refresh it, then make the "groupDialog" panel visible, in
   * that order.
   */
  public void showDlg(Entity bundle, _FunctionTypes._void_P0_E0 onSubmit) {
    this.bundle = bundle;
    this.onSubmit = onSubmit;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("groupDialog", new Object[0])), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("groupDialog", new Object[0])).getWidgetId(), true));
  }

  /**
   * The group is added only when one was selected, but the session is flushed either way. Close
   * responses are queued before onSubmit runs, which requires onSubmit to have been set by
   * showDlg.
   */
  private void submit() {
    if (!EntityOperations.equals(selectedGroup, null)) {
      DirectedAssociationSemantics.createToMany(bundle, "groups", selectedGroup);
    }
    // Flushing here writes the new link before the dialog closes and the caller's callback runs.
    DnqUtils.getCurrentTransientSession().flush();
    closeDialog();
    onSubmit.invoke();
  }

  /**
   * Localized text for "no group"; it is used both as the empty input's value and as the first
   * entry of the lookup list.
   */
  private String getEmptyElementText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddGroupToBundleDialog_TemplateController.No_group_selected");
  }

  /**
   * Hides the "groupDialog" widget, then unloads this template; neither step changes the bundle.
   */
  private void closeDialog() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("groupDialog", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("groupDialog", new Object[0])).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Builds a script that defines an array "a" of {text, id, empty} entries and passes it to update
   * on the groupSelector widget. The candidates are all UserGroup entities minus the bundle's
   * current groups, so a group already in the bundle is never offered again.
   */
  public String getgroupSelectorData(String prefix, Integer skip) {
    final Iterable<Entity> records = QueryOperations.exclude(QueryOperations.queryGetAll("UserGroup"), AssociationSemantics.getToMany(bundle, "groups"));

    boolean remote = false;
    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // Because "to" starts at the full size and "from" at 0, the loop lists every remaining group.
    // For example, 45 groups with 3 already in the bundle gives size 42 and 42 group entries, plus
    // the empty entry.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");

        boolean first = true;

        // The empty entry is written only when the localized text is non-empty; it has id "" and
        // clears first so that the next entry is preceded by a comma.
        String emptyValue = getEmptyElementText();
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };

        int count = 0;
        // Iteration starts after skipping "from" records, which is 0 here, so the list starts at
        // the first candidate.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // The count cap equals "to", so the loop normally stops only when the iterator runs out.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();

          // A comma is written before every entry except the first one in the array, which keeps
          // the JavaScript array literal valid.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }

          builderContext.append("{text: \"");
          // Text and id are both escaped as JavaScript string literals; the id is the entity's
          // string form from the typeConvertManager bean.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: ");
          builderContext.append("false");
          builderContext.append("}");
        }

        // If records remain after the cap, size is set to the cap. Otherwise it becomes the exact
        // count, from + count, and exactSize is set; with the numbers above that gives 0 + 42 =
        // 42.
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
        // The widget is found through cr.findGlobal by its id, and update(a) replaces its list
        // with the entries just built.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupSelector"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);

    return data;
  }
}
