/*
 * Renders a multi-value build field as HTML. It writes one div per selected entity, showing the
 * entity's "name" followed by the output of every registered build decorator, or a single span
 * with the wrapper's presentation text when no value is set. The before-render handler caches that
 * presentation string first, and onEnter makes sure "isWriteAccessible" is never null, because
 * rendering unboxes it. The "first" flag decides where the ", " separators go and is reset after
 * the loop, so the next render starts with no leading comma.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiBuildDecorators_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True until the first div of the current render has been written; it suppresses the separator
   * before the first value only.
   */
  private boolean first;
  /**
   * Filled by the before-render handler from the "wrapper" parameter and read both in each div's
   * title and in the empty-value span.
   */
  private String presentation;

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildDecorators", templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent() {
    super(null, null, "MultiBuildDecorators");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Runs before renderTemplate, so both rendering branches see the presentation of the
        // current wrapper rather than a stale one.
        presentation = ((MultiBundleFieldWrapper)getTemplateParameters().get("wrapper")).getPresentation();
      }
    };
  }

  protected void initTemplateProperties() {
    this.first = true;
  }

  protected void onEnter() {
    // renderTemplate casts this parameter to Boolean and negates it, which would throw a
    // NullPointerException on a missing entry, so absence is treated as read-only and produces the
    // "disabled" class.
    if (getTemplateParameters().get("isWriteAccessible") == null) {
      getTemplateParameters().put("isWriteAccessible", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The wrapper value is taken as an iterable of entities; an empty one switches to the plain
    // presentation span below.
    if (!(QueryOperations.isEmpty((Iterable<Entity>)((MultiBundleFieldWrapper<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue()))) {
      builderContext.appendIndent();
      for (Entity item : Sequence.fromIterable(((MultiBundleFieldWrapper<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue()).toListSequence()) {
        builderContext.appendIndent();
        // For values A, B and C this writes "A", then ", B", then ", C", because first is cleared
        // after every div.
        if (!(first)) {
          builderContext.append(HtmlStringUtil.html(", "));
        }
        builderContext.append("<div");
        builderContext.append(" title=\"");
        // The tooltip is a localized message with two arguments, the field name presentation and
        // the cached presentation, each HTML-escaped before substitution, and the finished message
        // is escaped again for the attribute.
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MultiBuildDecorators.{0}_{1}", builderContext, HtmlStringUtil.html(((MultiBundleFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldNamePresentation()), HtmlStringUtil.html(presentation))));
        builderContext.append("\"");
        builderContext.append(" class=\"attribute buildField ");
        if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isWriteAccessible"))) {
          builderContext.append("disabled");
        }
        builderContext.append(" ");
        // The color class is taken from the first entity of the value, not from the current item,
        // so every div in one render gets the same color class.
        builderContext.append(((FieldImpl)DnqUtils.getPersistentClassInstance(QueryOperations.getFirst((Iterable<Entity>)((MultiBundleFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue()), "Field")).getMyColor(QueryOperations.getFirst((Iterable<Entity>)((MultiBundleFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue())));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(item, "name", String.class, null))));
        // Each decorator's output for the item is appended without HTML escaping, one decorator
        // per line, inside the item's div.
        for (BuildDecorator buildDecorator : ((BuildDecorators)ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
          builderContext.appendIndent();
          builderContext.append(buildDecorator.decorate(item));
          builderContext.appendNewLine();
        }
        builderContext.append("</div>");
        this.first = false;
        builderContext.appendNewLine();
      }
      // A single caret icon follows all value divs.
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      builderContext.appendNewLine();
      // Restores the initial state so a later render of this same component again starts without a
      // comma.
      this.first = true;
    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"attribute ");
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isWriteAccessible"))) {
        builderContext.append("disabled");
      }
      builderContext.append("\">");
      // With no values only the presentation text is shown, escaped, and still marked disabled
      // when write access is false.
      builderContext.append(HtmlStringUtil.html((presentation)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
