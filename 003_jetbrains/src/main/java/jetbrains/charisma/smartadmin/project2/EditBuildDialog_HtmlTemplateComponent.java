/*
 * Renders a build-editing dialog and handles its events. The build lives in template parameter "b"
 * and the project in "p". The dialog has a required name input, a read-only popup-calendar input
 * for the assemble date, and Ok and Cancel buttons. showDlg stores b and p, loads the template,
 * shows the dialog and focuses the name field. When inputs are posted, doPopulateBindings supplies
 * a build if b is null, and the populators registered during rendering copy the name and date onto
 * b. save commits and hands b to the "onSave" callback, while cancel aborts the pending changes.
 * Both then hide and unload the dialog. Every public action runs inside the same executor wrapper,
 * which either joins the thread's current session or opens and closes one itself.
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
import jetbrains.charisma.service.IssueBuildService;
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
 * Edit build dialog template.
 * $this.b may be an existed build or a new build.
 *
 * Declaration: htmlComponent EditBuildDialog(b)
 */
public class EditBuildDialog_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * <parent-template-component>
	 * is a template component, that contains this html component
	 * <template-name>
	 * is a name of template this component is generated from
	 * <template-parameters>
	 * are passed values of this component's parameters
	 */
	public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		// Sets no action controller, only the parent component, template name and passed parameter
		// values.
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * <parent-template-component>
	 * is a template component, that contains this html component
	 * <template-name>
	 * is a name of template this component is generated from
	 */
	public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		// Same as the constructor above, but passes no parameter map to the superclass.
		super(null, parentTemplateComponent, templateName);
	}

	/**
	 * <template-action-controller>
	 * is a controller that handles events associated with this component
	 * <template-name>
	 * is a name of template this component is generated from
	 * <template-parameters>
	 * are passed values of this component's parameters
	 */
	public EditBuildDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	/**
	 * The only constructor that sets both an action controller and a parent component.
	 */
	public EditBuildDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Standalone instance under the fixed template name "EditBuildDialog", with neither controller
	 * nor parent.
	 */
	public EditBuildDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "EditBuildDialog", templateParameters);
	}

	/**
	 * Used by getTemplateComponent when the builder context has no current component; the
	 * parameters are set afterwards through setTemplateParameters.
	 */
	public EditBuildDialog_HtmlTemplateComponent() {
		super(null, null, "EditBuildDialog");
	}

	/**
	 * Init event infos
	 */
	protected void initEventHandlers() {
		// The widget names bound here match the cn ref paths written in renderTemplate:
		// "cancelVersion" and "saveVersion" are the two buttons, and "buildAssembleDate" is the
		// calendar input.
		addEventHandler(new TemplateEventHandler(getWidget("cancelVersion").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				EditBuildDialog_HtmlTemplateComponent.this.cancel();
			}
		}));
		// A click on the Ok button runs save, which is the same method the "methodCall_save" path
		// reaches.
		addEventHandler(new TemplateEventHandler(getWidget("saveVersion").getEventName("click"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				EditBuildDialog_HtmlTemplateComponent.this.save();
			}
		}));
		// When the calendar posts "DateSelected", the chosen millis value is formatted again on
		// the server, and the text is sent back so that the client input shows it.
		addEventHandler(new TemplateEventHandler(getWidget("buildAssembleDate").getEventName("DateSelected"), new _FunctionTypes._void_P0_E0() {
			public void invoke() {
				// Turns a Long millis value into display text. A value equal to null at
				// millisecond precision gives "-". Any other value is converted into the server's
				// default time zone and printed with the "humanDate" format. The closure at the
				// date input in renderTemplate is identical, so the text after a selection matches
				// the text after a full render.
				final String v = new _FunctionTypes._return_P1_E0<String, Long>() {
					public String invoke(Long date) {
						return (DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null));
					}
				}.invoke(((Long) (ControllerOperations.getEventParameter("value", Long.class))));
				// The eval response calls Calendar.safeSetValue on the client widget found by the
				// input's widget id. Both the id and the formatted text go through stringLiteral
				// before they are placed inside the quoted JavaScript strings.
				EditBuildDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
					public void invoke(TBuilderContext builderContext) {
						builderContext.appendIndent();
						builderContext.appendIndent();
						builderContext.append("Webr.component.Calendar.safeSetValue(cr.findGlobal(\"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("buildAssembleDate").getWidgetId()));
						builderContext.append("\", []), \"");
						builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
						builderContext.append("\");");
						builderContext.appendNewLine();
						builderContext.appendNewLine();
					}
				}, false, EditBuildDialog_HtmlTemplateComponent.this)));
			}
		}));
		// The methodCall_* paths let save, cancel and showDlg be invoked by name as events, in
		// addition to the button clicks.
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
			public void handle() {
				EditBuildDialog_HtmlTemplateComponent.this.save();
			}
		});
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
			public void handle() {
				EditBuildDialog_HtmlTemplateComponent.this.cancel();
			}
		});
		addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
			public void handle() {
				// The event parameters are named "__param_" plus the method parameter name, so _b
				// arrives as "__param___b" and p arrives as "__param__p". Both are read as Entity.
				EditBuildDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param___b", Entity.class), ControllerOperations.getEventParameter("__param__p", Entity.class));
			}
		});
	}

	/**
	 * Creates long transaction executor
	 */
	protected void createExecutor() {
		// This executor joins the transaction of the event being handled; save and cancel end its
		// edits with an intermediate commit or abort.
		this.executor = new LongTransactionExecutor();
	}

	/**
	 * Nothing is prepared before rendering; all values are read while renderTemplate writes the
	 * markup.
	 */
	protected void doBeforeRender(TBuilderContext builderContext) {
	}

	/**
	 * Template html rendering
	 */
	protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
		// The root id comes from the request parameter "id", falling back to the labeled input
		// name of "editBuildDlg". It also becomes the refresh element id. If tryRenderHidden
		// handles the render, the method returns before any input value or populator below is
		// registered.
		final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBuildDlg"));
		this.setRefreshElementId(id);
		if (tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}
		builderContext.appendIndent();
		// Each named element (dialog, links, labels, inputs, buttons) gets the same three
		// attributes: a cn ref path, the template parameter attributes, and an HTML-escaped id
		// passed through checkId.
		builderContext.append("<div");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBuildDlg"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBuildDlg"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-panel jt-dialog\"");
		builderContext.append(" style=\"width: 430px\"");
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
		// An empty anchor named "getFocus" inside the tools bar, ahead of the close link.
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
		// The close anchor follows the same cn/id pattern as the focus anchor; it carries a
		// non-breaking space as its only content.
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditBuildDlg"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditBuildDlg"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-dialog-close\"");
		builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-panel-title\">Build</div>");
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
		// This fieldset carries the jt-fieldset-required class, which marks Name as the required
		// field of the form.
		builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildNameLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildNameLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		// The label's for attribute is taken from the "id" parameter, falling back to the labeled
		// input name of "buildName", which is the same default that input's own id uses.
		builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName")));
		builderContext.append("\">Name</label>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<input");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildName"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(" type=\"text\" value=\"");
		// The shown value is whatever registerInputValue returns for a BoundValue over b's "name".
		// "Next build" is passed to get as the fallback value. The third argument is the input's
		// parameter name, under which the posted text is matched to this binding.
		builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("b"))), "name", String.class, "Next build"), new ValuePopulator() {
			public void populate(final BoundValue _bv, ITemplateComponentProvider builderContext) {
				final BoundValue<String> __bv = _bv;
				// The populator reads "b" from the template parameters when it runs instead of
				// capturing it at render time. As a result, it writes onto whatever build is
				// stored there at populate time, including one placed there by doPopulateBindings.
				// It then records a field binding for b's id and "name".
				PrimitiveAssociationSemantics.set(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("b"))), "name", __bv.getParameterValue(String.class), String.class);
				__bv.addFieldBinding(EntityFieldHandler.create(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("b"))).getId(), "name"));
			}
		}), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildName")), false)));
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
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildAssembleDateLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDateLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate")));
		builderContext.append("\">Assemble date</label>");
		builderContext.appendNewLine();
		// The date binding is registered into a local variable before the input tag is written,
		// because its value is used twice: as formatted text and as the raw valueId. Unlike the
		// name binding, no fallback value is given, so the value can be null.
		final Long value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Long) PrimitiveAssociationSemantics.get(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("b"))), "assembleDate", null), new ValuePopulator() {
			public void populate(final BoundValue _bv, ITemplateComponentProvider builderContext) {
				final BoundValue<Long> __bv = _bv;
				// Like the name populator, this one looks up "b" at populate time. It stores the
				// posted Long, which may be null, as "assembleDate".
				PrimitiveAssociationSemantics.set(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("b"))), "assembleDate", __bv.getParameterValue(Long.class));
				__bv.addFieldBinding(EntityFieldHandler.create(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("b"))).getId(), "assembleDate"));
			}
		}), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate")), false);
		builderContext.appendIndent();
		builderContext.append("<input");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildAssembleDate"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildAssembleDate"))));
		builderContext.append("\"");
		// The field is read-only, so the date can only be changed through the popup calendar
		// declared by config. Picks are reported through the DateSelected handler.
		builderContext.append(" readonly=\"true\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(" config=\"{popup: true}\" value=\"");
		// Display text for the bound value. For example, a null date renders as "-". A set date
		// renders in the "humanDate" format after conversion to the default zone.
		builderContext.append(HtmlStringUtil.html(new _FunctionTypes._return_P1_E0<String, Long>() {
			public String invoke(Long date) {
				return (DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ? "-" : DateTimeOperations.print(DateTimeOperations.convert(date, DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null));
			}
		}.invoke(value)));
		builderContext.append("\" valueId=\"");
		// valueId holds the raw value as converted by the "typeConvertManager" bean. The visible
		// text is only formatted, so valueId is the form that keeps the exact millis.
		builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
		builderContext.append("\"/><a class=\"calandar-ico\">&nbsp;</a>");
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
		// The button bar is right-aligned under the form.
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
		// The cn name "saveVersion" is the widget whose click event initEventHandlers routes to
		// save.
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
		// The cn name "cancelVersion" is the widget whose click event is routed to cancel.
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

	protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
		// A new build is made, under the posted name, in the bundle of project p's fix-build field
		// when the dialog's inputs come back, just before they fill it in.
		if (EntityOperations.equals(this.getTemplateParameters().get("b"), null)) {
			// The build is created as follows. The project's fix-build field is fetched through
			// getFixBuildField(p, true) and cast to BundleProjectCustomField. Its "bundle" is
			// taken and used as a FieldBundleImpl persistent instance. createElement is then
			// called with the text posted in the buildName input and that same bundle, which is
			// looked up a second time for the argument. The result replaces the null "b", so later
			// code sees the new entity.
			this.getTemplateParameters().put("b", ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueBuildService.getFixBuildField((Entity) this.getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle"), "FieldBundle")).createElement(ControllerOperations.getLabeledInputValue(this.getWidget("buildName").getWidgetId(), String.class), AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueBuildService.getFixBuildField((Entity) this.getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle")));
		}
	}

	/**
	 * Commits the edited build, passes it to onSave and hides the dialog
	 */
	public void save() {
		// This wrapper is repeated in cancel and showDlg. If the thread's session is the
		// executor's own session, the outer code owns the transaction and this method only runs
		// its body. Otherwise prolog opens a session, start begins the work, and epilog in the
		// finally block closes it on success and on failure.
		final ITransactionExecutor exec = this.executor;
		TransientStoreSession tran = exec.getThreadSession();
		boolean _useExec;
		if ((tran != null && tran == exec.getSession())) {
			// executor uses this transaction, everything is in hands of outer code
			_useExec = false;
		} else {
			_useExec = true;
			// executor controls the transaction
			tran = exec.prolog();
		}
		try {
			if (_useExec) {
				exec.start();
			}
			// The edits to b, including a build the inputs made new, are committed before
			// onSave runs, so the callback gets a build that is already saved. A missing onSave
			// parameter throws NullPointerException inside the try and is handled like any other
			// failure. After the callback the dialog is hidden and only then unloaded.
			DnqUtils.getCurrentTransientSession().intermediateCommit();
			((_FunctionTypes._void_P1_E0<? super Entity>) this.getTemplateParameters().get("onSave")).invoke(((Entity) (this.getTemplateParameters().get("b"))));
			// The dialog widget is looked up through getParameterString("editBuildDlg"), and a
			// response that sets it invisible is queued on it.
			Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("editBuildDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.<String>getParameterString("editBuildDlg")).getWidgetId(), false));
			Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
		} catch (Throwable ex) {
			if (_useExec) {
				// When the executor owns the session, handleException is given the original error,
				// and only a DoNothingException leaves this method.
				exec.handleException(ex);
				throw new DoNothingException();
			}
			// executor does not use this transaction, no exception handling
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			// Without an executor-owned session, runtime exceptions pass through unchanged, and
			// any other Throwable is wrapped. For example, a checked exception leaves this method
			// as a RuntimeException whose cause is that exception.
			throw new RuntimeException(ex);
		} finally {
			if (_useExec) {
				// epilog receives the session returned by prolog, so the session opened for this
				// call is the one that gets closed.
				exec.epilog(tran);
			}
		}
	}

	/**
	 * Discards the changes and hides the dialog
	 */
	public void cancel() {
		// This is the same executor wrapper as in save; only the body between start and the catch
		// block differs.
		final ITransactionExecutor exec = this.executor;
		TransientStoreSession tran = exec.getThreadSession();
		boolean _useExec;
		if ((tran != null && tran == exec.getSession())) {
			// executor uses this transaction, everything is in hands of outer code
			_useExec = false;
		} else {
			_useExec = true;
			// executor controls the transaction
			tran = exec.prolog();
		}
		try {
			if (_useExec) {
				exec.start();
			}
			// Rolls back the changes not yet committed in the current transient session. Unlike
			// save, onSave is never invoked, so the caller learns nothing about a cancel.
			DnqUtils.getCurrentTransientSession().intermediateAbort();
			// Hides the dialog and then unloads the template, in the same order as save.
			Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("editBuildDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.<String>getParameterString("editBuildDlg")).getWidgetId(), false));
			Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
		} catch (Throwable ex) {
			if (_useExec) {
				exec.handleException(ex);
				throw new DoNothingException();
			}
			// executor does not use this transaction, no exception handling
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		} finally {
			if (_useExec) {
				exec.epilog(tran);
			}
		}
	}

	/**
	 * Shows the dialog for the given build, or for a new build of project p when none is given
	 */
	public void showDlg(final Entity _b, final Entity p) {
		// Uses the same executor wrapper as save and cancel.
		final ITransactionExecutor exec = this.executor;
		TransientStoreSession tran = exec.getThreadSession();
		boolean _useExec;
		if ((tran != null && tran == exec.getSession())) {
			// executor uses this transaction, everything is in hands of outer code
			_useExec = false;
		} else {
			_useExec = true;
			// executor controls the transaction
			tran = exec.prolog();
		}
		try {
			if (_useExec) {
				exec.start();
			}
			// b has to be in the template parameters before HtmlTemplate.load, because rendering
			// reads every field from "b". A null _b makes the dialog create a build in project p
			// when its inputs come back (see doPopulateBindings): each event commits on its own,
			// so an unnamed build made here would not live to the next one.
			this.getTemplateParameters().put("p", p);
			this.getTemplateParameters().put("b", _b);
			// HtmlTemplate.load comes before the responses that look up child widget ids: first
			// make the dialog visible, then focus the name input.
			Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
			Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.<String>getParameterString("editBuildDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.<String>getParameterString("editBuildDlg")).getWidgetId(), true));
			// The JavaScript finds the name input by its widget id, escaped with stringLiteral,
			// and focuses it. This way the user can type the build name as soon as the dialog
			// opens.
			this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
				public void invoke(TBuilderContext builderContext) {
					builderContext.appendIndent();
					builderContext.appendIndent();
					builderContext.append("cr.findGlobal(\"");
					builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("buildName").getWidgetId()));
					builderContext.append("\", []).focus();");
					builderContext.appendNewLine();
					builderContext.appendNewLine();
				}
			}, false, this)));
		} catch (Throwable ex) {
			if (_useExec) {
				exec.handleException(ex);
				throw new DoNothingException();
			}
			// executor does not use this transaction, no exception handling
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		} finally {
			if (_useExec) {
				exec.epilog(tran);
			}
		}
	}

	/**
	 * Check parent component.
	 * If parent component contains a corresponding child component, then return it.
	 * If not, then create a new one.
	 */
	public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
		// If a current component exists, an existing child with this template name is reused, and
		// a new child is made only when there is none. Without a current component, a standalone
		// instance named "EditBuildDialog" is created.
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent templateComponent;
		if (currentTemplateComponent != null) {
			templateComponent = builderContext.getOldChildTemplateComponent(templateName);
			if (templateComponent == null) {
				templateComponent = new EditBuildDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
			}
		} else {
			templateComponent = new EditBuildDialog_HtmlTemplateComponent();
		}
		// The parameters are replaced in every case, so a reused child never keeps the parameter
		// map of a previous render.
		templateComponent.setTemplateParameters(templateParameters);
		return templateComponent;
	}
}
