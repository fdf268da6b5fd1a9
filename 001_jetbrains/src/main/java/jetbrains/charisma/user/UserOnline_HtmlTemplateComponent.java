/*
 * Writes an empty span whose title and class show whether the user in the "user" parameter is
 * online. The online state is asked for twice, once for the title and once for the class, and each
 * answer controls only its own part of the tag.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class UserOnline_HtmlTemplateComponent extends TemplateComponent {
    public UserOnline_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public UserOnline_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public UserOnline_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public UserOnline_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public UserOnline_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "UserOnline", templateParameters);
    }

    public UserOnline_HtmlTemplateComponent() {
        super(null, null, "UserOnline");
    }

    /**
     * Needs a "user" entity among the current component's parameters. An online user gets roughly
     * <span title="..." class="user-status user-online"></span>, and an offline user gets <span
     * class="user-status "></span>.
     */
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span");
        if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isOnline((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
            // The localized tooltip text is written straight into the builder by the localizer
            // call, between the opening and closing quotes appended around it.
            builderContext.append(" title=\"");

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserOnline.User_online", builderContext, new Object[0]);

            builderContext.append("\"");
        }
        // The trailing space after user-status stays even when no second class is added.
        builderContext.append(" class=\"user-status ");
        if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isOnline((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
            builderContext.append("user-online");
        }
        builderContext.append("\"></span>");
        builderContext.appendNewLine();
        // Appends an indented empty string and a newline, which gives a blank line after the span.
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
    }
}
