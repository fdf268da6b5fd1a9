/*
 * Renders an HTML block of integration settings and embeds child template components, chosen by
 * two values: the isImporting template parameter and whether the settings entity's errorMessage is
 * empty. onEnter defaults isImporting to false, and the before-render handler loads the settings
 * entity into jis. renderTemplate and doBuildComponentTree both branch on these two values. When
 * isImporting is false, an information note with help and plugin download links is written,
 * followed by a JiraServerSettings child. When errorMessage is null or empty, a JiraImportStatus
 * child is added while importing and a JiraImportProject child otherwise; doBuildComponentTree
 * repeats these choices to build the child tree without writing markup.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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
import webr.framework.url.UrlUtil;

public class JiraIntegrationContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Settings entity taken from the "jiraIntegrationSettings" bean in the before-render handler,
   * which is the only place it is assigned. Both renderTemplate and doBuildComponentTree pass it
   * to errorMessage to decide whether the import children are shown.
   */
  private Entity jis;
  /**
   * The constructors all forward to TemplateComponent: those taking only a parent pass a null
   * action controller, and the controller-only form passes a null parent.
   */
  public JiraIntegrationContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName,
      Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateActionController templateActionController,
      String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "JiraIntegrationContent" with no controller or parent; the
   * no-argument constructor below does the same without parameters, and the factory's create()
   * relies on it.
   */
  public JiraIntegrationContent_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "JiraIntegrationContent", templateParameters);
  }

  public JiraIntegrationContent_HtmlTemplateComponent() {
    super(null, null, "JiraIntegrationContent");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before rendering and fills jis from the bean registry; the cast to Entity throws
    // ClassCastException if that bean has another type.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        jis = (Entity) ServiceLocator.getBean("jiraIntegrationSettings");
      }

    };
  }

  @Override
  protected void onEnter() {
    // Defaults isImporting to false when it is absent or mapped to null, because renderTemplate
    // and doBuildComponentTree unbox it with a (Boolean) cast, and unboxing null throws
    // NullPointerException. A value that is already set, true or false, is left alone.
    if (this.getTemplateParameters().get("isImporting") == null) {
      this.getTemplateParameters().put("isImporting", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from this component's full labeled input name for
    // "jiraIntegrationContent"; the same expression goes to checkId for the id attribute below, so
    // the refresh id and the written id come from one source.
    String id = ParameterUtil.getParameterString("id", new Object[] {
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegrationContent")
    });
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method returns at once, writing none of the markup
    // below and creating no child components.
    boolean renderHidden = tryRenderHidden(rootMap, builderContext, id);
    if (renderHidden) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    // cn
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraIntegrationContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The checked id is HTML-escaped before it goes into the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraIntegrationContent")
    })));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This indent level is undone only by the decreaseIndent before the closing div at the end;
    // every increaseIndent inside the branches is paired with a decreaseIndent, so the closing tag
    // lines up whichever branches run.
    builderContext.increaseIndent();
    // The unboxing depends on onEnter having set isImporting; a value that is not a Boolean throws
    // ClassCastException. The note, the plugin links and the JiraServerSettings child are written
    // only when isImporting is false.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting")) {
      builderContext.appendIndent();
      builderContext.append("<div");
      // class
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"warning-ico-high\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"bold\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.Version_compatibility", builderContext, new Object[] {

      });
      builderContext.append("</span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.YouTrack_does_not_support_integration_with_Jira_5_x_To_import_projects_from_Jira_5_0_and_higher_please_use_{Python_Client_Library}_and_ready-to-use_{Python_script}_for_importing_data_from_latest_Jira_versions", builderContext, new Object[] {
        new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          // Each of the two callbacks passed to the localizer writes a complete anchor, with an
          // escaped href and its own localized link text, into the builder it receives.
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            // href
            builderContext.append(" href=\"");
            // The href is helpBaseUrl with a fixed page name appended, and the whole string is
            // HTML-escaped.
            builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Python+Client+Library"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.Python_Client_Library", builderContext, new Object[] {

            });
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }

        },
        new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            // href
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Import+from+Jira"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.Python_script", builderContext, new Object[] {

            });
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }

        },
      });
      // Closes the first paragraph of the note and undoes the increaseIndent made after its
      // opening <p>.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<hr/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The application name from the centralManager bean is HTML-escaped before it is passed as
      // the message argument; the three plugin link texts below do the same.
      builderContext.append("<p>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.JIRA_integration_requires_{0}_plugin_to_be_installed_in_your_JIRA_server", builderContext, new Object[] {
        HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())
      });
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      // href
      builderContext.append(" href=\"");
      // Each download href is a classpath resource URI for a bundled jar, built with the same
      // false flag and then escaped; the three plugin paragraphs differ only in jar path and
      // message key.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-3.8-3.jar", false)));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.{0}_plugin_for_JIRA_3_8", builderContext, new Object[] {
        HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())
      });
      builderContext.append("</a>");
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
      builderContext.append("<a");
      // href
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-3.10-4.jar", false)));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.{0}_plugin_for_JIRA_3_10_-_3_13", builderContext, new Object[] {
        HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())
      });
      builderContext.append("</a>");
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
      builderContext.append("<a");
      // href
      builderContext.append(" href=\"");
      // A further plugin link would follow this same pattern: open <p>, increase indent, write the
      // anchor, decrease indent, then close </p>.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("jira-plugin/jetbrains-youtrack-rpc-plugin-4.0.jar", false)));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.{0}_plugin_for_JIRA_4_0_and_above", builderContext, new Object[] {
        HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())
      });
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.{0}_should_be_installed_under_WEB-INF_lib_of_your_JIRA_installation", builderContext, new Object[] {

      });
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.{0}_that_Remote_API_calls_are_allowed_to_your_JIRA_server", builderContext, new Object[] {

      });
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      // href
      builderContext.append(" href=\"");
      // The read-more link uses the same helpBaseUrl plus page-name scheme as the callbacks above;
      // its text is the localized message followed by an indented &raquo; entity.
      builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Integration+with+JIRA"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JiraIntegrationContent.Read_more", builderContext, new Object[] {

      });
      builderContext.appendIndent();
      builderContext.append("&raquo;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // Undoes the increaseIndent made right after the infoNote div was opened, so the closing div
      // below sits at the same level as its opening tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      // Each render gives the child a new empty parameter map, so a child object that is reused
      // still starts without the parameters it had on the previous render.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

      if (currentTemplateComponent != null) {
        String childTemplateName = "JiraServerSettings";
        // getOldChildTemplateComponent looks up an existing child by name; if one is returned it
        // is reused with the new parameter map, otherwise a new JiraServerSettings component is
        // created with this component as parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component there is no parent, so the child is built with null for its
        // first three arguments and is not registered below.
        childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name matches the child template name, so the child can be addressed by the same
      // string it is created and looked up with.
      childTemplateComponent.setRefName("JiraServerSettings");

      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        // Attaches the child to the current component under getTemplateName(); this step is
        // skipped when there is no current component.
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Renders the child into the same builder at the current indent, so its markup ends up
      // inside the outer div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The import area appears only when errorMessage is null or empty. Example: isImporting false
    // and errorMessage "x" gives the note and JiraServerSettings only; isImporting true and
    // errorMessage null gives a delimiter and JiraImportStatus; isImporting true and errorMessage
    // "x" leaves the outer div empty.
    if (isEmpty_pf8lra_a0a0b0f0b0c(((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(jis, "JiraIntegrationSettings")).errorMessage(jis))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      // isImporting is read again here because this check is independent of the note branch above:
      // when importing, only this branch adds a child.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting")) {
        // While importing, a JiraImportStatus child is embedded with the same steps as
        // JiraServerSettings: fresh parameters, reuse or create by name, set the ref name,
        // register, then render.
        Map<String, Object> childTemplateParameters_2 = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent_2;
        TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent_2 != null) {
          String childTemplateName_2 = "JiraImportStatus";
          childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
          if (childTemplateComponent_2 == null) {
            childTemplateComponent_2 = new JiraImportStatus_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_2, childTemplateParameters_2);
          } else {
            childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
          }
        } else {
          childTemplateComponent_2 = new JiraImportStatus_HtmlTemplateComponent(null, null, null, childTemplateParameters_2);
        }
        childTemplateComponent_2.setRefName("JiraImportStatus");

        TemplateComponent currentTemplateComponent2_2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2_2 != null) {
          currentTemplateComponent2_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext);
      } else {
        // When not importing, a JiraImportProject child is embedded with those same steps. Only
        // one of JiraImportStatus and JiraImportProject is added on each render.
        Map<String, Object> childTemplateParameters_3_2 = new StringHashMap<Object>();
        TemplateComponent childTemplateComponent_3_2;
        TemplateComponent currentTemplateComponent_3_2 = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent_3_2 != null) {
          String childTemplateName_3_2 = "JiraImportProject";
          childTemplateComponent_3_2 = builderContext.getOldChildTemplateComponent(childTemplateName_3_2);
          if (childTemplateComponent_3_2 == null) {
            childTemplateComponent_3_2 = new JiraImportProject_HtmlTemplateComponent(currentTemplateComponent_3_2, childTemplateName_3_2, childTemplateParameters_3_2);
          } else {
            childTemplateComponent_3_2.setTemplateParameters(childTemplateParameters_3_2);
          }
        } else {
          childTemplateComponent_3_2 = new JiraImportProject_HtmlTemplateComponent(null, null, null, childTemplateParameters_3_2);
        }
        childTemplateComponent_3_2.setRefName("JiraImportProject");

        TemplateComponent currentTemplateComponent2_3_2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2_3_2 != null) {
          currentTemplateComponent2_3_2.addChildTemplateComponent(childTemplateComponent_3_2.getTemplateName(), childTemplateComponent_3_2);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent_3_2, builderContext);
      }
    }
    // Undoes the increaseIndent made after the outer div opened, before writing its closing tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // Uses the same conditions as renderTemplate in the same order, so both passes settle on the
    // same set of children; a condition changed in one method has to be changed in the other.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "JiraServerSettings";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, registration happens inside the non-null branch, and the
        // standalone case uses the one-argument constructor, which takes only the parameter map.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new JiraServerSettings_HtmlTemplateComponent(childTemplateParameters);
      }
      // buildComponentTree builds the child's subtree instead of writing its markup.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same errorMessage test as in renderTemplate, using the second helper; both helpers return
    // the same result for any input.
    if (isEmpty_pf8lra_a0b0d(((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(jis, "JiraIntegrationSettings")).errorMessage(jis))) {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isImporting")) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "JiraImportStatus";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new JiraImportStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new JiraImportStatus_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

      } else {
        {
          Map<String, Object> childTemplateParameters_2 = new StringHashMap<Object>();
          TemplateComponent childTemplateComponent_2;
          TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_2 != null) {
            String childTemplateName_2 = "JiraImportProject";
            childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName_2);
            if (childTemplateComponent_2 != null) {
              childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
            } else {
              childTemplateComponent_2 = new JiraImportProject_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_2, childTemplateParameters_2);
            }
            currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
          } else {
            childTemplateComponent_2 = new JiraImportProject_HtmlTemplateComponent(childTemplateParameters_2);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext);
        }

      }
    }
  }
  /**
   * Returns true for null or a zero-length string; whitespace counts as content, so " " returns
   * false and the import area stays hidden. renderTemplate uses it for the errorMessage check.
   */
  public static boolean isEmpty_pf8lra_a0a0b0f0b0c(String value){
  
    if(value == null || value.length() == 0){
      return true;
    }else{
      return false;
    }
  }
  
  /**
   * Same null-or-zero-length test as the helper above; doBuildComponentTree uses it, so the two
   * passes agree as long as the two helpers stay identical.
   */
  public static boolean isEmpty_pf8lra_a0b0d(String value){
  
    if(value == null || value.length() == 0){
      return true;
    }else{
      return false;
    }
  }

}
