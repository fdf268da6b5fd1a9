/*
 * Renders the main mobile issue page: an outer page div with a themed content container that holds
 * an issue-content child, followed by a footer child. Both children are resolved the same way. An
 * existing child of the same name is reused with fresh parameters, otherwise a new one is created
 * under the current component; the child is then registered and built. renderTemplate does this
 * while writing HTML and doBuildComponentTree does it without output, and both use the names "c"
 * and "MobileIssueFooter". The content child receives the "issue" and "project" template
 * parameters, the footer only "issue".
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Constructors forward to TemplateComponent. Those without a template name use "MobileMain", and
 * those without a controller or parent pass null for it.
 */
public class MobileMain_HtmlTemplateComponent extends TemplateComponent {

  public MobileMain_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileMain_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileMain_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileMain_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileMain_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "MobileMain", templateParameters);
  }

  public MobileMain_HtmlTemplateComponent() {
    super(null, null, "MobileMain");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // The element id is derived from the labelled input name "main" and recorded as the refresh
      // element id before anything is written. If tryRenderHidden returns true, the method returns
      // at once and no page markup is produced.
      String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main")});
      this.setRefreshElementId(id);
      if (this.tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    // cn and id both derive from the same "main" label that the refresh id above uses.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

  {
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main")})));
    builderContext.append("\"");
  }

    builderContext.append(" class=\"m-page-main\"");

  {
    // The page theme comes from MobileUtil.getTheme(), not the header theme that the footer uses.
    String dynamic_get2 = MobileUtil.getTheme();
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(dynamic_get2));
    builderContext.append("\"");
  }

    builderContext.append(" data-url=\"#\"");

    builderContext.append(" data-role=\"page\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Indentation rises once after the page div and once after the container div; each rise is
    // undone before the matching closing tag.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" class=\"m-container\"");

    builderContext.append(" data-role=\"content\"");

    builderContext.append(" role=\"main\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    {
      // A fresh parameter map is built on every render, copying the "issue" and "project" entries
      // from this component's own parameters. The values are cast to Entity, so any other type
      // under those keys throws ClassCastException.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      TemplateComponent childTemplateComponent = null;
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent != null) {
          String childTemplateName = "c";
          // Reuse step: a child already stored under "c" is kept and only its parameters are
          // replaced, so the same object carries over between renders. Otherwise a new content
          // component is created with this component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MobileIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is created with no controller, parent or name
          // and is not registered below; setRefName still labels it "c".
          childTemplateComponent = new MobileIssueContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("c");
        {
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registration is keyed by the child's template name, which for a newly created child
            // is "c", the same name the lookup above uses.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        // The child's markup is written at this point, so it lands inside the container div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    {
      // The footer is resolved the same way under the name "MobileIssueFooter" but receives only
      // the "issue" entity, which its desktop link needs. It is built after the container closes,
      // still inside the page div.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent childTemplateComponent = null;
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent != null) {
          String childTemplateName = "MobileIssueFooter";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("MobileIssueFooter");
        {
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Undoes the indentation raised after the page div, then closes that div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two-child tree as renderTemplate without writing HTML, using the same names,
   * parameters and reuse rule; buildComponentTree then descends into each child. With no current
   * component it uses the parameter-only constructors, so the footer then carries its default name
   * "MobileIssueFooter".
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent != null) {
      String childTemplateName = "c";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new MobileIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The child is registered directly on currentTemplateComponent, which is non-null in this
      // branch.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new MobileIssueContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    // The footer pass repeats the steps above with only the "issue" parameter and the name
    // "MobileIssueFooter".
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent childTemplateComponent1;
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent1 != null) {
      String childTemplateName = "MobileIssueFooter";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new MobileIssueFooter_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

}
