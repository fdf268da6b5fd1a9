/*
 * Renders a small icon for the group most closely related to the "user" parameter, in the context
 * of the "issue" parameter, followed by the group's name. onEnter picks that group and stores it
 * in targetGroup. renderTemplate writes nothing when no group was found; otherwise it writes an
 * img tag and the name, both shaped by the hideName and doNotGaryscale flags.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserGroup_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Holds the group chosen in onEnter and read by renderTemplate, so onEnter has to run first
     * for it to be set.
     */
    private Entity targetGroup;

    public UserGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public UserGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public UserGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public UserGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public UserGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "UserGroup", templateParameters);
    }

    public UserGroup_HtmlTemplateComponent() {
        super(null, null, "UserGroup");
    }

    /**
     * Both flags default to false because renderTemplate unboxes them with booleanValue, which
     * would throw on a missing value.
     */
    protected void onEnter() {
        if (getTemplateParameters().get("hideName") == null) {
            getTemplateParameters().put("hideName", false);
        }
        if (getTemplateParameters().get("doNotGaryscale") == null) {
            getTemplateParameters().put("doNotGaryscale", false);
        }

        // The same "user" entity is used both to look up the User instance and as the method's
        // argument. The "issue" entity is passed in as it was found in the parameters.
        targetGroup = ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).getMostRelatedGroup((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("user"));
    }

    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // When there is no group, nothing at all is written, not even an empty tag.
        if (!EntityOperations.equals(targetGroup, null)) {
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            // The src value is the URL of the group's "icon" file link, HTML-escaped before it
            // goes into the attribute.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(targetGroup, "icon"), null, null, Boolean.valueOf(true))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The tooltip is the localized membership message, with the group's name as its
            // argument. The all-users group name in the current locale is given as the fallback
            // value for the name.
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Member_of_{0}_group", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(targetGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))})));
            builderContext.append("\"");
            builderContext.append(" width=\"");
            builderContext.append(HtmlStringUtil.html(Integer.valueOf(16)));
            builderContext.append("\"");
            builderContext.append(" height=\"");
            builderContext.append(HtmlStringUtil.html(Integer.valueOf(16)));
            builderContext.append("\"");
            builderContext.append(" alt=\"");
            builderContext.append(HtmlStringUtil.html(""));
            builderContext.append("\"");
            builderContext.append(" class=\"userGroupIco ");
            // The grayscale class is added unless doNotGaryscale is true, so by default the icon
            // is gray. For example, doNotGaryscale=false gives class "userGroupIco grayscale".
            if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("doNotGaryscale")).booleanValue()) {
                builderContext.append("grayscale");
            }
            builderContext.append("\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
            // The group's name follows the icon as text unless hideName is true.
            if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideName")).booleanValue()) {
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(targetGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
            }
        }
    }
}
