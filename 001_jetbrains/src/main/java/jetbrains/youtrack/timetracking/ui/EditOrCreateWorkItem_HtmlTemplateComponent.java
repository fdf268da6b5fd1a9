/*
 * Renders and drives an inline editor for one time-tracking work item, used both to draft a new
 * item on an issue and to edit an existing item. Before each render the component sets the mode
 * from whether an "item" template parameter is present, then builds a WorkItemWrapper that all
 * later reads and writes go through. renderTemplate emits one table row holding an author child
 * component, a date picker, a comment textarea, a duration field and a submit button; the date and
 * the comment are registered as bound inputs whose populators write into the wrapper. Client
 * events for the date and the duration update the wrapper or the page through small JavaScript
 * responses. The save and cancel handlers commit or abort the current transient session and then
 * notify the caller through the optional onSubmit and onCancel callbacks.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.PeriodParseException;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"MethodOverridesPrivateMethod", "MethodDuplicatesMethodInSuperclass", "unchecked", "UnusedDeclaration"})
public class EditOrCreateWorkItem_HtmlTemplateComponent extends TemplateComponent {

  // Every field edit, day change and report goes through this wrapper. createWrapper rebuilds it
  // before each render and after an abort. It stays null until beforeRenderHandler first runs.
  private WorkItemWrapper wrapper;
  // True when no "item" parameter was passed, so a new item is drafted for the "issue" parameter.
  // It chooses the wrapper type, adds the ttrack-item-create class, picks the current user as
  // author, and decides whether save and cancel clear the comment box on the client.
  private boolean createItemMode;
  private PeriodFormatter periodFormatter;

  // The constructors only pass their arguments through to TemplateComponent. Those without a
  // template name use "EditOrCreateWorkItem", and those without a controller or parent pass null
  // for it.
  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditOrCreateWorkItem", templateParameters);
  }

  public EditOrCreateWorkItem_HtmlTemplateComponent() {
    super(null, null, "EditOrCreateWorkItem");
  }

  // Registers the render hook and the client event handlers. Both DateSelected handlers attach to
  // the same itemDay widget: one updates the visible date link, the other writes the chosen date
  // back into the hidden calendar input.
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The mode must be set before createWrapper runs, because createWrapper reads
        // createItemMode to choose between a draft for the issue and a wrapper around the existing
        // item.
        EditOrCreateWorkItem_HtmlTemplateComponent.this.createItemMode = EntityOperations.equals((Entity) EditOrCreateWorkItem_HtmlTemplateComponent.this.getTemplateParameters().get("item"), null);
        // A fresh wrapper replaces the previous one on every render, so values held only in the
        // old wrapper object are not carried over.
        EditOrCreateWorkItem_HtmlTemplateComponent.this.wrapper = EditOrCreateWorkItem_HtmlTemplateComponent.this.createWrapper();
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("duration").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // Reads the raw duration text as the user changes it and hands it to the wrapper to
          // parse. An IllegalArgumentException from that parse is swallowed, which leaves the
          // wrapper's earlier period unchanged; save reads and parses the field again in any case.
          EditOrCreateWorkItem_HtmlTemplateComponent.this.wrapper.setWorkPeriod(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), String.class));
        } catch (IllegalArgumentException ignore) {
        }
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("itemDay").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The event carries the selected day as epoch milliseconds. getFormattedData renders it in
        // the current user's time zone with the humanDate pattern, for display only.
        final String dayStr = EditOrCreateWorkItem_HtmlTemplateComponent.this.getFormattedData(ControllerOperations.getEventParameter("value", Long.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              // Emits one statement that wraps the itemDayText element in $ and sets its text to
              // the formatted day. The widget id and the text both pass through
              // JsStringUtil.stringLiteral, so they are escaped for the double-quoted JavaScript
              // strings they are placed in.
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "itemDayText"))));
              builderContext.append("\", [])).text(\"");
              builderContext.append(JsStringUtil.stringLiteral(dayStr));
              builderContext.append("\");");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
        }, false, EditOrCreateWorkItem_HtmlTemplateComponent.this)));
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("itemDay").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Unlike the display text, this value uses the JVM default time zone and Joda's medium
        // date style. That matches the format renderTemplate uses for the hidden itemDay input's
        // value.
        final String v = DateTimeOperations.print(DateTimeOperations.convert(ControllerOperations.getEventParameter("value", Long.class), DateTimeZone.getDefault()), DateTimeFormat.mediumDate(), null);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              // Writes the same medium-date string into the itemDay calendar through the calendar
              // component's setter, so the hidden input and the visible link both reflect the
              // selected day.
              builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "itemDay"))));
              builderContext.append("\", []), \"");
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\");");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
        }, false, EditOrCreateWorkItem_HtmlTemplateComponent.this)));
      }
    }));

    // The client method calls named save and cancel are routed to the private save and public
    // cancel methods below.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditOrCreateWorkItem_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditOrCreateWorkItem_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  protected void onEnter() {
    this.periodFormatter = new PeriodFormatterBuilder()
      .rejectSignedValues(true)
      .appendHours().appendSuffix("h")
      .appendSeparator(" ")
      .appendMinutes().appendSuffix("m")
      .toFormatter();
  }

  // Writes the editor's HTML straight into builderContext; each increaseIndent must stay paired
  // with a decreaseIndent around the nested tags. The element id, taken from the optional "id"
  // parameter or else the wiEditor input name, is registered as the refresh element first, and
  // nothing more is written when tryRenderHidden reports that it handled the component.
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wiEditor"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().<TemplateComponent>getRefPath("wiEditor"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wiEditor"))));
    builderContext.append("\"");
    // The class attribute always holds ttrack-item followed by a space. In create mode it becomes
    // class="ttrack-item ttrack-item-create"; otherwise the value ends with that trailing space.
    builderContext.append(" class=\"ttrack-item ");
    if (createItemMode) {
      builderContext.append("ttrack-item-create");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          // The author shown is the current user while drafting, matching the user the draft
          // wrapper is created with. When editing, it is the author association of the item
          // entity.
          childTemplateParameters.put("author", createItemMode ? CurrentUserResidence.getResident() : AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "author"));
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.<TemplateComponent>getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "WorkItemUserInfo";
            // A child kept from an earlier render is reused and only receives the new parameters.
            // A new WorkItemUserInfo component is created when none exists or when there is no
            // current template component.
            childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new WorkItemUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new WorkItemUserInfo_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The child is given its reference name and added to the current component's children
          // under its template name. Its markup is then built into the same builder, inside this
          // tr.
          childTemplateComponent.setRefName("WorkItemUserInfo");
          TemplateComponent currentComponent = builderContext.<TemplateComponent>getCurrentTemplateComponent();
          if (currentComponent != null) {
            currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        // The date cell holds the visible date link, a dropdown arrow span and a hidden calendar
        // input that carries the selected day.
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"ttrack-date\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().<TemplateComponent>getRefPath("itemDayText"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDayText"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            // The link text is the wrapper's day passed through getFormattedData, the same
            // humanDate form the DateSelected handler writes later.
            builderContext.append(HtmlStringUtil.html(((EditOrCreateWorkItem_HtmlTemplateComponent) builderContext.<TemplateComponent>getCurrentTemplateComponent()).getFormattedData(wrapper.getDay())));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
            builderContext.appendNewLine();
            // Registers the wrapper's day as a bound input under the posted itemDay name. On
            // submission the populator reads the posted parameter as a Long and stores it with
            // wrapper.setDay. The returned value fills the hidden input below.
            final Long value = builderContext.<TemplateComponent>getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getDay(), new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Long> typedBoundValue = (BoundValue<Long>) boundValue;
                EditOrCreateWorkItem_HtmlTemplateComponent.this.wrapper.setDay(typedBoundValue.getParameterValue(Long.class));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDay"), true), false);
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDay"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().<TemplateComponent>getRefPath("itemDay"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDay"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" style=\"display: none\"");
            builderContext.append(" bid=\"");
            // bid holds the HTML component id of itemDayText, which links this hidden calendar
            // input to the visible date link.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDayText"))));
            builderContext.append("\" value=\"");
            // When the day compares equal to null at millisecond precision, value is written
            // empty; otherwise it holds the day in medium date style in the default time zone.
            // valueId carries the raw value as converted by the typeConvertManager bean.
            builderContext.append(HtmlStringUtil.html((DateTimeOperations.compare(value, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) ? "" : DateTimeOperations.print(DateTimeOperations.convert(value, DateTimeZone.getDefault()), DateTimeFormat.mediumDate(), null)));
            builderContext.append("\" valueId=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"ttrack-td-wrp\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          // The comment textarea sits in its own one-cell nested table inside the ttrack-td-wrp
          // cell.
          builderContext.append("<table class=\"ttrack-comment\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<td>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<textarea");
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDescription"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().<TemplateComponent>getRefPath("itemDescription"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDescription"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input ttrack-textarea\"");
                builderContext.append(" placeholder=\"Comment (optional)\"");
                builderContext.append(">");
                // The textarea body is the HTML-escaped description returned by
                // registerInputValue. On submission the populator copies the posted text into
                // wrapper.setDescription, so the comment needs no event handler of its own.
                builderContext.append(HtmlStringUtil.html(builderContext.<TemplateComponent>getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getDescription(), new ValuePopulator() {
                  public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                    BoundValue<String> typedBoundValue = (BoundValue<String>) boundValue;
                    EditOrCreateWorkItem_HtmlTemplateComponent.this.wrapper.setDescription(typedBoundValue.getParameterValue(String.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("itemDescription"), true), false)));
                builderContext.append("</textarea>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"ttrack-duration-wrp\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"ttrack-duration\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duration"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().<TemplateComponent>getRefPath("duration"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duration"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input ttrack-input\"");
            builderContext.append(" placeholder=\"1d\"");
            builderContext.append(" type=\"text\" value=\"");
            // The duration is registered as a plain InputValue with no populator, so a posted
            // duration never reaches the wrapper through binding. The valuechange handler and save
            // read the field directly and parse it with setWorkPeriod.
            builderContext.append(HtmlStringUtil.html(builderContext.<TemplateComponent>getCurrentTemplateComponent().registerInputValue(new InputValue<String>(wrapper.getWorkPeriod()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("duration"), true), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"ttrack-actions\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().<TemplateComponent>getRefPath("submitWorkItem"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submitWorkItem"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The button title is the presentation of the key stroke that the keyContainer bean
            // holds under "Submit".
            builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit").getPresentation()));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ttrack-btn\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<span></span>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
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
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  // Builds the component tree without emitting markup. It creates or reuses the WorkItemUserInfo
  // child with the same author rule as renderTemplate. With no current template component, the
  // child is built from the parameters alone and is not attached to a parent.
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("author", createItemMode ? CurrentUserResidence.getResident() : AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("item"), "author"));
    TemplateComponent currentTemplateComponent = builderContext.<TemplateComponent>getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "WorkItemUserInfo";
      childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WorkItemUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new WorkItemUserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  // Converts epoch milliseconds into the current user's time zone, read from the persistent User
  // instance, and prints the result with the shared humanDate formatter. Used for the initial link
  // text and for each DateSelected update.
  private String getFormattedData(Long value) {
    return DateTimeOperations.print(DateTimeOperations.convert(value, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null);
  }

  private void save() {
    // The duration is read straight from the request rather than from a bound value, because its
    // input registers no populator.
    final String duration = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), String.class);
    // A null or empty duration is rejected before any parsing. The field is highlighted with a
    // message, enableEditing restores the submit button and comment watcher, and nothing is
    // reported or committed.
    if (duration == null || duration.length() == 0) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("duration")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), "Can't use empty duration"));
      enableEditing();
      return;
    }
    try {
      // setWorkPeriod parses the text. A PeriodParseException supplies a tip that is shown on the
      // duration field, and again nothing is reported or committed.
      this.wrapper.setWorkPeriod(duration);
    } catch (PeriodParseException ex) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("duration")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("duration")).getWidgetId(), ex.getTip()));
      enableEditing();
      return;
    }
    // report applies the wrapper's values, and the intermediate commit then persists them within
    // the current transient session.
    this.wrapper.report();
    try {
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } catch (ConstraintsValidationException ex) {
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      this.wrapper = createWrapper();
      enableEditing();
      throw ex;
    }
    // onSubmit runs only after a successful commit, and in both modes.
    if ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onSubmit") != null) {
      ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onSubmit")).invoke();
    }
    // After a successful create, only the comment textarea is cleared on the client; the date and
    // duration inputs are not touched here, and enableEditing is not called.
    if (createItemMode) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "itemDescription"))));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  // Aborting discards the transient session's uncommitted changes, and the wrapper is rebuilt from
  // the template parameters. In create mode editing is re-enabled and the comment box cleared; in
  // edit mode the optional onCancel callback runs instead.
  public void cancel() {
    DnqUtils.getCurrentTransientSession().intermediateAbort();
    this.wrapper = createWrapper();
    if (createItemMode) {
      enableEditing();
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "itemDescription"))));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else if ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onCancel") != null) {
      ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onCancel")).invoke();
    }
  }

  // Returns a callback that sets the item's day from epoch milliseconds and commits at once,
  // unlike form edits, which wait for save. It reads the wrapper field when invoked, so it needs
  // beforeRenderHandler to have created a wrapper by then.
  public _FunctionTypes._void_P1_E0<? super java.lang.Long> getSetStart() {
    return new _FunctionTypes._void_P1_E0<Long>() {
      public void invoke(Long start) {
        EditOrCreateWorkItem_HtmlTemplateComponent.this.wrapper.setDay(start);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    };
  }

  // Sends two JavaScript statements: the first removes the disabled attribute from the submit
  // button, the second calls attachWatcher(false) on the comment textarea. It is called on every
  // failed save path and on cancel in create mode, but not after a successful save.
  private void enableEditing() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submitWorkItem"))));
          builderContext.append("\", [])).removeAttr(\"disabled\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "itemDescription"))));
          builderContext.append("\", []).attachWatcher(false);");
          builderContext.appendNewLine();
        }
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  // Create mode makes a draft for the "issue" parameter and the current user; edit mode wraps the
  // "item" entity. Both parameters are cast to Entity without a type check.
  private WorkItemWrapper createWrapper() {
    return createItemMode ? new DraftWorkItemWrapper((Entity) getTemplateParameters().get("issue"), CurrentUserResidence.getResident()) : new ExistedWorkItemWrapper((Entity) getTemplateParameters().get("item"));
  }
}
