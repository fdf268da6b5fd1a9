/*
 * Renders the JIRA integration panel as a single div whose element id is derived from the
 * "jiraIntegrationContent" label. While the "isImporting" parameter is false, the panel shows
 * plugin download links and a JiraServerSettings child. Then, only if the settings held in the
 * "jis" template variable report an empty error message, it adds either a JiraImportStatus child
 * (importing) or a JiraImportProject child (not importing). onEnter defaults "isImporting" to
 * false before the boolean casts read it. doBuildComponentTree repeats the same branch conditions,
 * so the tree it registers matches the children that renderTemplate builds. Existing child
 * components are reused by template name before new ones are created.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class JiraIntegrationContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in whether an action controller, a parent, or parameters are
   * supplied; missing ones are passed on as null.
   */
  public JiraIntegrationContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors taking no name fall back to the template name "JiraIntegrationContent".
   */
  public JiraIntegrationContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraIntegrationContent", templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent() {
    super(null, null, "JiraIntegrationContent");
  }

  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The settings instance is stored as "jis"; renderTemplate and doBuildComponentTree read it
    // back and cast it to Entity.
    getTemplateVariables().put("jis", JiraIntegrationSettingsImpl.getInstance());
  }

  @Override
  protected void onEnter() {
    // A missing key and an explicit null are both replaced with false, so the (Boolean) unboxing
    // casts in renderTemplate and doBuildComponentTree cannot throw a NullPointerException.
    if (getTemplateParameters().get("isImporting") == null) {
      this.getTemplateParameters().put("isImporting", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter is resolved using the labeled input name, and it becomes the refresh
    // target, so a partial refresh replaces this whole div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegrationContent")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for "jiraIntegrationContent".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraIntegrationContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the id and then HTML-escapes it before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegrationContent"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The setup instructions and server settings appear only when no import is running.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting"))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("JIRA integration requires ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The application name is fetched from the "centralManager" bean and HTML-escaped each time
      // it appears in the note.
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" plugin to be installed in your JIRA server.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" <a");
      builderContext.append(" href=\"");
      // Each download link points to a jar on the classpath turned into a URI and escaped. There
      // are three jars, covering JIRA 3.8, 3.10 to 3.13, and 4.0 and above.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-3.8-3.jar", false)));
      builderContext.append("\">plugin for JIRA 3.8</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" <a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-3.10-4.jar", false)));
      builderContext.append("\">plugin for JIRA 3.10 - 3.13</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append(" <a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-4.0.jar", false)));
      builderContext.append("\">plugin for JIRA 4.0 and above</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<b>All plugins </b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" should be installed under WEB-INF\\lib of your JIRA installation.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<b>Please ensure</b> that Remote API calls are allowed to your JIRA server. ");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The help link is built from YouTrackInit.helpBaseUrl with a fixed FAQ anchor appended.
      builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "FAQ#FAQ-CanIimportissuesfromJIRAtoYouTrack%3F"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Read more ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("&raquo;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      // template call
      Map<String, Object> _parameters = new StringHashMap<>();

      TemplateComponent _component = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childComponent;
      if (_component != null) {
        String templateName = "JiraServerSettings";
        // A child already created under this template name is reused with the new parameters; a
        // new child is created only when none exists.
        _childComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (_childComponent == null) {
          _childComponent = new JiraServerSettings_HtmlTemplateComponent(_component, templateName, _parameters);
        } else {
          _childComponent.setTemplateParameters(_parameters);
        }
      } else {
        // With no current component, the child is built standalone with no parent.
        _childComponent = new JiraServerSettings_HtmlTemplateComponent();
        _childComponent.setTemplateParameters(_parameters);
      }
      _childComponent.setRefName("JiraServerSettings");
      TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
      if (_parent != null) {
        // The child is registered with the current component under its template name, so later
        // lookups by that name find it.
        _parent.addChildTemplateComponent(_childComponent.getTemplateName(), _childComponent);
      }
      // buildTemplateComponent writes the child's markup into the same builder context, at this
      // point inside the outer div.
      TemplateComponent.buildTemplateComponent(_childComponent, builderContext);
    }

    // StringUtils.isEmpty treats both null and "" as empty, so the import section appears only
    // when errorMessage returns one of those for the "jis" entity.
    if (StringUtils.isEmpty(((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "JiraIntegrationSettings")).errorMessage((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis")))) {
      // If isImporting is true, the import status is shown; if false, the project import form is
      // shown instead.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting"))) {
        builderContext.appendIndent();

        // template call
        Map<String, Object> _parameters = new StringHashMap<>();

        TemplateComponent _component = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childComponent;
        if (_component != null) {
          String templateName = "JiraImportStatus";
          _childComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (_childComponent == null) {
            _childComponent = new JiraImportStatus_HtmlTemplateComponent(_component, templateName, _parameters);
          } else {
            _childComponent.setTemplateParameters(_parameters);
          }
        } else {
          _childComponent = new JiraImportStatus_HtmlTemplateComponent();
          _childComponent.setTemplateParameters(_parameters);
        }
        _childComponent.setRefName("JiraImportStatus");
        TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
        if (_parent != null) {
          _parent.addChildTemplateComponent(_childComponent.getTemplateName(), _childComponent);
        }
        TemplateComponent.buildTemplateComponent(_childComponent, builderContext);
        // Unlike the server-settings call, the import children are preceded by an indent and
        // followed by a newline.
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();

        // template call
        Map<String, Object> _parameters = new StringHashMap<>();

        TemplateComponent _component = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childComponent;
        if (_component != null) {
          String templateName = "JiraImportProject";
          _childComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (_childComponent == null) {
            _childComponent = new JiraImportProject_HtmlTemplateComponent(_component, templateName, _parameters);
          } else {
            _childComponent.setTemplateParameters(_parameters);
          }
        } else {
          _childComponent = new JiraImportProject_HtmlTemplateComponent();
          _childComponent.setTemplateParameters(_parameters);
        }
        _childComponent.setRefName("JiraImportProject");
        TemplateComponent _parent = builderContext.getCurrentTemplateComponent();
        if (_parent != null) {
          _parent.addChildTemplateComponent(_childComponent.getTemplateName(), _childComponent);
        }
        TemplateComponent.buildTemplateComponent(_childComponent, builderContext);
        builderContext.appendNewLine();
      }
    }
    // The indent is decreased before the closing tag so it lines up with the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same conditions as renderTemplate decide which children are registered, but no markup is
    // written here. If the two methods drift apart, the tree and the output would disagree.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting"))) {
      // template call
      Map<String, Object> _parameters = new StringHashMap<>();

      TemplateComponent _old = builderContext.getCurrentTemplateComponent();
      TemplateComponent _templateComponent;
      if (_old != null) {
        String templateName = "JiraServerSettings";
        _templateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (_templateComponent != null) {
          // A reused child only has its parameters replaced, and then it is registered again under
          // its name.
          _templateComponent.setTemplateParameters(_parameters);
        } else {
          _templateComponent = new JiraServerSettings_HtmlTemplateComponent(_old, templateName, _parameters);
        }
        // Unlike renderTemplate, no ref name is set here; only the parent link is established.
        _old.addChildTemplateComponent(_templateComponent.getTemplateName(), _templateComponent);
      } else {
        // Without a current component, the child is created with its default name and the
        // parameters, and it is not attached to any parent.
        _templateComponent = new JiraServerSettings_HtmlTemplateComponent(_parameters);
      }
      TemplateComponent.buildComponentTree(_templateComponent, builderContext);
    }

    // The settings lookup and the errorMessage call are repeated here, so they run once for the
    // tree build and again for rendering.
    if (StringUtils.isEmpty(((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis"), "JiraIntegrationSettings")).errorMessage((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("jis")))) {
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting"))) {
        // template call
        Map<String, Object> _parameters = new StringHashMap<>();

        TemplateComponent _old = builderContext.getCurrentTemplateComponent();
        TemplateComponent _templateComponent;
        if (_old != null) {
          String templateName = "JiraImportStatus";
          _templateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (_templateComponent != null) {
            _templateComponent.setTemplateParameters(_parameters);
          } else {
            _templateComponent = new JiraImportStatus_HtmlTemplateComponent(_old, templateName, _parameters);
          }
          _old.addChildTemplateComponent(_templateComponent.getTemplateName(), _templateComponent);
        } else {
          _templateComponent = new JiraImportStatus_HtmlTemplateComponent(_parameters);
        }
        TemplateComponent.buildComponentTree(_templateComponent, builderContext);
      } else {
        // template call
        Map<String, Object> _parameters = new StringHashMap<>();

        TemplateComponent _old = builderContext.getCurrentTemplateComponent();
        TemplateComponent _templateComponent;
        if (_old != null) {
          String templateName = "JiraImportProject";
          _templateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (_templateComponent != null) {
            _templateComponent.setTemplateParameters(_parameters);
          } else {
            _templateComponent = new JiraImportProject_HtmlTemplateComponent(_old, templateName, _parameters);
          }
          _old.addChildTemplateComponent(_templateComponent.getTemplateName(), _templateComponent);
        } else {
          _templateComponent = new JiraImportProject_HtmlTemplateComponent(_parameters);
        }
        TemplateComponent.buildComponentTree(_templateComponent, builderContext);
      }
    }
  }

  /**
   * This method does nothing, so this component binds no values itself, and populate does not
   * reach its children from here.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * The factory reuses an existing child with the given name when a current component exists;
   * otherwise it creates one.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result;
    TemplateComponent _component = builderContext.getCurrentTemplateComponent();
    if (_component != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new JiraIntegrationContent_HtmlTemplateComponent(_component, templateName);
      }
    } else {
      // With no current component, the no-argument constructor is used, so the templateName
      // argument is ignored and the name becomes "JiraIntegrationContent".
      result = new JiraIntegrationContent_HtmlTemplateComponent();
    }
    // Parameters are set on both new and reused components, so a reused one never keeps its old
    // parameters.
    result.setTemplateParameters(templateParameters);
    return result;
  }
}
