/*
 * Renders a user's visible name, as a link to the user's page when the user's profile may be read
 * and as plain text otherwise. Unless hideOnlineStatus is set, it then adds a UserOnline child
 * component for the same user. Everything is driven by the "user" parameter; onEnter only supplies
 * the default for hideOnlineStatus. renderTemplate sets up and builds the child in the same pass
 * as it writes output. doBuildComponentTree repeats the same child set-up for the tree-only pass,
 * so the two methods must stay in step when the child's name or parameters change.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
    public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public UserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public UserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public UserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "UserInfo", templateParameters);
    }

    public UserInfo_HtmlTemplateComponent() {
        super(null, null, "UserInfo");
    }

    /**
     * Defaults the flag to false so that the booleanValue unboxing in renderTemplate and
     * doBuildComponentTree does not meet null.
     */
    protected void onEnter() {
        if (getTemplateParameters().get("hideOnlineStatus") == null) {
            getTemplateParameters().put("hideOnlineStatus", false);
        }
    }

    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        builderContext.appendIndent();
        // READ access is checked on the user's "profile" entity, not on the user itself. The
        // profile is fetched twice: once for the instance lookup and once as the argument.
        if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"))) {
            builderContext.append("<a");
            builderContext.append(" class=\"user-name\"");
            builderContext.append(" href=\"");
            // The link points to the User template, with a userLogin query parameter that holds
            // the user's login and is converted by the typeConvertManager. "<no user>" is the
            // default value given for the login.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
            builderContext.append("</a>");
        } else {
            builderContext.append("<span");
            builderContext.append(" class=\"user-name\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
            builderContext.append("</span>");
        }
        builderContext.appendNewLine();
        // Only the user entity is handed to the child, and UserOnline reads nothing else from its
        // parameters.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideOnlineStatus")).booleanValue()) {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "UserOnline";

                // A child kept from the previous build under the name "UserOnline" is reused with
                // fresh parameters instead of creating a new one.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                // With no current component, the child is built with no controller, parent or
                // name. The name here is null, unlike in doBuildComponentTree, which uses the
                // default "UserOnline".
                childTemplateComponent = new UserOnline_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("UserOnline");

            // The child is registered only when a current component exists, which is also the case
            // in which it was given the name "UserOnline".
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // Hands the child and this builder context to the framework's build step.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
    }

    /**
     * Mirrors the child set-up in renderTemplate, with the same reuse-or-create choice and the
     * same "user" parameter. Here the child is added to the current component inside the same
     * branch and is then passed to buildComponentTree instead.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideOnlineStatus")).booleanValue()) {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                String childTemplateName = "UserOnline";

                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }

                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                // Without a current component, the map-only constructor gives the child the
                // default name "UserOnline" and no parent.
                childTemplateComponent = new UserOnline_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
    }
}
