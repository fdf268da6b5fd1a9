/*
 * Renders an HTML table of OpenID providers, one row per provider with a 22-pixel icon, its
 * provider URI and a checkbox, and turns checkbox clicks into changes of the global settings'
 * "enabledDescriptors" association. Rows from get_v2 come first and are wired to the "provider2"
 * widget; rows from get_v1 follow and are wired to "provider1". Row striping rests on the shared
 * template variable "odd": doBeforeRender resets it to false, and each isOdd call returns it and
 * then flips it. After every toggle, checkEmpty clears the global "enabled" flag when no
 * descriptor is left. The handler then commits and asks the container to recompute its enabled
 * list.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProviderDescriptorImpl;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "Providers"; its checkEmpty and isOdd run inside the transaction held
 * by the executor field that createExecutor sets up.
 */
public class Providers_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {


  /**
   * Child-component constructor with parameters; the controller is passed as null, so the
   * component is reached through its parent.
   */
  public Providers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentComponentName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, currentComponentName, templateParameters);
  }

  public Providers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentComponentName) {
    super(null, parentTemplateComponent, currentComponentName);
  }

  /**
   * Top-level constructor driven by a controller; the parent is null.
   */
  public Providers_HtmlTemplateComponent(TemplateActionController controller, String currentComponentName, Map<String, Object> templateParameters) {
    super(controller, null, currentComponentName, templateParameters);
  }

  public Providers_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String currentComponentName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, currentComponentName, templateParameters);
  }

  /**
   * Standalone constructors use the fixed component name "Providers" and pass null for both
   * controller and parent.
   */
  public Providers_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Providers", templateParameters);
  }

  public Providers_HtmlTemplateComponent() {
    super(null, null, "Providers");
  }

  protected void initEventHandlers() {
    // Click on a "provider1" checkbox (a get_v1 row). Parameter 0 is the provider id, which the
    // row rendered into its p0 attribute as a string and which is read back here as an int.
    this.addEventHandler(new TemplateEventHandler(getWidget("provider1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Looks up the descriptor entity for this provider id, creating it when none exists yet,
        // so a first click on a provider still has an entity to link.
        final Entity descriptor = OpenIdProviderDescriptorImpl.getOrCreate(HtmlComponentUtil.<Integer>getParameter(0, int.class).intValue());
        // Reads the submitted checkbox state. The widget id is built from "provider1" plus the
        // same id parameter, which matches the name the rendered input got from
        // getParameterString.
        Boolean value = ControllerOperations.getLabeledInputValue(Providers_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("provider1", new Object[]{HtmlComponentUtil.<Integer>getParameter(0, int.class)})).getWidgetId(), Boolean.class);
        // Checked adds the descriptor to the global enabled set; unchecked removes it.
        if (value) {
          DirectedAssociationSemantics.createToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        } else {
          DirectedAssociationSemantics.removeToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        }
        // Runs before the commit, so switching off the global "enabled" flag when the set becomes
        // empty is saved together with the association change.
        Providers_HtmlTemplateComponent.this.checkEmpty();
        // Saves the changes mid-request; the info message and the container's updateEnabled_v1
        // call come only after this point.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(Providers_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Providers_HtmlTemplateComponent.this, "OpenID settings updated.", 1500));
        ((OpenIdProvidersContainer)ServiceLocator.getBean("openIdProvidersContainer")).updateEnabled_v1();
      }
    }));
    // Same flow as the "provider1" handler, but for get_v2 rows, and it ends by calling
    // updateEnabled_v2 instead.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("provider2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity descriptor = OpenIdProviderDescriptorImpl.getOrCreate(HtmlComponentUtil.<Integer>getParameter(0, int.class).intValue());
        Boolean value = ControllerOperations.getLabeledInputValue(Providers_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("provider2", new Object[]{HtmlComponentUtil.<Integer>getParameter(0, int.class)})).getWidgetId(), Boolean.class);
        if (value) {
          DirectedAssociationSemantics.createToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        } else {
          DirectedAssociationSemantics.removeToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        }
        Providers_HtmlTemplateComponent.this.checkEmpty();
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(Providers_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Providers_HtmlTemplateComponent.this, "OpenID settings updated.", 1500));
        ((OpenIdProvidersContainer)ServiceLocator.getBean("openIdProvidersContainer")).updateEnabled_v2();
      }
    }));
    // Exposes checkEmpty as the named event "methodCall_checkEmpty".
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_checkEmpty")) {
      public void handle() {
        Providers_HtmlTemplateComponent.this.checkEmpty();
      }
    });
    // Exposes isOdd as an event. The result is discarded, so firing it only flips the "odd"
    // variable, which shifts the striping of any rows rendered afterwards.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {
      public void handle() {
        Providers_HtmlTemplateComponent.this.isOdd();
      }
    });
  }

  /**
   * Supplies the executor that checkEmpty and isOdd read from this.executor; they call
   * getThreadSession, getSession, prolog, start, epilog and handleException on it.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Resets the striping flag before each render, so the first row is never striped. isOdd also
   * depends on this: it unboxes the stored value and would fail if "odd" had never been set.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    this.getTemplateVariables().put("odd", false);
  }

  protected void renderTemplate(Map<String, Object> rootArgMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"table users-table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // First loop, over get_v2 providers. The striping flag is not reset between the two loops, so
    // alternation carries on from the last get_v2 row into the first get_v1 row.
    for (OpenIdProvider provider : ((OpenIdProvidersContainer)ServiceLocator.getBean("openIdProvidersContainer")).get_v2()) {
      builderContext.appendIndent();
      builderContext.append("<tr class=\"");
      // One isOdd call per row toggles the flag. With three get_v2 providers the classes are "",
      // "odd", "", and the first get_v1 row then gets "odd".
      if (((Providers_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
        builderContext.append("odd");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(22)));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(22)));
      builderContext.append("\"");
      builderContext.append(" src=\"");
      // The icon URI comes from a classpath resource path and is HTML-escaped before it is written
      // into src.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(provider.getProviderUri()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td align=\"center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name is the widget's full labeled-input name plus the provider id, built with
      // the same getParameterString call that the "provider2" click handler uses to find the
      // widget.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), new Object[]{Integer.valueOf(provider.getId())})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      // cn carries the widget's reference path; it is written without HTML escaping, unlike the
      // other attribute values.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("provider2"));
      builderContext.append("\"");
      // p0 holds the provider id converted by typeConvertManager; the click handler reads it back
      // as parameter 0 with type int.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(provider.getId()))));
      builderContext.append("\"");
      // Writes the template-parameter attributes between p0 and id. Their content comes from
      // HtmlComponentUtil.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id is produced by checkId from the same labeled-input name and provider id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), Integer.valueOf(provider.getId()))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Registers the checkbox's initial value under the row's parameterized input name: true when
      // the provider is in getEnabled_v2. The value returned by registerInputValue decides whether
      // "checked" is written.
      if (InputUtil.toBoolean((builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(Boolean.valueOf(Sequence.fromIterable(((OpenIdProvidersContainer)ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v2()).contains(provider))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), new Object[]{Integer.valueOf(provider.getId())}), false)))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Second loop, over get_v1 providers, bound to the "provider1" widget and getEnabled_v1. Apart
    // from that it builds the same markup as the first loop.
    for (OpenIdProvider provider : ((OpenIdProvidersContainer)ServiceLocator.getBean("openIdProvidersContainer")).get_v1()) {
      builderContext.appendIndent();
      builderContext.append("<tr class=\"");
      if (((Providers_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
        builderContext.append("odd");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(22)));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(22)));
      builderContext.append("\"");
      builderContext.append(" src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(provider.getProviderUri()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td align=\"center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), new Object[]{Integer.valueOf(provider.getId())})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("provider1"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(provider.getId()))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), Integer.valueOf(provider.getId()))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Same registration as in the get_v2 loop, but the initial value is membership in
      // getEnabled_v1 under the "provider1" input name.
      if (InputUtil.toBoolean((builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>(Boolean.valueOf(Sequence.fromIterable(((OpenIdProvidersContainer)ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()).contains(provider))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), new Object[]{Integer.valueOf(provider.getId())}), false)))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Nothing to populate: checkbox states are read directly in the click handlers through
   * getLabeledInputValue.
   */
  protected void doPopulateBindings(Map<String, Object> rootArgMap, PopulateParameters params) {
  }

  /**
   * Keeps the global settings consistent: when the "enabledDescriptors" set is empty, "enabled" is
   * set to false and the parent component is told to refresh. A non-empty set leaves everything
   * unchanged.
   */
  public void checkEmpty() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    // Reuses the thread's session only when it is the executor's own session. Otherwise it opens
    // one with prolog and marks that this call owns it, so start, epilog and exception handling
    // apply only to a transaction this method opened.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Entity g = OpenIdSettingsImpl.getGlobal();
      // The association is wrapped as a typed "OpenIdProviderDescriptor" iterable so that
      // QueryOperations.isEmpty can test it.
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("OpenIdProviderDescriptor", AssociationSemantics.getToMany(g, "enabledDescriptors")))) {
        PrimitiveAssociationSemantics.set(g, "enabled", Boolean.valueOf(false), Boolean.class);
        // The refresh command goes to the parent component, not this one, so whatever surrounds
        // the table can redraw itself with the setting now off.
        Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      }
    } catch (java.lang.Throwable ex) {
      // When this call opened the transaction, the executor handles the failure and
      // DoNothingException is thrown. Otherwise the error reaches the caller's transaction:
      // RuntimeExceptions unchanged, other Throwables wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // Closes only a transaction that this call opened with prolog, whether the body finished or
      // threw.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the current striping flag and stores its negation, so calls alternate false, true,
   * false... after doBeforeRender. It uses the same transaction-ownership pattern as checkEmpty.
   */
  public boolean isOdd() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The unboxing needs "odd" to be present in the template variables; doBeforeRender puts it
      // there before rendering.
      boolean result = (Boolean)this.getTemplateVariables().get("odd");
      this.getTemplateVariables().put("odd", !(result));
      return result;
    } catch (java.lang.Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory used while building a page. Under a parent it reuses the old child component with the
   * same name when one exists, so its state carries over; otherwise it creates a new one.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String currentComponentName, Map<String, Object> templateParameters) {
    TemplateComponent parentTC = builderContext.getCurrentTemplateComponent();
    TemplateComponent tc = null;
    if (parentTC != null) {
      tc = builderContext.getOldChildTemplateComponent(currentComponentName);
      if (tc == null) {
        tc = new Providers_HtmlTemplateComponent(parentTC, currentComponentName);
      }
    } else {
      tc = new Providers_HtmlTemplateComponent();
    }
    // Template parameters are replaced on every call, whether the component was reused or newly
    // created.
    tc.setTemplateParameters(templateParameters);
    return tc;
  }
}
