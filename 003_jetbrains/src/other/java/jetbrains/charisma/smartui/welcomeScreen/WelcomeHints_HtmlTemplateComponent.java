/*
 * Builds a fixed hints panel: nested div, table and tbody markup around four child template
 * components, written in the order Hint1, Hint4, Hint2, Hint3. renderTemplate writes the markup
 * and, for each child, reuses the component kept under that name from the previous build or
 * creates a new one, registers it with the current component and builds it in place.
 * doBuildComponentTree repeats the same child lookup without writing markup, so both methods must
 * use the same child names in the same order. No child gets any parameters, and nothing is bound
 * on populate.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class WelcomeHints_HtmlTemplateComponent extends TemplateComponent {


  /**
   * Child form: attached to a parent under the given name, with no action controller.
   */
  public WelcomeHints_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);


  }

  /**
   * Child form without a parameter map.
   */
  public WelcomeHints_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);


  }

  /**
   * Root form: driven by an action controller and with no parent.
   */
  public WelcomeHints_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);


  }

  public WelcomeHints_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);


  }

  /**
   * Detached form using the default template name "WelcomeHints".
   */
  public WelcomeHints_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "WelcomeHints", templateParameters);


  }

  /**
   * Detached form with the default name and no parameters; getTemplateComponent uses it when the
   * builder context has no current component.
   */
  public WelcomeHints_HtmlTemplateComponent() {
    super(null, null, "WelcomeHints");


  }

  /**
   * Chooses the executor kind by assigning the inherited executor field.
   */
  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // Each opening tag follows the same sequence: indent, tag text, newline, then increaseIndent.
    // The closing sequence at the end must undo all four increases, or later output stays
    // indented.
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" class=\"jt-panel hints\"");



    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {

      // A fresh empty map is made for each child, so Hint1 gets no parameters, and a reused Hint1
      // has its previous map replaced by this empty one.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();



      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // With a current component, the child kept from the previous build under "Hint1" is looked
      // up so its state carries over to this render. A new child is made only when none is found.
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint1";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Hint1_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is made through its no-argument constructor, so it
        // has no parent and takes its own default name. Its parameters are then set separately.
        childTemplateComponent = new Hint1_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set on every path, including the detached one, so the child can be
      // addressed as "Hint1" either way.
      childTemplateComponent.setRefName("Hint1");
      // Registration is keyed by getTemplateName, which is "Hint1" for a reused or newly parented
      // child. A detached child is not registered because there is no current component to hold
      // it.
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // The child writes its output into this same builderContext, at the indent level inside
      // tbody.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {

      // Same reuse-or-create steps as the Hint1 block, for "Hint4". This block comes second, so
      // Hint4's rows come before Hint2 and Hint3.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();



      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint4";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Hint4_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Hint4_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("Hint4");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {

      // Same steps for "Hint2", written third.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();



      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint2";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Hint2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Hint2_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("Hint2");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {

      // Same steps for "Hint3", written last.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();



      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint3";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Hint3_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Hint3_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("Hint3");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // Each closing tag decreases the indent before appendIndent, so it lines up with its opening
    // tag. The four levels close in reverse order: tbody, table, inner div, outer div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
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
   * Rebuilds the child tree without writing markup, visiting the same four children in the same
   * order as renderTemplate. This method differs in three ways: it registers each child with the
   * current component inside the parented branch, it uses the map constructor for detached
   * children, and it sets no ref name.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint1";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // This tests for a reused child first, the reverse of renderTemplate, but either way the
        // child ends up with the new empty parameter map.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Hint1_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The detached child takes its empty map through the constructor, so no separate
        // setTemplateParameters call is needed.
        childTemplateComponent = new Hint1_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so that its own children are also built or reused.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      // Same steps as the Hint1 block, for "Hint4".
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint4";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Hint4_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Hint4_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      // Same steps for "Hint2".
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint2";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Hint2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Hint2_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      // Same steps for "Hint3".
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "Hint3";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Hint3_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Hint3_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Left empty: no values are bound from rootMap or populateParameters for this component.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }



  /**
   * Reuse-or-create for this component itself. A reused component is found by templateName. A new
   * one under a parent gets that name, and one made with no current component gets the default
   * name "WelcomeHints". The result is not added to the current component here.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WelcomeHints_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WelcomeHints_HtmlTemplateComponent();
    }
    // Parameters are set on every path, so a reused component takes the caller's new map.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
