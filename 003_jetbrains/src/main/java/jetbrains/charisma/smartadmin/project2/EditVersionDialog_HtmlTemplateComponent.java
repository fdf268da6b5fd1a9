/*
 * Renders and drives a modal dialog that edits one version entity: its name, release date,
 * released and archived flags, and description. Everything hangs off the template parameter map.
 * showDlg stores the project under "p" and the version under "v", then loads the template, shows
 * the dialog and focuses the name field. Each rendered input reads its value from "v" and
 * registers a populator that writes the posted value back into whatever entity "v" holds; when "v"
 * is empty at populate time, doPopulateBindings first creates a version in the bundle of p's
 * fix-versions field. The Ok and Cancel buttons, and the matching method-call events, end in save,
 * which commits and hands "v" to the "onSave" callback taken from the parameters, or in cancel,
 * which aborts; both then hide and unload the dialog, so showDlg must run before rendering or
 * populating, and a caller must supply "onSave" before save runs.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The class declares no fields of its own; dialog state lives only in the inherited parameter map,
 * and the executor is the inherited field that createExecutor assigns.
 */
public class EditVersionDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller, parent, name and parameters they pass to
   * the superclass; the two without a template name use "EditVersionDialog".
   */
  public EditVersionDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditVersionDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditVersionDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditVersionDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditVersionDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditVersionDialog", templateParameters);
  }

  public EditVersionDialog_HtmlTemplateComponent() {
    super(null, null, "EditVersionDialog");
  }

  /**
   * Two routes lead to save and cancel: the click events of the saveVersion and cancelVersion
   * widgets, and the methodCall_save and methodCall_cancel event paths. Both button presses and
   * calls made by event path therefore run the same transactional methods. The widget names used
   * here are the same names renderTemplate uses for the ref paths and ids of the rendered
   * elements.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancelVersion").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditVersionDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("saveVersion").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditVersionDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // When the calendar widget reports a DateSelected event, its "value" parameter arrives as a
    // Long and is turned into display text. That text is sent back to the browser so the read-only
    // date input shows the chosen day.
    addEventHandler(new TemplateEventHandler(getWidget("versionReleaseDate").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String formattedDate = new _FunctionTypes._return_P1_E0<String, Long>() {
          @SuppressWarnings("unused")
          public String invoke(final Long date) {
            // A date that compares equal to null at millisecond precision shows as "-". Any other
            // value is converted into the server's default time zone and printed with the
            // "humanDate" formatter, the same rule renderTemplate uses for the stored date, so
            // both paths show identical text.
            return DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null);
          }
        }.invoke(ControllerOperations.<Long>getEventParameter("value", Long.class));
        // The reply is a script evaluated on the client. It is built with this component as the
        // builder's current component, so getWidget resolves versionReleaseDate to this dialog's
        // own widget id.
        EditVersionDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
            // The widget id and the formatted date each pass through stringLiteral before being
            // placed between the double quotes of the script arguments.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("versionReleaseDate").getWidgetId()));
            builderContext.append("\", []), \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(formattedDate));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditVersionDialog_HtmlTemplateComponent.this)));
      }
    }));
    // These handlers let client code call save, cancel and showDlg by event path rather than by
    // clicking; save and cancel read no event parameters.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditVersionDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditVersionDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        // The version and project come from the event parameters "__param__ver" and "__param__p",
        // each read as an Entity, in that argument order.
        EditVersionDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.<Entity>getEventParameter("__param__ver", Entity.class), ControllerOperations.<Entity>getEventParameter("__param__p", Entity.class));
      }
    });
  }

  /**
   * All three actions, save, cancel and showDlg, run through this long-transaction executor, which
   * joins the transaction of the event being handled.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  /**
   * Nothing is prepared before rendering; every value the markup needs is read from the template
   * parameters inside renderTemplate.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root element's id is the "id" parameter when one is set, otherwise the full labeled
    // input name of editVersionDlg. That same id is registered as the refresh element for this
    // component.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editVersionDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, the dialog body is skipped
    // entirely, so no input values or populators are registered on that pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Like each widget element below, the root div gets a cn attribute holding its ref path, the
    // template parameter attributes, and an id that passes through checkId and then HTML escaping.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editVersionDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editVersionDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 385px\"");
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
    // Both tool anchors use an href of javascript:void(0), so following them runs nothing in the
    // page; the close anchor's only content is a non-breaking space.
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditVersionDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditVersionDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Version</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The centre area holds the five field rows. In each row a label's for attribute is built from
    // the same "id" parameter lookup, with the same fallback name, as its input's id.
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
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName")));
    builderContext.append("\">Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the parameter name the browser posts the field under. The same string
    // is passed to registerInputValue below, which links the posted value to this input's
    // populator.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The name input is bound to "v": it renders the entity's name, or nothing when none is
    // set. On submit the populator writes the value back and records a field binding keyed by the
    // entity id. The populator reads "v" when it runs, so it writes to whatever version is stored
    // there at that moment.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "name", String.class, null), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> tBoundValue = (BoundValue<String>)boundValue;
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "name", tBoundValue.getParameterValue(String.class), String.class);
        tBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "name"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionName")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleaseDateLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDateLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate")));
    builderContext.append("\">Release date</label>");
    builderContext.appendNewLine();
    // The release date is registered before the input tag is written and kept in value because it
    // is needed twice: once as formatted text for the visible value and once in raw form for
    // valueId.
    Long value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Long>create((Long)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "releaseDate", null), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Long> tBoundValue = (BoundValue<Long>)boundValue;
        // The populator stores whatever Long the posted releaseDate parameter converts to. The
        // input is read-only, and the DateSelected handler in initEventHandlers is what refreshes
        // its visible text after a pick.
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "releaseDate", tBoundValue.getParameterValue(Long.class));
        tBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "releaseDate"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate")), false);
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleaseDate"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleaseDate"))));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" style=\"color: black\"");
    builderContext.append(" config=\"{popup: true}\" value=\"");
    // Example: a stored releaseDate of null renders "-", and any other value renders in humanDate
    // format in the default zone, matching the text the DateSelected handler would send back.
    builderContext.append(HtmlStringUtil.html(new _FunctionTypes._return_P1_E0<String, Long>() {
      @SuppressWarnings("unused")
      public String invoke(final Long date) {
        return DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null);
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    // valueId carries the raw date as the typeConvertManager bean writes it. The bean is fetched
    // from the service locator on every render.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
    // The calendar icon anchor has no id, ref path or cn attribute, so it is plain markup and not
    // a widget of this component.
    builderContext.append("\"/><a class=\"calandar-ico\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleasedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleasedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased")));
    builderContext.append("\">Released</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleased"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // A checkbox has no value attribute. The registered Boolean is passed through
    // InputUtil.toBoolean, and checked is written only when that yields true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "released", Boolean.class, null), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> tBoundValue = (BoundValue<Boolean>)boundValue;
        // The posted value is read as a primitive boolean and stored as a Boolean on the released
        // property. A field binding keyed by the entity id and property name is added, as for the
        // other inputs.
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "released", tBoundValue.getParameterValue(Boolean.TYPE), Boolean.class);
        tBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "released"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionArchivedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchivedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived")));
    builderContext.append("\">Archived</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionArchived"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Same checkbox pattern as released, bound to the archived property of "v".
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create((Boolean)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "archived", Boolean.class, null), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> tBoundValue = (BoundValue<Boolean>)boundValue;
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "archived", tBoundValue.getParameterValue(Boolean.TYPE), Boolean.class);
        tBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "archived"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionDescrLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescrLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr")));
    builderContext.append("\">Description</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A textarea takes its content between its tags, so the bound description is written
    // HTML-escaped as the element body rather than as an attribute.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionDescr"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(">");
    // The description is a plain string property of the version.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "description", String.class, null), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> tBoundValue = (BoundValue<String>)boundValue;
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")), "description", tBoundValue.getParameterValue(String.class), String.class);
        tBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("v")).getId(), "description"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionDescr")), false)));
    builderContext.append("</textarea>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The south area holds the Ok and Cancel buttons. Their widget names, saveVersion and
    // cancelVersion, are the ones whose click events initEventHandlers maps to save and cancel.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveVersion"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveVersion"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Ok</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelVersion"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelVersion"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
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
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
    // A new version is made, under the posted name, in the bundle of project p's fix-versions field
    // when the dialog's inputs come back, just before they fill it in.
    if (EntityOperations.equals(getTemplateParameters().get("v"), null)) {
      // The fix-versions field of "p" is looked up, with a second argument of true, and cast to
      // BundleProjectCustomField; its "bundle" to-one link is both the FieldBundle whose
      // createElement runs and the bundle passed to it. The name is read straight from the request
      // through the versionName widget. The result is stored under "v", so the populators, which
      // read "v" when they run, fill the new entity. This step needs "p" to hold the project that
      // showDlg stored.
      getTemplateParameters().put("v", ((FieldBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueVersionsService.getFixVersionsField((Entity)getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle"), "FieldBundle")).createElement(ControllerOperations.getLabeledInputValue(getWidget("versionName").getWidgetId(), String.class), AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueVersionsService.getFixVersionsField((Entity)getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle")));
    }
  }

  /**
   * save, cancel and showDlg share this transaction wrapper. If the thread already runs in the
   * executor's own session, the body runs inside it and this method neither starts nor ends a
   * transaction. Otherwise prolog opens a session, start begins it, and epilog in finally closes
   * it on every exit path.
   */
  public void save() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor = true;
    // The check compares references: only the exact session object the executor holds counts as
    // already inside. Any other thread session, or none at all, makes this call open its own.
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // The current session's changes, including the populated fields and any version created in
      // doPopulateBindings, are committed before the "onSave" callback receives "v", so the
      // callback sees stored edits. The callback is cast from the parameter map without a check; a
      // missing or mistyped value fails there and lands in the catch below.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((_FunctionTypes._void_P1_E0<? super Entity>)getTemplateParameters().get("onSave")).invoke(((Entity)getTemplateParameters().get("v")));
      // Closing takes two responses, added in order: first the editVersionDlg widget is set
      // invisible, then this template is unloaded.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editVersionDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editVersionDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch(final Throwable ex) { 
      // When this call owns the transaction, the executor handles the failure and a
      // DoNothingException is thrown in its place. When it runs inside an outer transaction, the
      // failure is rethrown unchanged, or wrapped in RuntimeException if it is checked, so the
      // outer owner sees it.
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog gets the session object that prolog returned; when the outer session was reused,
      // nothing is closed here.
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Same transaction wrapper as save; the body discards the session's changes instead of
   * committing them and calls no callback.
   */
  public void cancel() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor = true;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // The abort throws away every change the bound inputs made to the version in this event,
      // and so the version the inputs would have made new.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Hides and unloads in the same order as save, so the dialog closes the same way on both
      // paths.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editVersionDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editVersionDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch(final Throwable ex) { 
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Same transaction wrapper as save. Both arguments are stored in the parameter map that
   * rendering, doPopulateBindings and the populators read.
   */
  public void showDlg(Entity ver, final Entity p) {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor = true;
    if (txSession != null && txSession == txExecutor.getSession()) {
      useTxExecutor = false;
    } else {
      txSession = txExecutor.prolog();
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      // With no version given, the dialog creates one in project p when its inputs come back (see
      // doPopulateBindings): each event commits on its own, so an unnamed version made here would
      // not live to the next one. Its fields render empty until then.
      // "v" has to be set before the template loads, because rendering and every input populator
      // read the version from this parameter.
      getTemplateParameters().put("p", p);
      getTemplateParameters().put("v", ver);
      // Responses are added in the order load, show, focus; the focus script looks up the
      // versionName widget, which belongs to the loaded markup.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editVersionDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editVersionDlg")).getWidgetId(), true));
      // The script finds the versionName widget by its id, passed through stringLiteral, and calls
      // focus on it, so typing starts in the Name field.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("versionName").getWidgetId()));
          builderContext.append("\", []).focus();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, EditVersionDialog_HtmlTemplateComponent.this)));
    } catch(final Throwable ex) { 
      // As in save: an owned transaction reports the failure through the executor and ends with
      // DoNothingException, while a joined one passes the failure up.
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Factory used while building a parent's markup. Inside a parent, the child left from the
   * previous render under the same template name is reused, so the same instance is kept across
   * re-renders; otherwise a new one is made, parentless when there is no current component. In
   * every case the given map then becomes the component's template parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditVersionDialog_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditVersionDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
