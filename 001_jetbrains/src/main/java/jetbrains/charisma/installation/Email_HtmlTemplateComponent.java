/*
 * Renders and runs the outgoing-mail settings section of an administration form, keeping the
 * edited values in fields of this component. The section reads those values from the shared
 * notificationsConfig entity (reset), writes them as HTML inputs whose value populators copy
 * submitted values back, validates them (check), stores them (save) and can send a test message
 * (sendTestEmail). When enableSmtp is false the section shows only an information note. When it is
 * true it shows host, port, protocol combo, login, password, an SSL key selector, the sender
 * address, a recipient dialog and a test-send control. Event handlers tie browser events to these
 * steps, and onEnter must run before reset because reset writes into monitor and smtpFromWrapper.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.ParseException;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.user.profile.TestMessageMonitor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingServiceImpl;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.main.TestNotification;
import jetbrains.youtrack.ssl.ui.SslKeySelect_HtmlTemplateComponent;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.WebLocalScope;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Email_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Chooses between the full settings form and the short note. It also decides whether check
     * validates anything and whether doBuildComponentTree creates the child components.
     */
    private boolean enableSmtp;
    private String smtpHost;
    /**
     * A value of zero or less counts as unset. Enabling the checkbox replaces it with 25, and
     * check rejects it while mail is enabled.
     */
    private int smtpPort;
    private String smtpLogin;
    private String smtpPassword;
    /**
     * One record of the MailSendProtocol entity type that fills the protocol combo. It can be null
     * until the user picks a protocol. The enableSmtp click handler sets it to
     * MailSendProtocolImpl.SMTP when it is still null.
     */
    private Entity mailProtocol;
    /**
     * This component's own monitor, used only to carry the recipient address shown in the test
     * dialog. The in-progress flag that controls the spinner lives on the separate
     * testMessageMonitor bean, not on this instance.
     */
    private TestMessageMonitor monitor;
    /**
     * The sender text exactly as typed in the smtpFrom input. Only check parses it into
     * smtpFromWrapper, and save stores the wrapper's address and personal part, not this string.
     * An edited value therefore reaches the store only after check has run.
     */
    private String rawSmtpFrom;
    /**
     * Holds the parsed sender as an address plus an optional personal name. reset fills it from
     * stored values, and check refills it by parsing rawSmtpFrom.
     */
    private SingleSmtpAdressWrapper smtpFromWrapper;
    /**
     * The key chosen in the sslKeySelect child. The callback from createOnSslKeyChange writes it,
     * and save persists it.
     */
    private Entity sslKey;

    /**
     * Every constructor forwards to TemplateComponent. Those without a template name argument use
     * "Email", and those without a controller or parent pass null for it.
     */
    public Email_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public Email_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public Email_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public Email_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public Email_HtmlTemplateComponent(final java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
        super(null, null, "Email", templateParameters);
    }

    public Email_HtmlTemplateComponent() {
        super(null, null, "Email");
    }

    /**
     * Registers five handlers. Each handler is an anonymous class that reads and writes this
     * component's fields, so a handler always sees the values that the populators last copied in.
     */
    @Override
    protected void initEventHandlers() {
        // Runs on a click of the enableSmtp checkbox. When the box is now on, it fills defaults so
        // the form that appears passes the port rule and has a protocol: a port of 0 or less
        // becomes 25, and a null protocol becomes the SMTP record. In both cases the section is
        // refreshed, so the fields appear or give way to the note.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("enableSmtp").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                if (Email_HtmlTemplateComponent.this.enableSmtp) {
                    if (Email_HtmlTemplateComponent.this.smtpPort <= 0) {
                        Email_HtmlTemplateComponent.this.smtpPort = 25;
                    }
                    if (EntityOperations.equals(Email_HtmlTemplateComponent.this.mailProtocol, null)) {
                        Email_HtmlTemplateComponent.this.mailProtocol = MailSendProtocolImpl.SMTP.get();
                    }
                }
                Widget.addCommandResponseSafe(Email_HtmlTemplateComponent.this, HtmlTemplate.refresh(Email_HtmlTemplateComponent.this));
            }
        }));
        // A protocol change re-renders only the sslKeySelect child, not the whole section. The
        // child must already be registered under "sslKeySelect". That happens only in renders or
        // tree builds where enableSmtp was true.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("mailProtocol").getEventName("change"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                Widget.addCommandResponseSafe(((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Email_HtmlTemplateComponent.this).get("sslKeySelect")), HtmlTemplate.refresh(((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Email_HtmlTemplateComponent.this).get("sslKeySelect"))));
            }
        }));
        // Runs on the test-send button. The button is only rendered while enableSmtp is true and
        // no test is in progress.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("testEmailLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {

                // On failure, check has already queued a highlight on the first invalid field, so
                // the handler stops without opening the dialog.
                if (!Email_HtmlTemplateComponent.this.check()) {
                    return;
                }

                ((RecipientDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Email_HtmlTemplateComponent.this).get("testEmailDlg")).show(Email_HtmlTemplateComponent.this.monitor.getTestMail());

                // After showing the dialog with the last known test address, moves keyboard focus
                // to the dialog's testAccount input. The input is found through the same child
                // lookup that show used.
                Widget.addCommandResponseSafe(((RecipientDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Email_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("testAccount")), HtmlTextComponent.focus(((RecipientDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Email_HtmlTemplateComponent.this).get("testEmailDlg")).getWidget(ParameterUtil.getParameterString("testAccount")).getWidgetId()));
            }
        }));

        // Serves the protocol combo's Load request. It reads the prefix and skip event parameters,
        // builds a JavaScript snippet with getmailProtocolData, and returns it as a script for the
        // browser to evaluate.
        this.addEventHandler(new TemplateEventHandler(this.getWidget("mailProtocol").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                String data = getmailProtocolData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
            }
        }));
        // Handles a client call named sendTestEmail. The recipient address arrives in the
        // __param__email event parameter.
        this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_sendTestEmail")) {
            public void handle() {
                Email_HtmlTemplateComponent.this.sendTestEmail((String) ControllerOperations.getEventParameter("__param__email", String.class));
            }
        });
    }

    /**
     * Creates the monitor and the sender wrapper before reset, because reset calls setTestMail and
     * update on them. Calling reset first would fail on null fields.
     */
    @Override
    protected void onEnter() {
        monitor = new TestMessageMonitor();
        smtpFromWrapper = new SingleSmtpAdressWrapper();
        this.reset();
    }

    /**
     * Writes the section's HTML into builderContext. Each input registers a BoundValue whose
     * populator copies the submitted value back into the matching field of the current template
     * component.
     */
    @Override
    protected void renderTemplate(java.util.Map<java.lang.String, java.lang.Object> rootMap, TBuilderContext builderContext) {
        // The element id defaults to the component's full labeled name for "email". A template
        // parameter named id can replace it. The same id is kept as the refresh target.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"));
        setRefreshElementId(id);
        // When the framework renders this component in hidden form, nothing else is written for
        // this pass.
        if (this.tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("email"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("email"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<fieldset class=\"jt-fieldset\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // With mail disabled, the checkbox row gets the extra floatLeft class, because only the
        // note follows it.
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right ");
        if (!(enableSmtp)) {
            builderContext.append("floatLeft");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableSmtp"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // registerInputValue returns the value to display, either a posted one or the current
        // field. That value decides whether checked is written. The populator stores a later
        // submitted boolean into enableSmtp.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(enableSmtp, new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<java.lang.Boolean> __bv = ((BoundValue<java.lang.Boolean>) _bv);
                enableSmtp = __bv.getParameterValue(Boolean.TYPE);
            }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"), true), false))) {
            builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableSmtpLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtpLabel"))));
        builderContext.append("\"");
        builderContext.append(" class=\"admin-settings-title\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.E-Mail", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        // Enabled branch: emits every editable field, in the order host, port, protocol, login,
        // password, SSL key, sender, test control.
        if (enableSmtp) {
            // The recipient dialog gets a localized title and description as template parameters.
            java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email.Test_email", builderContext));
            childTemplateParameters.put("description", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email.Email_address_of_test_message_recepient", builderContext));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                final String childTemplateName = "testEmailDlg";
                // An existing child with this name from an earlier pass is reused and only gets
                // the new parameters, so its state survives re-rendering. A new dialog is created
                // only when none exists.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new RecipientDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new RecipientDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("testEmailDlg");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                // Registering the dialog as a child is what lets the test-button handler find it
                // with getChildrenTemplateComponents under "testEmailDlg".
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpHostLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHostLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost")));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.SMTP_host", builderContext);
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpHost"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input ring-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The host value is read from and written to the current template component cast to
            // this class, not through this directly. The same pattern is used for port, protocol,
            // login and password.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpHost, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<java.lang.String> __bv = ((BoundValue<java.lang.String>) _bv);
                    ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpHost = __bv.getParameterValue(String.class);
                }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"), true), false)));
            builderContext.append("\"/>");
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPortLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPortLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort")));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.SMTP_port", builderContext);
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPort"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input ring-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The int port is bound as an Integer. The populator stores it back into the primitive
            // field through Integer.TYPE.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpPort, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<java.lang.Integer> __bv = ((BoundValue<java.lang.Integer>) _bv);
                    ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpPort = __bv.getParameterValue(Integer.TYPE);
                }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"), true), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailProtocolLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocolLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol")));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.Mail_protocol", builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
            // The protocol entity is registered first and held in value, because three places
            // below read it: the combo's _valueId, the empty class and the visible name.
            final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailProtocol, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<jetbrains.exodus.entitystore.Entity> __bv = ((BoundValue<jetbrains.exodus.entitystore.Entity>) _bv);
                    ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailProtocol = __bv.getParameterValue(Entity.class);
                }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"), true), false);
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailProtocol"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"))));
            builderContext.append("\"");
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
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"))));
            builderContext.append("\" autocomplete=\"off\" class=\"");
            // When no protocol is chosen, the text input gets the class "empty" and an empty value
            // instead of a name.
            if (EntityOperations.equals(value, null)) {
                builderContext.append("empty");
            }
            builderContext.append("\" value=\"");
            // The visible text is the record's name property. getmailProtocolData uses the same
            // lookup, so the initial text matches the list entries.
            builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity p) {
                    return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "smtp");
                }
            }.invoke(value))));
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
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpLoginLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLoginLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin")));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.SMTP_login", builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpLogin"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input ring-input\"");
            builderContext.append(" type=\"text\" value=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpLogin, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<java.lang.String> __bv = ((BoundValue<java.lang.String>) _bv);
                    ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpLogin = __bv.getParameterValue(String.class);
                }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"), true), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPasswordLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPasswordLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword")));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.SMTP_password", builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPassword"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input ring-input\"");
            builderContext.append(" type=\"password\" value=\"");
            // The password is registered like the other text fields. Its displayed value also goes
            // through ParameterUtil.wrapPasswordValue before HTML escaping.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpPassword, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<java.lang.String> __bv = ((BoundValue<java.lang.String>) _bv);
                    ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).smtpPassword = __bv.getParameterValue(String.class);
                }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"), true), false))));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            // The SSL key selector receives the current key, a callback that stores a new choice
            // into sslKey, and a show predicate. It is reused or created the same way as the
            // dialog above.
            java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap();
            childTemplateParameters1.put("currentKey", ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sslKey);
            childTemplateParameters1.put("onChange", ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnSslKeyChange());
            childTemplateParameters1.put("show", ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnShow());
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent2 != null) {
                final String childTemplateName1 = "sslKeySelect";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
                if (childTemplateComponent1 == null) {
                    childTemplateComponent1 = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
                } else {
                    childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
            } else {
                childTemplateComponent1 = new SslKeySelect_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
            }
            childTemplateComponent1.setRefName("sslKeySelect");
            TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
            }
            // The selector is registered under "sslKeySelect". The protocol change handler looks
            // up that name to refresh it.
            TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFromLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFromLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom")));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.Server_from_email", builderContext);
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFrom"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email.Format_Personal_<email_address>_or_email_address", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input ring-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The sender input binds rawSmtpFrom directly on this component. The typed text is
            // kept unparsed until check runs.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(rawSmtpFrom, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<java.lang.String> __bv = ((BoundValue<java.lang.String>) _bv);
                    rawSmtpFrom = __bv.getParameterValue(String.class);
                }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"), true), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.Default_email_address_and_personal_optional_users_will_see_in_notifications_from_field", builderContext);
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<p");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email._format_Personal_<email_address>_or_email_address", builderContext);
            builderContext.append("</p>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<p");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.Some_email_clients_might_ignore_these_settings_e_g_{gmail}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                    builderContext.append("<a");
                    builderContext.append(" target=\"_blank\" href=\"");
                    builderContext.append(HtmlStringUtil.html("http://support.google.com/mail/answer/180707?hl=en"));
                    builderContext.append("\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.gmail", builderContext);
                    builderContext.append("</a>");
                }
            });
            builderContext.append("</p>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("");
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
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testEmail"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmail"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-fieldset-descr\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // Reads the in-progress flag from the shared testMessageMonitor bean. While a test is
            // in flight, a loader image and text are rendered and no button exists for the click
            // handler.
            if (((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).isMailTestInProgress()) {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.Send_test_email_in_progress", builderContext);
                builderContext.appendIndent();
                builderContext.append("<img src=\"");
                builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
                builderContext.append("\"");
                builderContext.append(" width=\"");
                // The loader image is written with fixed 12 by 12 dimensions.
                builderContext.append(HtmlStringUtil.html(12));
                builderContext.append("\"");
                builderContext.append(" height=\"");
                builderContext.append(HtmlStringUtil.html(12));
                builderContext.append("\"");
                builderContext.append(" alt=\"");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email.Sending", builderContext)));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email.Test_email_is_sending", builderContext)));
                builderContext.append("\"");
                builderContext.append("/>");
                builderContext.appendNewLine();
            } else {
                builderContext.appendIndent();
                builderContext.append("<button");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testEmailLink"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmailLink"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-button ring-btn\"");
                builderContext.append(">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.Send_test_email", builderContext);
                builderContext.append("</button>");
                builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        } else {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"infoNote\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Email.Users_won_t_be_able_to_receive_password_restore_tokens_if_e-mail_settings_are_not_properly_set_Other_mail-related_functionality_will_be_disabled_as_well", builderContext);
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // Closes the fieldset, the wrapper and the outer element, in the reverse order they were
        // opened.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</fieldset>");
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
     * Builds the child component tree without writing HTML. It mirrors the two child creations in
     * renderTemplate with the same parameters, so lookups by "testEmailDlg" and "sslKeySelect"
     * work in passes that do not render. When no current component exists, it uses the
     * constructors that take only the parameter map.
     */
    @Override
    protected void doBuildComponentTree(java.util.Map<java.lang.String, java.lang.Object> rootMap, TBuilderContext builderContext) {
        // When mail is disabled, no children are created, which matches the rendering branch that
        // shows only the note.
        if (enableSmtp) {
            java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email.Test_email", builderContext));
            childTemplateParameters.put("description", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email.Email_address_of_test_message_recepient", builderContext));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                final String childTemplateName = "testEmailDlg";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new RecipientDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                // Unlike renderTemplate, a reused child is registered again here as well as a new
                // one, always under its template name.
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new RecipientDialog_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap();
            childTemplateParameters1.put("currentKey", ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sslKey);
            childTemplateParameters1.put("onChange", ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnSslKeyChange());
            childTemplateParameters1.put("show", ((Email_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnShow());
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent1 != null) {
                final String childTemplateName1 = "sslKeySelect";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
                if (childTemplateComponent1 != null) {
                    childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                } else {
                    childTemplateComponent1 = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
                }
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
            } else {
                childTemplateComponent1 = new SslKeySelect_HtmlTemplateComponent(childTemplateParameters1);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
    }

    /**
     * Returns the onChange callback passed to the SSL key selector. It only replaces sslKey in
     * memory, so the choice reaches the store when save runs.
     */
    private _FunctionTypes._void_P1_E0<? super Entity> createOnSslKeyChange() {
        return new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity e) {
                sslKey = e;
            }
        };
    }

    /**
     * Returns the show predicate for the SSL key selector. It always yields true, so the selector
     * is shown whenever the enabled branch builds it.
     */
    private _FunctionTypes._return_P0_E0<? extends Boolean> createOnShow() {
        return new _FunctionTypes._return_P0_E0<Boolean>() {
            public Boolean invoke() {
                return true;
            }
        };
    }

    /**
     * Returns true at once when mail is disabled. Otherwise the rules run in order and the first
     * failure queues one highlight response and returns false, so one call marks at most one
     * field. Example: host "mail", port 0 highlights only the port with Errors.Required. Host ""
     * with port 0 highlights only the host.
     */
    public boolean check() {
        if (enableSmtp) {
            if (isEmptyString(smtpHost)) {
                Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("smtpHost")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("smtpHost")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));

                return false;
            }
            if (smtpPort <= 0) {
                Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("smtpPort")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("smtpPort")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
                return false;
            }
            try {
                // Parsing has a side effect: on success it overwrites the wrapper's address and
                // personal part. save and sendTestEmail read those values later.
                smtpFromWrapper.parse(rawSmtpFrom);
            } catch (ParseException e) {
                // The highlight shows the ParseException message itself, not a localized text.
                Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("smtpFrom")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("smtpFrom")).getWidgetId(), e.getMessage()));
                return false;
            }
            // A sender that parses but yields a null or zero-length address is still rejected,
            // with its own localized message.
            if (isEmptyAddress(smtpFromWrapper.getAddress())) {
                Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("smtpFrom")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("smtpFrom")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email_TemplateController.Empty_server_from_email")));
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the stored settings from the notificationsConfig bean into the fields and discards
     * unsaved edits. Both the to-one links, protocol and SSL key, are reloaded too.
     */
    public void reset() {
        final Entity nc = (Entity) ServiceLocator.getBean("notificationsConfig");
        enableSmtp = (Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null);
        smtpPort = (Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null);
        smtpHost = (String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null);
        mailProtocol = AssociationSemantics.getToOne(nc, "mailProtocol");
        smtpLogin = (String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null);
        smtpPassword = (String) PrimitiveAssociationSemantics.get(nc, "smtpPassword", String.class, null);
        sslKey = AssociationSemantics.getToOne(nc, "sslKey");
        // The test recipient defaults to the email property of the current user.
        monitor.setTestMail((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "email", String.class, null));
        smtpFromWrapper.update((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null), (String) PrimitiveAssociationSemantics.get(nc, "smtpFromPersonal", String.class, null));
        // The raw sender text is rebuilt from the wrapper after update, so the input shows the
        // stored address and personal part as the wrapper combines them.
        rawSmtpFrom = smtpFromWrapper.getRaw();
    }

    /**
     * Writes every field back to notificationsConfig without calling check first. Callers that
     * need valid data must run check before this.
     */
    public void save() {
        final Entity nc = (Entity) ServiceLocator.getBean("notificationsConfig");
        PrimitiveAssociationSemantics.set(nc, "enableSmtp", enableSmtp, Boolean.class);
        PrimitiveAssociationSemantics.set(nc, "smtpPort", smtpPort, Integer.class);
        PrimitiveAssociationSemantics.set(nc, "smtpHost", smtpHost, String.class);
        DirectedAssociationSemantics.setToOne(nc, "mailProtocol", mailProtocol);
        PrimitiveAssociationSemantics.set(nc, "smtpLogin", smtpLogin, String.class);
        PrimitiveAssociationSemantics.set(nc, "smtpPassword", smtpPassword, String.class);
        DirectedAssociationSemantics.setToOne(nc, "sslKey", sslKey);
        // The sender is stored as two separate properties taken from the wrapper, address and
        // personal. rawSmtpFrom is not stored.
        PrimitiveAssociationSemantics.set(nc, "smtpFrom", smtpFromWrapper.getAddress(), String.class);
        PrimitiveAssociationSemantics.set(nc, "smtpFromPersonal", smtpFromWrapper.getPersonal(), String.class);
        // baseUrl is taken by invoking the baseUrlGetter template parameter. That parameter must
        // be supplied to this component, because its result is invoked without a null test.
        PrimitiveAssociationSemantics.set(nc, "baseUrl", ((_FunctionTypes._return_P0_E0<? extends String>) getTemplateParameters().get("baseUrlGetter")).invoke(), String.class);
    }

    /**
     * Saves the form, configures a new mail sender, marks a test as in progress, renders the test
     * notification for the current user, and sends it asynchronously to the given address. The
     * outcome is reported only through the adapter callbacks below.
     */
    private void sendTestEmail(String email) {
        save();
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        // UTF-8 is set as the sender's default encoding before
        // ConfigurationUtil.configureMailSender fills in the sender and template message.
        mailSender.setDefaultEncoding("UTF-8");
        SimpleMailMessage templateMessage = new SimpleMailMessage();
        ConfigurationUtil.configureMailSender(mailSender, templateMessage, null);

        // Records the address so that the recipient dialog is pre-filled with it the next time it
        // is shown.
        monitor.setTestMail(email);
        ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).mailTestOn();
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

        // Captures the request's bean container. Each callback installs it before using
        // ServiceLocator and removes it in finally, because the callbacks may run after this
        // request on a thread of the taskExecutor pool.
        final BeanContainer beanContainer = (BeanContainer) WebLocalScope.getContainer();
        // A separate mailing service is built for each test. It shares the application's task
        // executor, turns debug mode off, and uses the sender and template message configured
        // above. init is called only after all setters.
        MailingServiceImpl mailingService = new MailingServiceImpl();
        mailingService.setTaskExecutor((ThreadPoolTaskExecutor) ServiceLocator.getBean("taskExecutor"));
        mailingService.setDebugMode("false");
        mailingService.setTemplateMessage(templateMessage);
        mailingService.setMailSender(mailSender);
        mailingService.init();

        DnqUtils.getCurrentTransientSession().revert();
        // The notification data is created for the current user and the same base URL that save
        // stored. Its root map feeds both the subject and the body render.
        final Map data = ((TestNotification) ServiceLocator.getBean("testNotification")).createData(CurrentUserResidence.getResident(), ((_FunctionTypes._return_P0_E0<? extends String>) getTemplateParameters().get("baseUrlGetter")).invoke()).getRootMap();

        final String subjId = ((TestNotification) ServiceLocator.getBean("testNotification")).getTemplateId(NotificationComponentType.EMAIL_SUBJECT);
        // Subject and body come from the two template ids that TestNotification returns for the
        // email subject and body components.
        String subject = ((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(data, subjId);

        final String bodyId = ((TestNotification) ServiceLocator.getBean("testNotification")).getTemplateId(NotificationComponentType.EMAIL_BODY);
        String body = ((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(data, bodyId);

        MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
            // Success path: clears the in-progress flag, shows a localized confirmation, and
            // refreshes the section so the button returns.
            @Override
            public void ok(String[] tos) {
                super.ok(tos);
                try {
                    WebLocalScope.setLocalBeanContainer(beanContainer);
                    ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
                    Widget.addCommandResponseSafe(Email_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Email_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email_TemplateController.Test_email_has_been_sent")));
                    Widget.addCommandResponseSafe(Email_HtmlTemplateComponent.this, HtmlTemplate.refresh(Email_HtmlTemplateComponent.this));
                } finally {
                    WebLocalScope.removeLocalBeanContainer();
                }
            }

            @Override
            public void error(Exception ex) {
                super.error(ex);
                try {
                    WebLocalScope.setLocalBeanContainer(beanContainer);

                    ((TestMessageMonitor) ServiceLocator.getBean("testMessageMonitor")).mailTestOff();
                    final String localEmail = email;
                    Widget.addCommandResponseSafe(Email_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Email_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Email_TemplateController.Can_t_send_email_to_{email}_{error_message}", localEmail, (ex.getMessage()))));
                    Widget.addCommandResponseSafe(Email_HtmlTemplateComponent.this, HtmlTemplate.refresh(Email_HtmlTemplateComponent.this));
                } finally {
                    WebLocalScope.removeLocalBeanContainer();
                }
            }
        });
        // Builds the message with the local mailing service. The sender is taken from the wrapper
        // as it stood after the last check or reset, and the body is sent as HTML because the flag
        // is true.
        builder.setService(mailingService);
        builder.addTo(email, null);
        builder.setFrom(smtpFromWrapper.getAddress(), smtpFromWrapper.getPersonal());
        builder.setText(body, true);
        builder.setSubject(subject);
        builder.send();
    }

    /**
     * Returns JavaScript that fills the protocol combo. The snippet assigns an array of {text, id,
     * empty: false} entries to a, then passes a to update on the widget found by cr.findGlobal for
     * this component's mailProtocol widget. Example with records A and B: size = 2, to = 2, from =
     * 0, and both entries are emitted.
     */
    public String getmailProtocolData(String prefix, final Integer skip) {
        final Iterable<Entity> records = QueryOperations.queryGetAll("MailSendProtocol");

        boolean remote = false;
        int step = 20;
        // The counters are Wrappers holders because the anonymous builder below must change them,
        // and local variables captured by it must be final.
        final Wrappers._int size = new Wrappers._int();
        final Wrappers._int to = new Wrappers._int();
        final Wrappers._int from = new Wrappers._int();
        final Wrappers._boolean exactSize = new Wrappers._boolean(false);
        size.value = QueryOperations.getSize(records);
        // The window starts at record 0 and covers the full count, so each record of the query is
        // listed.
        to.value = size.value;
        from.value = 0;

        // Entry text is the record's name property, looked up the same way as the combo text in
        // renderTemplate.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity p) {
                return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "smtp");
            }
        };
        String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("var a = [");
                boolean first = true;
                int count = 0;
                Iterator<Entity> iterator = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
                // Stops at the end of the records or after to.value entries, whichever comes
                // first. A comma is written before every entry except the first.
                while (iterator.hasNext() && count < to.value) {
                    ++count;
                    Entity r = iterator.next();
                    if (!first) {
                        builderContext.append(",");
                    } else {
                        first = false;
                    }
                    builderContext.append("{text: ");
                    builderContext.append("\"");
                    // Text and id are escaped with JsStringUtil.stringLiteral because they are
                    // written inside double-quoted JavaScript strings.
                    builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
                    builderContext.append("\"");
                    builderContext.append(", id: ");
                    builderContext.append("\"");
                    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                    builderContext.append("\"");
                    builderContext.append(", empty: false}");
                }
                // If records remain after the loop, the size stays at the window end. Otherwise
                // the exact size is from plus count and is marked exact. Example: from 0 with 2
                // records emitted gives size 2.
                if (iterator.hasNext()) {
                    size.value = to.value;
                } else {
                    size.value = from.value + count;
                    to.value = size.value;
                    exactSize.value = true;
                }
                builderContext.append("];");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(");
                builderContext.append("\"");
                // The widget id is taken from builderContext's current template component, which
                // is this component as passed to ContentBuilder.toString below.
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "mailProtocol"))));
                builderContext.append("\"");
                builderContext.append(", []).update(a)");
                builderContext.append(";");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
            }
        }, false, this);
        return data;
    }

    /**
     * True only for null or zero length. A string of spaces such as " " counts as non-empty, so
     * check accepts it as a host.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Same test as isEmptyString, applied by check to the address that parsing put in the wrapper.
     */
    public static boolean isEmptyAddress(String str) {
        return str == null || str.length() == 0;
    }
}
