/*
 * Renders the wiki help page: a heading that links to online documentation, followed by an
 * embedded "WikiHelp" child component that is given the shared CharismaWikiProcessor instance as
 * its "processor" parameter. renderTemplate writes the heading and then renders the child.
 * doBuildComponentTree only builds the child into the component tree. Both get the child the same
 * way: with a current component on the builder context, an earlier child under "WikiHelp" is
 * looked up and kept with refreshed parameters, or else a new one is created. The constructors
 * differ only in what they pass to the base class.
 */
package jetbrains.charisma.wiki;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.wiki.processor.runtime.WikiHelp_HtmlTemplateComponent;

import webr.framework.function.HtmlStringUtil;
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
   * Uses the fixed template name "WikiHelpWrapper", with no action controller and no parent.
   */
  public WikiHelpWrapper_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WikiHelpWrapper", templateParameters);
  }

  public WikiHelpWrapper_RootHtmlTemplateComponent() {
    super(null, null, "WikiHelpWrapper");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h5><a class=\"floatRight\" href=\"");
    // The page path is joined to the help base URL before escaping, so the whole href value is
    // HTML-escaped as one string.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Wiki+Markup"));
    builderContext.append("\">Online documentation</a></h5>");
    builderContext.appendNewLine();
    {
      // A new parameter map is built on each render, so the child always gets whatever getInstance
      // returns at that moment.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("processor", CharismaWikiProcessor.getInstance());
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "WikiHelp";
        // A child left from an earlier build keeps its identity and only has its parameters
        // replaced; a new child is made only when none is found.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new WikiHelp_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built with no controller, parent or name.
        childTemplateComponent = new WikiHelp_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("WikiHelp");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      // The current component is read again here; when it is null, the child is rendered but not
      // attached to any parent.
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // Mirrors the child setup in renderTemplate. Here registration happens inside the
      // current-component branch, the standalone child uses the one-argument constructor, and no
      // ref name is set.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("processor", CharismaWikiProcessor.getInstance());
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "WikiHelp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WikiHelp_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The standalone child gets the default "WikiHelp" template name from its one-argument
        // constructor.
        childTemplateComponent = new WikiHelp_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    // When an action controller is set, the template parameters start as an empty map, because
    // this template reads no root parameters of its own. Otherwise the base class decides them.
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
