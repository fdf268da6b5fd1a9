/*
 * Renders a breadcrumb list for a bundle: a back link, then either a notice that the bundle was
 * removed or the bundle's name followed by a placeholder span for an inline editor. Every
 * attribute and text node is built from the template parameters "bundle", "bundleParameterName"
 * and "backLabel" of the current component. The bundle is written into p0 attributes in its string
 * form, and the event handlers read parameter 0 back as an Entity. When the client asks the inline
 * editor for an editor, a handler answers with JavaScript that installs a text input bound to the
 * bundle's name. On submit, the current transient session is flushed and another script refreshes
 * the editor's presentation with newly rendered name markup.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundleContentBreadcrumb_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes null for whichever of the action controller and parent it does not
   * take. The two constructors without a template name use "BundleContentBreadcrumb".
   */
  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundleContentBreadcrumb", templateParameters);
  }

  public BundleContentBreadcrumb_HtmlTemplateComponent() {
    super(null, null, "BundleContentBreadcrumb");
  }

  /**
   * Registers three handlers, all on events of the bundleNameInlineEditor widget, two of them on
   * submit. The widget is looked up by the same name that renderTemplate uses for the span's ref
   * path and id, so the two names must stay in step.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("bundleNameInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Flushing the current transient session keeps changes made during this request, such as a
        // name written by the input's value populator.
        DnqUtils.getCurrentTransientSession().flush();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("bundleNameInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Answers createeditor with a script that the client evaluates. The script finds the
        // inline editor by widget id and the bundle, then gives it the markup of a text input.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bundleNameInlineEditor"))));
            builderContext.append("\", [\"");
            // Event parameter 0 is read as an Entity and turned back into a string, the same
            // conversion used for the span's p0 attribute, then escaped for a JavaScript string
            // literal.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))));
            builderContext.append("\"]).setEditor(\"");
            // A nested builder produces the input markup with HTML-escaped attributes. The whole
            // markup is then escaped as a JavaScript string literal so it can sit inside the
            // quoted setEditor argument.
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // The input name is derived from the labeled input name of bundleNameText together
                // with the bundle entity.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.<TemplateComponent>getCurrentTemplateComponent().getRefPath("bundleNameText"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // This id is built from the same name and bundle as the span's eid attribute in
                // renderTemplate, which lets the editor span refer to this input.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // The value shown is the bundle's current name, registered with a populator that
                // writes a submitted string back. For example, a submitted "Fix versions" makes
                // populate set the bundle's name to "Fix versions" and record a field binding on
                // that bundle's id and its "name" field.
                builderContext.append(HtmlStringUtil.html(builderContext.<TemplateComponent>getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", String.class, null), new ValuePopulator() {
                  public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                    // The cast is unchecked. The bound value was created from the String name, so
                    // its parameter is read as a String.
                    BoundValue<String> stringValue = (BoundValue<String>)boundValue;
                    PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", stringValue.<String>getParameterValue(String.class), String.class);
                    // The binding names the bundle's entity id and the "name" field that was just
                    // set.
                    stringValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")).getId(), "name"));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), true, new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")}), false)));
                builderContext.append("\"");
                builderContext.append("/>");
                builderContext.appendNewLine();
              }
            }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
      }
    }));
    // The second submit handler sends a script that looks up the inline editor for this widget and
    // bundle. If it finds one, it replaces the editor's presentation with a fresh name item.
    addEventHandler(new TemplateEventHandler(getWidget("bundleNameInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bundleNameInlineEditor"))));
            builderContext.append("\", [\"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))));
            builderContext.append("\"]));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // When no editor is found on the client, the generated script skips the update and
            // does nothing.
            builderContext.append("if (editor) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("editor.setPresentation(\"");
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                // This li repeats the bundle-name item of renderTemplate, with the same cn, p0,
                // id, class and hint. The refreshed presentation therefore matches what a first
                // render would show.
                builderContext.append("<li");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.<TemplateComponent>getCurrentTemplateComponent().getRefPath("bundleName"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleName"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
                builderContext.append("\"");
                builderContext.append(" class=\"breadcrumb-item\"");
                builderContext.append(">");
                // The name is read from the bundle at the time the response is built, not taken
                // from the submitted text.
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", String.class, null)));
                builderContext.append("<span class=\"lightText\">");
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentBreadcrumb._Click_to_change_bundle_name", builderContext, new Object[]{});
                builderContext.append("</span></li>");
                builderContext.appendNewLine();
              }
            }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            // Undoes the indent added after the if line, so the closing brace lines up with the
            // if.
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, BundleContentBreadcrumb_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Writes the breadcrumb as an indented ul, and each increaseIndent is matched by a
   * decreaseIndent. The template parameters are cast directly. A "bundle" that is not an Entity,
   * or a "bundleParameterName" or "backLabel" that is not a String, throws ClassCastException.
   */
  protected void renderTemplate(final Map<String, Object> __params, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" class=\"breadcrumb\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"breadcrumb-item\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The back link carries the ref path of backToBundles in cn and the bundleParameterName string
    // in p0. Its javascript:void(0) href does nothing on its own, so the click is left to script.
    builderContext.append(builderContext.<TemplateComponent>getCurrentTemplateComponent().getRefPath("backToBundles"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backToBundles"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName")})));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backLabel")));
    // The &rsaquo; separator follows the link inside the same li.
    builderContext.append("</a><span class=\"breadcrumb-devider\">&rsaquo;</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // A removed bundle gets only a localized notice. Neither the name item nor the inline-editor
    // span is rendered for it.
    if (EntityOperations.isRemoved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"breadcrumb-item breadcrumb-removed\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentBreadcrumb.Bundle_was_removed", builderContext, new Object[]{});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" cn=\"");
      // The name item uses the bundle in both p0 and its id, which is the same id the submit
      // handler's refreshed li is built with.
      builderContext.append(builderContext.<TemplateComponent>getCurrentTemplateComponent().getRefPath("bundleName"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleName"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
      builderContext.append("\"");
      builderContext.append(" class=\"breadcrumb-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "name", String.class, null)));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"lightText\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentBreadcrumb._Click_to_change_bundle_name", builderContext, new Object[]{});
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // An empty span hosts the inline editor. Its pid is built from bundleName's labeled name and
      // the bundle, like the li above. Its eid uses bundleNameText's name and the bundle, like the
      // input sent on createeditor. This ties the editor to its presentation item and to its
      // input.
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.<TemplateComponent>getCurrentTemplateComponent().getRefPath("bundleNameInlineEditor"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameInlineEditor"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
      builderContext.append("\"");
      builderContext.append(" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleName"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
      builderContext.append("\" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleNameText"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")})));
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
    }
    // Closes the indent opened right after <ul; each branch has already undone its own li indents.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
