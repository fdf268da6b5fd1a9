/*
 * Renders the setup page for users holding the application-admin permission. The page has a header
 * with a documentation link, an export link shown only on a hosted install whose setup is
 * complete, and the logo, followed by a localized welcome heading and a nested SetupContent
 * component. The component-tree pass and the render pass each find or create the same SetupContent
 * child, reusing the previous instance from the builder context when one exists. A login error
 * left in the session is shown once as a JavaScript popup and then cleared.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class SetUp_RootHtmlTemplateComponent extends TemplateComponent {
    /**
     * Constructors that take a parent component pass no action controller, and the controller-only
     * variant passes no parent; the four-argument form accepts both.
     */
    public SetUp_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }
    public SetUp_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }
    public SetUp_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }
    public SetUp_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Standalone variants have neither controller nor parent, and they fix the template name to
     * SetUp.
     */
    public SetUp_RootHtmlTemplateComponent(Map<String,Object> templateParameters) {
        super(null, null, "SetUp", templateParameters);
    }

    public SetUp_RootHtmlTemplateComponent() {
        super(null, null, "SetUp");
    }

    /**
     * Grants access only when the current user, loaded as the persistent User class from the
     * resident entity, holds ADMIN_APP; the same resident entity is passed again as the second
     * argument.
     */
    public boolean doHasAccess(TBuilderContext builderContext) {
        final UserImpl currentUser = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");

        return currentUser.hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
    }

    /**
     * Writes markup through builderContext with balanced indentation: each increaseIndent is
     * matched by a decreaseIndent before the closing tag. The cn and id values come from the
     * current template component, so this component must be current on the builder while it
     * renders.
     */
    protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        // The cn attribute carries the reference path of the header element inside the current
        // component.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("header"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id comes from checkId applied to the fully labeled input name, and it is
        // HTML-escaped like every dynamic value written here.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header")})));
        builderContext.append("\"");
        builderContext.append(" class=\"header\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"ytHelp\"");
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
        builderContext.append("\">");
        builderContext.appendNewLine();
        // The localized documentation label that follows gets the escaped application name as its
        // only argument.
        builderContext.increaseIndent();
        ((Localizer) ServiceLocator.getBean("localizer"))
            .localizedMsgForTemplateContent("SetUp.{YouTrack}_documentation", builderContext,
                new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())});
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // The export link appears only on a hosted install whose applicationMetaData entity has
        // setupComplete set; the stored Boolean is unboxed for the test.
        if (ConfigurationUtil.isYoutrackHosted() && (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" class=\"ytHelp\"");
            builderContext.append(" href=\"");
            // The export target is the DatabaseExport template URI with an empty extra part and no
            // query parameters.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("DatabaseExport", "", new QueryParameter[0])));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SetUp.Export_Database", builderContext, new Object[0]);
            builderContext.appendIndent();
            builderContext.append("&nbsp;");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"logo\"");
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html("http://www.vendor.example/tracker"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The logo URL is read through the ApplicationMetaData persistent class for the shared
        // applicationMetaData bean, and the same entity is passed back as the argument.
        builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        // The height is a fixed 25 and is escaped like the other attributes; alt and title both
        // carry the application name.
        builderContext.append(HtmlStringUtil.html(25));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // Closes the header div, undoing the indent added after its opening tag.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"default-layout\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The welcome message gets two callbacks instead of strings. The localizer invokes each
        // one with the builder context, so each writes a bold span in place of its placeholder:
        // first the user's visible name, then the application name and version joined by a
        // non-breaking space.
        builderContext.append("<h1>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SetUp.Welcome_{user_name}_Please_start_configuring_{YouTrack_with_version}_settings", builderContext,
            new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                    builderContext.append("<span class=\"bold\">");
                    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())));
                    builderContext.append("</span>");
                }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                    builderContext.append("<span class=\"bold\">");
                    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
                    builderContext.append("&nbsp;");
                    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()));
                    builderContext.append("</span>");
                }
            }});
        builderContext.append("</h1>");
        builderContext.appendNewLine();
        // Marks SetupContent as neither inline nor tracked; doBuildComponentTree sets the same two
        // values, so both passes configure the child the same way.
        Map<String,Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("inline", false);
        childTemplateParameters.put("track", false);
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
            String childTemplateName = "SetupContent";
            // Reusing the child from the previous build keeps that instance, and only its
            // parameters are replaced.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
                childTemplateComponent = new SetupContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
        } else {
            // With no current component, the child is built detached, with no controller, parent
            // or name.
            childTemplateComponent = new SetupContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }

        // Gives the child the ref name SetupContent and registers it under its template name on
        // the current component, when there is one.
        childTemplateComponent.setRefName("SetupContent");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
            currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        // Renders SetupContent inside the default-layout div, before the closing tag below.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // A non-empty lastLoginError in the session adds a script to the JavaScript content block
        // rather than to the main markup.
        if (((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasLoginErrors()) {
            builderContext.appendIndent();
            builderContext.appendNewLine();
            builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
            // getAndClearLoginError reads the message and removes it, so the popup appears for one
            // render only. The text passes through JsStringUtil.stringLiteral before it is placed
            // between the quotes written around it.
            builderContext.append(JsStringUtil.stringLiteral(((SetUp_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLoginError()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.endContentBlock();
        }
    }

    /**
     * Builds the tree without writing output: it finds or creates the SetupContent child as
     * renderTemplate does, then recurses into it. Unlike renderTemplate, it sets no ref name, and
     * the detached case uses the parameters-only constructor.
     */
    protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
        TemplateComponent childTemplateComponent;
        Map<String,Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("inline", false);
        childTemplateParameters.put("track", false);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
            String childTemplateName = "SetupContent";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                childTemplateComponent = new SetupContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }

            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
            childTemplateComponent = new SetupContent_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    /**
     * True only when the session field holds a string of one or more characters; null and the
     * empty string both count as no error.
     */
    public boolean hasLoginErrors() {
        return isNotEmpty_9zbcwa_a0a0d((String) BaseApplication.getSessionField("lastLoginError", true));
    }

    /**
     * Sets the field to null after reading it, so a second call or a later hasLoginErrors finds no
     * error.
     */
    public String getAndClearLoginError() {
        String error = (String) BaseApplication.getSessionField("lastLoginError", true);
        BaseApplication.setSessionField("lastLoginError", null, true);
        return error;
    }

    @Override
    protected Map<String,Object> initTemplateParameters() {
        // When built through an action controller, parameters start as a fresh empty map instead
        // of the inherited defaults.
        TemplateActionController action = templateActionController;
        if (action != null) {
            Map<String,Object> rootMap = new StringHashMap();
            return rootMap;
        }
        return super.initTemplateParameters();
    }

    /**
     * Null gives false, an empty string gives false, and any string of length one or more gives
     * true.
     */
    public static boolean isNotEmpty_9zbcwa_a0a0d(String str) {
        return str != null && str.length() > 0;
    }
}
