/*
 * Renders one sidebar filter group as an HTML list with an "All" checkbox, one labelled checkbox
 * and count per found filter parameter, and a "Load more" link while more parameters remain.
 * Rendering is driven by the "params" template parameter (FilterParams) and the "filterData"
 * template parameter (FilterData), while counts come from the "filterCounts" template variable of
 * the grandparent FiltersSideBar component. Client events are routed through registered handlers
 * to the public methods. Check actions are forwarded to the Issues root component four levels up.
 * Each public method runs under the inherited transaction executor and opens its own transaction
 * only when the thread holds no session of that executor.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class FilterContent_HtmlTemplateComponent extends TemplateComponent {

  public FilterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, java.lang.String path, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, path, templateParameters);
  }

  public FilterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, java.lang.String path) {
    super(null, parentTemplateComponent, path);
  }

  public FilterContent_HtmlTemplateComponent(TemplateActionController templateActionController, java.lang.String path, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, path, templateParameters);
  }

  public FilterContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, java.lang.String path, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, path, templateParameters);
  }

  /**
   * With no parent and no controller, the component path is fixed to "FilterContent".
   */
  public FilterContent_HtmlTemplateComponent(java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "FilterContent", templateParameters);
  }

  public FilterContent_HtmlTemplateComponent() {
    super(null, null, "FilterContent");
  }

  /**
   * Each "methodCall_" handler reads its arguments with ControllerOperations.getEventParameter,
   * which takes the event parameter name and the target type. Handlers for the query methods
   * (allChecked, getFilterGroup, getCount, checked) call them and discard the result.
   */
  protected void initEventHandlers() {

    // Loads more parameters into the shared FilterParams and queues a refresh of this component so
    // the new rows appear. It then starts the "updateCountsTicker" widget, with a 5 second period,
    // on the component three parents up. The cast assumes that ancestor is a
    // Sidebars_HtmlTemplateComponent and throws ClassCastException otherwise.
    addEventHandler(new TemplateEventHandler(getWidget("showMoreFilters").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((FilterParams) FilterContent_HtmlTemplateComponent.this.getTemplateParameters().get("params")).loadMore();
        Widget.addCommandResponseSafe(FilterContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(FilterContent_HtmlTemplateComponent.this));
        TickComponentUtil.start(((jetbrains.charisma.smartui.filter.Sidebars_HtmlTemplateComponent) FilterContent_HtmlTemplateComponent.this.getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent()).getWidget("updateCountsTicker"), Period.seconds(5));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_allChecked")) {
      public void handle() {
        FilterContent_HtmlTemplateComponent.this.allChecked();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checked")) {
      public void handle() {
        FilterContent_HtmlTemplateComponent.this.checked(ControllerOperations.getEventParameter("__param__fp", FilterParam.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getFilterGroup")) {
      public void handle() {
        FilterContent_HtmlTemplateComponent.this.getFilterGroup();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCount")) {
      public void handle() {
        FilterContent_HtmlTemplateComponent.this.getCount(ControllerOperations.getEventParameter("__param__fp", FilterParam.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkAll")) {
      public void handle() {
        FilterContent_HtmlTemplateComponent.this.checkAll(ControllerOperations.getEventParameter("__param__anchorId", String.class));
      }
    });
    // Takes three event parameters: the parameter to change, the new checked state (unboxed to a
    // primitive boolean) and the anchor id passed on to the Issues root.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkFilterParam")) {
      public void handle() {
        FilterContent_HtmlTemplateComponent.this.checkFilterParam(ControllerOperations.getEventParameter("__param__filterParam", FilterParam.class), ControllerOperations.getEventParameter("__param__checked", Boolean.class).booleanValue(), ControllerOperations.getEventParameter("__param__anchorId", String.class));
      }
    });
  }

  /**
   * Sets the executor field that every public method below reads. Being an inherit executor, it
   * lets nested calls run inside an enclosing transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(java.util.Map<java.lang.String, java.lang.Object> rootMap, TBuilderContext builderContext) {
    // The refresh element id comes from the hash code of the FilterParams object, so a refresh
    // replaces exactly the ul rendered below, whose id is built from the same "filterContent" name
    // and hash.
    String id = ParameterUtil.getParameterString("filterContent", ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).hashCode());
    setRefreshElementId(id);
    // When tryRenderHidden reports the component was rendered hidden, no markup is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<ul id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("filterContent", ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).hashCode())));
    builderContext.append("\" class=\"jt-list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<li class=\"jt-list-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The same name string is passed to registerInputValue below, which keeps the submitted value
    // tied to the registered one.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox"), false, new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allCheckbox"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox"))));
    builderContext.append("\"");
    // Both the disabled and checked attributes follow allChecked. When every option is checked, or
    // there is no filter group, the box shows as checked and cannot be clicked.
    if (((FilterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allChecked()) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input checkbox\"");
    builderContext.append(" type=\"checkbox\"");
    // The initial value allChecked() is registered under the input name, and InputUtil.toBoolean
    // of the returned value decides whether checked="checked" is written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((FilterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).allChecked()), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox"), false, new Object[]{}), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allCheckboxLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckboxLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute is built from "id" and the same labeled input name as the checkbox id, so
    // clicking "All" toggles the checkbox.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allCheckbox")));
    builderContext.append("\">All</label>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();



    // Every row's name, p0 and id include st.getId(), so the rows of one group stay distinct even
    // though they share the "filterCheckbox" reference path.
    for (FilterParam st : ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getFoundParams()) {

      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-list-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), false, new Object[]{st.getId()})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterCheckbox"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the parameter id converted to text by the "typeConvertManager" bean and
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(st.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), st.getId())));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input checkbox\"");
      builderContext.append(" type=\"checkbox\"");
      // As with the "All" box, the registered initial value is checked(st), and the returned value
      // decides whether the row is rendered checked.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(((FilterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).checked(st)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), false, new Object[]{st.getId()}), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterCheckboxLabel"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(st.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckboxLabel"), st.getId())));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip text is HTML-escaped before it goes into the title attribute.
      builderContext.append(HtmlStringUtil.html(st.getTooltip()));
      builderContext.append("\"");
      builderContext.append(" class=\"closure-wrapper\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterCheckbox"), st.getId()));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // "closure-target " keeps a trailing space so that "highlightedWord" can be appended for
      // parameters that matched the query. When nothing is appended, the class value just ends
      // with a space.
      builderContext.append("<span class=\"closure-target ");
      if (st.isQueried()) {
        builderContext.append("highlightedWord");
      }
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(st.getDisplayName()));
      builderContext.append("</span>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // The count text comes from getFilterCountString, which takes the count for st and its
      // queried flag. It is appended as returned, without HTML escaping.
      builderContext.append(st.getFilterCountString(((FilterContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCount(st), st.isQueried()));
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();



    }
    // The "Load more" row appears only while fewer parameters are found than the total. For
    // example, 10 found of 25 shows the link, and 25 of 25 hides it.
    if (SetSequence.fromSet(((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getFoundParams()).count() < ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getTotal()) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-list-item centered\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMoreFilters"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showMoreFilters"))));
      builderContext.append("\"");
      // href is javascript:void(0), so a click does not navigate. The click is handled by the
      // "showMoreFilters" handler registered in initEventHandlers.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Load more");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("&hellip;");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();



    }

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();

  }

  protected void doPopulateBindings(java.util.Map<java.lang.String, java.lang.Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns true when there is no filter group or when the checked options in FilterData report
   * all options of the group as checked. For example, an empty found set yields a null group and
   * therefore true.
   */
  public boolean allChecked() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    // reuse the current session when it already belongs to this executor
    if ((txSession == null || txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      // start() runs only when prolog() opened a new session. A call nested in an existing
      // transaction of this executor just uses it.
      if (useTxExecutor) {
        txExecutor.start();
      }
      // Because this call runs inside the transaction opened above, the thread session now equals
      // the executor session, so getFilterGroup reuses it rather than opening a second one.
      BaseField filterGroup = this.getFilterGroup();
      return (filterGroup == null || ((FilterData) getTemplateParameters().get("filterData")).getCheckedOptions().areAllChecked(filterGroup));
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog receives the session returned by prolog and runs only when this method opened it,
      // so a nested call never closes the caller's session.
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Uses the same session handling as allChecked, then asks the checked options held in the
   * "filterData" parameter whether fp is checked.
   */
  public boolean checked(final FilterParam fp) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if ((txSession == null || txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      return ((FilterData) getTemplateParameters().get("filterData")).getCheckedOptions().isChecked(fp);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * The group is taken from the first found parameter only. An empty found set gives null, which
   * allChecked treats as all checked and checkAll treats as nothing to do.
   */
  public BaseField getFilterGroup() {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if ((txSession == null || txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      FilterParam fp = SetSequence.fromSet(((FilterParams) getTemplateParameters().get("params")).getFoundParams()).first();
      return (fp != null ? fp.getFilterGroup() : null);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Reads the "filterCounts" template variable of the grandparent, cast to
   * FiltersSideBar_HtmlTemplateComponent, and asks it for fp's count. A different grandparent type
   * throws ClassCastException.
   */
  public int getCount(final FilterParam fp) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if ((txSession == null || txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      return ((FilterCounts) ((FiltersSideBar_HtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent()).getTemplateVariables().get("filterCounts")).getCount(fp);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Does nothing when getFilterGroup returns null. Otherwise it passes the group and anchorId to
   * the Issues root component four parents up, which performs the check.
   */
  public void checkAll(final String anchorId) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if ((txSession == null || txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      BaseField filterGroup = this.getFilterGroup();
      if (filterGroup != null) {
        Issues_RootHtmlTemplateComponent issuesTemplate = ((Issues_RootHtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent());
        issuesTemplate.checkAll(filterGroup, anchorId);
      }
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Forwards a single parameter and its new state to the Issues root four parents up. The
   * parameter is wrapped in a one-element sequence because the root method takes a sequence.
   */
  public void checkFilterParam(final FilterParam filterParam, final boolean checked, final String anchorId) {
    ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean useTxExecutor;
    if ((txSession == null || txSession != txExecutor.getSession())) {
      txSession = txExecutor.prolog();
      useTxExecutor = true;
    } else {
      useTxExecutor = false;
    }
    try {
      if (useTxExecutor) {
        txExecutor.start();
      }
      Issues_RootHtmlTemplateComponent issuesTemplate = ((Issues_RootHtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent().getParentTemplateComponent());
      // checked is the requested state, not the current one, and the anchorId is passed through
      // unchanged.
      issuesTemplate.checkFilterParam(Sequence.<FilterParam>singleton(filterParam), checked, anchorId);
    } catch (Throwable ex) {
      if (useTxExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useTxExecutor) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Builds or reuses this component during rendering. Inside a parent, the child left at the same
   * path from the previous render is reused when there is one, otherwise a new child is created.
   * Without a parent, a root component with the fixed "FilterContent" path is created and the path
   * argument is ignored.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String path, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(path);
      if (templateComponent == null) {
        templateComponent = new FilterContent_HtmlTemplateComponent(currentTemplateComponent, path);
      }
    } else {
      templateComponent = new FilterContent_HtmlTemplateComponent();
    }
    // Parameters are set on reused and new components alike, so a reused child always renders with
    // the current "params" and "filterData".
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
