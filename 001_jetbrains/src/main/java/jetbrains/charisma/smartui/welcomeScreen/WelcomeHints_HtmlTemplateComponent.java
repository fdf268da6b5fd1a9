/*
 * Renders a welcome-screen hints panel as HTML and builds the matching component tree.
 * renderTemplate writes a nested div and table shell, then builds four child components in a fixed
 * order: HintOverview, HintSearch, HintCommand and HintEdit. It closes with a final row that holds
 * an external demos link and a localized label. doBuildComponentTree creates the same four
 * children in the same order but writes no markup. In both passes, when a current component
 * exists, a child left over from an earlier build is reused by name and only its parameters are
 * replaced.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds no fields of its own, so every render depends only on the builder context and the base
 * class state.
 */
public class WelcomeHints_HtmlTemplateComponent extends TemplateComponent  {
  
  /**
   * Attaches to a parent under the given name, with no action controller of its own.
   */
  public WelcomeHints_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public WelcomeHints_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  /**
   * Takes an action controller and no parent, so the instance becomes the root of its own
   * component tree.
   */
  public WelcomeHints_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public WelcomeHints_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * Root instance with the fixed template name "WelcomeHints" and the caller's parameters.
   */
  public WelcomeHints_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "WelcomeHints", templateParameters);
  }
  
  public WelcomeHints_HtmlTemplateComponent() {
    super(null, null, "WelcomeHints");
  }
  
  /**
   * Output is written as text into builderContext. Each increaseIndent below is later undone by a
   * matching decreaseIndent, so nested tags line up and the indent level ends where it started.
   */
  @Override
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // Opens the outer panel, the content div, the table and the tbody, raising the indent once per
    // level.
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
      // Each child gets a new, empty parameter map, so none of the hint children receives any
      // parameters from this template.
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintOverview";
        // Reusing the old child of the same name keeps that component's state across rebuilds;
        // only its parameter map is swapped for the new empty one.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new HintOverview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is a standalone instance with no controller,
        // parent or name, and it is not registered anywhere.
        childTemplateComponent = new HintOverview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set in both branches, so the child is always tagged "HintOverview" even
      // when its template name is null.
      childTemplateComponent.setRefName("HintOverview");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      // The child is registered under its template name, so a later build can find it again
      // through getOldChildTemplateComponent.
      if (currentTemplateComponent_1 != null) {currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);}
      // Builds the child into the same context, so its markup lands inside the tbody at this point
      // and fixes the row order.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintSearch";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new HintSearch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new HintSearch_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("HintSearch");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);}
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintCommand";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new HintCommand_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new HintCommand_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("HintCommand");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);}
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintEdit";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new HintEdit_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new HintEdit_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("HintEdit");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);}
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The closing row holds one cell spanning both table columns, under the four hint children.
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"all-demos\"");
    builderContext.append(" colspan=\"2\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" target=\"_blank\" href=\"");
    // The link target is HTML-escaped before it goes into the href attribute and opens in a new
    // browser tab.
    builderContext.append(HtmlStringUtil.html("http://tv.vendor.example/channel/tracker"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The bold label text comes from the localizer bean, which writes the message for its key
    // straight into builderContext instead of returning a string.
    builderContext.append("<span class=\"bold\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WelcomeHints.All_YouTrack_demos", builderContext);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Seven indent levels were opened (four for the panel shell and three for the row, cell and
    // link), and the seven decreases from here on close them in reverse order.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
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
   * Builds the child component tree without writing markup. Unlike renderTemplate, it always
   * registers the child when a current component exists and sets no ref name. With no current
   * component it uses the single-argument constructor, so the child takes its default template
   * name.
   */
  @Override
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintOverview";
        // The null check is inverted relative to renderTemplate, but the outcome is the same:
        // reuse and re-parameterize the old child, or create a new one under the current
        // component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HintOverview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created as a root with its own default name and
        // is not attached to any parent.
        childTemplateComponent = new HintOverview_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child so that its own subtree is built before the next sibling.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintSearch";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HintSearch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new HintSearch_HtmlTemplateComponent(childTemplateParameters);
      }
      // The remaining blocks repeat the pattern for the search, command and edit children, in the
      // same order as in renderTemplate.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintCommand";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HintCommand_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new HintCommand_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintEdit";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HintEdit_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new HintEdit_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
