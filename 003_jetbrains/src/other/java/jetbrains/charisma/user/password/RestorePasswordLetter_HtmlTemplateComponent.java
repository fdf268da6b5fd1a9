/*
 * Renders the HTML body of the password-restore letter for the token entity held in template
 * parameter "token". The body contains a greeting with the user's visible name, the application
 * name and the current time, a link to the "ChangePassword" template that carries "user" and
 * "tokenId" query parameters, the token's expiry time, and finally a "footer" child template.
 * Every dynamic value is passed through `HtmlStringUtil.html` before it is appended.
 * `renderTemplate` writes the output, while `doBuildComponentTree` only builds the component tree.
 * Both attach the footer child, reusing an earlier footer found by name in the builder context
 * when there is a current component. `getTemplateComponent` applies the same reuse to this
 * template itself.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.notificationTemplates.footer_HtmlTemplateComponent;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.InlineDateFormatter;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RestorePasswordLetter_HtmlTemplateComponent extends TemplateComponent {
    public RestorePasswordLetter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public RestorePasswordLetter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public RestorePasswordLetter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public RestorePasswordLetter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Standalone form with no controller or parent and the fixed name "RestorePasswordLetter";
     * this is the form the mail sender constructs.
     */
    public RestorePasswordLetter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "RestorePasswordLetter", templateParameters);
    }

    public RestorePasswordLetter_HtmlTemplateComponent() {
        super(null, null, "RestorePasswordLetter");
    }

    /**
     * Rendering runs through an `InheritTransactionExecutor`; the entity reads below go through
     * the DNQ association API.
     */
    public void createExecutor() {
        this.executor = new InheritTransactionExecutor();
    }

    /**
     * Precondition: the current template component's parameters must map "token" to an entity with
     * a "user" link, because every dynamic value below is read from that entity.
     */
    protected void renderTemplate(Map<String, Object> bindings, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<p>Dear ");
        // Uses the same visible-name lookup as the mail recipient, so the greeting matches the To
        // header.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("token"), "user"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("token"), "user"))));
        builderContext.append(",</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>A ");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append(" password reset request has been made on your behalf today, ");
        // The anonymous formatter only wraps the "humanDateTime" format. The printed time is the
        // moment of rendering, not the token's creation time, so the two can differ slightly.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(Long.valueOf(System.currentTimeMillis()), new InlineDateFormatter() {
            public DateTimeFormatter createFormatter() {
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
                builder.append(_FormatTables.DATE_FORMATS.getFormatter("humanDateTime"));
                return builder.toFormatter();
            }
        }.createFormatter(), null, null)));
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div>If you forgot your password and you need to reset it, click the following link: </div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The URI is HTML-escaped before it goes into the attribute, so separators between the
        // "user" and "tokenId" query parameters are written as entities and the markup stays well
        // formed.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ChangePassword", "", new QueryParameter("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("token"), "user"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tokenId", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("token"), "token", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // The same URI is repeated as the visible link text; the href and this text must be
        // changed together to keep them identical.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ChangePassword", "", new QueryParameter("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("token"), "user"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tokenId", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("token"), "token", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Each `appendNewLine` before `appendIndent` keeps one text fragment per output line at
        // the current indent.
        builderContext.append("Please note that the link automatically expires on ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Prints the stored expirationTime in the same "humanDateTime" format. For example, a
        // token created at 12:00 shows 12:30 here.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("token"), "expirationTime", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(", and your password then remains unchanged.");
        builderContext.appendNewLine();
        // Pairs with the `increaseIndent` before the anchor, so the closing div lines up with its
        // opening tag.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        TemplateComponent childTemplateComponent;
        String childTemplateName;
        // The footer receives a fresh, empty parameter map on every render.
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // With a current component, an earlier child named "footer" is reused and its parameters
        // replaced; without one, a standalone footer is created.
        if (parentTemplateComponent != null) {
            childTemplateName = "footer";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
                childTemplateComponent = new footer_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
        } else {
            childTemplateComponent = new footer_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The footer is given a reference name and added to the current component under its
        // template name before it is built.
        childTemplateComponent.setRefName("footer");
        TemplateComponent curTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (curTemplateComponent != null) {
            curTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Footer output is appended after the closing div, which makes it the last part of the
        // letter.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    /**
     * Mirrors the footer selection in `renderTemplate` without writing any output. Here the child
     * is added directly to the parent, and the standalone branch passes the parameters to the
     * constructor instead of setting them afterwards.
     */
    protected void doBuildComponentTree(Map<String, Object> bindings, TBuilderContext builderContext) {
        TemplateComponent childTemplateComponent;
        String childTemplateName;
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
            childTemplateName = "footer";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                childTemplateComponent = new footer_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
            childTemplateComponent = new footer_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    /**
     * This template declares no bindings, so there is nothing to populate.
     */
    protected void doPopulateBindings(Map<String, Object> bindings, PopulateParameters pp) {
    }

    /**
     * Reuses an earlier child of the same name when the context has a current component, and
     * otherwise creates a standalone instance. In both cases the template parameters are replaced
     * with the given map.
     */
    static public TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
        TemplateComponent templateComponent;
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
            templateComponent = builderContext.getOldChildTemplateComponent(templateName);
            if (templateComponent == null) {
                templateComponent = new RestorePasswordLetter_HtmlTemplateComponent(parentTemplateComponent, templateName);
            }
        } else {
            templateComponent = new RestorePasswordLetter_HtmlTemplateComponent();
        }
        templateComponent.setTemplateParameters(templateParameters);

        return templateComponent;
    }
}
