/*
 * Renders the maintainer block of the mail rule editor. It writes a wrapping div whose id comes
 * from the "info" input name, then a delimiter. Next comes a localized sentence with the
 * maintainer's user card in its {0} slot, followed by a second localized note about notifications.
 * The maintainer is read from the "rule" template parameter, which must be a MailRuleDTO.
 * renderTemplate and doBuildComponentTree both attach a "UserInfo" child for that maintainer. Each
 * reuses a child kept by the builder context when getOldChildTemplateComponent returns one, so the
 * component tree and the rendered HTML refer to the same child.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MailRuleMaintainer_HtmlTemplateComponent extends TemplateComponent {
    /**
     * The constructors differ only in which of the action controller, parent and template name
     * they pass; the two without a name use "MailRuleMaintainer".
     */
    public MailRuleMaintainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public MailRuleMaintainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public MailRuleMaintainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public MailRuleMaintainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public MailRuleMaintainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "MailRuleMaintainer", templateParameters);
    }

    public MailRuleMaintainer_HtmlTemplateComponent() {
        super(null, null, "MailRuleMaintainer");
    }

    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The id is derived from this component's full labeled input name for "info" and
        // registered as the refresh element id before the hidden check, so it is set even when the
        // early return below is taken.
        String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("info")});
        setRefreshElementId(id);
        // When tryRenderHidden returns true, none of the markup below is emitted for this
        // component.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("info"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId receives the same arguments that produced the id above, and its result is
        // HTML-escaped before it goes into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("info")})));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"block-delimiter\"></div>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRuleMaintainer.{0}_is_a_maintainer_of_this_rule", builderContext, new Object[]{
                new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    // Passed to the localizer as the {0} argument, so the user card is rendered
                    // inside the message text rather than before or after it.
                    public void invoke(TBuilderContext builderContext) {
                        Map<String, Object> childTemplateParameters = new StringHashMap();
                        // Throws ClassCastException if "rule" is not a MailRuleDTO, and hands
                        // UserInfo a null user when the DTO has no maintainer.
                        childTemplateParameters.put("user", ((MailRuleDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule")).getMaintainer());
                        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                        TemplateComponent childTemplateComponent;
                        if (currentTemplateComponent != null) {
                            String childTemplateName = "UserInfo";
                            // An existing UserInfo child is kept and only given the new parameter
                            // map; a new one is created under the current component when none is
                            // found.
                            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                            if (childTemplateComponent == null) {
                                childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                            } else {
                                childTemplateComponent.setTemplateParameters(childTemplateParameters);
                            }
                        } else {
                            // Without a current component, the child gets no controller, parent or
                            // template name.
                            childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                        }
                        childTemplateComponent.setRefName("UserInfo");
                        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                        if (currentTemplateComponent1 != null) {
                            // The child is registered under its template name before it is built,
                            // and only when a current component exists.
                            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                        }
                        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                    }
                }
        });
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRuleMaintainer.This_user_will_receive_notifications_if_the_rule_can_t_apply_a_command_or_resolve_a_reporter", builderContext, new Object[0]);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    /**
     * Builds the child tree without writing HTML, following the same reuse-or-create lookup for
     * "UserInfo" as renderTemplate and then recursing with buildComponentTree. Unlike the render
     * path, it sets no ref name, and with no current component it uses the parameters-only
     * UserInfo constructor.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", ((MailRuleDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule")).getMaintainer());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "UserInfo";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
}
