/*
 * Renders a sidebar as one div that holds two child template components, "s" (a searches panel)
 * and "fb" (a filters panel), and drives "fb" through two tick widgets. renderTemplate and
 * doBuildComponentTree pass each child parameters copied from this component's own parameters.
 * Each child is reused from the previous build when the builder context has one, and created
 * otherwise. "fb" receives a closure from createStartTicker that starts "filterReadyTicker"; the
 * tick handlers then poll "fb" until it reports it is done.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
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

public class Sidebars_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors given a parent pass null for the action controller, and those given a controller
   * without a parent pass null for the parent.
   */
  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither parent nor controller, the template name is fixed to "Sidebars";
   * getTemplateComponent uses this form when the builder context has no current component.
   */
  public Sidebars_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Sidebars", templateParameters);
  }

  public Sidebars_HtmlTemplateComponent() {
    super(null, null, "Sidebars");
  }

  /**
   * Both tick handlers look up the "fb" child by name on every tick, so a build or render must
   * have registered it under that name before the first tick.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("filterReadyTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // onTick returning false means no more ticks are wanted, so the widget is stopped; while
        // it returns true the ticker keeps firing.
        if (!(((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")).onTick())) {
          TickComponentUtil.stop(Sidebars_HtmlTemplateComponent.this.getWidget("filterReadyTicker"));
        }
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("updateCountsTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "filterCounts" template variable of "fb" is updated against that same child; here a
        // true result stops "updateCountsTicker", the opposite of the handler above.
        if (((FilterCounts) ((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")).getTemplateVariables().get("filterCounts")).update(((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")))) {
          TickComponentUtil.stop(Sidebars_HtmlTemplateComponent.this.getWidget("updateCountsTicker"));
        }
      }
    }));

    // A client event named methodCall_createStartTicker runs createStartTicker; the returned
    // closure is not invoked here, so the ticker is not started by this handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_createStartTicker")) {
      public void handle() {
        Sidebars_HtmlTemplateComponent.this.createStartTicker();
      }
    });
  }

  /**
   * createStartTicker opens or joins transactions through the executor set here.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext _context) {
  }

  protected void renderTemplate(Map<String, Object> inputParameters, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, with the full labeled input name of
    // "filters_div" as the default; checkId below is given the same default.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("filters_div")});
    // The refresh element id is recorded before the hidden check, so it is set even when
    // tryRenderHidden ends rendering early.
    setRefreshElementId(id);
    if (tryRenderHidden(inputParameters, builderContext, id)) {
      return;
    }



    builderContext.appendIndent();

    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path to "filters_div".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filters_div"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().<String>getFullLabeledInputName("filters_div"))));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // The parameters for "s" are read from this component's own template parameters and passed on,
    // cast to the types the searches panel expects.
    Map<String, Object> childTemplateParameters_s = new StringHashMap<String, Object>();
    childTemplateParameters_s.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters_s.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters_s.put("tagChanged", (_FunctionTypes._return_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagChanged"));

    // build template component Searches_HtmlTemplateComponent for template "s"
    TemplateComponent currentTemplateComponent_s = builderContext.getCurrentTemplateComponent();
    String childTemplateName_s;
    TemplateComponent childTemplateComponent_s;
    if (currentTemplateComponent_s != null) {
      childTemplateName_s = "s";
      // A child kept from the previous build under the same name is reused and given fresh
      // parameters, so its state survives re-rendering; a new component is created only when none
      // is found.
      childTemplateComponent_s = builderContext.getOldChildTemplateComponent(childTemplateName_s);
      if (childTemplateComponent_s == null) {
        childTemplateComponent_s = new Searches_HtmlTemplateComponent(currentTemplateComponent_s, childTemplateName_s, childTemplateParameters_s);
      } else {
        childTemplateComponent_s.setTemplateParameters(childTemplateParameters_s);
      }
    } else {
      // Without a current component there is no parent to attach to, so the child is made with its
      // default constructor and given its parameters afterwards.
      childTemplateComponent_s = new Searches_HtmlTemplateComponent();
      childTemplateComponent_s.setTemplateParameters(childTemplateParameters_s);
    }
    childTemplateComponent_s.setRefName("s");
    // The child is registered under its template name, and buildTemplateComponent then writes its
    // markup inside this div.
    TemplateComponent currentTemplateComponent_ss = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_ss != null) {
      currentTemplateComponent_ss.addChildTemplateComponent(childTemplateComponent_s.getTemplateName(), childTemplateComponent_s);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_s, builderContext);


    Map<String, Object> childTemplateParameters_fb = new StringHashMap<String, Object>();
    childTemplateParameters_fb.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    // Each render creates a new start-ticker closure and runs createStartTicker's transaction
    // handling at this point; the ticker starts only when the receiver invokes the closure.
    childTemplateParameters_fb.put("startTicker", ((Sidebars_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createStartTicker());

    // build template component FiltersSideBar_HtmlTemplateComponent for template "fb"
    TemplateComponent currentTemplateComponent_fb = builderContext.getCurrentTemplateComponent();
    String childTemplateName_fb;
    TemplateComponent childTemplateComponent_fb;
    if (currentTemplateComponent_fb != null) {
      childTemplateName_fb = "fb";
      childTemplateComponent_fb = builderContext.getOldChildTemplateComponent(childTemplateName_fb);
      if (childTemplateComponent_fb == null) {
        childTemplateComponent_fb = new FiltersSideBar_HtmlTemplateComponent(currentTemplateComponent_fb, childTemplateName_fb, childTemplateParameters_fb);
      } else {
        childTemplateComponent_fb.setTemplateParameters(childTemplateParameters_fb);
      }
    } else {
      childTemplateComponent_fb = new FiltersSideBar_HtmlTemplateComponent();
      childTemplateComponent_fb.setTemplateParameters(childTemplateParameters_fb);
    }
    childTemplateComponent_fb.setRefName("fb");
    TemplateComponent currentTemplateComponent_fb_ = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_fb_ != null) {
      currentTemplateComponent_fb_.addChildTemplateComponent(childTemplateComponent_fb.getTemplateName(), childTemplateComponent_fb);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent_fb, builderContext);

    // The indent is restored before the closing tag so that it lines up with the opening div.
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Repeats renderTemplate's child handling without writing markup. It differs in that children
   * are attached only when a current component exists, and a parentless child gets its parameters
   * through its constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> inputParameters, TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters_s = new StringHashMap<String, Object>();
    childTemplateParameters_s.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters_s.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters_s.put("tagChanged", (_FunctionTypes._return_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagChanged"));

    // build template component Searches_HtmlTemplateComponent for template "s"
    TemplateComponent currentTemplateComponent_s = builderContext.getCurrentTemplateComponent();

    // create and build component "s"
    String childTemplateName_s;
    TemplateComponent childTemplateComponent_s;
    if (currentTemplateComponent_s != null) {
      childTemplateName_s = "s";

      childTemplateComponent_s = builderContext.getOldChildTemplateComponent(childTemplateName_s);
      if (childTemplateComponent_s != null) {
        childTemplateComponent_s.setTemplateParameters(childTemplateParameters_s);
      } else {
        childTemplateComponent_s = new Searches_HtmlTemplateComponent(currentTemplateComponent_s, childTemplateName_s, childTemplateParameters_s);
      }
      currentTemplateComponent_s.addChildTemplateComponent(childTemplateComponent_s.getTemplateName(), childTemplateComponent_s);

    } else {
      childTemplateComponent_s = new Searches_HtmlTemplateComponent(childTemplateParameters_s);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_s, builderContext);

    Map<String, Object> childTemplateParameters_fb = new StringHashMap<String, Object>();
    childTemplateParameters_fb.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    // As in renderTemplate, every tree build produces a fresh start-ticker closure.
    childTemplateParameters_fb.put("startTicker", ((Sidebars_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createStartTicker());

    // build template component FiltersSideBar_HtmlTemplateComponent for template "fb"
    TemplateComponent currentTemplateComponent_fb = builderContext.getCurrentTemplateComponent();

    // create and build component "fb"
    String childTemplateName_fb;
    TemplateComponent childTemplateComponent_fb;
    if (currentTemplateComponent_fb != null) {
      childTemplateName_fb = "fb";

      childTemplateComponent_fb = builderContext.getOldChildTemplateComponent(childTemplateName_fb);
      if (childTemplateComponent_fb != null) {
        childTemplateComponent_fb.setTemplateParameters(childTemplateParameters_fb);
      } else {
        childTemplateComponent_fb = new FiltersSideBar_HtmlTemplateComponent(currentTemplateComponent_fb, childTemplateName_fb, childTemplateParameters_fb);
      }
      currentTemplateComponent_fb.addChildTemplateComponent(childTemplateComponent_fb.getTemplateName(), childTemplateComponent_fb);

    } else {
      childTemplateComponent_fb = new FiltersSideBar_HtmlTemplateComponent(childTemplateParameters_fb);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_fb, builderContext);

  }

  protected void doPopulateBindings(Map<String, Object> inputParameters, PopulateParameters populateParameters) {
  }

  /**
   * If the thread has no session, or a session other than the executor's, one is opened with
   * prolog and start and closed with epilog in the finally block; otherwise the body runs inside
   * the existing session.
   */
  private _FunctionTypes._void_P0_E0 createStartTicker() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if ((tran == null) || (tran != exec.getSession())) {
      useExec = true;
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The closure captures this component, so invoking it later starts this component's
      // "filterReadyTicker" at a one-second period.
      final Sidebars_HtmlTemplateComponent t = this;
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          TickComponentUtil.start(t.getWidget("filterReadyTicker"), Period.seconds(1));
        }
      };

    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the failure and
      // DoNothingException ends the action. Inside an inherited transaction, runtime exceptions
      // propagate unchanged and other throwables are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }

      throw new RuntimeException(ex);

    } finally {
      // epilog runs only for a transaction opened here, whether the body returned or threw.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the previous child of this name when the builder context has one; otherwise it returns
   * a new Sidebars component under the current component, or a parentless one named "Sidebars"
   * when there is no current component. In every case the given parameters replace the old ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Sidebars_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Sidebars_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
