/*
 * Builds a welcome-screen panel holding one watch-folder sidebar child, "sqsb", for the project in
 * the "project" parameter, and keeps its counts updated through the "countIssuesTicker" widget.
 * doBeforeRender stores a WatchFolderCounts under the template variable "counts", tied to a timer
 * that starts and stops that widget. renderTemplate and doBuildComponentTree both pass the
 * project, these counts and the WELCOME_SAVED_SEARCHES settings to the child. Each tick event
 * calls updateCountsTick on the registered "sqsb" child. Because the child's counts are read from
 * template variables, the child gets null for them unless doBeforeRender has run first.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.TimerControlledObject;
import jetbrains.charisma.smartui.watchFolder.WatchFolderCounts;
import jetbrains.charisma.smartui.watchFolder.WatchFolderSidebarSettings;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class WelcomeSearches_HtmlTemplateComponent extends TemplateComponent {


  public WelcomeSearches_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);


  }

  public WelcomeSearches_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);


  }

  public WelcomeSearches_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);


  }

  public WelcomeSearches_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);


  }

  /**
   * Detached form using the default template name "WelcomeSearches".
   */
  public WelcomeSearches_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "WelcomeSearches", templateParameters);


  }

  public WelcomeSearches_HtmlTemplateComponent() {
    super(null, null, "WelcomeSearches");


  }

  @Override
  protected void initEventHandlers() {

    // The inner handler refers to this component through t.
    final WelcomeSearches_HtmlTemplateComponent t = this;



    // Registers a handler for the "tick" event of the "countIssuesTicker" widget. Each tick is
    // forwarded to the sidebar child.
    addEventHandler(new TemplateEventHandler(getWidget("countIssuesTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {



        // If no "sqsb" child is registered, for example before any render or tree build, the tick
        // is ignored.
        if (((WatchFoldersSideBar_HtmlTemplateComponent) WelcomeSearches_HtmlTemplateComponent.getChildrenTemplateComponents(t).get("sqsb")) == null) {
          return;
        }

        ((WatchFoldersSideBar_HtmlTemplateComponent) WelcomeSearches_HtmlTemplateComponent.getChildrenTemplateComponents(t).get("sqsb")).updateCountsTick();
      }
    }));
  }

  /**
   * Chooses the executor kind by assigning the inherited executor field.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {

    final WelcomeSearches_HtmlTemplateComponent t = this;
    // The timer only forwards start and stop to the ticker widget. WatchFolderCounts holds the
    // timer and decides when to call it.
    TimerControlledObject timer = new TimerControlledObject() {
      public void start(Period tickPeriod) {
        TickComponentUtil.start(t.getWidget("countIssuesTicker"), tickPeriod);
      }

      public void stop() {
        TickComponentUtil.stop(t.getWidget("countIssuesTicker"));
      }
    };
    // A new WatchFolderCounts replaces the stored one on each call. The project is cast from the
    // parameters, so a value that is not an Entity throws ClassCastException.
    getTemplateVariables().put("counts", new WatchFolderCounts(timer, (Entity) getTemplateParameters().get("project")));
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The element id is built from the full labeled input name for "watchFolders". It is also
    // recorded as the refresh element id before the hidden check, so it is set even when nothing
    // is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolders")});
    setRefreshElementId(id);

    // When tryRenderHidden reports true, the method returns before writing any markup or building
    // the child.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "watchFolders".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolders"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id is passed through checkId and then HTML-escaped before it is written into the
    // attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolders"))));
    builderContext.append("\"");

    builderContext.append(" class=\"welcome-search-panel\"");



    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // One indent is written before the child's output, and one newline after it.
    builderContext.appendIndent();

    {

      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();

      // The child gets three parameters: the project taken from this component's parameters, the
      // counts created in doBeforeRender, and the fixed welcome saved-searches settings.
      childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters.put("counts", (WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      childTemplateParameters.put("wfSettings", WatchFolderSidebarSettings.WELCOME_SAVED_SEARCHES);

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sqsb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // A detached child is made with no parameters and takes its map right after.
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("sqsb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // The sidebar writes into the same builderContext inside this div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the single "sqsb" child without markup, passing the same three parameters as
   * renderTemplate. The ref name is not set here.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters.put("counts", (WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      childTemplateParameters.put("wfSettings", WatchFolderSidebarSettings.WELCOME_SAVED_SEARCHES);
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sqsb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registering the child under its name here lets the tick handler find "sqsb".
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }



  /**
   * Reuse-or-create for this component. A reused component is found by templateName, and
   * parameters are set on every path. A new one under a parent is not added to the current
   * component here.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WelcomeSearches_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WelcomeSearches_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
