/*
 * Writes the markup of the setup form, section by section, into a TBuilderContext through one
 * renderTemplate override that appends tags, text and indentation in document order. Each input is
 * tied to state through registerInputValue: the initial value comes from the component's template
 * variables or from fields of the amd and nc entities, and a ValuePopulator writes the submitted
 * value back into the same map or entity. Which sections appear depends on flags read at render
 * time, chiefly setupComplete on amd, the evaluation flags, and enableSmtp and enableJabber on nc.
 * Two child components, a confirm dialog and a logo preview, are reused by name from an earlier
 * render or created fresh, then built in place.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.Map;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/*
 * Renders the setup panel markup: license, system, visual, users, e-mail and jabber sections,
 * and the buttons.
 */
public class SetupContent_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Every element below is written through the same builderContext, whose indent level is raised
     * after each opening tag and lowered before its closing tag; the pairs must stay balanced or
     * every later line comes out at the wrong depth. getCurrentTemplateComponent() is called again
     * for each value rather than cached, and the Boolean flags read from its template variables
     * are cast and unboxed, so each of them must be present before rendering starts.
     */
    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The panel id comes from ParameterUtil.getParameterString with the key "id" and the
        // panel's full labeled input name as the argument array; the same "setupPanel" label is
        // used again when the id attribute is written, so the refresh target and the rendered
        // element both derive from that one label.
        String id = ParameterUtil.getParameterString("id",
                new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel")});
        // The refresh element id is set before the hidden check, so it is recorded even when
        // tryRenderHidden takes over and the rest of the method is skipped.
        setRefreshElementId(id);
        // When tryRenderHidden reports true it has handled this render for the given id, and the
        // method returns before emitting any of the panel; none of the inputs below are registered
        // on such a pass, so no populator runs for them on the next submit.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        // Each addressable element follows one pattern: a cn attribute holding the component's ref
        // path for a label, the attributes added by HtmlComponentUtil.addTemplateParamAttributes,
        // and an id built by checkId from the full labeled input name and escaped with
        // HtmlStringUtil.html. Keep the label string identical in the getRefPath and
        // getFullLabeledInputName calls, since both identify the same element.
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setupPanel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id value passes through checkId with the attribute name "id" and then through
        // HtmlStringUtil.html, so whatever checkId returns is escaped before it lands between the
        // double quotes.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setupPanel"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        // The inline template parameter is cast to Boolean and unboxed, so it must be supplied;
        // true puts the text Setup in the title bar and false leaves the title div empty, for
        // example inline=false renders an empty jt-panel-title div.
        builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent()
                .getTemplateParameters().get("inline")).booleanValue() ? "Setup" : ""));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // A layout wrapper div and a full-width center div enclose the form sections; they stay
        // open until the closing run after the Jabber section, and the button bar is appended only
        // after they close.
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The inner jt-panel and its content div hold the confirm dialog, the version heading and
        // every fieldset section down to Jabber Notifications.
        builderContext.append("<div");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The confirm dialog receives an empty parameter map created fresh on each render; whether
        // the child is new or reused, this map becomes its parameters.
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "SetupConfirmDialog";
            // getOldChildTemplateComponent looks up a child kept from an earlier render under the
            // name SetupConfirmDialog; only when none is found is a new component constructed with
            // this component as parent, so a reused dialog keeps the same object, and any state it
            // holds, across renders.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
                // The new dialog gets the current component as parent, the lookup name and the
                // empty parameter map in one constructor call, so no separate
                // setTemplateParameters call is needed on this path.
                childTemplateComponent = new SetupConfirmDialog_HtmlTemplateComponent(currentTemplateComponent,
                        childTemplateName, childTemplateParameters);
            } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
        } else {
            // Without a current component there is no parent to attach to, so a parentless dialog
            // is built with the no-argument constructor and given the parameters separately.
            childTemplateComponent = new SetupConfirmDialog_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set on every path, reused, new with parent or parentless, before the
        // child is registered and built.
        childTemplateComponent.setRefName("SetupConfirmDialog");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
            // The child is added to the parent under whatever getTemplateName returns; the lookup
            // above uses the literal SetupConfirmDialog, so the two must agree for the next render
            // to find and reuse this instance.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),
                    childTemplateComponent);
        }
        // buildTemplateComponent writes the dialog's markup into the same builder at the current
        // position and indentation, so it sits inside the content div ahead of the version
        // heading.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.append("<h5 class=\"jt-fieldset-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The application name is fetched from the centralManager bean through ServiceLocator on
        // each render and HTML-escaped before being written into the heading.
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager"))
                .getApplicationName()));
        builderContext.append("<span style=\"font-weight: normal\"> ver. </span>");
        // The version is fetched with a second, separate bean lookup and escaped the same way; the
        // literal " ver. " span between the two values is written unescaped because it is fixed
        // text.
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager"))
                .getAppicationVersion()));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h5>");
        builderContext.appendNewLine();
        // The agreement block appears only while setup is incomplete and the license has not been
        // accepted; setupComplete is read from amd with a null default and unboxed, as is the
        // licenseAccepted variable, so both must be set. Example: setupComplete=false,
        // licenseAccepted=false shows the textarea and checkbox; once a submit stores
        // licenseAccepted=true through the checkbox populator, the next render skips the block;
        // with setupComplete=true the second flag is never read.
        if (!(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("amd"), "setupComplete", Boolean.class, null)
                && !(Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("licenseAccepted")) {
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
            // The first pair in this fieldset carries the extra class jt-fs-pair-top; the accept
            // pair below uses only jt-fieldset-pair.
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            // Each label's for attribute is built from the full labeled input name of the field it
            // describes, here licenseAgreement, while its own cn and id use the separate label
            // name licenseAgreementLabel.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseAgreementLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreementLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("licenseAgreement")}));
            builderContext.append("\">License Agreement</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<textarea");
            builderContext.append(" name=\"");
            // The form parameter name is ParameterUtil.getParameterString over the full labeled
            // input name, escaped; the same unescaped string is passed to registerInputValue
            // below, so the two expressions must stay identical for this field.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("licenseAgreement"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseAgreement"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreement"))));
            builderContext.append("\"");
            // Although the textarea is read-only in the browser, it is still submitted with the
            // form and still bound, so the populator below writes its content back into the
            // licenseAgreement variable on each submit.
            builderContext.append(" readonly=\"true\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" style=\"height: 20em;width: 60em\"");
            builderContext.append(">");
            // registerInputValue pairs an initial value with a populator under the field's
            // parameter name and returns the value the markup shows; here that result is escaped
            // and placed between the textarea tags. Every registerInputValue call in this method
            // passes false as its last argument.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("licenseAgreement"), new ValuePopulator() {
                // Inside populate the parameter named builderContext is the provider passed when
                // the populator runs, and it hides the render-time builderContext of the enclosing
                // method; the write therefore goes to whichever component that provider reports as
                // current at that time.
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    // The raw BoundValue is narrowed to a typed local through an unchecked
                    // assignment; each populator in this method repeats this step with its own
                    // value type, and the class passed to getParameterValue names the type
                    // requested.
                    BoundValue<String> __bv = _bv;
                    builderContext.getCurrentTemplateComponent().getTemplateVariables()
                            .put("licenseAgreement", __bv.getParameterValue(String.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("licenseAgreement")), false)));
            builderContext.append("</textarea>");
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("acceptLicenseAgreementLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreementLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("acceptLicenseAgreement")}));
            builderContext.append("\">Accept license agreement</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The checkbox has no value attribute; its checked state alone carries the setting in
            // the rendered markup.
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("acceptLicenseAgreement"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("acceptLicenseAgreement"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreement"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // The checkbox is checked when InputUtil.toBoolean of the registered value is true;
            // otherwise no checked attribute is written. Its initial value is the licenseAccepted
            // variable.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((Boolean) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("licenseAccepted"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Boolean> __bv = _bv;
                    // The submitted value is requested as primitive boolean and boxed into the
                    // licenseAccepted variable, which the condition guarding this whole block
                    // reads on the next render.
                    builderContext.getCurrentTemplateComponent().getTemplateVariables()
                            .put("licenseAccepted", __bv.getParameterValue(boolean.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("acceptLicenseAgreement")), false))) {
                builderContext.append(" checked=\"checked\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</fieldset>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // The License wrapper and fieldset open on every render that gets past the hidden check;
        // only their content varies.
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h5 class=\"jt-fieldset-title\">License</h5>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<fieldset class=\"jt-fieldset\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The License fieldset chooses its content from two flags, both unboxed so both must be
        // set: with hasEvaluationExpired=false and isEvaluationMode=true it shows the expiry time
        // and an enter-license link; with false and false, a switch-back link plus the key fields;
        // with true and false, only the key fields; with true and true, the fieldset is left
        // empty.
        if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("hasEvaluationExpired")) {
            if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("isEvaluationMode")) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                // The link's href is javascript:void(0), which does nothing by itself; the element
                // is reachable only through its switchToEvaluation ref path and id.
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("switchToEvaluation"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("switchToEvaluation"))));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">Switch back to evaluation</a>");
                builderContext.appendNewLine();
            } else {
                builderContext.appendIndent();
                builderContext.append("Your evaluation will expire at ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // The expiry time is computed by obtaining the ApplicationMetaData persistent
                // class for the amd entity through DnqUtils, casting it to ApplicationMetaDataImpl
                // and calling evaluationExpirationTime with amd; the result is converted to
                // Joda-Time's default zone, printed in the full date-time format with null as the
                // last argument, and escaped.
                builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent()
                        .getTemplateVariables().get("amd"), "ApplicationMetaData"))
                        .evaluationExpirationTime((Entity) builderContext.getCurrentTemplateComponent()
                        .getTemplateVariables().get("amd")), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(),
                        null)));
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // The comma and the enter-license link are each written on their own indented
                // line, so the browser collapses the line breaks into single spaces around the
                // comma.
                builderContext.append(", ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enterLicense"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enterLicense"))));
                builderContext.append("\"");
                // Like the switch-back link, enter license key has a no-op href and is addressed
                // through the enterLicense ref path and id.
                builderContext.append(" href=\"javascript:void(0)\">enter license key</a>");
                builderContext.appendNewLine();
            }
        }
        // The user name and key fields depend only on isEvaluationMode and ignore the expiry flag,
        // so an expired installation outside evaluation mode still gets them; both pairs carry
        // jt-fieldset-required.
        if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("isEvaluationMode")) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usernameLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usernameLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username")}));
            builderContext.append("\">License user name</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("username"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("username"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The user name field's initial value is the username template variable and its
            // populator stores the submitted string back there; the value is escaped because it
            // sits inside a double-quoted attribute.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("username"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    builderContext.getCurrentTemplateComponent().getTemplateVariables()
                            .put("username", __bv.getParameterValue(String.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("username")), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license")}));
            builderContext.append("\">License key</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("license"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("license"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            // The key input gets a fixed 500px width inline, as does the base URL input below; the
            // user name field keeps the default width.
            builderContext.append(" style=\"width: 500px\"");
            builderContext.append(" type=\"text\" value=\"");
            // The input is named license in its ref path, id and parameter name, but it reads and
            // writes the licenseKey template variable; the two names are independent, so changing
            // one does not change the other.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("licenseKey"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    builderContext.getCurrentTemplateComponent().getTemplateVariables()
                            .put("licenseKey", __bv.getParameterValue(String.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("license")), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The description div under the key field holds one of two links chosen by the check
            // below.
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // The current component is cast to this class to call isEapOrBeta; true writes the EAP
            // key text and link, false writes the link to request an evaluation license.
            if (((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isEapOrBeta()) {
                builderContext.appendIndent();
                builderContext.append("You can get a EAP key ");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                // The fixed link target is passed through HtmlStringUtil.html like dynamic values,
                // so any reserved characters in it are escaped inside the attribute.
                builderContext.append(HtmlStringUtil.html("http://docs.example/display/EAP+Build+Installation"));
                builderContext.append("\">here</a>");
                builderContext.appendNewLine();
            } else {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                // This link target is also a fixed string escaped on output; its text is written
                // raw after the closing quote.
                builderContext.append(HtmlStringUtil.html("http://licensing.example/evaluation.action?token=EVAL_TOKEN"));
                builderContext.append("\">Request a 30-day evaluation license</a>");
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
        }
        // These closes end the License fieldset and its wrapper; they run on every path, including
        // the one where the fieldset stays empty.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</fieldset>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The System section itself always renders, but both of its parts are conditional, so its
        // fieldset can be empty when the hosting check holds and setup is incomplete.
        builderContext.append("<h5 class=\"jt-fieldset-title\">System</h5>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<fieldset class=\"jt-fieldset\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The base URL pair is omitted when this component's hosting method returns true; it is
        // reached through the same cast to this class as isEapOrBeta.
        if (!((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isYoutrackHosted()) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrlLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrlLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl")}));
            builderContext.append("\">Base URL</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("baseUrl"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrl"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" style=\"width: 500px\"");
            builderContext.append(" type=\"text\" value=\"");
            // The base URL input shows and stores the baseUrl template variable; when that
            // variable is empty on an incomplete setup, the script block further down also fills
            // this field in the browser.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("baseUrl"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    builderContext.getCurrentTemplateComponent().getTemplateVariables()
                            .put("baseUrl", __bv.getParameterValue(String.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("baseUrl")), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The description text and the opening of the anchor are appended as one raw string,
            // so the anchor attributes that follow continue the same tag.
            builderContext.append("Enter application installation URL. It will be used for links in e-mails. <a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetBaseURL"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetBaseURL"))));
            builderContext.append("\"");
            // The Guess URL anchor's href is a no-op, so any action has to be attached through the
            // resetBaseURL ref path or id.
            builderContext.append(" href=\"javascript:void(0)\">Guess URL</a>");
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
        // Restricted mode and REST API appear only after setup is complete; setupComplete is read
        // afresh from amd here and in each later check, each time with a null default and unboxed.
        if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("amd"), "setupComplete", Boolean.class, null)) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedModeLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedModeLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("isRestrictedMode")}));
            builderContext.append("\">Restricted Mode</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("isRestrictedMode"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedMode"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // The current component is cast to this class before getTemplateVariables, here and in
            // the populator; the cast does not change which object is called, so isRestrictedMode
            // lives in the same variable map as the uncast fields.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((Boolean) ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                    .getTemplateVariables().get("isRestrictedMode"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Boolean> __bv = _bv;
                    ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                            .getTemplateVariables().put("isRestrictedMode", __bv.getParameterValue(boolean.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("isRestrictedMode")), false))) {
                builderContext.append(" checked=\"checked\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Description text is appended as a raw literal with no escaping, so any markup
            // characters added to it must be written as entities.
            builderContext.append("<div class=\"jt-fieldset-descr\">Check to get less features, but better performance (tracking of viewed issues and new comments is disabled)</div>");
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestEnabledLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestEnabledLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestEnabled")}));
            builderContext.append("\">REST API</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("isRestEnabled"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestEnabled"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestEnabled"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // The REST API checkbox follows the restricted-mode pattern: its checked state comes
            // from the isRestEnabled variable, which must be set since it is unboxed on render,
            // and the populator stores the submitted boolean back under that key.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((Boolean) ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                    .getTemplateVariables().get("isRestEnabled"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Boolean> __bv = _bv;
                    ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                            .getTemplateVariables().put("isRestEnabled", __bv.getParameterValue(boolean.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("isRestEnabled")), false))) {
                builderContext.append(" checked=\"checked\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Check to enable REST API");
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</fieldset>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // On first setup with no base URL yet, guess it from the browser location
        if (!(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("amd"), "setupComplete", Boolean.class, null)
                && StringUtils.isEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateVariables()
                .get("baseUrl"))) {
            // The indentation and newline here go to the main output; the script itself is routed
            // into the named __JAVASCRIPT_CONTENT__ block between startContentBlock and
            // endContentBlock instead of appearing inline in the panel.
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.appendNewLine();
            builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
            builderContext.appendIndent();
            // The script takes the browser's current address, cuts it at the last slash and writes
            // the rest into the base URL input, which it finds by that input's widget id.
            builderContext.append("var location = window.location.href;");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The baseUrl widget id is written through BaseHtmlStringUtil.stringLiteral so it can
            // sit inside the double-quoted script string; getWidget("baseUrl") is called on this
            // component to obtain that id.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent()
                    .getWidget("baseUrl").getWidgetId()));
            // Everything from the last slash on is dropped: a location of the form A/B/setup
            // yields A/B, and one ending in a slash, A/B/, also yields A/B.
            builderContext.append("\", []).value = location.substring(0, location.lastIndexOf(\"/\"));");
            builderContext.appendNewLine();
            // endContentBlock closes the script block before the trailing newline, so the newline
            // belongs to the main output again.
            builderContext.endContentBlock();
            builderContext.appendNewLine();
        }
        // The Visual section, with the logo preview child and the export limit, renders only when
        // setupComplete is true.
        if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("amd"), "setupComplete", Boolean.class, null)) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-wrapper\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<h5 class=\"jt-fieldset-title\">Visual</h5>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<fieldset class=\"jt-fieldset\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // A new parameter map is built on every render carrying onLogoSubmit and amd; it
            // replaces the parameters of a reused child in the same way it initializes a new one.
            Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
            // onLogoSubmit holds whatever submitLogo returns on this component during this render,
            // obtained through a cast to this class.
            childTemplateParameters1.put("onLogoSubmit",
                    ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).submitLogo());
            childTemplateParameters1.put("amd",
                    (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("amd"));
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent2 != null) {
                // The lookup name, the name given to the constructor and the setRefName string are
                // all lp here; they must agree with what getTemplateName returns for the previous
                // instance to be found again.
                String childTemplateName = "lp";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 == null) {
                    childTemplateComponent1 = new LogoPreview_HtmlTemplateComponent(currentTemplateComponent2,
                            childTemplateName, childTemplateParameters1);
                } else {
                    childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
            } else {
                // As with the confirm dialog, a parentless logo preview is built with the
                // no-argument constructor and not registered with any parent.
                childTemplateComponent1 = new LogoPreview_HtmlTemplateComponent();
                childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
            childTemplateComponent1.setRefName("lp");
            TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(),
                        childTemplateComponent1);
            }
            // The logo preview is built at this point, so its markup comes first inside the Visual
            // fieldset, above the export limit pair.
            TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssuesLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssuesLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues")}));
            builderContext.append("\">Max Issues to Export</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("maxExportIssues"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssues"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // This input binds directly to the amd entity rather than a template variable: the
            // initial value is its maxExportItems field read as Integer with a null default, while
            // the input's own label is maxExportIssues, so label and entity field names differ.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get((Entity) ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                    .getTemplateVariables().get("amd"), "maxExportItems", Integer.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Integer> __bv = _bv;
                    // The submitted text is requested as primitive int and stored into
                    // maxExportItems as Integer, so the change goes straight onto the entity.
                    PrimitiveAssociationSemantics.set((Entity) ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                            .getTemplateVariables().get("amd"), "maxExportItems", __bv.getParameterValue(int.class),
                            Integer.class);
                    // After the set, the populator records a field binding made from the amd
                    // entity's id and the field name; the mail and Jabber fields below repeat this
                    // set-then-bind order.
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) ((SetupContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent())
                            .getTemplateVariables().get("amd")).getId(), "maxExportItems"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("maxExportIssues")), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The &quot; entities are written literally because this description is appended raw,
            // not through HtmlStringUtil.html.
            builderContext.append("<div class=\"jt-fieldset-descr\">Max amount of items in reports &quot;Issues in CSV&quot;, &quot;Issues in HTML&quot; and in Print Issues</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</fieldset>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // The Root password section is the complement of the Visual section: it renders only while
        // setupComplete is false, so any one render shows exactly one of the two.
        if (!(Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("amd"), "setupComplete", Boolean.class, null)) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-wrapper\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<h5 class=\"jt-fieldset-title\">Root password</h5>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<fieldset class=\"jt-fieldset\"");
            builderContext.append(">");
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPasswordLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPasswordLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword")}));
            builderContext.append("\">Set root password</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("rootPassword"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rootPassword"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rootPassword"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            // The type is password, yet the value attribute is still filled from the bound value,
            // so a stored newPassword reappears masked after a re-render.
            builderContext.append(" type=\"password\" value=\"");
            // The first password field reads and writes the newPassword variable; no comparison
            // with the confirmation happens in this method.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("newPassword"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    builderContext.getCurrentTemplateComponent().getTemplateVariables()
                            .put("newPassword", __bv.getParameterValue(String.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("rootPassword")), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPasswordLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPasswordLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("confirmRootPassword")}));
            builderContext.append("\">Confirm root password</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("confirmRootPassword"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmRootPassword"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmRootPassword"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"password\" value=\"");
            // The confirmation is kept in its own newPasswordConfirmed variable, so after a submit
            // both entries are available separately in the variable map.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("newPasswordConfirmed"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    builderContext.getCurrentTemplateComponent().getTemplateVariables()
                            .put("newPasswordConfirmed", __bv.getParameterValue(String.class));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("confirmRootPassword")), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</fieldset>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // The Users section has no guard and renders whenever the panel is not hidden.
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h5 class=\"jt-fieldset-title\">Users</h5>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<fieldset class=\"jt-fieldset\"");
        builderContext.append(">");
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
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistrationLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistrationLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id",
                new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration")}));
        builderContext.append("\">User Registration</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableRegistration"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistration"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Shown as the inverse of disableNewUsersRegistration; no populator is bound here
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                .registerInputValue(new InputValue<>(Boolean.valueOf(!((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("amd"), "disableNewUsersRegistration", Boolean.class, null)).booleanValue())),
                ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableRegistration")), false))) {
            // For example, disableNewUsersRegistration=true gives a shown value of false and an
            // unchecked box, and false gives a checked box; the field is read with a null default
            // and unboxed, so it must be set on amd.
            builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">Enable user registration via registration page</div>");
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
        // The guest label is keyed by the name nullLabel and, unlike the other labels, has no for
        // attribute, so it is not linked to the enableGuest checkbox that follows.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
        builderContext.append("\"");
        builderContext.append(">Guest account</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableGuest"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableGuest"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The guest checkbox is bound to the guestEnabled template variable, which also decides on
        // this same render whether the manage-permissions link below appears.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                .registerInputValue(BoundValue.create((Boolean) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("guestEnabled"), new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Boolean> __bv = _bv;
                builderContext.getCurrentTemplateComponent().getTemplateVariables()
                        .put("guestEnabled", __bv.getParameterValue(boolean.class));
            }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableGuest")), false))) {
            builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The description line is written on every render; only the link after it is conditional.
        builderContext.append("Check to allow anonymous access. By default, guest user has read-only permissions.");
        builderContext.appendNewLine();
        // The manage-permissions link needs both setupComplete and guestEnabled; because && stops
        // at the first false, guestEnabled is unboxed only after setup is complete. A first-time
        // setup with guests enabled therefore shows just the description text.
        if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("amd"), "setupComplete", Boolean.class, null)
                && (Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("guestEnabled")) {
            builderContext.appendIndent();
            builderContext.append("<br/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The href is built by UrlUtil.getHtmlTemplateUri for the EditUser template with a
            // login query parameter holding UserService.GUEST_LOGIN, converted through the
            // typeConvertManager bean, then escaped for the attribute.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login",
                    new QueryParameter("login", UserService.GUEST_LOGIN,
                    (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">Manage guest permissions.</a>");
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</fieldset>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The E-Mail heading contains its enable checkbox, so the toggle sits in the title rather
        // than inside the fieldset.
        builderContext.append("<h5 class=\"jt-fieldset-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("E-Mail");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableSmtp"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableSmtp"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableSmtp"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The checked state is read from the enableSmtp field of the nc entity; on submit the
        // populator stores the boolean into that field and records a field binding from nc's id
        // and the field name.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                .registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("nc"), "enableSmtp", Boolean.class, null), new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Boolean> __bv = _bv;
                PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                        .getTemplateVariables().get("nc"), "enableSmtp", __bv.getParameterValue(boolean.class),
                        Boolean.class);
                __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                        .getTemplateVariables().get("nc")).getId(), "enableSmtp"));
            }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableSmtp")), false))) {
            builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h5>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<fieldset class=\"jt-fieldset\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Whether the SMTP fields or the warning note appear depends on enableSmtp as stored on nc
        // when this render runs, not on the checkbox's state in the browser; the value is read
        // with a null default and unboxed, so it must be set.
        if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("nc"), "enableSmtp", Boolean.class, null)) {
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
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHostLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost")}));
            builderContext.append("\">SMTP host</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpHost"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpHost"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpHost"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // SMTP host is a text field bound to nc's smtpHost string; the jt-fieldset-required
            // class on its pair is only markup, and this method makes no check that a value was
            // given.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "smtpHost", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "smtpHost", __bv.getParameterValue(String.class),
                            String.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "smtpHost"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpHost")), false)));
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
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPortLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort")}));
            builderContext.append("\">SMTP port</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpPort"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPort"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPort"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The SMTP port is read from nc as Integer and submitted back as primitive int, the
            // same conversion used for the export limit.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "smtpPort", Integer.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Integer> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "smtpPort", __bv.getParameterValue(int.class),
                            Integer.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "smtpPort"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpPort")), false)));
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
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocolLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol")}));
            builderContext.append("\">Mail protocol</label>");
            builderContext.appendNewLine();
            // The mail protocol value is registered before any of its markup because the result is
            // used four times: in the outer _valueId attribute, the input's class, its displayed
            // text and its valueId attribute. The populator sets nc's to-one mailProtocol link
            // through DirectedAssociationSemantics and then records the field binding.
            Entity value = builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "mailProtocol"), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Entity> __bv = _bv;
                    DirectedAssociationSemantics.setToOne((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "mailProtocol", __bv.getParameterValue(Entity.class));
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "mailProtocol"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("mailProtocol")), false);
            builderContext.appendIndent();
            // The combobox is a div with class combobox rather than a select element; its _valueId
            // attribute holds the protocol entity converted to a string by the typeConvertManager
            // bean.
            builderContext.append("<div cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mailProtocol"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mailProtocol"))));
            builderContext.append("\" _valueId=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
                    .toString(value)));
            builderContext.append("\" class=\"combobox\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<div class=\"inputWrapper\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The text input inside the wrapper is written with autocomplete off and without cn or
            // id; the outer div carries those for this field.
            builderContext.append("<input name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("mailProtocol"))));
            builderContext.append("\" autocomplete=\"off\" class=\"");
            // When no protocol is linked the input gets the class empty and an empty value;
            // EntityOperations.equals(value, null) is the null test used for the entity.
            if (EntityOperations.equals(value, null)) {
                builderContext.append("empty");
            }
            builderContext.append("\" value=\"");
            // For a linked protocol the shown text is its value field, read with
            // MailSendProtocolImpl.SMTP_PROTOCOL as the default through an inline function object
            // invoked once, so a protocol whose value field is unset displays that default.
            builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? ""
                    : new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity protocol) {
                    return (String) PrimitiveAssociationSemantics.get(protocol, "value", String.class,
                            MailSendProtocolImpl.SMTP_PROTOCOL);
                }
            }.invoke(value)));
            // valueId repeats the typeConvertManager conversion used for _valueId on the outer
            // div, so both attributes carry the same identifier for the selected entity.
            builderContext.append("\" valueId=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
                    .toString(value)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The arrow anchor has no href, cn or id and is emitted as static markup after the
            // input wrapper.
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
            // The SMTP login and password pairs lack the jt-fieldset-required class that the host,
            // port and from-address pairs carry.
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
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLoginLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin")}));
            builderContext.append("\">SMTP login</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpLogin"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpLogin"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpLogin"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "smtpLogin", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "smtpLogin", __bv.getParameterValue(String.class),
                            String.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "smtpLogin"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpLogin")), false)));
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
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPasswordLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword")}));
            builderContext.append("\">SMTP password</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpPassword"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpPassword"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpPassword"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"password\" value=\"");
            // The SMTP password is read from nc and written escaped into the password input's
            // value attribute; the populator stores the submitted text back to smtpPassword.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "smtpPassword", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "smtpPassword", __bv.getParameterValue(String.class),
                            String.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "smtpPassword"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpPassword")), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFromLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFromLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom")}));
            // The apostrophes are written as &#39; because the label text is emitted as a raw
            // string, not through HtmlStringUtil.html.
            builderContext.append("\">Server &#39;from&#39; email</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpFrom"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFrom"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The from address is stored in nc's smtpFrom field with the same set-then-bind
            // populator order.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "smtpFrom", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "smtpFrom", __bv.getParameterValue(String.class),
                            String.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "smtpFrom"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("smtpFrom")), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The &quot; entities are literal because this description is appended raw.
            builderContext.append("<div class=\"jt-fieldset-descr\">Email address users will see in notifications &quot;from&quot; field</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        } else {
            // With enableSmtp false the fieldset holds only a warning note, and none of the SMTP
            // inputs are registered on this render.
            builderContext.appendIndent();
            builderContext.append("<div class=\"note\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The apostrophe is written as &#39; because this text is appended raw.
            builderContext.append("Warning! Users won&#39;t be able to receive password restore tokens if e-mail settings are not properly set.");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("Other mail-related functionality will be disabled as well.");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</fieldset>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h5 class=\"jt-fieldset-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The Jabber heading mirrors the E-Mail one, with its enable checkbox inside the heading
        // and bound to nc's enableJabber field.
        builderContext.append("Jabber Notifications ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableJabber"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabber"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"))));
        builderContext.append("\"");
        // This checkbox carries the extra class inline, which the E-Mail checkbox does not.
        builderContext.append(" class=\"jt-input inline\"");
        builderContext.append(" type=\"checkbox\"");
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent()
                .registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("nc"), "enableJabber", Boolean.class, null), new ValuePopulator() {
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Boolean> __bv = _bv;
                PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                        .getTemplateVariables().get("nc"), "enableJabber", __bv.getParameterValue(boolean.class),
                        Boolean.class);
                __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                        .getTemplateVariables().get("nc")).getId(), "enableJabber"));
            }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                .getFullLabeledInputName("enableJabber")), false))) {
            builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // An empty string is appended after indentation, so this emits a blank indented line
        // inside the heading and no visible text.
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h5>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<fieldset class=\"jt-fieldset\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // All four Jabber fields appear only when enableJabber on nc is true at render time;
        // unlike the mail section there is no note for the disabled case, and every pair is marked
        // required.
        if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                .getTemplateVariables().get("nc"), "enableJabber", Boolean.class, null)) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServerLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServerLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer")}));
            builderContext.append("\">Jabber server</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberServer"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServer"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The Jabber server is a string bound to nc's jabberServer field with the
            // set-then-bind populator.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "jabberServer", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "jabberServer", __bv.getParameterValue(String.class),
                            String.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "jabberServer"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberServer")), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPortLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPortLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort")}));
            builderContext.append("\">Jabber server port</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberPort"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPort"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The Jabber port follows the SMTP port pattern: read as Integer, submitted as
            // primitive int, stored back on nc with a field binding.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((Integer) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "jabberPort", Integer.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Integer> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "jabberPort", __bv.getParameterValue(int.class),
                            Integer.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "jabberPort"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberPort")), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLoginLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLoginLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin")}));
            builderContext.append("\">Jabber username</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberLogin"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLogin"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // The Jabber user name is labeled jabberLogin and stored in nc's jabberLogin string
            // field.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "jabberLogin", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "jabberLogin", __bv.getParameterValue(String.class),
                            String.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "jabberLogin"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberLogin")), false)));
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
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPasswordLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPasswordLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id",
                    new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword")}));
            builderContext.append("\">Jabber password</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberPassword"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPassword"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                    builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"password\" value=\"");
            // The Jabber password, like the SMTP one, is written escaped into a password input's
            // value and stored back to nc on submit.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent()
                    .registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent()
                    .getTemplateVariables().get("nc"), "jabberPassword", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = _bv;
                    PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc"), "jabberPassword", __bv.getParameterValue(String.class),
                            String.class);
                    __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent()
                            .getTemplateVariables().get("nc")).getId(), "jabberPassword"));
                }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent()
                    .getFullLabeledInputName("jabberPassword")), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // These closes end the Jabber fieldset and wrapper, then the content div, the inner panel,
        // the center column and the layout wrapper, in reverse order of opening; each is preceded
        // by decreaseIndent to undo the increase made when it opened.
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
        // The button bar opens after the layout wrapper has closed, so it sits inside the outer
        // panel as a sibling of that wrapper, with its own jt-panel and content divs.
        builderContext.append("<div class=\"jt-bl-south\">");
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
        // Save and Revert are written as buttons with no type attribute or handler in the markup;
        // they are addressable only through the saveButton and cancelButton ref paths and ids.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Save</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The button whose ref name is cancelButton shows the label Revert; code that refers to it
        // uses the ref name, not the label.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
                builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Revert</button>");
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
        // This last close ends the outer jt-panel div opened at the start of the method, which
        // therefore encloses the button bar as well as the form sections.
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }
}
