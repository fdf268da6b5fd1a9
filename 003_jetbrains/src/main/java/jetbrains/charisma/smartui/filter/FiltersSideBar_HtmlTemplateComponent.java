/*
 * Renders a filter sidebar as HTML: an outer div whose "active" class follows an expanded flag
 * kept in the user session. When the FilterData parameter has results and the sidebar is expanded,
 * the div also holds a list of Filter children, one per field of a FilterParamsCalculator, and a
 * popup with a FilterResults child. onEnter resets "inited" and, when expanded, runs
 * initFiltersCalculation, which stores the calculator and a fresh FilterCounts in template
 * variables. renderTemplate and doBuildComponentTree read those variables, so the calculation has
 * to run before either pass while expanded. toggle flips the session flag, and the Filter children
 * get a callback that starts a counts ticker on the parent component, driving onTick. Each method
 * that touches session or store state runs inside the executor's transaction, opening its own only
 * when the thread has none.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class FiltersSideBar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent with whichever controller and parent it
   * receives, passing null for the one it lacks; the overloads without a name use "FiltersSideBar"
   * as the template name.
   */
  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FiltersSideBar", templateParameters);
  }

  public FiltersSideBar_HtmlTemplateComponent() {
    super(null, null, "FiltersSideBar");
  }

  @Override
  protected void initEventHandlers() {
    // Binds the event paths "methodCall_<name>" to the methods of the same name, so client events
    // can call them. The boolean results of areFiltersExpanded and onTick are discarded here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_areFiltersExpanded")) {

      @Override
      public void handle() {
        areFiltersExpanded();
      }

    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggle")) {

      @Override
      public void handle() {
        toggle();
      }

    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onTick")) {

      @Override
      public void handle() {
        onTick();
      }

    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_initFiltersCalculation")) {

      @Override
      public void handle() {
        initFiltersCalculation();
      }

    });
  }

  protected void createExecutor() {
    // Every transactional method below reads this executor field, so it has to be set before any
    // of them is called.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Runs on entry to the component: the calculation is recomputed only when the sidebar is already
   * expanded. When the sidebar is collapsed, the calculator and counts variables are left as they
   * were, and may not exist at all.
   */
  protected void onEnter() {

    // This has to come before initFiltersCalculation, which sets "inited" to true; in the other
    // order the flag would end up false, and the next toggle would recalculate and refresh
    // everything again.
    getTemplateVariables().put("inited", false);
    if (areFiltersExpanded()) {
      initFiltersCalculation();
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // setting refresh element
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBar")});
    // When tryRenderHidden reports true, the method returns before writing any markup of its own.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // tag: div
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // id attribute
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBar"))));
    builderContext.append("\"");
    // class attribute
    builderContext.append(" class=\"jt-list-container filter ");
    // The server-rendered class carries "active" only when the session flag is true; toggle's
    // JavaScript flips the same class on the client for an already initialised sidebar.
    if (((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // tag body
    builderContext.increaseIndent();
    // Without results the outer div is written empty. The "filterData" parameter has to be a
    // FilterData; if it is absent, this call fails with a NullPointerException.
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).hasResults()) {
      // tag: div
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filtersSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // id attribute
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filtersSideBarTitleDiv"))));
      builderContext.append("\"");
      // class attribute
      builderContext.append(" class=\"title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // tag body
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Filters");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      // tag end
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      
      // The list and popup depend on the "filterParamsCalculator" variable, which
      // initFiltersCalculation stores; the expanded check is the guard that keeps them from
      // reading it before that has run.
      if (((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
        builderContext.appendIndent();
        // tag start
        builderContext.append("<ul");
        // id attribute
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("filtersUl")));
        builderContext.append("\"");
        // class attribute
        builderContext.append(" class=\"jt-list\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        // tag body
        builderContext.increaseIndent();
        // tag: call
        // One Filter child per field the calculator computed, in its order. Each gets its field,
        // that field's values, the shared filterData and the "startTicker" callback.
        for (BaseField field : ((FilterParamsCalculator) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterParamsCalculator")).filters.keySet()) {
          builderContext.appendIndent();
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("field", field);
            childTemplateParameters.put("params", ((FilterParamsCalculator) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterParamsCalculator")).filters.get(field));
            childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
            // startTicker builds a new callback object for every child on every render, and each
            // one starts the same ticker on the parent.
            childTemplateParameters.put("startTicker", ((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).startTicker());
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            // Naming the child by the field's unique id lets the next render find the same
            // component through getOldChildTemplateComponent and only replace its parameters. Two
            // fields with equal ids would resolve to one name.
            String childTemplateName = "filter" + field.getUniqueId();
            if (currentTemplateComponent != null) {
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Filter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // With no current component, the child is created without a parent and receives its
              // parameters afterwards.
              childTemplateComponent = new Filter_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName(childTemplateName);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // Registering the child with the current component makes it visible through
              // getChildrenTemplateComponents, which refreshCounters walks.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The child writes its own markup into the same builder at the current indent, inside
            // the ul.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
        }
        // tag body
        builderContext.decreaseIndent();
        // tag end
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
        // tag: div
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterResults"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // id attribute
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterResults"))));
        builderContext.append("\"");
        // class attribute
        builderContext.append(" class=\"jt-panel popupComponent filterPopup\"");
        builderContext.append(" lyt=\"");
        builderContext.append(1);
        builderContext.append("\">");
        builderContext.appendNewLine();
        // tag body
        builderContext.increaseIndent();
        // tag: div
        builderContext.appendIndent();
        builderContext.append("<div");
        // class attribute
        builderContext.append(" class=\"jt-panel-content\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        // tag body
        builderContext.increaseIndent();
        // tag: a
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // id attribute
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
        builderContext.append("\"");
        // class attribute
        builderContext.append(" class=\"delete\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
        // tag: call
        {
          // FilterResults gets an empty parameter map. Under the fixed name "fr" it is reused
          // across renders, and its parameters are replaced with a new empty map each time.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "fr";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new FilterResults_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new FilterResults_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("fr");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

          }
          new AbstractWrapper(childTemplateComponent) {

            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }

          };
          // The child renders inside the jt-panel-content div, after the close link.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        // tag body
        builderContext.decreaseIndent();
        // tag end
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // tag body
        builderContext.decreaseIndent();
        // tag end
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // tag body
    builderContext.decreaseIndent();
    // tag end
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup. It uses the same conditions and child names as
   * renderTemplate ("filter" plus the field id, and "fr"), so both passes register the same
   * children. A change to either method's conditions or names has to be mirrored in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).hasResults()) {
      if (((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).areFiltersExpanded()) {
        // tag: call
        for (BaseField field : ((FilterParamsCalculator) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterParamsCalculator")).filters.keySet()) {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("field", field);
          childTemplateParameters.put("params", ((FilterParamsCalculator) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterParamsCalculator")).filters.get(field));
          childTemplateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
          childTemplateParameters.put("startTicker", ((FiltersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).startTicker());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "filter" + field.getUniqueId();
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Filter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component, the parentless Filter child is built through the
            // constructor that takes the parameter map.
            childTemplateComponent = new Filter_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        // tag: call
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "fr";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new FilterResults_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new FilterResults_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  private boolean areFiltersExpanded() {
    // Transaction wrapping, shared by toggle, onTick and initFiltersCalculation: if the thread has
    // no session, or one other than the executor's, prolog opens one, start begins it and epilog
    // closes it in finally. Otherwise the body runs inside the existing session. Under its own
    // session a failure goes to handleException and ends as DoNothingException; inside an existing
    // one it is rethrown, and a checked exception is wrapped in a RuntimeException.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The expanded state is read from the session through BaseApplication, not from template
      // variables. It therefore outlives this component instance. Until the first toggle stores a
      // value the filters are collapsed.
      return Boolean.TRUE.equals(BaseApplication.getSessionField("filtersExpanded", true));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  public void toggle() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Stores the negation of the current value: while nothing is stored yet areFiltersExpanded
      // reports false, so the first toggle stores true.
      BaseApplication.setSessionField("filtersExpanded", !(areFiltersExpanded()), true);
      // The cast unboxes "inited", which onEnter stores; if toggle runs on an instance that never
      // entered, the value is null and unboxing throws a NullPointerException. When it is true,
      // only the CSS class changes on the client and nothing is re-rendered.
      if ((Boolean) getTemplateVariables().get("inited")) {
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // call expression begin
            builderContext.append("$(cr.findGlobal(\"");
            // simple expression
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("filtersSideBar").getWidgetId()));
            // closing brace
            builderContext.append("\", [])).toggleClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }, false, this)));
      } else {
        // First toggle since entry with no calculation yet: the calculator and counts are built
        // before the refresh, because the refreshed render reads them when expanded.
        initFiltersCalculation();
        // Refreshing the whole component re-renders the outer div, so the list and popup appear
        // with the new state.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * This brings the counts of the current calculation up to date and reports whether all are
   * known.
   */
  public boolean onTick() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Before the first calculation, for example while the sidebar is collapsed, there are no
      // counts and false is returned.
      boolean res = get$FilterCounts(this) != null && get$FilterCounts(this).update(this);
      return res;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  private void initFiltersCalculation() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Marking the instance as initialised makes later toggles take the client-side class switch
      // instead of a full refresh.
      getTemplateVariables().put("inited", true);
      ((FilterData) getTemplateParameters().get("filterData")).refresh();
      // The data is refreshed before the calculator is built from it, and FilterService is reset
      // before it receives the new calculator's params.
      FilterService.reset();
      // Each calculation replaces the calculator, so the Filter children rendered afterwards
      // follow the fields and order of the newest one.
      getTemplateVariables().put("filterParamsCalculator", new FilterParamsCalculator(((FilterData) getTemplateParameters().get("filterData"))));

      FilterService.setFilters(((FilterParamsCalculator) getTemplateVariables().get("filterParamsCalculator")).getParams());
      // A new FilterCounts drops the counts of the previous calculation; onTick updates only this
      // one from now on.
      getTemplateVariables().put("filterCounts", new FilterCounts());

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * The counts of the current calculation; null before the first one or without an instance.
   */
  public static FilterCounts get$FilterCounts(FiltersSideBar_HtmlTemplateComponent instance) {
    // A null instance yields null, and so does an instance whose calculation has not run, since
    // "filterCounts" is then absent.
    if (instance != null) {
      return (FilterCounts) instance.getTemplateVariables().get("filterCounts");
    }
    return null;
  }

  /**
   * Re-renders the counter and the values of every Filter child, so that counts calculated since
   * the last render are shown.
   */
  public void refreshCounters() {
    // Only direct Filter children are visited, and only their own direct children are refreshed;
    // "fr" and deeper descendants are skipped.
    for (TemplateComponent child : this.getChildrenTemplateComponents().values()) {
      if (child instanceof Filter_HtmlTemplateComponent) {
        for (TemplateComponent part : child.getChildrenTemplateComponents().values()) {
          Widget.addCommandResponseSafe(part, HtmlTemplate.refresh(part));
        }
      }
    }
  }

  /**
   * The callback a Filter child runs when it is opened: it starts the counts ticker of the
   * enclosing sidebars, whose ticks end in refreshCounters.
   */
  private _FunctionTypes._void_P1_E0<BaseField> startTicker() {
    return new _FunctionTypes._void_P1_E0<BaseField>() {
      public void invoke(BaseField field) {
        // The ticker lives on the parent component, not on this one; without a parent the callback
        // does nothing. The field argument is not used.
        TemplateComponent sidebars = FiltersSideBar_HtmlTemplateComponent.this.getParentTemplateComponent();
        if (sidebars != null) {
          // The widget name comes from ParameterUtil.getParameterString("updateCountsTicker"), and
          // that widget's id is passed to HtmlTickComponent.start with the value 1000.
          Widget.addCommandResponseSafe(sidebars.getWidget(ParameterUtil.getParameterString("updateCountsTicker")), HtmlTickComponent.start(sidebars.getWidget(ParameterUtil.getParameterString("updateCountsTicker")).getWidgetId(), 1000));
        }
      }
    };
  }

  /**
   * Reuses the existing child registered under templateName, or creates a new one: with the
   * current component as parent, or parentless when there is none. The given parameters are set on
   * the result in every case, replacing any a reused component held.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new FiltersSideBar_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new FiltersSideBar_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
