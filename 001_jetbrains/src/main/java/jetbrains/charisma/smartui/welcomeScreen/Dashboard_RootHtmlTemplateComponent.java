/*
 * Serves the dashboard (welcome) page for users who may read or create issues. On entry it loads
 * the current user's search request and runs an empty query against the folder named by the
 * "folderName" parameter, keeping the result in fields. Rendering then writes a script block and
 * builds child components in a fixed order: command-field setup
 * "InitCommonControllerCommandFields", header "h", "attachActions", new-issue panel "ni", then a
 * "mainPanel" div holding search bar "sb", folder dialog "ewfd" and welcome content "wc", and last
 * the command dialog "cd". Each callback handed to a child closes over this component and looks up
 * its siblings by ref name only when it runs, so it sees whatever child is registered at that
 * moment. Showing the new-issue panel hides the main panel and the reverse, through evaluated
 * JavaScript, with the showNewIssue field as the server-side record of which is shown.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.executor.WorkflowExceptionHandler;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.workspace.HeaderNew_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.InitCommonControllerCommandFields_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.SearchBar_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Dashboard_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Result of the empty search made in onEnter; renderTemplate and doBuildComponentTree both read
   * it, so onEnter must run before either of them. It feeds the header, the search bar and,
   * through getFolder, the welcome content.
   */
  private FilterData filterData;
  /**
   * The current user's search request, fetched in onEnter and passed on to the search bar
   * unchanged.
   */
  private Entity searchRequest;
  /**
   * Server-side record of whether the new-issue panel is showing. onEnter resets it to false,
   * setNewIssueVisible sets it, and the toggle callback flips it.
   */
  private boolean showNewIssue;
  /**
   * Value of the "regularUiUpdate" feature flag, read once in onEnter. It is forwarded as a
   * parameter to "ni", "ewfd" and "cd", so a flag change takes effect for these children only on
   * the next entry.
   */
  private boolean allowRegularUiUpdate;

  /**
   * The two constructors that take a parent component but no action controller are the ones used
   * when the dashboard is nested inside another component.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * The constructors that take a TemplateActionController are the ones under which
   * initTemplateParameters reads "folderName" and "tab" from the action's parameters.
   */
  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller and no parent, the template name is fixed to "Dashboard".
   */
  public Dashboard_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Dashboard", templateParameters);
  }

  public Dashboard_RootHtmlTemplateComponent() {
    super(null, null, "Dashboard");
  }

  /**
   * Registers the server end of the drag-and-drop upload call. renderTemplate builds the client
   * call from the same event path "methodCall_onUpload", so the two strings must stay identical.
   * The handler reads the "__param__issue" and "__param__isDraft" event parameters and passes them
   * to onUpload.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUpload")) {
      public void handle() {
        onUpload((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__isDraft", Boolean.class));
      }
    });
  }

  /**
   * Sets the layout's "title" to the localized "Dashboard.Welcome_to_JetBrains_YouTrack" message,
   * with the builder context as the message argument.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Dashboard.Welcome_to_JetBrains_YouTrack", new Object[]{builderContext}));
  }

  /**
   * Access is granted if the resident user has either READ_ISSUE or CREATE_ISSUE. The two checks
   * are joined with ||, so a user who has only CREATE_ISSUE can still open the page, and the
   * second check runs only when the first fails.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
  }

  /**
   * Prepares the state that rendering reads: the feature flag, the search request, the filter data
   * and a hidden new-issue panel. Each entry repeats this, so a reused component starts again from
   * the main panel.
   */
  protected void onEnter() {
    allowRegularUiUpdate = ((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled();
    // The context folder is resolved from the "folderName" template parameter before the
    // transaction opens. It is final so that the anonymous transaction body can capture it.
    final Entity filterFolder = IssueFolderImpl.getContextFolder(null, (String) getTemplateParameters().get("folderName"), null);
    // The lookup and the search run inside one _Txn body. The results are written to fields
    // because a Java anonymous class cannot assign to the method's local variables.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
        // The query string is empty, so filterData carries the folder's search with no added text
        // filter. The search request is passed both as the receiver's entity and as an argument.
        filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).search("", filterFolder, searchRequest);
      }
    });
    // Reset after the transaction so each entry renders with the main panel visible and the
    // new-issue panel hidden.
    showNewIssue = false;
  }

  /**
   * Hands event failures to WorkflowExceptionHandler. The callback it may run ignores the issue it
   * receives and refreshes the "ni" child, so the new-issue form is rendered again after the
   * failure.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    WorkflowExceptionHandler.handle(exception, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Widget.addCommandResponseSafe(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")), HtmlTemplate.refresh(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))));
      }
    });
  }

  /**
   * Writes the full page. The order of the child blocks matters: "attachActions" must be
   * registered before the "ni" block reads it from the children map, and "ni" must exist before
   * any callback that looks it up runs. Each child block builds a fresh parameter map, reuses the
   * child left from the previous render under the same name if there is one, registers it and
   * builds its output in place.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script block: creates the global dashboard and viewImageAttachment objects, then registers a
    // drag-upload handler that calls back into this component's "methodCall_onUpload" event with
    // the client's isDraft flag.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("dashboard = new charisma.smartui.DashboardSupport();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
    // The root URI is escaped with stringLiteral because it is placed inside a double-quoted
    // JavaScript string.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("dashboard.initDragUpload(function (isDraft) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The event path is taken from the current template component at render time, so the client
    // call reaches the handler registered in initEventHandlers for this same instance.
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
    builderContext.append("\", {__param__isDraft: isDraft});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, \"");
    // The current window id is the second argument to initDragUpload, escaped the same way as the
    // other values placed in quotes.
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // This HTML comment is written into the page, where it marks the command-field setup child
    // that is rendered right after it and before the header.
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
    {
      // Pattern for every child block below. If the builder still holds a child of this name from
      // an earlier render, that instance is kept and only given the new parameters, so its own
      // state survives. Otherwise a new one is created under this component. For example, on a
      // second render getOldChildTemplateComponent("h") returns the existing header and only
      // setTemplateParameters is applied to it.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "InitCommonControllerCommandFields";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created detached, with no controller, parent or
        // name, and is never added to a children map, so no later lookup by name can find it.
        childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      // The ref name matches the child name, which the sibling lookups by "ni", "wc", "ewfd" and
      // "attachActions" elsewhere depend on.
      childTemplateComponent.setRefName("InitCommonControllerCommandFields");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      MapSequence.fromMap(childTemplateParameters).put("filterData", filterData);
      // These casts assume the current template component is this dashboard. The toggle and
      // show-draft callbacks given to the header both act on this component's "ni" child.
      MapSequence.fromMap(childTemplateParameters).put("onNewIssueClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).setNewIssueVisibility());
      MapSequence.fromMap(childTemplateParameters).put("onExistingDraftClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showExistingDraft());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new HeaderNew_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("h");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Whatever attachActions passes as defaultCallback ends in onAttachAdd, which refreshes the
      // attachment panel of the draft being edited.
      MapSequence.fromMap(childTemplateParameters).put("defaultCallback", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachAdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "attachActions";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new AttachActions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AttachActions_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("attachActions");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The project key for a new issue is the same "folderName" parameter that onEnter used to
      // resolve the context folder.
      MapSequence.fromMap(childTemplateParameters).put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderName"));
      MapSequence.fromMap(childTemplateParameters).put("onFinish", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      // Reads the "attachActions" child registered by the block above. Moving this block before
      // that one would pass null.
      MapSequence.fromMap(childTemplateParameters).put("attachActions", ((AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions")));
      MapSequence.fromMap(childTemplateParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
      // Called with a draft id when the panel updates its draft. It stores that id in the client's
      // page state, not on the server.
      MapSequence.fromMap(childTemplateParameters).put("draftUpdated", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new NewIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("ni");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // A wrapper is created around the "ni" child and is not kept in a variable. Its only
      // override makes shouldRenderUnWrapped answer false.
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    // The main panel. setNewIssueVisible finds it on the client through the widget id of
    // "mainPanel" and shows or hides it opposite to the new-issue panel.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped after checkId resolves it from the component's full labeled name for
    // "mainPanel".
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"default-layout container container_width container_padding fsi-layout welcome-screen\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The search bar gets a provider function for the edit-folder dialog rather than the dialog
      // itself. The "ewfd" block comes after this one, so the dialog may not be registered yet;
      // the provider looks it up only when called.
      MapSequence.fromMap(childTemplateParameters).put("searchRequest", searchRequest);
      MapSequence.fromMap(childTemplateParameters).put("filterData", filterData);
      MapSequence.fromMap(childTemplateParameters).put("editFolderDialog", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sb";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SearchBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("sb");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // After a folder is saved or deleted in the dialog, getFolderEditionHandler decides whether
      // the welcome searches list needs a refresh.
      MapSequence.fromMap(childTemplateParameters).put("onSaveOrDelete", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFolderEditionHandler());
      MapSequence.fromMap(childTemplateParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("ewfd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // As with "ni", a wrapper whose shouldRenderUnWrapped answers false is created around the
      // dialog and not kept.
      new AbstractWrapper(childTemplateComponent) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The welcome content receives the folder the onEnter search resolved, and the "tab"
      // template parameter unchanged.
      MapSequence.fromMap(childTemplateParameters).put("folder", filterData.getFolder());
      MapSequence.fromMap(childTemplateParameters).put("tab", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "wc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new WelcomeContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new WelcomeContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("wc");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the main panel. The command dialog is rendered after the closing tag, so hiding the
    // main panel does not hide it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Submitting a command refreshes the new-issue panel through createOnCommandSubmit.
      MapSequence.fromMap(childTemplateParameters).put("onSubmit", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
      MapSequence.fromMap(childTemplateParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommandDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("cd");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Builds the same child tree as renderTemplate, with the same names, order and parameters, but
   * writes no markup, sets no ref names and creates no wrappers. Keeping the two methods in step
   * matters because the callbacks look children up by name, whichever method built them.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent subTemplateComponent;

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // Unlike renderTemplate, a child is added to the children map only in this branch. A
      // detached child made without a current component is built but stays unregistered.
      if (currentTemplateComponent != null) {
        String childTemplateName = "InitCommonControllerCommandFields";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    // Each child's own tree is built right after it is registered, before the next sibling's
    // parameters are computed.
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      MapSequence.fromMap(childTemplateParameters).put("filterData", filterData);
      MapSequence.fromMap(childTemplateParameters).put("onNewIssueClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).setNewIssueVisibility());
      MapSequence.fromMap(childTemplateParameters).put("onExistingDraftClick", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showExistingDraft());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new HeaderNew_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      MapSequence.fromMap(childTemplateParameters).put("defaultCallback", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachAdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "attachActions";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AttachActions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new AttachActions_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      MapSequence.fromMap(childTemplateParameters).put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderName"));
      MapSequence.fromMap(childTemplateParameters).put("onFinish", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      // As in renderTemplate, this lookup needs the "attachActions" block above to have registered
      // that child first.
      MapSequence.fromMap(childTemplateParameters).put("attachActions", ((AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions")));
      MapSequence.fromMap(childTemplateParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
      MapSequence.fromMap(childTemplateParameters).put("draftUpdated", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new NewIssue_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      MapSequence.fromMap(childTemplateParameters).put("searchRequest", searchRequest);
      MapSequence.fromMap(childTemplateParameters).put("filterData", filterData);
      MapSequence.fromMap(childTemplateParameters).put("editFolderDialog", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sb";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new SearchBar_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      MapSequence.fromMap(childTemplateParameters).put("onSaveOrDelete", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFolderEditionHandler());
      MapSequence.fromMap(childTemplateParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // filterData is dereferenced here, so onEnter must have run and set it before the tree is
      // built.
      MapSequence.fromMap(childTemplateParameters).put("folder", filterData.getFolder());
      MapSequence.fromMap(childTemplateParameters).put("tab", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "wc";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WelcomeContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new WelcomeContent_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      MapSequence.fromMap(childTemplateParameters).put("onSubmit", ((Dashboard_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
      MapSequence.fromMap(childTemplateParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "cd";
        TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        subTemplateComponent = childTemplateComponent;
      } else {
        subTemplateComponent = new CommandDialog_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);
  }

  /**
   * Called after the folder dialog saves or deletes a folder. The welcome searches child "ws"
   * inside "wc" is refreshed only if that child exists and the folder is removed, new, or
   * isNotUnpinned for the resident user. For example, deleting a folder makes isRemoved true, so
   * the list is rendered again; if "wc" has no "ws" child, nothing is sent.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getFolderEditionHandler() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity folder) {
        // The || terms are checked left to right and stop at the first true one, so the
        // WatchFolder check runs only for a folder that is neither removed nor new.
        if ((EntityOperations.isRemoved(folder) || EntityOperations.isNew(folder) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isNotUnpinned(CurrentUserResidence.getResident(), folder)) && ((WelcomeSearches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((WelcomeContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("wc"))).get("ws")) != null) {
          Widget.addCommandResponseSafe(((WelcomeSearches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((WelcomeContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("wc"))).get("ws")), HtmlTemplate.refresh(((WelcomeSearches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((WelcomeContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("wc"))).get("ws"))));
        }
      }
    };
  }

  /**
   * Returns a function rather than the dialog so that the search bar gets the "ewfd" child
   * registered at call time, even though it is built after the search bar.
   */
  private _FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent> getDialogProvider() {
    return new _FunctionTypes._return_P0_E0<EditWatchFolderDialog_HtmlTemplateComponent>() {
      public EditWatchFolderDialog_HtmlTemplateComponent invoke() {
        return ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ewfd"));
      }
    };
  }

  /**
   * Toggle used by the header and by onNewIssueFinish. All three arguments are ignored; it inverts
   * showNewIssue with no draft id. For example, from the hidden state it calls
   * setNewIssueVisible(true, null), which then falls back to the panel's own draft.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> setNewIssueVisibility() {
    return new _FunctionTypes._void_P3_E0<Entity, Entity, Boolean>() {
      public void invoke(Entity linkPrototype, Entity issue, Boolean inward) {
        setNewIssueVisible(!showNewIssue, null);
      }
    };
  }

  /**
   * Always shows the panel, opening the draft whose id is given.
   */
  public _FunctionTypes._void_P1_E0<? super String> showExistingDraft() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String id) {
        setNewIssueVisible(true, id);
      }
    };
  }

  /**
   * Sends a script that records the draft id in the client's PageStateStore under
   * NewIssueSwitcher.NEW_ISSUE_TOKEN. The id is escaped as a JavaScript string literal, and
   * nothing changes on the server.
   */
  public _FunctionTypes._void_P1_E0<? super String> getDraftUpdated() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String draftId) {
        Dashboard_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(charisma.smartui.NewIssueSwitcher.NEW_ISSUE_TOKEN, \"");
            builderContext.append(JsStringUtil.stringLiteral(draftId));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Dashboard_RootHtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Does nothing, and leaves showNewIssue unchanged, unless the "ni" child reports itself
   * accessible. Otherwise it records the new state, picks the draft to show, stores it on "ni",
   * sends a script that hides the main panel and passes the draft id to commonController, and
   * finally sets the visibility of "ni".
   */
  public void setNewIssueVisible(final boolean visible, String issueId) {
    if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isAccessible()) {
      showNewIssue = visible;

      Entity draft = null;
      // A draft is resolved only when showing. When hiding, draft stays null, so the set$Draft
      // call below clears the panel's draft.
      if (visible) {
        draft = DraftUtil.getDraftFromId(issueId);
        // If the id gives no draft, the panel's own draft from getDraft is used instead, so a
        // plain toggle opens the panel's current draft.
        draft = (EntityOperations.equals(draft, null) ? ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).getDraft() : draft);
      }
      NewIssue_HtmlTemplateComponent.set$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")), draft);
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The script works from a single newIssueVisible flag: the main panel gets the opposite
          // visibility, and commonController gets the draft id while showing or null while hiding.
          builderContext.append("var newIssueVisible = ");
          builderContext.append(Boolean.toString(visible));
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "mainPanel"))));
          builderContext.append("\", [])).setVisible(!newIssueVisible);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("commonController.setNewIssueId((newIssueVisible) ?\"");
          // The draft id is read with getDraft on "ni" after set$Draft above, converted to text by
          // the typeConvertManager bean and escaped for the quoted literal.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).getDraft())));
          builderContext.append("\" :null);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, Dashboard_RootHtmlTemplateComponent.this)));
      ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).setVisible(showNewIssue);
    }
  }

  /**
   * Called by the new-issue panel when it finishes. If an issue was created, this component
   * answers with a redirect to the "Issue" template for that issue's id. Otherwise it runs the
   * toggle, which hides the panel when showNewIssue is true.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(final Entity i, final Boolean created) {
        if (created) {
          // The issue id is taken through IssueImpl.getId and encoded as the "issueId" query
          // parameter by the typeConvertManager bean.
          Widget.addCommandResponseSafe(Dashboard_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Dashboard_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
        } else {
          // The toggle ignores the arguments passed here; only the current value of showNewIssue
          // decides the result.
          Dashboard_RootHtmlTemplateComponent.this.setNewIssueVisibility().invoke(null, i, false);
        }
      }
    };
  }

  /**
   * Given to the command dialog as onSubmit. It refreshes "ni" with false so the panel picks up
   * changes a command made.
   */
  public _FunctionTypes._void_P0_E0 createOnCommandSubmit() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
      }
    };
  }

  /**
   * Adapter that drops the issue argument and calls onAttachAdd.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachAdd() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        onAttachAdd();
      }
    };
  }

  /**
   * Refreshes the attachment panel of the draft now being edited. The path runs from "ni" to its
   * child named by ParameterUtil.getParameterString("ei", draft) and then to "atch". If no "atch"
   * is found there, nothing is sent.
   */
  public void onAttachAdd() {
    // The transient session is flushed first, so the refreshed panel is built from the saved state
    // including the new attachment.
    DnqUtils.getCurrentTransientSession().flush();
    AttachmentPanel_HtmlTemplateComponent atch = ((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")))})))).get("atch"));

    if (atch != null) {
      // OutlineLast is set before the refresh response is added, so the re-rendered panel is built
      // with the flag on.
      AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(atch, true);
      Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")))})))).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")))})))).get("atch"))));
    }
  }

  /**
   * Returns the same attachment-panel refresh as onAttachAdd, but without flushing the session and
   * without setting OutlineLast.
   */
  public _FunctionTypes._void_P0_E0 getAttachmentCallback() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")))})))).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")))})))).get("atch"))));
      }
    };
  }

  /**
   * The returned function ignores both of its arguments and refreshes the attachment panel of the
   * draft held by "ni", reached by the same path as onAttachAdd.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> refreshOnUpload() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean draft) {
        Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")))})))).get("atch")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni"))).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Dashboard_RootHtmlTemplateComponent.this).get("ni")))})))).get("atch"))));
      }
    };
  }

  /**
   * Target of the drag-upload event. The issue and isDraft values are passed on, but
   * refreshOnUpload ignores them, so the result is a refresh of the current draft's attachment
   * panel.
   */
  private void onUpload(Entity issue, boolean isDraft) {
    final _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> doUpload = refreshOnUpload();

    doUpload.invoke(issue, isDraft);
  }

  /**
   * Under an action controller, "folderName" and "tab" are read from the action parameters and
   * converted to String by the typeConvertManager bean. onEnter and the child blocks read these
   * two keys. Without a controller, the inherited initialisation applies.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("folderName", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("folderName"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("tab", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("tab"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
