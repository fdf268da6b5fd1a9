/*
 * Renders, inside one indented line, a bold entry for each defaults entity that uses the bundle
 * passed as the "bundle" template parameter. The usages come from the bundle's FieldBundle
 * persistent class, and each entry shows the name of the defaults' "prototype".
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Lists, comma-separated, the fields whose defaults use the bundle given as the "bundle" parameter.
 */
public class DefaultsUsages_HtmlTemplateComponent extends TemplateComponent {
  public DefaultsUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DefaultsUsages_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultsUsages", templateParameters);
  }

  public DefaultsUsages_HtmlTemplateComponent() {
    super(null, null, "DefaultsUsages");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The parameter must hold an Entity, since it is cast and then passed to the FieldBundle
    // lookup.
    Entity bundle = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle");
    // The flag puts ", " before every entry except the first. For usages A and B the output is A,
    // then ", ", then B, each inside its own bold span.
    boolean first = true;
    builderContext.appendIndent();
    // With no usages the loop writes nothing, and the output is only the indent and the newline.
    for (Entity defaults : Sequence.fromIterable((Iterable<Entity>) ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getDefaultsUsages(bundle))) {
      if (!(first)) {
        builderContext.append(", ");
      }
      first = false;
      builderContext.append("<span class=\"bold\">");
      // The field name is HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)));
      builderContext.append("</span>");
    }
    builderContext.appendNewLine();
  }
}
