/*
 * Drives a small modal dialog that creates a new custom field prototype or edits an existing one.
 * The dialog state lives in the component's template variables: "manager" (the custom field type
 * source), "prototype" (null while creating, the edited entity otherwise) and "onSubmit" (a
 * callback). showDlg stores the callback and entity, then queues responses that load, refresh,
 * show and focus the dialog. renderTemplate reads "prototype" to choose between create and edit
 * markup, and the combobox's Load event fills it with type names by sending a script. submit
 * validates the input, builds or updates the prototype, commits and runs the callback, while
 * cancel aborts and clears the prototype. Each action method joins the caller's transaction or
 * opens its own.
 */
package jetbrains.charisma.customfields.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * UI component whose only state across requests is the template variables map, so showDlg, the
 * render pass and the submit or cancel events talk to each other through "prototype", "onSubmit"
 * and "manager".
 */
public class NewCustomFieldDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component constructor: there is no action controller, and the template name comes from
   * the caller, as in getTemplateComponent below.
   */
  public NewCustomFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateComponentString, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateComponentString, templateParameters);
  }

  public NewCustomFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateComponentString) {
    super(null, parentTemplateComponent, templateComponentString);
  }

  /**
   * Controller-based constructors have an action controller and take the template name from the
   * caller; this one has no parent component.
   */
  public NewCustomFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewCustomFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors fix the template name to "NewCustomFieldDialog" and have neither an
   * action controller nor a parent component.
   */
  public NewCustomFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewCustomFieldDialog", templateParameters);
  }

  public NewCustomFieldDialog_HtmlTemplateComponent() {
    super(null, null, "NewCustomFieldDialog");
  }

  /**
   * Binds client events to actions: the Save button to submit, both the Cancel button and the
   * close link to cancel, and the combobox Load event to a handler that sends the item list. The
   * three methodCall_ paths let showDlg, submit and cancel also be reached by event path.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NewCustomFieldDialog_HtmlTemplateComponent.this.submit();
      }
    }));
    // Cancel and the corner close link run the same cancel method, so closing the dialog either
    // way aborts and clears the prototype.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NewCustomFieldDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NewCustomFieldDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    // Runs when the client combobox asks for its items; the list is not part of the rendered HTML
    // but is sent afterwards as a script.
    addEventHandler(new TemplateEventHandler(getWidget("typeCombobox").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Takes the manager's types in list order, drops every type whose isHidden is true, and
        // keeps only the names; these names are both the text and the source of the id of each
        // combobox item.
        Iterable<String> records = ListSequence.fromList(((CustomFieldTypeManager)getTemplateVariables().get("manager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
          public boolean accept(CustomFieldType it) {
            return !(it.isHidden());
          }
        }).select(new ISelector<CustomFieldType, String>() {
          public String select(CustomFieldType it) {
            return it.getName();
          }
        });
        // Replies with an eval response instead of markup: the built string is JavaScript that
        // looks up the combobox by its widget id and calls update with an array of item objects.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is written through stringLiteral because it sits inside a
            // double-quoted JavaScript string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("typeCombobox").getWidgetId()));
            builderContext.append("\", []).update([");
            // The first flag puts a comma before every item except the first, so two visible types
            // A and B produce [{...A...},{...B...}] with no leading or trailing comma.
            boolean first = true;
            // Identity renderer: the text shown for an item is the type name itself.
            _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
              public String invoke(String f) {
                return f;
              }
            };
            // With no visible types the loop writes nothing and the script calls update with an
            // empty array.
            for (String r : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // Both text and id go through stringLiteral, so a name that holds a quote or
              // backslash cannot break the generated script.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The item id is the name passed through the typeConvertManager bean's toString, the
              // same conversion renderTemplate applies to the current value for _valueId and
              // valueId.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              // Every item is marked non-empty with no style class.
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NewCustomFieldDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Lets showDlg be triggered by event path; its two arguments are read from the event
    // parameters "__param__onSubmit" and "__param__p", with p being the entity to edit or null to
    // create.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        NewCustomFieldDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.<_FunctionTypes._void_P0_E0>getEventParameter("__param__onSubmit", _FunctionTypes._void_P0_E0.class), ControllerOperations.<Entity>getEventParameter("__param__p", Entity.class));
      }
    });
    // Event-path entry points for submit and cancel, in addition to the button clicks bound above.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        NewCustomFieldDialog_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        NewCustomFieldDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * The action methods read this executor, compare its session with the thread's session, and open
   * their own transaction only when those differ.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * No work is needed before rendering; the template variables already carry everything the markup
   * reads.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Puts the customTypesManager bean under "manager"; both the combobox Load handler and submit
   * read the list of types from this variable.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    getTemplateVariables().put("manager", (CustomFieldTypeManager)ServiceLocator.getBean("customTypesManager"));
  }

  /**
   * Writes the dialog markup, and the "prototype" variable decides the mode: null gives the title
   * "Add new", an empty name and the type combobox; non-null gives "Edit", fields filled from the
   * entity and no combobox.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // The dialog's element id is resolved from the "id" parameter with the labeled input name
        // as fallback key, and becomes the refresh target for this component.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog"));
        setRefreshElementId(id);
        // When tryRenderHidden reports true, this method returns before writing any markup.
        if (tryRenderHidden(rootMap, builderContext, id)) {
          return;
        }

        builderContext.appendIndent();
        builderContext.append("<div");
        // Each widget is written with a cn ref path, the template parameter attributes and an id
        // passed through checkId and HTML-escaped; getWidget in the event handlers finds widgets
        // by these same labels.
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dialog"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel jt-dialog\"");
        builderContext.append(" style=\"width: 270px\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-tools\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Empty anchor labeled getFocus placed before the close link in the tools bar.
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
        // Close link; its click is bound to cancel in initEventHandlers.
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
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The title reads "Add new custom field" when "prototype" is null and "Edit custom field"
        // otherwise.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), null) ? "Add new" : "Edit")));
        builderContext.append(" custom field");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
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
        builderContext.appendIndent();
        // Name row, shown in both modes; the label's for attribute points at the name input's
        // resolved id.
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLabel"))));
        builderContext.append("\"");
        builderContext.append(" style=\"width: 2.5em;min-width: 0\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")));
        builderContext.append("\">Name</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // The default value passed to registerInputValue is the prototype's stored "name" when
        // editing and "" when creating; whatever string registerInputValue returns is escaped and
        // written into the value attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((String)(!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), null)) ? PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), "name", String.class, null) : ""))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The type row appears only in create mode, which matches submit reading the combobox only
        // while "prototype" is null; an existing prototype's type cannot be changed here.
        if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), null)) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeComboboxLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeComboboxLabel"))));
          builderContext.append("\"");
          builderContext.append(" style=\"width: 2.5em;min-width: 0;text-align: left\"");
          builderContext.append(" for=\"");
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeCombobox")));
          builderContext.append("\">Type </label>");
          builderContext.appendNewLine();
          // The combobox is registered with a null default, so in a fresh create dialog value is
          // null, the input gets the "empty" class and an empty text.
          String value = builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeCombobox")), false);
          builderContext.appendIndent();
          // Outer combobox element; _valueId carries the converted current value for the client
          // widget, whose items arrive later through the Load event.
          builderContext.append("<div cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeCombobox"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeCombobox"))));
          builderContext.append("\" _valueId=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
          builderContext.append("\" class=\"combobox\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div class=\"inputWrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<input name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeCombobox"))));
          builderContext.append("\" autocomplete=\"off\" class=\"");
          // The "empty" class is added only when no value is registered, so the client can style
          // the placeholder state.
          if (value == null) {
            builderContext.append("empty");
          }
          builderContext.append("\" value=\"");
          // A null value is written as "", otherwise the identity renderer returns the value
          // unchanged before escaping.
          builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, String>() {
            public String invoke(String f) {
              return f;
            }
          }.invoke(value))));
          builderContext.append("\" valueId=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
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
        }
        builderContext.appendIndent();
        // "Is Private" row; the checkbox decides in submit which permission pair the prototype
        // gets.
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
        builderContext.append(" style=\"margin-left: 42px\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionCheckbox"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionCheckbox"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionCheckbox"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        {
          // The default checked state is the prototype's isPrivate result, obtained through the
          // CustomFieldPrototype persistent class, when editing, and false when creating;
          // InputUtil.toBoolean turns the registered value into the presence of checked="checked".
          if (InputUtil.toBoolean((Object)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((Boolean)(!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), null)) ? ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), "CustomFieldPrototype")).isPrivate(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype"))) : false))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionCheckbox")), false))) {
            builderContext.append(" checked=\"checked\"");
          }
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionCheckboxLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionCheckboxLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionCheckbox")));
        builderContext.append("\">Is Private</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Available only for users with ");
        builderContext.appendNewLine();
        // The explanation links to the Roles page only when the current user holds READ_ROLE;
        // other users see the same words as plain text.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Roles", "")));
          builderContext.append("\">private read(update) issue permission</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("private read(update) issue permission");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // "Visible by default" row, saved by submit into the prototype's defaultVisibility
        // property.
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
        builderContext.append(" style=\"margin-left: 42px\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultVisibility"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultVisibility"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultVisibility"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        {
          // The default checked state is the prototype's stored defaultVisibility, unboxed, when
          // editing, and false when creating; the same toBoolean step as the private checkbox
          // decides the checked attribute.
          if (InputUtil.toBoolean((Object)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), null)) ? ((Boolean)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("prototype")), "defaultVisibility", Boolean.class, null)).booleanValue() : false)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultVisibility")), false))) {
            builderContext.append(" checked=\"checked\"");
          }
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultVisibilityLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultVisibilityLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultVisibility")));
        builderContext.append("\">Visible by default</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">Show in the issue list by default</div>");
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
        // Button bar; the labels submit and cancel are the widgets whose clicks initEventHandlers
        // binds.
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
        // Save button, bound to submit.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button jt-button-default\"");
        builderContext.append(">Save</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Cancel button, bound to cancel, with the same effect as the close link.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button jt-button\"");
        builderContext.append(">Cancel</button>");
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
        // Ends the output with an empty indented line.
        builderContext.append("");
        builderContext.appendNewLine();
  }

  /**
   * This dialog binds no values during populate; submit reads its inputs directly by widget id.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog for editing p, or for creating a new prototype when p is null; onSubmit is
   * kept and run by submit only after a successful commit.
   */
  public void showDlg(final _FunctionTypes._void_P0_E0 onSubmit, final Entity p) {
    // Transaction handling shared by the three action methods: when the thread already runs in the
    // executor's own session that transaction is reused, otherwise prolog opens a new one and this
    // call owns it.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      // start runs only for a transaction this call opened; a joined transaction is already
      // running under its owner.
      if (useExec) {
        exec.start();
      }

      // Both variables are stored before the load and refresh responses are queued, so the render
      // they cause sees the new mode and entity.
      getTemplateVariables().put("onSubmit", onSubmit);
      getTemplateVariables().put("prototype", p);
      // Queued in order: load the template, refresh it, make the dialog visible, then focus the
      // name input, so the focus command targets markup that is already shown.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("name")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("name")).getWidgetId()));
    } catch (Throwable ex) {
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
      // epilog gets the session returned by prolog and runs in finally, so it follows both success
      // and failure, but only for a transaction this call opened.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Validates the form, creates the prototype if needed, writes permissions, visibility and name,
   * commits, then hides the dialog and runs the stored callback.
   */
  public void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // The name is read straight from the request by the name widget's id rather than from the
      // rendered default.
      final String name = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("name")).getWidgetId(), String.class);
      // StringUtils.isEmpty is true for null and "", so a missing name highlights the field with
      // "Value is not set" and returns before any entity is touched; a name of " " is not empty
      // and passes.
      if (StringUtils.isEmpty(name)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("name")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("name")).getWidgetId(), "Value is not set"));
        return;
      }
      // Create mode: a type must be picked before a prototype entity exists.
      if (EntityOperations.equals(((Entity)getTemplateVariables().get("prototype")), null)) {
        final String value = ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("typeCombobox")).getWidgetId(), String.class);
        // The type value must be non-null and non-empty; otherwise an error message is shown and
        // the method returns with "prototype" still null.
        if (value != null && StringUtils.isNotEmpty(value)) {
          // The new prototype is built from the name and the first manager type whose getName
          // equals the submitted value; storing it in "prototype" lets the steps below treat
          // create and edit the same way.
          getTemplateVariables().put("prototype", CustomFieldPrototypeImpl.constructor(name, ((CustomFieldType)ListSequence.fromList(((CustomFieldTypeManager)getTemplateVariables().get("manager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
            public boolean accept(CustomFieldType it) {
              return ObjectUtils.equals(it.getName(), value);
            }
          }).first())));
        } else {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "You didn't set correct field type"));
          return;
        }
      }
      // The checkbox picks the permission pair: checked sets readPermission and writePermission to
      // PRIVATE_READ_ISSUE and PRIVATE_UPDATE_ISSUE, unchecked to READ_ISSUE and UPDATE_ISSUE.
      if (ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("permissionCheckbox")).getWidgetId(), Boolean.class)) {
        DirectedAssociationSemantics.setToOne(((Entity)getTemplateVariables().get("prototype")), "readPermission", PermissionImpl.PRIVATE_READ_ISSUE.get());
        DirectedAssociationSemantics.setToOne(((Entity)getTemplateVariables().get("prototype")), "writePermission", PermissionImpl.PRIVATE_UPDATE_ISSUE.get());
      } else {
        DirectedAssociationSemantics.setToOne(((Entity)getTemplateVariables().get("prototype")), "readPermission", PermissionImpl.READ_ISSUE.get());
        DirectedAssociationSemantics.setToOne(((Entity)getTemplateVariables().get("prototype")), "writePermission", PermissionImpl.UPDATE_ISSUE.get());
      }

      // Visibility and name are written in both modes, so in edit mode a renamed field keeps its
      // identity and only its properties change.
      PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("prototype")), "defaultVisibility", ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("defaultVisibility")).getWidgetId(), Boolean.class), Boolean.class);
      PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("prototype")), "name", name, String.class);
      // If intermediateCommit throws and the prototype is still new, "prototype" is cleared so the
      // next render shows create mode again; the exception is rethrown to the outer handler.
      try {
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      } catch (RuntimeException e) {
        if (((TransientEntity)((Entity)getTemplateVariables().get("prototype"))).isNew()) {
          getTemplateVariables().put("prototype", null);
        }
        throw e;
      }
      // Runs only after a successful commit: hide the dialog, unload the template, then invoke the
      // stored onSubmit callback.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      ((_FunctionTypes._void_P0_E0)getTemplateVariables().get("onSubmit")).invoke();
    } catch (Throwable ex) {
      // Same failure handling as showDlg: an owned transaction reports through handleException and
      // throws DoNothingException, a joined one rethrows.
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Discards the dialog's work: calls intermediateAbort on the current session, clears
   * "prototype", then hides and unloads the dialog; onSubmit is not called.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran == null || tran != exec.getSession())) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // The abort comes before clearing "prototype", so the entity is still referenced while the
      // session rolls back.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // With "prototype" null, a later showDlg or render starts again from create mode unless a
      // new entity is passed.
      getTemplateVariables().put("prototype", null);
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  /**
   * Reuses the child component already registered under templateName in the current builder
   * context, so its template variables such as "prototype" and "onSubmit" stay with the same
   * object across re-renders; otherwise it builds a new child, or a standalone instance when there
   * is no current component. The parameters are set on the result in each case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new jetbrains.charisma.customfields.ui.NewCustomFieldDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new jetbrains.charisma.customfields.ui.NewCustomFieldDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
