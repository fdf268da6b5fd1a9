/*
 * Renders an admin page that shows whether garbage collection is enabled in two Environment beans,
 * "persistentDataEnvironment" and "textIndexDataEnvironment", and offers a button to switch each
 * one. renderTemplate reads each environment's current gc flag and writes one status line with
 * only the matching Turn on or Turn off button. The button click handlers registered in
 * initEventHandlers change the same live EnvironmentConfig flag and then send a refresh of this
 * component, so the next render shows the new state and the opposite button. Access requires the
 * ADMIN_APP permission of the current user.
 */
package jetbrains.youtrack.debug.search;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AdvancedSettings_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * A parent component is given but no action controller, so initTemplateParameters falls back to
   * the superclass.
   */
  public AdvancedSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AdvancedSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * A root component with its controller and no parent, so initTemplateParameters returns a fresh
   * empty map.
   */
  public AdvancedSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AdvancedSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with the fixed template name "AdvancedSettings" and given parameters.
   */
  public AdvancedSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdvancedSettings", templateParameters);
  }

  public AdvancedSettings_RootHtmlTemplateComponent() {
    super(null, null, "AdvancedSettings");
  }

  /**
   * Each handler is keyed by the click event of a widget named "turnOff", "turnOn", "tiTurnOff" or
   * "tiTurnOn". These names must match the ref paths written into the buttons' cn attributes by
   * renderTemplate, or clicks reach no handler.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("turnOff").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Environment) ServiceLocator.getBean("persistentDataEnvironment")).getEnvironmentConfig().setGcEnabled(false);
        // Sending a refresh of this component re-runs renderTemplate, which reads the flag again
        // and swaps the visible button.
        Widget.addCommandResponseSafe(AdvancedSettings_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(AdvancedSettings_RootHtmlTemplateComponent.this));
      }
    }));
    // Sets the persistent data environment's gc flag to true, then refreshes like the turn-off
    // handler.
    addEventHandler(new TemplateEventHandler(getWidget("turnOn").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Environment) ServiceLocator.getBean("persistentDataEnvironment")).getEnvironmentConfig().setGcEnabled(true);
        Widget.addCommandResponseSafe(AdvancedSettings_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(AdvancedSettings_RootHtmlTemplateComponent.this));
      }
    }));
    // The "ti" handlers do the same as the two above, but on the text index environment bean.
    addEventHandler(new TemplateEventHandler(getWidget("tiTurnOff").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Environment) ServiceLocator.getBean("textIndexDataEnvironment")).getEnvironmentConfig().setGcEnabled(false);
        Widget.addCommandResponseSafe(AdvancedSettings_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(AdvancedSettings_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("tiTurnOn").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Environment) ServiceLocator.getBean("textIndexDataEnvironment")).getEnvironmentConfig().setGcEnabled(true);
        Widget.addCommandResponseSafe(AdvancedSettings_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(AdvancedSettings_RootHtmlTemplateComponent.this));
      }
    }));

  }

  /**
   * hasPermission is checked for ADMIN_APP against the current resident user. The controller calls
   * hasAccess before the page is returned and gives back no component when this is false.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the full labeled input name of "gcsettings". It is also set as the refresh
    // element id, so a refresh replaces this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gcsettings")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, no markup is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      // The cn attribute holds the component ref path for this element, in the same way as the
      // buttons' cn attributes below.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gcsettings"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      // The id is passed through checkId and then HTML-escaped before it is written into the
      // attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gcsettings")})));
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"jt-panel\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent is matched by a decreaseIndent before the closing tag; the outer div's
    // pair ends at the final closing tag. An unmatched change would shift the indentation of all
    // later output.
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-north\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The flag is read at render time, so the text and button always match the environment's
          // current setting. When gc is on, only the Turn off button bound to "turnOff" is
          // written; otherwise only Turn on bound to "turnOn".
          if (((Environment) ServiceLocator.getBean("persistentDataEnvironment")).getEnvironmentConfig().isGcEnabled()) {
            builderContext.appendIndent();
            builderContext.append("Database gc is on");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("turnOff"));
              builderContext.append("\"");
            }
            // Template parameter attributes are added to each button as well as to the outer div.
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("turnOff")})));
              builderContext.append("\"");
            }
            {
              builderContext.append(" class=\"jt-button\"");
            }
            builderContext.append(">Turn off</button>");
            builderContext.appendNewLine();
          } else {
            {
              builderContext.appendIndent();
              builderContext.append("Database gc is off");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<button");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("turnOn"));
                builderContext.append("\"");
              }
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              {
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("turnOn")})));
                builderContext.append("\"");
              }
              {
                builderContext.append(" class=\"jt-button\"");
              }
              builderContext.append(">Turn on</button>");
              builderContext.appendNewLine();
            }
          }
        }
        // This closes the database gc row; the text index row below follows the same pattern.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The text index row reads the other environment bean and uses the "ti"-prefixed widget
          // names, so its buttons trigger the text index handlers.
          if (((Environment) ServiceLocator.getBean("textIndexDataEnvironment")).getEnvironmentConfig().isGcEnabled()) {
            builderContext.appendIndent();
            builderContext.append("Text index gc is on");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tiTurnOff"));
              builderContext.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tiTurnOff")})));
              builderContext.append("\"");
            }
            {
              builderContext.append(" class=\"jt-button\"");
            }
            builderContext.append(">Turn off</button>");
            builderContext.appendNewLine();
          } else {
            {
              builderContext.appendIndent();
              builderContext.append("Text index gc is off");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<button");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tiTurnOn"));
                builderContext.append("\"");
              }
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              {
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tiTurnOn")})));
                builderContext.append("\"");
              }
              {
                builderContext.append(" class=\"jt-button\"");
              }
              builderContext.append(">Turn on</button>");
              builderContext.appendNewLine();
            }
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * With an action controller present, the root gets a new empty StringHashMap. Without one, the
   * parameters come from the superclass.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
