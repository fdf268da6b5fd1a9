/*
 * Renders an HTML wrapper `div` around a nested enum field creator component and passes the
 * wrapper's `field` entity down to it. `renderTemplate` works out the element id from the labeled
 * input name of `fieldCreator` and registers it as the refresh id. If the component is not
 * rendered hidden, it writes the opening tag, renders the child named `efc` inside it and closes
 * the tag. `doBuildComponentTree` picks the child the same way but emits no HTML. In both paths a
 * child left from an earlier pass is looked up by name and reused with fresh parameters before a
 * new one is created. The static `getTemplateComponent` applies the same reuse-or-create rule to
 * the wrapper itself.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EnumFieldCreatorWrapper_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Constructors that take a parent but no action controller pass `null` for the controller; the
     * controller-only form passes `null` for the parent.
     */
    public EnumFieldCreatorWrapper_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public EnumFieldCreatorWrapper_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public EnumFieldCreatorWrapper_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public EnumFieldCreatorWrapper_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Without a template name the component is named `EnumFieldCreatorWrapper`.
     */
    public EnumFieldCreatorWrapper_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "EnumFieldCreatorWrapper", templateParameters);
    }

    public EnumFieldCreatorWrapper_HtmlTemplateComponent() {
        super(null, null, "EnumFieldCreatorWrapper");
    }

    @Override
    public void createExecutor() {
        executor = new InheritTransactionExecutor();
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        String id;

        // The id is resolved from the full labeled input name of `fieldCreator`. The same name is
        // given to `checkId` when the attribute is written below, so the refresh id and the
        // rendered id line up.
        id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldCreator")});
        // This is set before the hidden check so that the id is registered even when the early
        // return below skips the markup.
        setRefreshElementId(id);
        // When `tryRenderHidden` reports `true`, neither the wrapper `div` nor the child is
        // written.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }

        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        // The `cn` attribute carries the ref path of `fieldCreator`.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldCreator"));
        builderContext.append("\"");
        /* generate attributes for template parameters, if any */
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id passes through `checkId` and is HTML-escaped before it is written.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldCreator"))));
        builderContext.append("\"");
        builderContext.append(">");

        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // Only the `field` parameter is forwarded, cast to `Entity` under the same key. If the
        // wrapper has no such parameter, `null` is forwarded.
        childTemplateParameters.put("field", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "efc";
            // Looking up the old child named `efc` keeps the same child instance across re-renders
            // and only refreshes its parameters. A new child is created only when none exists.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
                childTemplateComponent = new EnumFieldCreator_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
        } else {
            // Without a current component the child is built standalone, and its parameters are
            // set afterwards because this constructor takes none.
            childTemplateComponent = new EnumFieldCreator_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name `efc` is applied on both branches, including a reused child.
        childTemplateComponent.setRefName("efc");
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
            // The child is registered under whatever `getTemplateName` returns, so a reused child
            // keeps its existing name.
            currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child's output is written here, between the opening and closing `div` tags.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    @Override
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("field", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
            String childTemplateName = "efc";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                childTemplateComponent = new EnumFieldCreator_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
            childTemplateComponent = new EnumFieldCreator_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    @Override
    protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    }

    /**
     * Reuses the old child registered under `templateName` when a current component exists,
     * otherwise creates a wrapper. Parameters are replaced in every case, including on a reused
     * instance.
     */
    public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
        TemplateComponent templateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
            templateComponent = builderContext.getOldChildTemplateComponent(templateName);
            if (templateComponent == null) {
                templateComponent = new EnumFieldCreatorWrapper_HtmlTemplateComponent(currentTemplateComponent, templateName);
            }
        } else {
            templateComponent = new EnumFieldCreatorWrapper_HtmlTemplateComponent();
        }
        templateComponent.setTemplateParameters(templateParameters);
        return templateComponent;
    }
}
