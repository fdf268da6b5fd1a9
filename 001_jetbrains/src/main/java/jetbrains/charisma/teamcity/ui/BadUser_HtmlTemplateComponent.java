/*
 * Renders an HTML notification that a VCS user named in a TeamCity change tried to apply a commit
 * command to an issue, followed by the reason the user was not found. Unless isForJabber is true,
 * a nested TeamcityChanges component listing that one change follows. renderTemplate writes the
 * paragraph and then creates, registers and renders the child. doBuildComponentTree performs the
 * same child setup without writing markup. Both paths reuse a child kept from an earlier build
 * under the name "TeamcityChanges" when the builder has a current component, and only refresh its
 * parameters in that case.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.ui.changes.ChangeFormater;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChangeDTO;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChanges_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadUser_HtmlTemplateComponent extends TemplateComponent {
    /**
     * The single source of data: it gives the TeamCity user name, the target issue, the not-found
     * reason, and the one element handed to TeamcityChangeDTO.build.
     */
    private Entity change;
    /**
     * When true, only the paragraph is produced, and both renderTemplate and doBuildComponentTree
     * skip the nested changes component.
     */
    private boolean isForJabber;

    public BadUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public BadUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public BadUser_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public BadUser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public BadUser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "BadUser", templateParameters);
    }

    public BadUser_HtmlTemplateComponent() {
        super(null, null, "BadUser");
    }

    public BadUser_HtmlTemplateComponent append$Change(Entity change) {
        this.change = change;
        return this;
    }

    public BadUser_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
        this.isForJabber = isForJabber;
        return this;
    }

    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadUser.A_VCS_user_{0}_had_tried_to_apply_command_from_VCS_commit_to_issue_{1}", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.change, "teamcityUserName", String.class, null)), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                // The link text and the href are both derived from the same issue entity, with
                // getUrl called using a null first argument.
                builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(change, "issue"), "Issue")).getUrl(null, AssociationSemantics.getToOne(change, "issue"))));
                builderContext.append("\">");
                builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(change, "issue"), "Issue")).getId(AssociationSemantics.getToOne(change, "issue"))));
                builderContext.append("</a>");
                builderContext.appendNewLine();
            }
        }});
        builderContext.appendIndent();
        // userNotFoundReason is read as a Byte defaulting to 0 when unset. ChangeFormater turns
        // that byte into a description, which is escaped and written on its own indented line.
        builderContext.append(HtmlStringUtil.html(ChangeFormater.getNoUserReasonDescription(((Byte) PrimitiveAssociationSemantics.get(this.change, "userNotFoundReason", Byte.class, Byte.valueOf((byte) 0))).byteValue())));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();

        if (!isForJabber) {
            // The child receives a list built from exactly this one change, with
            // isEmailNotification set to true.
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("changes", TeamcityChangeDTO.build(Sequence.fromArray(new Entity[]{this.change})));
            childTemplateParameters.put("isEmailNotification", true);
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            // If the builder has a current component, a child left from a previous pass is reused
            // with new parameters; otherwise a new child is parented to the current component.
            // With no current component, a parentless, nameless child is created.
            if (currentTemplateComponent != null) {
                String childTemplateName = "TeamcityChanges";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("TeamcityChanges");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                // Registering the child under its template name is what lets a later pass find it
                // again through getOldChildTemplateComponent.
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // This renders the child's markup into the same builder, directly after the closing
            // </p>.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
    }

    /**
     * Builds only the component tree. In the reuse branch the child is registered unconditionally
     * under the current component. With no current component it uses the map-only constructor, and
     * it finishes with buildComponentTree instead of buildTemplateComponent.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        if (!isForJabber) {
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("changes", TeamcityChangeDTO.build(Sequence.fromArray(new Entity[]{this.change})));
            childTemplateParameters.put("isEmailNotification", true);
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
                String childTemplateName = "TeamcityChanges";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new TeamcityChanges_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
    }

    /**
     * As in the sibling components, these accessors return null or false and store nothing when
     * the instance is null.
     */
    public static Entity get$Change(BadUser_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.change;
        }
        return null;
    }

    public static Entity set$Change(BadUser_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.change = value;
            return value;
        }
        return null;
    }

    public static boolean get$IsForJabber(BadUser_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.isForJabber;
        }
        return false;
    }

    public static boolean set$IsForJabber(BadUser_HtmlTemplateComponent instance, boolean value) {
        if (instance != null) {
            instance.isForJabber = value;
            return value;
        }
        return false;
    }
}
