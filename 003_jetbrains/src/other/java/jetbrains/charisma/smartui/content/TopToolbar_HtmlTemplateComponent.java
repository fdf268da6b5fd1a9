/*
 * Renders the toolbar above an issue list as one div holding edit, print, detail-level and
 * settings controls on the right and, for users with command access, a select-all checkbox and a
 * nested commands toolbar child named "c". The whole div is hidden unless hasResults reports
 * matches. hasResults reads the "filterData" and "hasNewIssues" template parameters inside a
 * transaction. onEnter gives "hasNewIssues" a default so that read never unboxes null.
 * doBuildComponentTree and renderTemplate both create or reuse the same child "c" under the same
 * access check, so the component tree matches what is rendered. A JavaScript block emitted after
 * the markup wires the select-all checkbox and the three detail-level links on the client.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class TopToolbar_HtmlTemplateComponent extends TemplateComponent {
  // template component methods
  @Override
  protected void initEventHandlers() {
    // Exposes hasResults to client-side calls through the "methodCall_hasResults" event path; the
    // handler discards the boolean result.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hasResults")) {
      @Override
      public void handle() {
        TopToolbar_HtmlTemplateComponent.this.hasResults();
      }
    });
  }
  @Override
  protected void createExecutor() {
    // hasResults relies on this executor's sessions to decide whether it must open its own
    // transaction.
    executor = new InheritTransactionExecutor();
  }
  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }
  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }
  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }
  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }
  /**
   * With no parent or controller, the component takes the fixed ref name "TopToolbar".
   */
  public TopToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TopToolbar", templateParameters);
  }
  public TopToolbar_HtmlTemplateComponent() {
    super(null, null, "TopToolbar");
  }
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  @Override
  protected void onEnter() {
    // hasResults casts this parameter to Boolean and unboxes it, so a missing value would throw
    // NullPointerException whenever the filter reports no results. Defaulting it to false makes a
    // missing flag mean no new issues, and a value the caller supplied is left unchanged.
    if (getTemplateParameters().get("hasNewIssues") == null) {
      getTemplateParameters().put("hasNewIssues", false);
    }
  }
  @Override
  protected void renderTemplate(Map<String, Object> parameters, final TBuilderContext __builder__) {
    //Render template component
    String id = ParameterUtil.getParameterString("id", new Object[]{((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("topToolbar")});
    // Registers the id so a later refresh of this component can replace exactly this div.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the toolbar markup below is
    // emitted.
    if (tryRenderHidden(parameters, __builder__, id)) {
      return;
    }
    __builder__.appendIndent();
    __builder__.append("<div");
    __builder__.append(" cn=\"");
    __builder__.append(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getRefPath("topToolbar"));
    __builder__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builder__);
    __builder__.append(" id=\"");
    __builder__.append(HtmlStringUtil.html(__builder__.checkId("id", ((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("topToolbar"))));
    __builder__.append("\"");
    __builder__.append(" class=\"jt-toolbar\"");
    __builder__.append(" style=\"display: ");
    // Hides the toolbar when there is nothing to act on. hasResults runs here and again for the
    // checkbox, and each call opens a transaction only if none is active. For example, with no
    // filter matches but hasNewIssues true, the result is true and the style becomes "display:
    // block".
    __builder__.append((!(((TopToolbar_HtmlTemplateComponent)__builder__.getCurrentTemplateComponent()).hasResults()) ?
      "none" :
      "block"
    ));
    __builder__.append("\"");
    __builder__.append(">");
    __builder__.appendNewLine();
    __builder__.increaseIndent();
    __builder__.appendIndent();
    __builder__.append("<div class=\"jt-toolbar-d-right\">");
    __builder__.appendNewLine();
    __builder__.increaseIndent();
    // The edit button and its trailing separator appear only for users holding
    // PermissionImpl.UPDATE_ISSUE. The check is made against the current resident user, who is
    // passed both as the entity and as the argument.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ISSUE, CurrentUserResidence.getResident())) {
      __builder__.appendIndent();
      __builder__.append("<div class=\"jt-toolbar-item-d\" title=\"");
      // The tooltip joins a fixed label with the key stroke registered as "EditIssue" in the
      // keyContainer bean, and is HTML-escaped because it becomes an attribute value.
      __builder__.append(HtmlStringUtil.html(("Edit issue (" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation()) + ")"));
      __builder__.append("\">");
      __builder__.appendNewLine();
      __builder__.increaseIndent();
      __builder__.appendIndent();
      __builder__.append("<a");
      __builder__.append(" cn=\"");
      __builder__.append(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getRefPath("editIssueLink"));
      __builder__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__builder__);
      __builder__.append(" id=\"");
      __builder__.append(HtmlStringUtil.html(__builder__.checkId("id", ((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("editIssueLink"))));
      __builder__.append("\"");
      __builder__.append(" class=\"editIssueBut\"");
      __builder__.append(" href=\"javascript:void(0)\">Edit</a>");
      __builder__.appendNewLine();
      __builder__.decreaseIndent();
      __builder__.appendIndent();
      __builder__.append("</div>");
      __builder__.appendNewLine();
      __builder__.appendIndent();
      __builder__.append("<div class=\"jt-separator\">&nbsp;</div>");
      __builder__.appendNewLine();
    }
    __builder__.appendIndent();
    __builder__.append("<div class=\"jt-toolbar-item-d\" title=\"");
    __builder__.append(HtmlStringUtil.html("Print issue list"));
    __builder__.append("\">");
    __builder__.appendNewLine();
    __builder__.increaseIndent();
    __builder__.appendIndent();
    __builder__.append("<a");
    __builder__.append(" cn=\"");
    __builder__.append(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getRefPath("printIssues"));
    __builder__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builder__);
    __builder__.append(" id=\"");
    __builder__.append(HtmlStringUtil.html(__builder__.checkId("id", ((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("printIssues"))));
    __builder__.append("\"");
    __builder__.append(" class=\"printButton\"");
    __builder__.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    __builder__.appendNewLine();
    __builder__.decreaseIndent();
    __builder__.appendIndent();
    __builder__.append("</div>");
    __builder__.appendNewLine();
    __builder__.appendIndent();
    __builder__.append("<div class=\"jt-separator\">&nbsp;</div>");
    __builder__.appendNewLine();
    __builder__.appendIndent();
    __builder__.append("<div class=\"jt-toolbar-item-d viewOption\">");
    __builder__.appendNewLine();
    __builder__.increaseIndent();
    // Emits one link per detail level in the order DetailLevelImpl.getSorted returns. All of them
    // share the "detailLevelLink" ref path. They are told apart by p0, the level's string form
    // from typeConvertManager, and by checkId receiving dl, which keys each id to its level.
    for (Entity dl : DetailLevelImpl.getSorted()) {
      __builder__.appendIndent();
      __builder__.append("<a");
      __builder__.append(" cn=\"");
      __builder__.append(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getRefPath("detailLevelLink"));
      __builder__.append("\"");
      __builder__.append(" p0=\"");
      __builder__.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(dl)));
      __builder__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__builder__);
      __builder__.append(" id=\"");
      __builder__.append(HtmlStringUtil.html(__builder__.checkId("id", ((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("detailLevelLink"), dl)));
      __builder__.append("\"");
      __builder__.append(" title=\"");
      // The title and the CSS class come from the level's "title" and "styleClass" properties.
      __builder__.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(dl, "title", String.class, null)));
      __builder__.append("\"");
      __builder__.append(" class=\"view ");
      __builder__.append((String)PrimitiveAssociationSemantics.get(dl, "styleClass", String.class, null));
      __builder__.append(" ");
      // Marks the link "active" when it equals the detail level of the "searchRequest" template
      // parameter. That parameter must therefore be present, and exactly that one link is
      // highlighted. The space appended before this keeps "active" separate from the style class.
      if (EntityOperations.equals(((SearchRequestImpl)DnqUtils.getPersistentClassInstance(((Entity)__builder__.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel(((Entity)__builder__.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))), dl)) {
        __builder__.append("active");
      }
      __builder__.append("\"");
      __builder__.append(" href=\"javascript:void(0)\">");
      __builder__.appendNewLine();
      __builder__.increaseIndent();
      __builder__.appendIndent();
      __builder__.append("<span>&nbsp;</span>");
      __builder__.appendNewLine();
      __builder__.decreaseIndent();
      __builder__.appendIndent();
      __builder__.append("</a>");
      __builder__.appendNewLine();
    }
    __builder__.decreaseIndent();
    __builder__.appendIndent();
    __builder__.append("</div>");
    __builder__.appendNewLine();
    __builder__.appendIndent();
    __builder__.append("<div class=\"jt-separator\">&nbsp;</div>");
    __builder__.appendNewLine();
    __builder__.appendIndent();
    __builder__.append("<div class=\"jt-toolbar-item-d\" title=\"");
    __builder__.append(HtmlStringUtil.html("Settings"));
    __builder__.append("\">");
    __builder__.appendNewLine();
    __builder__.increaseIndent();
    __builder__.appendIndent();
    __builder__.append("<a");
    __builder__.append(" cn=\"");
    __builder__.append(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getRefPath("viewSettings"));
    __builder__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builder__);
    __builder__.append(" id=\"");
    __builder__.append(HtmlStringUtil.html(__builder__.checkId("id", ((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("viewSettings"))));
    __builder__.append("\"");
    __builder__.append(" class=\"settingsBut\"");
    __builder__.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    __builder__.appendNewLine();
    __builder__.decreaseIndent();
    __builder__.appendIndent();
    __builder__.append("</div>");
    __builder__.appendNewLine();
    __builder__.decreaseIndent();
    __builder__.appendIndent();
    __builder__.append("</div>");
    __builder__.appendNewLine();
    __builder__.appendIndent();
    __builder__.append("<div>");
    __builder__.appendNewLine();
    __builder__.increaseIndent();
    // The select-all checkbox is offered only to users with access to commands.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      __builder__.appendIndent();
      __builder__.append("<div class=\"jt-toolbar-item-d selectAllBut\">");
      __builder__.appendNewLine();
      __builder__.increaseIndent();
      __builder__.appendIndent();
      __builder__.append("<input");
      __builder__.append(" name=\"");
      __builder__.append(HtmlStringUtil.html(ParameterUtil.getParameterString(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("selectAllCheckbox"), false, new Object[]{})));
      __builder__.append("\"");
      __builder__.append(" cn=\"");
      __builder__.append(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getRefPath("selectAllCheckbox"));
      __builder__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__builder__);
      __builder__.append(" id=\"");
      __builder__.append(HtmlStringUtil.html(__builder__.checkId("id", ((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("selectAllCheckbox"))));
      __builder__.append("\"");
      // A disabled checkbox when the list is empty stops select-all from acting on no issues.
      if (!(((TopToolbar_HtmlTemplateComponent)__builder__.getCurrentTemplateComponent()).hasResults())) {
        __builder__.append(" disabled=\"true\"");
      }
      __builder__.append(" title=\"");
      // The tooltip shows the key stroke registered as "SelectAll", in the same way as the edit
      // button's tooltip.
      __builder__.append(HtmlStringUtil.html(("Select all issues (" + ((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getPresentation()) + ")"));
      __builder__.append("\"");
      __builder__.append(" class=\"jt-input\"");
      __builder__.append(" type=\"checkbox\"");
      // Registers a Boolean input under the checkbox's name with false as the default. The checked
      // attribute is written only when the registered value converts to true, so a checkbox that
      // was never submitted renders unchecked.
      if (InputUtil.toBoolean(((TemplateComponent)__builder__.getCurrentTemplateComponent()).registerInputValue(new InputValue<Boolean>(false), ParameterUtil.getParameterString(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getFullLabeledInputName("selectAllCheckbox"), false, new Object[]{}), false))) {
        __builder__.append(" checked=\"checked\"");
      }
      __builder__.append("/>");
      __builder__.appendNewLine();
      __builder__.decreaseIndent();
      __builder__.appendIndent();
      __builder__.append("</div>");
      __builder__.appendNewLine();
    }
    // Renders the commands toolbar child under the same access check as the checkbox. It passes
    // along only this component's "addFileAction" parameter, cast to a two-argument void function
    // type.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      __builder__.appendIndent();
      Map<String, Object> templateParametersMap = new StringHashMap<Object>();
      templateParametersMap.put("addFileAction", ((_FunctionTypes._void_P2_E0)((TemplateComponent)__builder__.getCurrentTemplateComponent()).getTemplateParameters().get("addFileAction")));
      TemplateComponent componentTemplateComponent = null;
      // With a current component, a child named "c" from the previous render is reused so it keeps
      // its state, and only its parameters are replaced. Without one, a standalone instance
      // receives the parameters directly.
      if (((TemplateComponent)__builder__.getCurrentTemplateComponent()) != null) {
        String compTemplateName = "c";
        componentTemplateComponent = __builder__.getOldChildTemplateComponent(compTemplateName);
        if (componentTemplateComponent == null) {
          componentTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(((TemplateComponent)__builder__.getCurrentTemplateComponent()), compTemplateName, templateParametersMap);
        } else {
          componentTemplateComponent.setTemplateParameters(templateParametersMap);
        }
      } else {
        componentTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent();
        componentTemplateComponent.setTemplateParameters(templateParametersMap);
      }
      // The ref name is set on both paths because the standalone instance was created without one.
      componentTemplateComponent.setRefName("c");
      TemplateComponent parentTemplateComponent = ((TemplateComponent)__builder__.getCurrentTemplateComponent());
      // Attaching the child to the current component keeps it findable as an old child on the next
      // render.
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(componentTemplateComponent.getTemplateName(), componentTemplateComponent);
      }
      // Renders the child into the same builder, so its markup lands inside the enclosing
      // left-hand div.
      TemplateComponent.buildTemplateComponent(componentTemplateComponent, __builder__);
      __builder__.appendNewLine();
    }
    __builder__.decreaseIndent();
    __builder__.appendIndent();
    __builder__.append("</div>");
    __builder__.appendNewLine();
    __builder__.decreaseIndent();
    __builder__.appendIndent();
    __builder__.append("</div>");
    __builder__.appendNewLine();
    __builder__.appendIndent();
  __builder__.appendNewLine();
  // The script goes into the "__JAVASCRIPT_CONTENT__" block instead of the inline markup, and
  // endContentBlock closes it. Widget ids are passed through stringLiteral so they are escaped for
  // a JavaScript string.
  __builder__.startContentBlock("__JAVASCRIPT_CONTENT__");
  __builder__.appendIndent();
  // Passes the select-all checkbox widget found by its global id, with an empty argument list, to
  // the client-side selection actions.
  __builder__.append("charisma.smartui.SelectionActions.init(cr.findGlobal(\"");
  __builder__.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getWidget("selectAllCheckbox").getWidgetId()));
  __builder__.append("\", []));");
  __builder__.appendNewLine();
  __builder__.appendIndent();
  // Looks up the shared "detailLevelLink" widget three times, keyed by the string forms of
  // SUMMARY, PROPERTIES and DESCRIPTION. These keys match the p0 values written in the loop above,
  // so each client link resolves to the anchor for that level.
  __builder__.append("charisma.smartui.App.APP.setDetailLevelLinks([cr.findGlobal(\"");
  __builder__.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getWidget("detailLevelLink").getWidgetId()));
  __builder__.append("\", [\"");
  __builder__.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.SUMMARY)));
  __builder__.append("\"]), cr.findGlobal(\"");
  __builder__.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getWidget("detailLevelLink").getWidgetId()));
  __builder__.append("\", [\"");
  __builder__.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.PROPERTIES)));
  __builder__.append("\"]), cr.findGlobal(\"");
  __builder__.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)__builder__.getCurrentTemplateComponent()).getWidget("detailLevelLink").getWidgetId()));
  __builder__.append("\", [\"");
  __builder__.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.DESCRIPTION)));
  __builder__.append("\"])]);");
  __builder__.appendNewLine();
  __builder__.endContentBlock();
  }
  @Override
  protected void doPopulateBindings(Map<String, Object> parameters, PopulateParameters params) {
  }
  @Override
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext __builder__) {
    // Builds the component tree without producing markup. It uses the same access check and the
    // same name "c" as renderTemplate, so a later render finds this child through
    // getOldChildTemplateComponent.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
      Map<String, Object> templateParametersMap = new StringHashMap<Object>();
      templateParametersMap.put("addFileAction", ((_FunctionTypes._void_P2_E0)((TemplateComponent)__builder__.getCurrentTemplateComponent()).getTemplateParameters().get("addFileAction")));
      TemplateComponent componentTemplateComponent = null;
      if (((TemplateComponent)__builder__.getCurrentTemplateComponent()) != null) {
        String compTemplateName = "c";
        componentTemplateComponent = __builder__.getOldChildTemplateComponent(compTemplateName);
        // A reused child gets a fresh parameter map with the current "addFileAction", and a new
        // child receives the map through its constructor.
        if (componentTemplateComponent != null) {
          componentTemplateComponent.setTemplateParameters(templateParametersMap);
        } else {
          componentTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(((TemplateComponent)__builder__.getCurrentTemplateComponent()), compTemplateName, templateParametersMap);
        }
        ((TemplateComponent)__builder__.getCurrentTemplateComponent()).addChildTemplateComponent(componentTemplateComponent.getTemplateName(), componentTemplateComponent);
      } else {
        // Without a current component the child is built standalone and is not attached to any
        // parent.
        componentTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(templateParametersMap);
      }
      TemplateComponent.buildComponentTree(componentTemplateComponent, __builder__);
    }
  }
  /**
   * A transaction is started only when the thread has no session or its session differs from the
   * executor's. In that case prolog supplies the session, start begins the work, and epilog in the
   * finally block closes it on success or failure. A nested call simply joins the running session.
   */
  public boolean hasResults() {
  ITransactionExecutor executor = this.executor;
  TransientStoreSession threadSession = executor.getThreadSession();
  boolean newTransaction = threadSession==null || threadSession!=executor.getSession();
  if (newTransaction) {
    threadSession = executor.prolog();
  }
  try {
    if (newTransaction) {
      executor.start();
    }
    // True when the filter reports results or new issues are flagged. Evaluation is
    // short-circuited, so "hasNewIssues" is read only when the filter has no results. A missing
    // "filterData" parameter would make this throw.
    return ((FilterData)getTemplateParameters().get("filterData")).hasResults(true) || ((Boolean)getTemplateParameters().get("hasNewIssues"));
  } catch (Throwable ex) {
    // When this call owns the transaction, the executor handles the failure and DoNothingException
    // is thrown in its place. Inside an outer transaction the error propagates unchanged, with
    // checked throwables wrapped in RuntimeException.
    if (newTransaction) {
      executor.handleException(ex);
      throw new DoNothingException();
    }
    if (ex instanceof RuntimeException) {
      throw (RuntimeException)ex;
    }
    throw new RuntimeException(ex);
  } finally {
    if (newTransaction) {
      executor.epilog(threadSession);
    }
  }
  }
  /**
   * Static factory used by enclosing templates. It reuses the old child with this ref name when a
   * current component exists and creates a new one otherwise. Parameters are replaced on every
   * path, including for a reused instance.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext __builder__, String refName, Map<String, Object> templateParametersMap) {
    TemplateComponent component = null;
    if (((TemplateComponent)__builder__.getCurrentTemplateComponent()) != null) {
      component = __builder__.getOldChildTemplateComponent(refName);
      if (component == null) {
        component = new TopToolbar_HtmlTemplateComponent((TemplateComponent)__builder__.getCurrentTemplateComponent(), refName);
      }
    } else {
      component = new TopToolbar_HtmlTemplateComponent();
    }
    component.setTemplateParameters(templateParametersMap);
    return component;
  }
}
