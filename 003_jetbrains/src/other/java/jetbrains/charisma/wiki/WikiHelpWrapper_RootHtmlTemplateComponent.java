/*
 * Renders the "WikiHelpWrapper" page body by nesting one wiki help child component. Both
 * renderTemplate and doBuildComponentTree look up the child under the name "WikiHelp", reusing the
 * child the context already holds or creating a new one. Either way they pass the shared wiki
 * processor as its "processor" parameter, register the child with the current parent component,
 * and build it. Rendering writes an indent before the child and a new line after it. The static
 * getTemplateComponent reuses or creates a wrapper in the same way for a caller that embeds it.
 */
package jetbrains.charisma.wiki;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.wiki.processor.runtime.WikiHelp_HtmlTemplateComponent;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors differ only in which of action controller, parent, name and parameters they
 * pass on. The name defaults to "WikiHelpWrapper" when it is not given.
 */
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

  public WikiHelpWrapper_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WikiHelpWrapper", templateParameters);
  }

  public WikiHelpWrapper_RootHtmlTemplateComponent() {
    super(null, null, "WikiHelpWrapper");
  }

  @Override
  public void createExecutor() {
    // Each instance gets a per-request transaction executor, presumably so that data reads during
    // rendering happen inside a transaction.
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent;
    String childTemplateName;
    // The parameters are rebuilt on every render, so a reused child always receives the current
    // processor.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("processor", CharismaWikiProcessor.getInstance());
    {
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "WikiHelp";
        {
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new WikiHelp_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        }
      } else {
        // With no enclosing component, a standalone child is built and then given its parameters
        // separately.
        childTemplateComponent = new WikiHelp_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("WikiHelp");
      {
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent;
    String childTemplateName;
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("processor", CharismaWikiProcessor.getInstance());
    {
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "WikiHelp";
        {
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new WikiHelp_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only when a parent exists. A standalone child is built without
          // being attached.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      } else {
        childTemplateComponent = new WikiHelp_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Reuses the child stored under templateName when a current component exists, and otherwise
   * creates a new wrapper. The given parameters are applied on both paths, overwriting those of a
   * reused component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WikiHelpWrapper_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WikiHelpWrapper_RootHtmlTemplateComponent();
    }
    // Applied after lookup so that a reused component also gets the caller's parameters.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
