/*
 * Renders a printable issue page as nested div panels with two child template components: a
 * subcontent component in a west column and a content component in a center column. Both children
 * receive the same "issue" entity from this component's template parameters. A child is reused
 * when the builder context still holds an old child under the same reference name; otherwise a new
 * one is created. doBuildComponentTree sets up the same two children in the same order but emits
 * no markup. When an action controller drives the component, the "issue" parameter is converted
 * from the action's string value into an Entity.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssue_RootHtmlTemplateComponent extends TemplateComponent {


  public PrintIssue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two parentless constructors fix the template name to "PrintIssue" and leave both the
   * action controller and the parent null, so initTemplateParameters takes its superclass branch.
   */
  public PrintIssue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssue", templateParameters);
  }


  public PrintIssue_RootHtmlTemplateComponent() {
    super(null, null, "PrintIssue");
  }

  /**
   * Replaces the inherited executor with a per-request transaction executor.
   */
  public void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }


  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, with this component's full labeled input name
    // for "printIssue" passed as the argument. The same id is registered as the refresh element id
    // before any output is written.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssue")});
    setRefreshElementId(id);

    // When hidden rendering handles the component, neither the panel markup nor either child is
    // emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for "printIssue", written unescaped
    // between the quotes.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssue"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
    builderContext.append(" id=\"");
    // The id attribute value is HTML-escaped, unlike the cn value above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel default-layout fsi-layout\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
            
    // The structure is outer panel, then wrapper, then the west and center columns. Each
    // increaseIndent is paired with a decreaseIndent before the matching closing tag, so the
    // emitted indentation returns to its starting level.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
            
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

            
    builderContext.appendIndent();
    // Each child gets its own parameter map. The "issue" value is cast to Entity, so a non-Entity
    // value throws ClassCastException, while a missing one passes through as null.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    // With a current component, an old child stored under "is" is reused with fresh parameters.
    // Otherwise a new child is attached to the current component.
    if (parentComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent("is");
      if (templateComponent == null) {
        templateComponent = new PrintIssueSubcontent_HtmlTemplateComponent(parentComponent, "is", childTemplateParameters);
      } else {
        templateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, an unparented child is created and its parameters are set
      // afterwards.
      templateComponent = new PrintIssueSubcontent_HtmlTemplateComponent();
      templateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set in every branch, so it always matches the "is" key used for the lookup
    // on the next build.
    templateComponent.setRefName("is");

    TemplateComponent addParentComponent = builderContext.getCurrentTemplateComponent();
    if (addParentComponent != null) {
      // The child is registered under its template name, not its ref name.
      addParentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    // The child writes into the same builder context, so its markup lands inside the open west
    // div.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
            
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
            
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

            
    builderContext.appendIndent();
    // The center column repeats the west column's pattern, keyed by "PrintIssueContent" for both
    // lookup and ref name.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent parentComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent1;
    if (parentComponent1 != null) {
      templateComponent1 = builderContext.getOldChildTemplateComponent("PrintIssueContent");
      if (templateComponent1 == null) {
        templateComponent1 = new PrintIssueContent_HtmlTemplateComponent(parentComponent1, "PrintIssueContent", childTemplateParameters1);
      } else {
        templateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      templateComponent1 = new PrintIssueContent_HtmlTemplateComponent();
      templateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    templateComponent1.setRefName("PrintIssueContent");

    TemplateComponent addParentComponent1 = builderContext.getCurrentTemplateComponent();
    if (addParentComponent1 != null) {
      addParentComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    }
    TemplateComponent.buildTemplateComponent(templateComponent1, builderContext);
    
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
            
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
            
    // Two decreaseIndent calls unwind first the wrapper and then the outer panel, matching the two
    // opening increaseIndent calls.
    builderContext.decreaseIndent();            
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
            
    builderContext.decreaseIndent();            
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
            
  }

  /**
   * This method mirrors renderTemplate's child setup without markup. It differs in three ways: a
   * parentless child receives its parameter map through the constructor, registration goes to
   * parentComponent directly, and no ref name is set.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent("is");
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        templateComponent = new PrintIssueSubcontent_HtmlTemplateComponent(parentComponent, "is", childTemplateParameters);
      }
      parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new PrintIssueSubcontent_HtmlTemplateComponent(childTemplateParameters);
    }
    // The children are visited in the same order as in renderTemplate, west then center.
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent parentComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent1;
    if (parentComponent1 != null) {
      templateComponent1 = builderContext.getOldChildTemplateComponent("PrintIssueContent");
      if (templateComponent1 != null) {
        templateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        templateComponent1 = new PrintIssueContent_HtmlTemplateComponent(parentComponent1, "PrintIssueContent", childTemplateParameters1);
      }
      parentComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    } else {
      templateComponent1 = new PrintIssueContent_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(templateComponent1, builderContext);
  }

  /**
   * No bindings are populated for this component.
   */
  protected void doPopulateBindings(Map<String,Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Only an action-driven component builds its own parameters. The action's "issue" string is
   * converted by the "typeConvertManager" bean, using Entity's class name as the target type, and
   * the resulting map holds just that one entry. Without an action controller, the superclass
   * decides.
   */
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      MapSequence.fromMap(rootMap).put("issue", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("issue"), Entity.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * This factory reuses an old child found under templateName, or creates a new one: parented when
   * a current component exists, unparented otherwise. In every case the given parameters overwrite
   * the component's parameters. Unlike the inline setups above, it sets no ref name and registers
   * no child.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();

    TemplateComponent templateComponent;

    if (parentComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new PrintIssue_RootHtmlTemplateComponent(parentComponent, templateName);
      }
    } else {
      templateComponent = new PrintIssue_RootHtmlTemplateComponent();
    }


    templateComponent.setTemplateParameters(templateParameters);

    return templateComponent;
  }    
}
