/*
 * Builds and drives a modal form for creating or editing a server connection: URL, login,
 * password, an SSL key chosen through a nested sslKeySelect child component, and socket and read
 * timeouts. showDlg has to run first, because it is the only place that sets the TeamcityServerDTO
 * working copy, the save callback and the key-change callback that rendering and the handlers
 * read. Rendering registers each input with a populator that writes the submitted text back into
 * that working copy through its setter. Save and Test both validate through checkProperties. Save
 * then persists the copy, flushes the session, closes the dialog and hands the entity to the
 * callback. Test calls TeamcityRest and updates the page with generated script.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.ui.SslKeySelect_HtmlTemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings("unchecked")
public class EditTeamcityServerDialog_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Save callback stored by showDlg. save calls it last with the persisted entity, after the
     * hide, unload and info-message commands have been queued, so anything the callback queues
     * follows them.
     */
    private _FunctionTypes._void_P1_E0<? super Entity> onSave;
    /**
     * Working copy that the form edits. It is assigned only in showDlg: a blank DTO for a null
     * entity, otherwise a DTO built from the entity. renderTemplate, doBuildComponentTree,
     * checkProperties and the test handler all dereference it, so showDlg must come first.
     */
    private TeamcityServerDTO server;

    /**
     * Predicate created in onEnter and handed to the sslKeySelect child as its show parameter. It
     * reads server each time it is invoked, not when it is created.
     */
    private _FunctionTypes._return_P0_E0<? extends Boolean> showSSLKeySelect;

    /**
     * Key-change callback created in showDlg and passed to the child as its onChange parameter. It
     * writes the chosen key entity into server, and TeamcityRest.test and save later read that
     * key.
     */
    private _FunctionTypes._void_P1_E0<? super Entity> onKeyChange;


    /**
     * The constructors differ only in what they pass up. Those that take a parent pass a null
     * controller, those that take only a controller pass a null parent, and the last two have
     * neither.
     */
    public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Uses the fixed template name EditTeamcityServerDialog with no controller and no parent. The
     * no-argument constructor below does the same but passes no parameter map.
     */
    public EditTeamcityServerDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "EditTeamcityServerDialog", templateParameters);
    }

    public EditTeamcityServerDialog_HtmlTemplateComponent() {
        super(null, null, "EditTeamcityServerDialog");
    }


    /**
     * Binds click and change events on named widgets, plus two method-call events, to this
     * component's actions. Each widget name given to getWidget is the same name renderTemplate
     * passes to getRefPath and getFullLabeledInputName for that element, for example calcel for
     * the cancel button, so a rename has to be made in both places.
     */
    @Override
    protected void initEventHandlers() {
        // The Save button runs the full validate-persist-close sequence in save.
        this.addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            @Override
            public void invoke() {
                save();
            }
        }));
        // The Cancel button only closes the dialog; it does not validate or persist anything.
        this.addEventHandler(new TemplateEventHandler(getWidget("calcel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            @Override
            public void invoke() {
                cancel();
            }
        }));
        // The Test link validates the fields, switches the page into its progress state, then
        // passes the current values to TeamcityRest.test. The callback treats a null argument as
        // success and any non-null string as an error message to show.
        this.addEventHandler(new TemplateEventHandler(getWidget("test").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            @Override
            public void invoke() {
                // The progress state is shown only once validation passes. When checkProperties
                // fails, no test is started and only the field highlights are added.
                if (checkProperties()) {
                    showInTesting();
                    // The arguments go in this order: URL, SSL key, login, password, read timeout,
                    // socket timeout. The result reaches the page only through the script
                    // responses that the callback adds to this component.
                    TeamcityRest.test(server.getUrl(), server.getSslKey(), server.getLogin(), server.getPassword(), server.getReadTimeOut(), server.getSocketTimeOut(), new _FunctionTypes._void_P1_E0<String>() {
                        @Override
                        public void invoke(String error) {
                            // Both branches hide the progress block and show the Test link again.
                            // They differ only in the text written into errorText and in the class
                            // left on it: err-msg-text for a failure, successful-msg for a
                            // success.
                            if (error != null) {
                                // The generated script finds each element with cr.findGlobal,
                                // using the widget id resolved from the current template
                                // component, and wraps it in $(...) to toggle classes. Every id
                                // goes through JsStringUtil.stringLiteral, because it is placed
                                // inside a double-quoted string in the script.
                                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                                    @Override
                                    public void invoke(TBuilderContext builderContext) {
                                        builderContext.appendIndent();
                                        builderContext.appendIndent();
                                        builderContext.append("$(cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testProgress"))));
                                        builderContext.append("\", [])).addClass(\"hidden\");");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("$(cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "test"))));
                                        builderContext.append("\", [])).removeClass(\"hidden\");");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorText"))));
                                        builderContext.append("\", []).innerHTML = \"");
                                        // The error is prefixed with one space and escaped twice,
                                        // in a fixed order. It is HTML-escaped first because it
                                        // ends up in innerHTML, then escaped as a JS string
                                        // literal because it sits inside a quoted string in the
                                        // eval'd script. For example, error "a<b" becomes "
                                        // a&lt;b" before the JS escaping.
                                        builderContext.append(JsStringUtil.stringLiteral(HtmlStringUtil.html(" " + error)));
                                        builderContext.append("\";");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("$(cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorText"))));
                                        // The error class is added and the success class removed,
                                        // so a failure that follows an earlier success is not
                                        // styled as both.
                                        builderContext.append("\", [])).addClass(\"err-msg-text\").removeClass(\"successful-msg\");");
                                        builderContext.appendNewLine();
                                        builderContext.appendNewLine();
                                    }
                                }, false, EditTeamcityServerDialog_HtmlTemplateComponent.this)));
                            } else {
                                // Success branch. It produces the same script shape as the error
                                // branch but writes a localized success message instead of the
                                // error.
                                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                                    @Override
                                    public void invoke(TBuilderContext builderContext) {
                                        builderContext.appendIndent();
                                        builderContext.appendIndent();
                                        builderContext.append("$(cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testProgress"))));
                                        builderContext.append("\", [])).addClass(\"hidden\");");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("$(cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "test"))));
                                        builderContext.append("\", [])).removeClass(\"hidden\");");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorText"))));
                                        builderContext.append("\", []).innerHTML = \"");
                                        // The localized text gets only JS string escaping here.
                                        // Unlike the error branch, it is not HTML-escaped and gets
                                        // no leading space before it goes into innerHTML.
                                        builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditTeamcityServerDialog.Connection_successful")));
                                        builderContext.append("\";");
                                        builderContext.appendNewLine();
                                        builderContext.appendIndent();
                                        builderContext.append("$(cr.findGlobal(\"");
                                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorText"))));
                                        // This is the reverse of the error branch's class swap, so
                                        // errorText ends up carrying only successful-msg.
                                        builderContext.append("\", [])).removeClass(\"err-msg-text\").addClass(\"successful-msg\");");
                                        builderContext.appendNewLine();
                                        builderContext.appendNewLine();
                                    }
                                }, false, EditTeamcityServerDialog_HtmlTemplateComponent.this)));
                            }
                        }
                    });
                }
            }
        }));
        // When the URL field changes, the sslKeySelect child is re-rendered. The show predicate
        // the child was given checks the URL for an https prefix, so the refresh gives that check
        // a chance to run against the new URL.
        this.addEventHandler(new TemplateEventHandler(getWidget("serverUrl").getEventName("change"), new _FunctionTypes._void_P0_E0() {
            @Override
            public void invoke() {
                // The child is looked up twice by the key sslKeySelect, once as the target of the
                // response and once to build the refresh command. The cast expects that entry to
                // be present and to be an SslKeySelect_HtmlTemplateComponent.
                Widget.addCommandResponseSafe(((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditTeamcityServerDialog_HtmlTemplateComponent.this).get("sslKeySelect")), HtmlTemplate.refresh(((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditTeamcityServerDialog_HtmlTemplateComponent.this).get("sslKeySelect"))));
            }
        }));
        // The named method-call events methodCall_save and methodCall_cancel run the same save and
        // cancel actions as the buttons, so those actions can also be triggered by event path
        // instead of a click.
        this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
            public void handle() {
                save();
            }
        });

        this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
            public void handle() {
                cancel();
            }
        });

    }

    /**
     * Sets allowRegularUiUpdate to false only when the entry is absent or mapped to null, so a
     * value the caller supplied is kept. It then creates the predicate that the child select uses
     * to decide whether to show itself.
     */
    @Override
    protected void onEnter() {
        if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
            this.getTemplateParameters().put("allowRegularUiUpdate", false);
        }

        showSSLKeySelect = new _FunctionTypes._return_P0_E0<Boolean>() {
            @Override
            public Boolean invoke() {
                String url = server.getUrl();
                return url != null && url.length() > 0 && url.toLowerCase().startsWith("https");
            }
        };

    }

    /**
     * Writes the whole dialog markup. That covers a focus anchor, the title, the URL, login and
     * password fields, the nested key select, both timeout fields, an error area, the Test link
     * with its hidden progress block, and the Save and Cancel buttons. Each element that handlers
     * or scripts reach carries a cn reference path and an id based on getFullLabeledInputName.
     */
    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The root id is the id parameter if one is set, otherwise the full labeled name of
        // editTeamcityServerDlg. It is recorded as the refresh element id, so a later refresh
        // targets this element.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"));
        setRefreshElementId(id);
        // When tryRenderHidden returns true, rendering stops here and none of the markup below is
        // written.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editTeamcityServerDlg"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id passes through checkId and is then HTML-escaped before it goes into the
        // attribute; every other rendered element follows the same pattern.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel tcServerDlg jt-dialog\"");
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
        // The empty anchor has a javascript:void(0) href, so it can take keyboard focus without
        // navigating anywhere.
        builderContext.append(" href=\"javascript:void(0)\"></a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditTeamcityServerDialog.Edit_TeamCity_Server", builderContext);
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
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("serverUrlLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrlLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // The for value is computed the same way as the URL input's id, from the id parameter or
        // else the full labeled name, which ties the label to that input.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl")));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.URL")));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("serverUrl"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // The bound value is the URL currently held in server. Its populator stores the submitted
        // text through setUrl, and the string that registerInputValue returns is HTML-escaped into
        // the value attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(server.getUrl(), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<String> typedValue = boundValue;
                server.setUrl((String) typedValue.getParameterValue(String.class));
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditTeamcityServerDialog.Base_URL_of_your_TeamCity_installation", builderContext);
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
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditTeamcityServerDialog.TeamCity_Login", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // The login field is bound the same way as the URL field, with setLogin as its write-back.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(server.getLogin(), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<String> typedValue = boundValue;
                server.setLogin((String) typedValue.getParameterValue(String.class));
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditTeamcityServerDialog.The_user_should_have_admin_permissions", builderContext);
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
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Password")));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"password\" value=\"");
        // Only the password value goes through ParameterUtil.wrapPasswordValue before escaping;
        // the other inputs skip this step. The populator writes through setPassword.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(server.getPassword(), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<String> typedValue = boundValue;
                server.setPassword((String) typedValue.getParameterValue(String.class));
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditTeamcityServerDialog.TeamCity_user_password", builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The three child parameters are rebuilt on every render: the current key, the key-change
        // callback and the https predicate. doBuildComponentTree builds the same three entries, so
        // any new child parameter has to be added in both places.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("currentKey", server.getSslKey());
        childTemplateParameters.put("onChange", onKeyChange);
        childTemplateParameters.put("show", showSSLKeySelect);

        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = (TemplateComponent) builderContext.getCurrentTemplateComponent();
        if ((currentTemplateComponent) != null) {
            String childTemplateName = "sslKeySelect";

            // A child left over from the previous build is reused and given only the fresh
            // parameters, so its state survives a re-render. A new child, with this component as
            // its parent, is created only when none exists.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if ((childTemplateComponent) == null) {
                childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
        } else {
            // With no current template component, the child is created detached, with null
            // controller, parent and name.
            childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The child is registered under its template name, which is sslKeySelect for a child
        // created here; the URL change handler reads the child back under that key.
        childTemplateComponent.setRefName("sslKeySelect");
        TemplateComponent parentTemplateComponent = (TemplateComponent) builderContext.getCurrentTemplateComponent();
        if ((parentTemplateComponent) != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child's markup is built inline at this spot, which places the key select between the
        // password field and the timeout fields.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeOutLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOutLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut")));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Socket_timeout")));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeOut"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // The populator asks getParameterValue for an int and stores it through setSocketTimeOut.
        // The range is not checked here; checkProperties later rejects anything outside 1 to 300.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(server.getSocketTimeOut(), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Integer> typedValue = boundValue;
                server.setSocketTimeOut((Integer) typedValue.getParameterValue(int.class));
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        // The range hint comes from getTimeoutRangeDescription on the current template component,
        // cast to this class, and is HTML-escaped. The read-timeout field below reuses the same
        // text.
        builderContext.append(HtmlStringUtil.html(((EditTeamcityServerDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTimeoutRangeDescription()));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeOutLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOutLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut")));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Read_timeout")));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeOut"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // The read timeout is bound the same way as the socket timeout, with setReadTimeOut as its
        // write-back.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(server.getReadTimeOut(), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Integer> typedValue = boundValue;
                server.setReadTimeOut((Integer) typedValue.getParameterValue(int.class));
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.append(HtmlStringUtil.html(((EditTeamcityServerDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTimeoutRangeDescription()));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // errorText starts out holding a single space. The test scripts later replace its
        // innerHTML and switch it between the err-msg-text and successful-msg classes.
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("errorText"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("errorText"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(" ");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("test"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("test"))));
        builderContext.append("\"");
        builderContext.append(" class=\"yt-link-action\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditTeamcityServerDialog.Test_connection", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The progress block starts with the hidden class. showInTesting removes that class, and
        // both test-result branches add it back.
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testProgress"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testProgress"))));
        builderContext.append("\"");
        builderContext.append(" class=\"hidden\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The loader image URL is resolved as a classpath resource URI and HTML-escaped before it
        // goes into src.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
        builderContext.append("\"");
        builderContext.append(" class=\"vertical-align_text-bottom\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditTeamcityServerDialog.Testing", builderContext);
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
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
        // The Save button's reference name is save, matching the click handler registered in
        // initEventHandlers.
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
        // The Cancel button's reference name is calcel, the same name initEventHandlers uses for
        // its click handler.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calcel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calcel"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
     * Builds the component tree without producing markup, creating or reusing the sslKeySelect
     * child with the same parameters renderTemplate uses. Unlike renderTemplate, it sets no ref
     * name, adds the child only when a current component exists, and otherwise falls back to the
     * constructor that takes only parameters.
     */
    @Override
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("currentKey", server.getSslKey());
        childTemplateParameters.put("onChange", onKeyChange);
        childTemplateParameters.put("show", showSSLKeySelect);

        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = (TemplateComponent) builderContext.getCurrentTemplateComponent();
        if ((currentTemplateComponent) != null) {
            String childTemplateName = "sslKeySelect";

            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if ((childTemplateComponent) != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
            childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(childTemplateParameters);
        }
        // Continues the tree build into the child so that its own children are registered too.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }


    /**
     * When validation fails, nothing is persisted and the dialog stays open; only the field
     * highlights from checkProperties are queued.
     */
    private void save() {
        if (checkProperties()) {
            // getOrCreate turns the working copy into an entity, from either a new or an existing
            // server. The flush then writes the current transient session before any close
            // commands are queued, and the callback receives this same entity.
            Entity serverEntity = server.getOrCreate();
            DnqUtils.getCurrentTransientSession().flush();
            // The dialog widget is looked up by the value of the editTeamcityServerDlg parameter
            // string. It is hidden first, then the template is unloaded, then the localized
            // Settings updated message is shown.
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), false));
            Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditTeamcityServerDialog_TemplateController.Settings_updated")));
            onSave.invoke(serverEntity);
        }

    }

    /**
     * Hides and unloads the dialog without calling getOrCreate or flushing, so this path does not
     * save any edits made in server.
     */
    private void cancel() {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), false));
        Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    }

    /**
     * Clears the error area (empty text, with neither the error nor the success class), shows the
     * progress block and hides the Test link. It runs before a test starts and from showDlg when
     * TeamcityRest.isInTesting is true for the entity.
     */
    private void showInTesting() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorText"))));
                builderContext.append("\", []).innerHTML = \"\";");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "errorText"))));
                builderContext.append("\", [])).removeClass(\"err-msg-text\").removeClass(\"successful-msg\");");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testProgress"))));
                builderContext.append("\", [])).removeClass(\"hidden\");");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "test"))));
                builderContext.append("\", [])).addClass(\"hidden\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
            }
        }, false, EditTeamcityServerDialog_HtmlTemplateComponent.this)));
    }

    /**
     * Runs all three checks even after one fails, so every bad field is highlighted in a single
     * round, and returns true only when none failed. Any exception from TeamcityRest.checkUrl
     * counts as an invalid URL, and its localized message is shown on the URL field.
     */
    private boolean checkProperties() {
        boolean ok = true;
        try {
            TeamcityRest.checkUrl(server.getUrl());
        } catch (Exception e) {
            ok = false;
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("serverUrl")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("serverUrl")).getWidgetId(), e.getLocalizedMessage()));
        }
        // Both timeout bounds are inclusive: 0 and 301 fail, while 1 and 300 pass. The limit 300
        // is written here directly, but the warning and description texts take their upper bound
        // from TeamcityServerImpl.MAX_TIMEOUT.
        if (server.getSocketTimeOut() > 300 || server.getSocketTimeOut() < 1) {
            ok = false;
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("socketTimeOut")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("socketTimeOut")).getWidgetId(), getTimeoutRangeWarning()));
        }
        // This is the same range check for the read timeout, highlighted on its own field with the
        // same warning text.
        if (server.getReadTimeOut() > 300 || server.getReadTimeOut() < 1) {
            ok = false;
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("readTimeOut")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("readTimeOut")).getWidgetId(), getTimeoutRangeWarning()));
        }
        return ok;
    }


    /**
     * Opens the dialog for an existing server entity, or for a new one when the entity is null,
     * and stores the save callback. All fields are set before the load command is queued, so
     * whatever renders from it reads this server and these callbacks.
     */
    public void showDlg(Entity serverEntity, _FunctionTypes._void_P1_E0<? super Entity> saveCallback) {
        // EntityOperations.equals against null serves as the null test. A null entity gives a
        // blank DTO, otherwise the DTO is built from the entity.
        server = EntityOperations.equals(serverEntity, null) ? new TeamcityServerDTO() : new TeamcityServerDTO(serverEntity);
        onSave = saveCallback;
        // A new key-change callback is created on each call and bound to the server just assigned,
        // so a stale callback never writes into an earlier working copy.
        onKeyChange = new _FunctionTypes._void_P1_E0<Entity>() {
            @Override
            public void invoke(Entity e) {
                server.setSslKey(e);
            }
        };
        // The commands are queued in this order: load the template, make the dialog visible, then
        // focus the URL input.
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityServerDlg")).getWidgetId(), true));
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("serverUrl")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("serverUrl")).getWidgetId()));
        // If a connection test is already running for an existing entity, the dialog opens
        // straight into the progress state rather than showing the Test link.
        if ((!EntityOperations.equals(serverEntity, null)) && (TeamcityRest.isInTesting(serverEntity))) {
            showInTesting();
        }
    }

    /**
     * Hint text for the timeout fields. MAX_TIMEOUT is substituted into the {0} placeholder of the
     * localized message.
     */
    private String getTimeoutRangeDescription() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditTeamcityServerDialog.From_1_to_{0}seconds", new Object[]{TeamcityServerImpl.MAX_TIMEOUT});
    }

    /**
     * Warning shown by the highlight on a timeout field that fails the range check. It uses the
     * same MAX_TIMEOUT substitution as the description.
     */
    private String getTimeoutRangeWarning() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditTeamcityServerDialog_TemplateController.Value_should_be_integer_from_1_to_{0}", new Object[]{TeamcityServerImpl.MAX_TIMEOUT});
    }

}
