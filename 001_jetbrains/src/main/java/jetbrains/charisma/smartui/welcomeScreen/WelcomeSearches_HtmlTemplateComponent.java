/*
 * Renders a read-only saved-search sidebar on the welcome screen, wrapped in a container div, next
 * to a hidden periodic ticker element. Before each render, a hook creates a FolderCounts object
 * from the "folder" template parameter and a timer object whose start and stop send tick commands
 * to the ticker widget. That FolderCounts object is passed as the "counts" parameter to the
 * embedded "sqsb" WatchFoldersSideBar child, in both the render and the tree-building pass. Each
 * ticker "tick" event asks that child to refresh its counts, and does nothing if the child is not
 * registered.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.FolderCounts;
import jetbrains.charisma.smartui.watchFolder.SavedQuerySidebarSettings;
import jetbrains.charisma.smartui.watchFolder.TimerControlledObject;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WelcomeSearches_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * Set by the before-render hook and read when building the child parameters. Its value is
   * whatever the most recent hook run left here, and it stays null if the hook has not run.
   */
  private FolderCounts counts;
  
  public WelcomeSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public WelcomeSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public WelcomeSearches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public WelcomeSearches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public WelcomeSearches_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "WelcomeSearches", templateParameters);
  }
  
  public WelcomeSearches_HtmlTemplateComponent() {
    super(null, null, "WelcomeSearches");
  }
  
  /**
   * Registers the tick handler for the ticker widget and installs the before-render hook that
   * prepares the counts.
   */
  @Override
  protected void initEventHandlers() {
    // The handler reaches the sidebar through this component's children map under the key "sqsb",
    // the template name the child gets when it is created under a current component.
    addEventHandler(new TemplateEventHandler(this.getWidget("countIssuesTicker").getEventName("tick"),new _FunctionTypes._void_P0_E0() { public void invoke(){
      // A missing child is a normal case, for example before any tree that includes it has been
      // built; the tick is then ignored rather than failing.
      if ((WatchFoldersSideBar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(WelcomeSearches_HtmlTemplateComponent.this).get("sqsb") == null) {
        return;
      }
      ((WatchFoldersSideBar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(WelcomeSearches_HtmlTemplateComponent.this).get("sqsb")).updateCountsTick();
    }}));
    // Runs before rendering, so counts is rebuilt from the current "folder" parameter every
    // render, and the new value is passed to the sidebar child.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() { public void invoke(TBuilderContext builderContext) {
      final WelcomeSearches_HtmlTemplateComponent t = WelcomeSearches_HtmlTemplateComponent.this;
      // Starting the timer adds a start command with the given tick period to the ticker widget's
      // command response; stop adds the matching stop command. Both target the widget by its id.
      TimerControlledObject timer = new TimerControlledObject() {public void start(Period tickPeriod){Widget.addCommandResponseSafe(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.start(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), tickPeriod));}
      public void stop(){Widget.addCommandResponseSafe(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.stop(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId()));}};
      // The "folder" parameter is cast to Entity, so any other non-null type there causes a
      // ClassCastException at render time.
      counts = new FolderCounts(timer, (Entity)WelcomeSearches_HtmlTemplateComponent.this.getTemplateParameters().get("folder"));
    }};
  }
  
  /**
   * Resolves the element id, registers it as the refresh target and may render a hidden form
   * instead of the full markup.
   */
  @Override
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The "id" request parameter wins; otherwise the full labeled input name of "watchFolders" is
    // used as the id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolders"));
    setRefreshElementId(id);
    // If tryRenderHidden handles the component, nothing else is written for this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the component reference path of the wrapper element.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolders"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolders"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("countIssuesTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("countIssuesTicker"))));
    builderContext.append("\"");
    // The interval attribute holds 5000, converted to text by the typeConvertManager bean and then
    // escaped.
    builderContext.append(" interval=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(5000)));
    builderContext.append("\"");
    // The ticker span has no content and stays hidden; it only serves as the client-side anchor
    // for tick events.
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    {
      // A new map each time carries the shared counts object, per-user sidebar settings and a
      // read-only flag to the sidebar.
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("counts", counts);
      // The settings are built for the current resident, with false as the second argument.
      childTemplateParameters.put("wfSettings", new SavedQuerySidebarSettings(CurrentUserResidence.getResident(), false));
      childTemplateParameters.put("readOnlyView", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sqsb";
        // An existing "sqsb" child is reused and gets the new parameter map, which keeps the
        // component that the tick handler finds.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the sidebar is a detached instance with no name, so the
        // tick handler's lookup under "sqsb" cannot find it.
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "sqsb" is set in both branches, even when the template name is null.
      childTemplateComponent.setRefName("sqsb");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);}
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Undoes the single indent increase made after the wrapper div opened, before closing it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  /**
   * Builds the same "sqsb" child with the same three parameters as renderTemplate, without writing
   * markup, so the tree and the render agree on that child.
   */
  @Override
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("counts", counts);
      childTemplateParameters.put("wfSettings", new SavedQuerySidebarSettings(CurrentUserResidence.getResident(), false));
      childTemplateParameters.put("readOnlyView", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sqsb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration under the template name is what makes the child visible to the tick
        // handler's "sqsb" lookup.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created as a root using its single-argument
        // constructor and is not registered.
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
