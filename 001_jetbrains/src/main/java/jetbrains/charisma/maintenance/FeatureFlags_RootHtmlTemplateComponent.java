/*
 * Renders an admin panel that lists every feature flag from the featureFlagProvider bean as rows
 * of a table, one FeatureFlagLine child component per flag, sorted ascending by displayed name.
 * renderTemplate writes the wrapping HTML and builds each child inline, while doBuildComponentTree
 * builds the same children without writing output. Both name each child from "line" plus
 * getLineId, so a child left from an earlier build is found by that name and reused with fresh
 * parameters. Access requires the current user to hold ADMIN_APP, and fillLayoutParameters gives
 * the enclosing layout a localized title.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.FeatureFlag;
import jetbrains.charisma.main.FeatureFlagProvider;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FeatureFlags_RootHtmlTemplateComponent extends TemplateComponent {

  public FeatureFlags_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureFlags_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureFlags_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureFlags_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Fixes the template name to "FeatureFlags" and leaves both the action controller and the parent
   * unset.
   */
  public FeatureFlags_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureFlags", templateParameters);
  }

  public FeatureFlags_RootHtmlTemplateComponent() {
    super(null, null, "FeatureFlags");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title message takes the builder context and the HTML-escaped application name as its
    // arguments, and is stored under the "title" key of the layout's parameter map.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FeatureFlagPanel.Feature_Configuration_|_{0}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // The resident user is loaded as a persistent User and asked whether it holds ADMIN_APP, with
    // the resident also passed as the second argument to hasPermission.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id comes from the "id" parameter keyed by this component's labeled input name for
    // featureFlagPanel, and is registered with setRefreshElementId before any output is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("featureFlagPanel")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the panel markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of featureFlagPanel, while the id written next goes
    // through checkId and HTML escaping.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("featureFlagPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("featureFlagPanel")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureFlagPanel.Feature_Configuration", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Flags are sorted ascending by getDisplayedName, and doBuildComponentTree uses the same sort,
    // so both passes visit the children in one order.
    for (FeatureFlag key : Sequence.fromIterable(((FeatureFlagProvider)ServiceLocator.getBean("featureFlagProvider")).getFlags()).sort(new ISelector<FeatureFlag, Comparable<?>>() {
      public Comparable<?> select(FeatureFlag it) {
        return it.getDisplayedName();
      }
    }, true)) {
      builderContext.appendIndent();
      // Each flag gets its own new parameter map holding the flag under "flag", so reused children
      // never share a map.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("flag", key);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        // The child name is the "line" parameter for this flag's line id; a child stored under
        // that name by a previous build is reused with the new parameters, otherwise a new line
        // component is created under the current component.
        String childTemplateName = ParameterUtil.getParameterString("line", new Object[]{((FeatureFlags_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLineId(key)});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FeatureFlagLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component there is nothing to look up or attach to, so a detached line
        // component is made.
        childTemplateComponent = new FeatureFlagLine_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("line");
      // The ref name "line" and the line id as call parameter identify this row; the child is then
      // registered on the current component under its template name before it is built into the
      // output.
      childTemplateComponent.setCallParam(((FeatureFlags_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLineId(key));
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // These three decreaseIndent calls undo the three increaseIndent calls made before the loop,
    // as the table, content div and panel div are closed.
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

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same children as renderTemplate, in the same order and with the same names, but
    // calls only buildComponentTree and writes no markup.
    for (FeatureFlag key : Sequence.fromIterable(((FeatureFlagProvider)ServiceLocator.getBean("featureFlagProvider")).getFlags()).sort(new ISelector<FeatureFlag, Comparable<?>>() {
      public Comparable<?> select(FeatureFlag it) {
        return it.getDisplayedName();
      }
    }, true)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("flag", key);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("line", new Object[]{((FeatureFlags_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLineId(key)});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FeatureFlagLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here the child is registered directly on the non-null current component, and the
        // detached case below uses the parameters-only constructor.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FeatureFlagLine_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Keeps only the characters of flag.toString() that Character.isLetterOrDigit accepts; for
   * example "ui.new-search_2" becomes "uinewsearch2". Flags whose strings differ only in other
   * characters get the same id, and so the same child name.
   */
  public String getLineId(FeatureFlag flag) {
    StringBuilder builder = new StringBuilder();
    String text = flag.toString();
    for (int i = 0; i < text.length(); i++) {
      if (Character.isLetterOrDigit(text.charAt(i))) {
        builder.append(text.charAt(i));
      }
    }
    return builder.toString();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When an action controller is attached, the component starts from a new empty map and does
    // not use the superclass's parameters.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
