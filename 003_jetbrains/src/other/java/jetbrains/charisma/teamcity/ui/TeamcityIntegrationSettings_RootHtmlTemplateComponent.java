/*
 * Renders the TeamCity integration settings panel as HTML. It also binds the panel's enable
 * checkbox to the "enabled" flag of the global TeamCity server settings entity. onEnter stores
 * that entity under the template variable "tss", and renderTemplate and doBuildComponentTree read
 * the flag from it to decide whether to add the "ts" servers child and the "ml" build-type mapping
 * child. The checkbox reads and writes the entity returned by
 * TeamcityServerSettingsImpl.getGlobal() directly. A click on the checkbox asks for a refresh of
 * this component, so its markup is rebuilt through the same conditional path.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.teamcity.persistence.TeamcityServerSettingsImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the root template "TeamcityIntegrationSettings". The constructors differ
 * only in which of action controller, parent component, template name and parameters they pass on,
 * with null filling the rest.
 */
public class TeamcityIntegrationSettings_RootHtmlTemplateComponent extends TemplateComponent {
  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors use the fixed template name "TeamcityIntegrationSettings" with neither
   * a controller nor a parent; the no-argument form below does the same without passing
   * parameters.
   */
  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityIntegrationSettings", templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent() {
    super(null, null, "TeamcityIntegrationSettings");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is keyed by the click event name of the "enableTeamcityIntegration" widget, the
    // checkbox rendered below. It adds HtmlTemplate.refresh of this component as a command
    // response; renderTemplate records the panel div's id as this component's refresh element id.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("enableTeamcityIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(TeamcityIntegrationSettings_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityIntegrationSettings_RootHtmlTemplateComponent.this));
      }
    }));
  }


  @Override
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // renderTemplate and doBuildComponentTree both read "tss" back to test its "enabled" flag, so
    // they rely on this variable having been set.
    this.getTemplateVariables().put("tss", TeamcityServerSettingsImpl.getGlobal());
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The panel id is derived from the labeled input name "teamcityIntegrationPanel". If
    // tryRenderHidden returns true for it, the method stops here and none of the markup below is
    // appended.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("teamcityIntegrationPanel")});
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }



    // Each element is written piecewise: an indent, the tag and its attributes, then a newline,
    // with increaseIndent and decreaseIndent kept in matching pairs so the nesting stays aligned.
    // The cn attribute carries the component's ref path for the element, and the id goes through
    // checkId and HTML escaping.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("teamcityIntegrationPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("teamcityIntegrationPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">TeamCity Integration</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"iNote\"");
        builderContext.append(" style=\"margin-top: 0\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<p>TeamCity 5.0+ supported.</p>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<p>TeamCity integration gets two things done:\n</p>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<ol style=\"padding-left: 30px;list-style-type: decimal\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<li>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              builderContext.appendIndent();
              // The &#39; entities are literal apostrophes in the static help text.
              builderContext.append("Whenever an issue has been closed after last known successful build but before a new successful build, TeamCity integration fills the issue&#39;s &#39;fixed in build&#39; attribute with the number of the new successful build once it has been assembled.\n");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<li>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("If an issue ID is referenced in a TeamCity change commit, TeamCity integration adds a link from the issue to corresponding version control changes. These changes are shown under the &#39;TeamCity Changes&#39; tab in the full issue view.\n");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</ol>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The application name comes from the "centralManager" bean and is HTML-escaped before
          // insertion. The "Read more" link is YouTrackInit.helpBaseUrl with the page name
          // "TeamCity+Integration+Guide" appended, also escaped.
          builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
          builderContext.append(" pulls fresh data from TeamCity every minute. <a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "TeamCity+Integration+Guide"));
          builderContext.append("\">Read more &raquo;</a>");
          builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The heading holds the enable label and checkbox. The label's for attribute is built from
        // the same labeled input name "enableTeamcityIntegration" that yields the checkbox id.
        builderContext.append("<h2 class=\"jt-fieldset-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableTeamcityIntegrationLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTeamcityIntegrationLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTeamcityIntegration")}));
            builderContext.append("\">Enable TeamCity Integration</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The input's name is the parameter string for "enableTeamcityIntegration". The same
            // string is passed to registerInputValue below, which ties the submitted field to the
            // bound value created there.
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTeamcityIntegration"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableTeamcityIntegration"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTeamcityIntegration"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"checkbox\"");
            // The bound value starts from the entity's current "enabled" flag, with null as the
            // default. Whatever registerInputValue returns goes through InputUtil.toBoolean, and a
            // true result adds checked="checked". When the binding is populated, the submitted
            // parameter is read as a boolean and written to "enabled" on a freshly fetched global
            // settings entity. A field binding for that entity id and field name is then added to
            // the bound value.
            if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(TeamcityServerSettingsImpl.getGlobal(), "enabled", Boolean.class, (Boolean) null), new ValuePopulator() {
              public void populate(final BoundValue boundValue, ITemplateComponentProvider inputProvider) {
                final BoundValue<Boolean> typedBoundValue = ((BoundValue<Boolean>) boundValue);
                PrimitiveAssociationSemantics.set(TeamcityServerSettingsImpl.getGlobal(), "enabled", typedBoundValue.<Boolean>getParameterValue(((Class<Boolean>) (Class<?>) boolean.class)), Boolean.class);
                typedBoundValue.addFieldBinding(EntityFieldHandler.create(TeamcityServerSettingsImpl.getGlobal().getId(), "enabled"));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTeamcityIntegration")), false))) {
              builderContext.append(" checked=\"checked\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h2>");
        builderContext.appendNewLine();
        // The Boolean result is unboxed for the if, so the flag must be non-null here. When it is
        // false, neither child section is rendered, and the panel ends after the heading.
        if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tss"), "enabled", Boolean.class, (Boolean) null)) {
          // A child named "ts" kept from the previous build is reused and given a fresh empty
          // parameter map; otherwise a new servers component is created under the current
          // component. Without a current component, a detached instance is made instead. The child
          // then gets its ref name, is registered with the current component, and is built into
          // the same builderContext.
          Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "ts";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new TeamcityServers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new TeamcityServers_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("ts");
  
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          // The "ml" build-type mapping list goes through the same reuse-or-create steps as "ts".
          // It is built after it, so its markup follows the servers section inside the panel
          // content.
          Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent2 != null) {
            String childTemplateName = "ml";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent();
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
          childTemplateComponent1.setRefName("ml");
  
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        }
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
   * Mirrors the conditional child setup of renderTemplate, but calls buildComponentTree, so the
   * "ts" and "ml" children are created or reused without emitting HTML. Unlike the render path,
   * registration with the parent happens only when a current component exists, no ref names are
   * set, and the detached fallback passes the parameter map to the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tss"), "enabled", Boolean.class, (Boolean) null)) {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ts";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new TeamcityServers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new TeamcityServers_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "ml";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // A component created for an action controller starts from a new empty parameter map; all
    // others take the superclass defaults.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<String, Object>();
      return rootMap ;
    }
    return super.initTemplateParameters();
  }

  /**
   * Within a current component, a child of the given template name kept from the previous build is
   * reused, or a new one is created with that parent. Without a current component, a default-named
   * instance is created. In every case the given parameters replace the component's parameters
   * before it is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
       templateComponent = new TeamcityIntegrationSettings_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new TeamcityIntegrationSettings_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
