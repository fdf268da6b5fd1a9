/*
 * Renders an issue-creation page for the signed-in user, binds its fields to that user's draft
 * issue, reports the draft, and then sends the browser back to the page it came from. onEnter runs
 * first and stores "canCreateIssue" and, when the form can be shown, the draft "issue" in the
 * template variables. renderTemplate and doBuildComponentTree read both variables to choose the
 * layout and to build the four child panels and dialogs. Inputs write back into the draft through
 * populators registered while rendering. Client events and the emitted scripts reach the server
 * through the widget handlers and methodCall_ paths set up in initEventHandlers. Each public
 * method runs inside a transaction from a per-request executor, and submit leaves the project name
 * in the "p" parameter that Login uses.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.fullScreenIssue.VerticalProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root component of the "Bookmarklet" template: a small issue-creation form whose inputs bind to
 * the current user's draft issue. There are three layouts. The form appears when the user may
 * create issues and some Project exists. A "No projects found." notice appears when no Project
 * exists. Otherwise only a script is rendered, and it calls Login. Child components are named
 * "props", "ap", "as" and "ad". Handlers and methods look them up by these names, so a rename must
 * be applied to every lookup.
 */
@SuppressWarnings("unchecked")
public class Bookmarklet_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller and parent they receive; an absent one is
   * passed as null. Those without a template name use "Bookmarklet".
   */
  public Bookmarklet_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    // getTemplateComponent uses this constructor when a parent exists but has no earlier child of
    // the requested name. It sets the parameters afterwards through setTemplateParameters.
    super(null, parentTemplateComponent, templateName);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    // With an action controller, initTemplateParameters builds the parameter map from the action's
    // "p" value instead of returning the inherited parameters.
    super(templateActionController, null, templateName, templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // The only constructor that receives both a controller and a parent. The controller still
    // decides how initTemplateParameters fills "p".
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Uses the fixed template name "Bookmarklet" with caller-supplied parameters, and has neither
    // parent nor controller.
    super(null, null, "Bookmarklet", templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent() {
    // getTemplateComponent uses this constructor when there is no current component to act as
    // parent. Its parameters are set afterwards.
    super(null, null, "Bookmarklet");
  }

  /**
   * Registers widget events (project Submit and Load, clear click) and the methodCall_ event
   * paths. The scripts emitted in renderTemplate invoke those paths by the same names through
   * Webr.Event.callMethod.
   */
  protected void initEventHandlers() {
    // The widget names used here, "project" and "clear", are the same names that renderTemplate
    // passes to getRefPath and getFullLabeledInputName when it writes those elements. Renaming one
    // side breaks the event wiring.
    this.addEventHandler(new TemplateEventHandler(getWidget("project").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      // getLabeledInputValue reads the value submitted by the widget that raised the event, found
      // through HtmlComponentUtil.getSource(), and converts it to an Entity. That entity becomes
      // the draft's project through the "issues"/"project" association.
      public void invoke() {
        // The project picked in the combobox is attached to the draft issue at once, before the
        // form is submitted. It is committed before the refresh so that the re-rendered properties
        // panel reads the new project.
        AggregationAssociationSemantics.setManyToOne(ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class), "issues", "project", (Entity) Bookmarklet_RootHtmlTemplateComponent.this.getTemplateVariables().get("issue"));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // "props" exists only when the form layout was built, so the refresh is skipped when it is
        // absent.
        if ((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props") != null) {
          Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")));
        }
      }
    }));
    // Clear works in four steps. It empties the draft, commits, blanks the summary and description
    // inputs on the client, and re-renders the properties and attachment panels.
    this.addEventHandler(new TemplateEventHandler(getWidget("clear").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).clearDraft(CurrentUserResidence.getResident());
        // Committed before the eval script and the refreshes are queued, so that both re-rendered
        // panels read the cleared draft rather than its earlier state.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Emits, for example, cr.findGlobal("<summary id>", []).value = ""; for each field. Widget
        // ids pass through stringLiteral so they are escaped inside the JavaScript string.
        Bookmarklet_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // The builder is handed this component as the last argument of ContentBuilder.toString.
          // Widget ids are looked up on that component, so the script addresses this bookmarklet's
          // own inputs.
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("description").getWidgetId()));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("summary").getWidgetId()));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
        // Both panels receive the draft as their "issue" parameter. They are refreshed after the
        // draft has been cleared and committed so they show its new state.
        Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")));
        Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap")));
      }
    }));
    // Fills the project combobox's list when the client loads it.
    this.addEventHandler(new TemplateEventHandler(getWidget("project").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only projects where the user holds CREATE_ISSUE are offered. onEnter only checks that
        // some Project exists, so this list can still be empty.
        final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident());
        // The whole project list goes to the client as one eval script. The script replaces the
        // combobox's entries through its update call.
        Bookmarklet_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("project").getWidgetId()));
            builderContext.append("\", []).update([");
            // The first flag places a comma between entries but not before the first. With
            // projects named A and B the script becomes update([{text: "A", id: "...", ...},{text:
            // "B", id: "...", ...}]); with none it is update([]);.
            boolean first = true;
            // A single renderer instance is created before the loop and applied to every record to
            // produce the entry's visible text.
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity entity) {
                // A project without a name is listed as "<undefined>", matching the text rendered
                // in the combobox input.
                return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
              }
            };
            // Entries are written in the order getProjects yields them. Duplicates in that
            // iterable would appear as duplicate entries.
            for (Entity r : Sequence.<Entity>fromIterable(records)) {
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // Project names pass through stringLiteral, so a quote or backslash in a name cannot
              // end the JavaScript string early and break the update call.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The id is the entity's string form from typeConvertManager, the same conversion
              // used for the combobox's valueId, so list entries and the selected value compare
              // equal.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              // Each entry is marked non-empty and gets an empty style class. Only text and id
              // vary between entries.
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
      }
    }));

    // Each methodCall_ path forwards to the public method of the same name. The strings must match
    // those in the emitted scripts.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_Login")) {
      @Override
      public void handle() {
        // The no-permission layout's script calls this path immediately after the page loads.
        Bookmarklet_RootHtmlTemplateComponent.this.Login();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        Bookmarklet_RootHtmlTemplateComponent.this.submit();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_takeScreenshot")) {
      @Override
      public void handle() {
        // Reached from the document keydown script when the TakeScreenshot shortcut matches and no
        // modal dialog is visible.
        Bookmarklet_RootHtmlTemplateComponent.this.takeScreenshot();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_pasteImageFromClipboardNoPreview")) {
      @Override
      public void handle() {
        // Reached from the keydown script through the PasteFromClipboard shortcut. No link in the
        // header offers this action.
        Bookmarklet_RootHtmlTemplateComponent.this.pasteImageFromClipboardNoPreview();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_addFile")) {
      @Override
      public void handle() {
        // Reached from the keydown script through the AddFile shortcut, whose key stroke is also
        // shown as the "file" link's tooltip.
        Bookmarklet_RootHtmlTemplateComponent.this.addFile();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onAttachAdd")) {
      @Override
      public void handle() {
        // handle discards the function that onAttachAdd returns. Along this path only
        // onAttachAdd's transaction wrapper and the creation of the callback run.
        Bookmarklet_RootHtmlTemplateComponent.this.onAttachAdd();
      }
    });
  }

  /**
   * All public methods take their transactions from this executor, one per request.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Nothing is prepared here. The values rendering depends on are stored by onEnter.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * "issue" is loaded only when canCreateIssue is true and at least one Project of any kind
   * exists. renderTemplate and doBuildComponentTree test the same two conditions before they read
   * "issue". The three checks must change together, or the form and the child components would be
   * handed a missing issue.
   */
  protected void onEnter() {
    // Here hasPermission is given no project, so this asks about CREATE_ISSUE in general. submit
    // later repeats the check against the draft's chosen project.
    getTemplateVariables().put("canCreateIssue", ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident()));
    // && short-circuits, so the Project query runs only for users who passed the permission check.
    // Without permission "issue" stays unset and only the Login script is rendered.
    if ((Boolean) getTemplateVariables().get("canCreateIssue") && !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())))) {
      // The draft stored here is the single issue that every populator, handler, child panel and
      // public method reads back under the key "issue".
      getTemplateVariables().put("issue", ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraft(CurrentUserResidence.getResident()));
    }
  }
  /**
   * Writes one outer div. Inside it goes one of three bodies, then two script blocks common to all
   * layouts, then the closing tag. The branch order follows the two conditions tested in onEnter.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer element id comes from the "id" parameter and defaults to the labeled input name
    // "bookmarklet". It is also the element replaced on refresh, so it is set before the
    // hidden-render check.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bookmarklet"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is written for this component.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Each element that has a cn attribute also gets its ref path and the template parameter
    // attributes. checkId receives the parameter name "id" and the labeled input name as the
    // fallback.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bookmarklet"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bookmarklet"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Rendered before the branches, so it is present in every layout. The ready script stores the
    // page's query string in it, and _close reads it back as the address to return to.
    builderContext.append("<input id=\"");
    // The scripts reach this input through document.getElementById("fromUrl"), not through
    // cr.findGlobal, so they depend on this exact id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("fromUrl")));
    builderContext.append("\" type=\"hidden\" value=\"\"/>");
    builderContext.appendNewLine();
    // Relies on onEnter having stored canCreateIssue. A missing value would fail here when it is
    // unboxed to boolean.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("canCreateIssue")) {
      // Must stay the same test as in onEnter and doBuildComponentTree. "issue" and the four child
      // components exist only when it holds.
      if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())))) {
        // The form layout is a header with the close link, the attach links and the user line,
        // then the fields on the left, then the properties panel on the east. Buttons and the
        // attachment panel and dialogs sit in the south.
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createIssue"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createIssue"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-north bm-header\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // No server handler is registered for this link. The ready script binds _close to its
        // click, and the script queued by submit clicks it after the delay.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeBookmarklet"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeBookmarklet"))));
        builderContext.append("\"");
        builderContext.append(" class=\"bm-close\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Close");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shot"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shot"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip shows the key stroke registered as "TakeScreenshot". The keydown script
        // reacts to the same name in SmartUIShortCuts, and the "file" link does the same with
        // "AddFile".
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) (IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation()));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Attach screenshot</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("file"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("file"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) (IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation()));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Attach file</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // &#39; is the HTML entity for an apostrophe, so the visible name appears in single
        // quotes. The name itself is escaped by HtmlStringUtil.html before it is written.
        builderContext.append("You are logged in as &#39;<b>");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())));
        builderContext.append("</b>&#39;.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center issueFields\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // The label's for attribute uses the same "id" parameter and default as the combobox id
        // below, so the label points at the combobox.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project")));
        builderContext.append("\">Project</label>");
        builderContext.appendNewLine();
        // Registers the project input. It displays the issue's current project. On submit, the
        // populator attaches the chosen project through the "issues"/"project" association and
        // records a field binding on the issue's project. value is null while the draft has no
        // project.
        final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"), "project"), new ValuePopulator() {
          // typedBoundValue is the same object as boundValue, seen with its generic type.
          // getParameterValue(Entity.class) yields the submitted project as an Entity.
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> typedBoundValue = boundValue;
            // The same setManyToOne call, with the same association names, that the project Submit
            // handler makes. Choosing a project and submitting the form therefore attach it the
            // same way.
            AggregationAssociationSemantics.setManyToOne(typedBoundValue.<Entity>getParameterValue(Entity.class), "issues", "project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"));
            // The binding records the issue's id and the property name "project", tying the
            // submitted value to that field of that issue.
            typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")).getId(), "project"));
          }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project")), false);
        builderContext.appendIndent();
        builderContext.append("<div cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("project"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
        // _valueId on the outer div and valueId on the inner input are produced by the same
        // conversion of the same value, so both name the draft's current project.
        builderContext.append("\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
        builderContext.append("\" class=\"combobox project-combobox\" customClass=\"project-combobox\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // A null project renders class "empty", an empty text, and a valueId converted from null.
        if (EntityOperations.equals(value, null)) {
          builderContext.append("empty");
        }

        builderContext.append("\" value=\"");
        // Shows the project's name, or "<undefined>" when it has none, the same text the Load
        // handler lists.
        builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity entity) {
            return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
          }
        }.invoke(value)));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Summary and description follow one pattern. A label's for attribute takes the input's
        // default id, and then registerInputValue both returns the current value for rendering and
        // registers the populator that writes it back.
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summaryLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summaryLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary")));
        builderContext.append("\">Summary</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summary"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input summary\"");
        builderContext.append(" type=\"text\" value=\"");
        // Summary is rendered from the issue and written back on submit, with a field binding on
        // "summary".
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"), "summary", String.class, null), new ValuePopulator() {
          // The value rendered above is read with null as its default, unlike the project name,
          // which falls back to "<undefined>".
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<String> typedBoundValue = boundValue;
            PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"), "summary", typedBoundValue.<String>getParameterValue(String.class), String.class);
            typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")).getId(), "summary"));
          }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary")), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("descriptionLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("descriptionLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")));
        builderContext.append("\">Description</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The description becomes the textarea's body, not an attribute. HtmlStringUtil.html
        // escaping keeps markup in the text from closing the textarea early.
        builderContext.append("<textarea");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input description\"");
        builderContext.append(">");
        // Description is read as a blob string and written back through setBlobWithFixedNewlines,
        // not as a plain property, with a field binding on "description".
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"), "description"), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<String> typedBoundValue = boundValue;
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"), "description", typedBoundValue.<String>getParameterValue(String.class));
            typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")).getId(), "description"));
          }
        }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")), false)));
        builderContext.append("</textarea>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-east east\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        {
          // Each child block reuses the child of the same name from the previous render if one
          // exists, otherwise it creates one. In both cases the parameters are replaced, and the
          // child is registered under its template name before it is built. "props" receives the
          // draft issue.
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          parameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"));
          final String childTemplateName = "props";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          // With no current component the child is built detached. It is created with its
          // no-argument constructor, given the parameters, and registered nowhere, so no handler
          // lookup by name would find it.
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current == null) {
              current = new VerticalProperties_HtmlTemplateComponent(parent, childTemplateName, parameters);
            } else {
              current.setTemplateParameters(parameters);
            }
          } else {
            current = new VerticalProperties_HtmlTemplateComponent();
            current.setTemplateParameters(parameters);
          }
          // Handlers find this child under the key it is registered with below, its
          // getTemplateName(). For a child created here that key is "props".
          current.setRefName("props");
          final TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(current.getTemplateName(), current);
          }
          // The child is built into the same builder while the east div is open, so its output
          // lands inside that div.
          TemplateComponent.buildTemplateComponent(current, builderContext);
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-south south\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Create Issue</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // A click on this button is the "clear" widget event handled in initEventHandlers.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clear"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clear"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Clear</button>");
        builderContext.appendNewLine();
        {
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          parameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"));
          // "ap" receives the same issue with fullList set to true.
          parameters.put("fullList", true);
          final String childTemplateName = "ap";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current == null) {
              current = new AttachmentPanel_HtmlTemplateComponent(parent, childTemplateName, parameters);
            } else {
              current.setTemplateParameters(parameters);
            }
          } else {
            current = new AttachmentPanel_HtmlTemplateComponent();
            current.setTemplateParameters(parameters);
          }
          current.setRefName("ap");
          final TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(current.getTemplateName(), current);
          }
          TemplateComponent.buildTemplateComponent(current, builderContext);
        }
        {
          // The two dialogs receive no parameters. takeScreenshot,
          // pasteImageFromClipboardNoPreview and addFile pass them the draft and a refresh
          // callback when they are called.
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          final String childTemplateName = "as";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current == null) {
              current = new AddScreenshotDialog_HtmlTemplateComponent(parent, childTemplateName, parameters);
            } else {
              current.setTemplateParameters(parameters);
            }
          } else {
            current = new AddScreenshotDialog_HtmlTemplateComponent();
            current.setTemplateParameters(parameters);
          }
          current.setRefName("as");
          final TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(current.getTemplateName(), current);
          }
          // The wrapper instance is not stored, so only its construction around current has an
          // effect. Its shouldRenderUnWrapped always returns false.
          new AbstractWrapper(current) {
           public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
             return false;
           }
          };
          TemplateComponent.buildTemplateComponent(current, builderContext);
        }
        {
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          final String childTemplateName = "ad";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current == null) {
              current = new AddAttachmentDialog_HtmlTemplateComponent(parent, childTemplateName, parameters);
            } else {
              current.setTemplateParameters(parameters);
            }
          } else {
            current = new AddAttachmentDialog_HtmlTemplateComponent();
            current.setTemplateParameters(parameters);
          }
          current.setRefName("ad");
          final TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(current.getTemplateName(), current);
          }
          new AbstractWrapper(current) {
           public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
             return false;
           }
          };
          TemplateComponent.buildTemplateComponent(current, builderContext);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // Reached when the user may create issues but no Project exists. No project widget is
        // written, so the ready script's focus test falls through to the close link.
        builderContext.appendIndent();
        builderContext.append("<div class=\"bm-header\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeBookmarklet"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeBookmarklet"))));
        builderContext.append("\"");
        builderContext.append(" class=\"bm-close\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Close");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("You are logged in as &#39;<b>");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())));
        builderContext.append("</b>&#39;.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"nothing error\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h1>No projects found.</h1>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

    } else {
      // Without CREATE_ISSUE, the emitted script calls Login immediately.
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Everything written between startContentBlock and endContentBlock goes to the block named
      // "__JAVASCRIPT_CONTENT__". The two later script blocks use the same name.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_Login")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();

    }
    // The scripts below are emitted in every layout, after the layout's content.
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Page-wide shortcuts are ignored while a modal dialog is visible. A matching shortcut calls
    // its method with preventDoubleSubmit and returns false, which in jQuery stops the default
    // action and further propagation. Any other key returns true and passes on.
    builderContext.append("$(document).keydown(function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (Webr.component.panel.Dialog.isModalVisible()) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // SmartUIShortCuts is a client-side object keyed by shortcut name. "TakeScreenshot" and
    // "AddFile" are also the key stroke names used for the header link tooltips.
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"TakeScreenshot\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // preventDoubleSubmit is passed on the three shortcut calls, but not on the Login call in the
    // no-permission layout.
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_takeScreenshot")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"PasteFromClipboard\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_pasteImageFromClipboardNoPreview")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"AddFile\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_addFile")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // _close first tries to close the window and ignores any error. It then sends the top window
    // back to the page the bookmarklet came from, only when that is an http or https address.
    // The stored value is decoded, its fragment is
    // dropped and "#newissue-close" is appended: "page%23top" decodes to "page#top" and becomes
    // "page#newissue-close". location.replace adds no history entry; if it throws, assigning href
    // is the fallback.
    builderContext.append("var _close = function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("try {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("window.close();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} catch (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // If the stored value holds a malformed percent escape, decodeURIComponent throws URIError and
    // _close ends before any redirect. The window.close attempt above has already run.
    builderContext.append("var url = decodeURIComponent(document.getElementById(\"fromUrl\").value);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("url = url.split(/#/)[0] + \"#newissue-close\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // With an empty fromUrl, the decoded value is "" and the split leaves "", so url is
    // "#newissue-close". That fails the test and nothing happens.
    builderContext.append("if (!/^https?:\\/\\//i.test(url)) { return; }");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("try {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("top.location.replace(url);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} catch (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("top.location.href = url;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Runs once the document is ready. It binds the close link, binds Escape on the bookmarklet
    // element, stores the query string in fromUrl, and then sets the focus.
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("closeBookmarklet").getWidgetId()));
    builderContext.append("\", [])).bind(\"click\", _close);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    // This keydown listener does not check for a visible modal dialog, unlike the document-wide
    // shortcut listener above.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("bookmarklet").getWidgetId()));
    builderContext.append("\", [])).keydown(function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Key code 27 is Escape; pressing it inside the bookmarklet element closes it.
    builderContext.append("if (e.keyCode == 27) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // _close is called here with no argument. Its e parameter is never read, because the catch
    // clause declares its own e.
    builderContext.append("_close();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // fromUrl receives everything after the first "?" of this page's address. With no "?" at all,
    // indexOf returns -1, substring starts at 0, and the whole address is kept.
    builderContext.append("var a = window.location.href;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var l = a.substring(a.indexOf(\"?\") + 1, a.length);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The presence check means the assignment is skipped when no fromUrl element exists in the
    // page.
    builderContext.append("if (document.getElementById(\"fromUrl\")) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // For an address ending in "?abc%23x", l is "abc%23x". _close later decodes it to "abc#x" and
    // builds "abc#newissue-close", which is not http or https and so is not followed.
    builderContext.append("document.getElementById(\"fromUrl\").value = l;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Focus goes to the project combobox when it is present, otherwise to the close link.
    builderContext.append("if (cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("project").getWidgetId()));
    builderContext.append("\", [])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("project").getWidgetId()));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("closeBookmarklet").getWidgetId()));
    builderContext.append("\", [])).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same four children as renderTemplate, under the same conditions and names. Unlike
   * there, a child created without a parent receives its parameters through the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("canCreateIssue")) {
      if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())))) {
        {
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          parameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"));
          final String childTemplateName = "props";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current != null) {
              current.setTemplateParameters(parameters);
            } else {
              current = new VerticalProperties_HtmlTemplateComponent(parent, childTemplateName, parameters);
            }
            // The child is registered under its template name only when a parent exists. Unlike
            // renderTemplate, setRefName is not called here.
            parent.addChildTemplateComponent(current.getTemplateName(), current);
          } else {
            current = new VerticalProperties_HtmlTemplateComponent(parameters);
          }
          TemplateComponent.buildComponentTree(current, builderContext);
        }
        {
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          parameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"));
          parameters.put("fullList", true);
          final String childTemplateName = "ap";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current != null) {
              current.setTemplateParameters(parameters);
            } else {
              current = new AttachmentPanel_HtmlTemplateComponent(parent, childTemplateName, parameters);
            }
            parent.addChildTemplateComponent(current.getTemplateName(), current);
          } else {
            current = new AttachmentPanel_HtmlTemplateComponent(parameters);
          }
          TemplateComponent.buildComponentTree(current, builderContext);
        }
        {
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          final String childTemplateName = "as";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current != null) {
              current.setTemplateParameters(parameters);
            } else {
              current = new AddScreenshotDialog_HtmlTemplateComponent(parent, childTemplateName, parameters);
            }
            parent.addChildTemplateComponent(current.getTemplateName(), current);
          } else {
            current = new AddScreenshotDialog_HtmlTemplateComponent(parameters);
          }
          TemplateComponent.buildComponentTree(current, builderContext);
        }
        {
          final Map<String, Object> parameters = new StringHashMap<String, Object>();
          final String childTemplateName = "ad";
          final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
          TemplateComponent current;
          if (parent != null) {
            current = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (current != null) {
              current.setTemplateParameters(parameters);
            } else {
              current = new AddAttachmentDialog_HtmlTemplateComponent(parent, childTemplateName, parameters);
            }
            parent.addChildTemplateComponent(current.getTemplateName(), current);
          } else {
            current = new AddAttachmentDialog_HtmlTemplateComponent(parameters);
          }
          TemplateComponent.buildComponentTree(current, builderContext);
        }
      }

    }

  }

  /**
   * No extra bindings; the inputs bind through the populators registered in renderTemplate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    ;
  }
  /**
   * Every public method below shares one transaction wrapper. If the thread already holds this
   * executor's session, the body runs inside it, and nothing is started or closed here. Otherwise
   * prolog opens a session, start begins it, and epilog in finally always closes it. In its own
   * session a failure goes to handleException and then surfaces as DoNothingException. Inside a
   * caller's session the failure is rethrown instead, with checked throwables wrapped in
   * RuntimeException, so the caller's wrapper handles it. Login itself logs out with a return
   * address to this template carrying the current "p", then tells the client to redirect to the
   * login form.
   */
  public void Login() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean doExec;
    // The test compares identity. Only the exact session this executor hands out counts as already
    // open, and any other thread session leads to a new prolog.
    if (tran != null && tran == exec.getSession()) {
      doExec = false;
    } else {
      tran = exec.prolog();
      doExec = true;
    }
    try {
      if (doExec) {
        exec.start();
      }
      ((SecurityNavigator) (SecurityNavigator) ServiceLocator.getBean("securityNavigator")).logout(UrlUtil.getHtmlTemplateUri("Bookmarklet", "p", new QueryParameter("p", (String) this.getTemplateParameters().get("p"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));

      // The redirect to the LoginForm template is queued after logout. The address of this
      // template with "p" was handed to logout, not to this redirect.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
    } catch (Throwable ex) {
      if (doExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (doExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Reports the draft issue if the user may create issues in its project. It then confirms,
   * remembers the project name and closes the bookmarklet.
   */
  public void submit() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean doExec;
    if (tran != null && tran == exec.getSession()) {
      doExec = false;
    } else {
      tran = exec.prolog();
      doExec = true;
    }
    try {
      if (doExec) {
        exec.start();
      }
      // Permission is checked against the project chosen on the issue, not globally as in onEnter.
      // Without it the call fails with SecurityException "No access" before anything is reported
      // or committed.
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, AssociationSemantics.<Entity>getToOne((Entity) (Entity) this.getTemplateVariables().get("issue"), "project"), CurrentUserResidence.getResident()))) {
        throw new SecurityException("No access");
      }
      ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).reportDraft(CurrentUserResidence.getResident());
      // The commit follows reportDraft, so the reported issue is stored before the confirmation
      // message and the close script are queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Issue was reported"));
      // "p" now holds the chosen project's name, or "<undefined>" when it has none. Login builds
      // its return address from this parameter.
      this.getTemplateParameters().put("p", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne((Entity) (Entity) this.getTemplateVariables().get("issue"), "project"), "name", String.class, "<undefined>"));

      // The client clicks the close link 900 ms later, which runs _close. The info message is
      // queued before that.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("closeBookmarklet").getWidgetId()));
          builderContext.append("\", [])).click();");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 900);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (doExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (doExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Hands the draft issue and the onAttachAdd callback to the "as" dialog. addFile and
   * pasteImageFromClipboardNoPreview do the same with "ad" and "as".
   */
  public void takeScreenshot() {
    // this.onAttachAdd() below runs inside this method's try block. If the executor reports the
    // session set up here as the thread's session, onAttachAdd neither opens nor closes one of its
    // own.
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean doExec;
    if (tran != null && tran == exec.getSession()) {
      doExec = false;
    } else {
      tran = exec.prolog();
      doExec = true;
    }
    try {
      if (doExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).takeScreenshot((Entity) (Entity) this.getTemplateVariables().get("issue"), this.onAttachAdd());
    } catch (Throwable ex) {
      if (doExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (doExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Uses the same "as" child as takeScreenshot and the same draft and refresh callback. The
   * keydown script reaches it through the PasteFromClipboard shortcut.
   */
  public void pasteImageFromClipboardNoPreview() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean doExec;
    if (tran != null && tran == exec.getSession()) {
      doExec = false;
    } else {
      tran = exec.prolog();
      doExec = true;
    }
    try {
      if (doExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("as")).pasteFromClipboardNoPreview((Entity) (Entity) this.getTemplateVariables().get("issue"), this.onAttachAdd());
    } catch (Throwable ex) {
      if (doExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (doExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * The only public method that uses the "ad" child. showDlg receives the draft and the callback
   * that refreshes the attachment panel.
   */
  public void addFile() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean doExec;
    if (tran != null && tran == exec.getSession()) {
      doExec = false;
    } else {
      tran = exec.prolog();
      doExec = true;
    }
    try {
      if (doExec) {
        exec.start();
      }
      ((AddAttachmentDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ad")).showDlg((Entity) (Entity) this.getTemplateVariables().get("issue"), this.onAttachAdd());
    } catch (Throwable ex) {
      if (doExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (doExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * The transaction opened here only covers creating the callback. The returned function runs
   * later, whenever a dialog calls it. At that point it commits whatever transient session is
   * current and refreshes the "ap" panel. Its issue argument is not used.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> onAttachAdd() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean doExec;
    if (tran != null && tran == exec.getSession()) {
      doExec = false;
    } else {
      tran = exec.prolog();
      doExec = true;
    }
    try {
      if (doExec) {
        exec.start();
      }
      // The anonymous class keeps a reference to this component, not to the "ap" child. The child
      // is looked up by name each time the callback runs, so a child replaced by a later render is
      // still found.
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          DnqUtils.getCurrentTransientSession().intermediateCommit();

          Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap")));
        }
      };
    } catch (Throwable ex) {
      if (doExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (doExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * With an action controller, "p" is read from the action parameters and converted to String;
   * without one the inherited parameters are used.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<String, Object>();

      // The value is taken under the key "p" and converted by typeConvertManager with String's
      // class name as the target type. Login uses the same converter when it puts "p" into the
      // return address.
      MapSequence.fromMap(rootMap).put("p", (String) ((TypeConvertManager) (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), String.class.getName()));
      // Only "p" is copied into the map, and no other action parameter reaches the template
      // through this path.
      return rootMap;
    }
    return super.initTemplateParameters();
  }
  /**
   * Factory for use inside a parent's render: reuses the previous child of that name or creates
   * one. It always replaces the child's parameters with templateParameters, even when reusing.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent current;
    final TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      current = builderContext.getOldChildTemplateComponent(templateName);
      if (current == null) {
        // Created with the parent constructor that takes no parameters. The parameters arrive at
        // the shared setTemplateParameters call below.
        current = new Bookmarklet_RootHtmlTemplateComponent(parent, templateName);
      }
    } else {
      // Without a current component, the bookmarklet gets the fixed template name "Bookmarklet"
      // and no parent, whatever templateName was passed.
      current = new Bookmarklet_RootHtmlTemplateComponent();
    }

    current.setTemplateParameters(templateParameters);
    return current;
  }
}
