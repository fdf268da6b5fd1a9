/*
 * Renders the "WikiHelpWrapper" root template, whose only content is a nested
 * WikiHelp_HtmlTemplateComponent given one parameter, "processor", set to
 * CharismaWikiProcessor.getInstance(). The constructors forward to TemplateComponent with an
 * action controller, a parent, or neither; the ones without a name use "WikiHelpWrapper".
 * renderTemplate writes the child between an indent and a newline, and doBuildComponentTree builds
 * the same child tree without output. Both paths read the builder context's current component.
 * When there is one, they reuse an earlier child named "WikiHelp" if the context still has it,
 * refreshing its parameters, and otherwise create a fresh child under that parent.
 */
package jetbrains.charisma.wiki.ui;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.wiki.processor.runtime.WikiHelp_HtmlTemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class WikiHelpWrapper_RootHtmlTemplateComponent extends TemplateComponent {
  public WikiHelpWrapper_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WikiHelpWrapper_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WikiHelpWrapper_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WikiHelpWrapper_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone root use with neither controller nor parent, under the default template name.
   */
  public WikiHelpWrapper_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WikiHelpWrapper", templateParameters);
  }

  public WikiHelpWrapper_RootHtmlTemplateComponent() {
    super(null, null, "WikiHelpWrapper");
  }

  protected void renderTemplate(Map<String, Object> _templateParameters, TBuilderContext builderContext) {
    builderContext.appendIndent();
    TemplateComponent childTemplateComponent;
    // A new parameter map is built on every call, so a reused child always receives the current
    // processor instance rather than parameters from an earlier pass.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("processor", CharismaWikiProcessor.getInstance());

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    String childTemplateName;

    if (currentTemplateComponent != null) {
      childTemplateName = "WikiHelp";
      // Reusing the previous child keeps its existing component state; only its parameters are
      // replaced below.
      childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WikiHelp_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is created fully detached, with null controller,
      // parent and name.
      childTemplateComponent = new WikiHelp_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set on both new and reused children, so it is always "WikiHelp" before
    // building.
    childTemplateComponent.setRefName("WikiHelp");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Registers the child with the parent under its template name, the same name used for the
    // earlier lookup; a detached child is never registered.
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> _templateParameters, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("processor", CharismaWikiProcessor.getInstance());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    String childTemplateName;

    if (currentTemplateComponent != null) {
      childTemplateName = "WikiHelp";
      childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WikiHelp_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike renderTemplate, registration happens only inside this branch, since a parent exists
      // exactly when currentTemplateComponent is non-null.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The parameters-only constructor is used here, whereas renderTemplate's detached case
      // passes explicit nulls.
      childTemplateComponent = new WikiHelp_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * When an action controller is present the component starts from an empty parameter map;
   * otherwise the superclass supplies the initial parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> _templateParameters = new StringHashMap<Object>();
      return _templateParameters;
    } else {
      return super.initTemplateParameters();
    }
  }
}
