/*
 * Renders the page for creating a new issue. Before rendering, it computes filter data and
 * prepares a draft issue entity from the request's parameters. It then renders attachment actions,
 * a header, an inline new-issue form and a command dialog as child components, plus JavaScript
 * that wires drag-and-drop upload and shows any error. Template parameters come from
 * initTemplateParameters, onEnter defaults clearDraft and reads a feature flag, and the
 * before-render handler calls prepareDraft. The draft, filterData and errorMessage fields are
 * filled before rendering and then read by renderTemplate, doBuildComponentTree and the callbacks
 * handed to the children, which redirect the page or refresh the attachment panel.
 */
package jetbrains.charisma.smartui.newIssueRoot;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.MultipleDraftsFeatureFlag;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.workspace.HeaderNew_HtmlTemplateComponent;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NewIssue_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Logger that prepareDraft and applyCommand use to record project, permission and command
   * failures.
   */
  protected static Log log = LogFactory.getLog(NewIssue_RootHtmlTemplateComponent.class);

  /**
   * Draft issue edited on this page. It stays null until the before-render handler calls
   * prepareDraft, is then handed to the "ni" child as preSetDraft, and is converted to a string
   * for the client-side controller.
   */
  private Entity draft;
  /**
   * Result of an empty-query search, computed once by the before-render handler and passed to the
   * HeaderNew child.
   */
  private FilterData filterData;
  /**
   * Message set by prepareDraft or applyCommand. Each failure assigns it, so if several commands
   * fail only the last message remains. renderTemplate embeds it in the controller script and
   * shows it as an error popup when it is non-empty.
   */
  private String errorMessage;
  /**
   * Copied in onEnter from the "regularUiUpdate" feature flag and passed to both the "ni" and "cd"
   * children.
   */
  private boolean allowRegularUiUpdate;

  /**
   * Every constructor forwards to TemplateComponent. The forms without a template name use
   * "NewIssue", the same template name that getDraftUpdated redirects to.
   */
  public NewIssue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewIssue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewIssue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewIssue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NewIssue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewIssue", templateParameters);
  }

  public NewIssue_RootHtmlTemplateComponent() {
    super(null, null, "NewIssue");
  }

  /**
   * Registers two things: a before-render handler that fills the shared state, and the server-side
   * target for the upload call emitted by renderTemplate.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The null check means the search runs only on the first render of this instance. It uses
        // the folder from getContextFolder(null, null, null) and the current resident's search
        // request, with an empty query string.
        if (filterData == null) {
          Entity filterFolder = IssueFolderImpl.getContextFolder(null, null, null);
          Entity searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
          filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).search("", filterFolder, searchRequest);
        }
        // prepareDraft runs only while draft is null. Its request-driven effects (clearing drafts,
        // binding a project, applying commands) therefore happen once, and re-renders keep the
        // same draft.
        if (EntityOperations.equals(draft, null)) {
          prepareDraft();
        }
      }
    };
    // The event path "methodCall_onUpload" must match the path renderTemplate emits into
    // Webr.Event.callMethod. The parameters __param__issue and __param__isDraft are converted to
    // Entity and Boolean before onUpload is called.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUpload")) {
      public void handle() {
        NewIssue_RootHtmlTemplateComponent.this.onUpload((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (java.lang.Boolean) ControllerOperations.getEventParameter("__param__isDraft", java.lang.Boolean.class));
      }
    });
  }

  /**
   * The only layout parameter set is the page title.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Create New Issue");
  }

  /**
   * Access needs only the global CREATE_ISSUE permission. The per-project check happens later, in
   * prepareDraft, when a project parameter is present.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
  }

  /**
   * prepareDraft casts clearDraft to Boolean and unboxes it in an if statement, so it is defaulted
   * to false here to keep a missing parameter from reaching that unboxing as null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("clearDraft") == null) {
      getTemplateParameters().put("clearDraft", false);
    }
    // The flag is re-read on every enter, so a change to the group flag takes effect the next time
    // the page is entered.
    allowRegularUiUpdate = ((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled();
  }

  /**
   * Output order: a controller script block, then attachActions, HeaderNew, the "ni" form inside a
   * container div, the "cd" dialog, and finally the error-popup script. attachActions must be
   * built and registered before the "ni" parameters are assembled, because "ni" receives it by
   * looking it up among this component's children.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // JsStringUtil.stringLiteral escapes each value so it can sit inside the double quotes written
    // around it. The draft is turned into a string by the typeConvertManager bean.
    builderContext.append("newIssueRootController = new charisma.smartui.NewIssueRootSupport(\"");
    builderContext.append(JsStringUtil.stringLiteral(((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).errorMessage));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft)));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The emitted client callback receives issueId and isDraft after a drag upload and calls back
    // into the server event registered in initEventHandlers. The current window id is passed as
    // the second argument.
    builderContext.append("newIssueRootController.initDragUpload(function (issueId, isDraft) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
    builderContext.append("\", {__param__issue: issueId, __param__isDraft: isDraft});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, \"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Each child follows the same steps: reuse the child of the same name from the previous render
    // and replace its parameters, or create a new one; then set its ref name, register it with the
    // parent, and build it. Reusing children keeps their state across re-renders.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The attachment callback ignores the issue it receives and only calls onAttach.
    childTemplateParameters.put("defaultCallback", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachAdd());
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
      // With no current component the child is created detached, with no controller or parent, and
      // is not registered anywhere.
      childTemplateComponent = new AttachActions_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("attachActions");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The header is told to hide its own new-issue control and is given the filter data computed
    // before rendering.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("hideNewIssue", true);
    childTemplateParameters1.put("filterData", filterData);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "HeaderNew";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new HeaderNew_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("HeaderNew");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"container_width rootNewIssue\">");
    // Parameters for the "ni" form: the creation callback, an empty project key, the prepared
    // draft, visibility, the attachActions child, the flag and the draft-change callback.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("onFinish", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    childTemplateParameters2.put("projectKey", "");
    childTemplateParameters2.put("preSetDraft", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters2.put("visibleByDefault", true);
    // Fetches the attachActions child registered above under the template name "attachActions", so
    // the form and this page share one instance.
    childTemplateParameters2.put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
    childTemplateParameters2.put("allowRegularUiUpdate", allowRegularUiUpdate);
    childTemplateParameters2.put("draftUpdated", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "ni";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new NewIssue_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new NewIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("ni");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The command dialog's submit callback refreshes the "ni" form, so changes made by commands
    // show up in it.
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    childTemplateParameters3.put("onSubmit", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
    childTemplateParameters3.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "cd";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new CommandDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("cd");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The condition is computed on the server and written as a literal. For example, a null
    // errorMessage produces "if (false) {", so the popup call is always emitted but runs only when
    // a message exists.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(isNotEmptyErrorMessage(((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).errorMessage)));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
    builderContext.append(JsStringUtil.stringLiteral(((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).errorMessage));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Builds the same four children with the same parameters as renderTemplate but without any
   * markup, using buildComponentTree. Detached children use the map-only constructors. Any
   * parameter change must be made in both methods, or the tree and the rendered page will
   * disagree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("defaultCallback", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachAdd());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "attachActions";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AttachActions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AttachActions_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("hideNewIssue", true);
    childTemplateParameters1.put("filterData", filterData);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "HeaderNew";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new HeaderNew_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("onFinish", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    childTemplateParameters2.put("projectKey", "");
    childTemplateParameters2.put("preSetDraft", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft);
    childTemplateParameters2.put("visibleByDefault", true);
    childTemplateParameters2.put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
    childTemplateParameters2.put("allowRegularUiUpdate", allowRegularUiUpdate);
    childTemplateParameters2.put("draftUpdated", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "ni";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new NewIssue_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new NewIssue_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    childTemplateParameters3.put("onSubmit", ((NewIssue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnCommandSubmit());
    childTemplateParameters3.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "cd";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new CommandDialog_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
  }

  /**
   * Callback for the "ni" form. When created is true it queues a redirect to the "Issue" template,
   * keyed by the id that IssueImpl.getId returns. When created is false nothing happens and the
   * page stays as it is.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity i, Boolean created) {
        if (created) {
          Widget.addCommandResponseSafe(NewIssue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NewIssue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        }
      }
    };
  }

  /**
   * Callback passed to attachActions as defaultCallback. It ignores the entity argument and
   * refreshes the attachment panel through onAttach.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachAdd() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        onAttach();
      }
    };
  }


  /**
   * Callback passed to "ni". It queues a redirect back to the "NewIssue" template with the given
   * draftId, and initTemplateParameters then reads that draftId on the reloaded page.
   */
  public _FunctionTypes._void_P1_E0<? super String> getDraftUpdated() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String draftId) {
        Widget.addCommandResponseSafe(NewIssue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NewIssue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{new QueryParameter("draftId", draftId, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      }
    };
  }

  /**
   * The session is flushed first so that a newly added attachment is stored before the panel
   * re-renders. The panel is then found through a chain of child lookups: "ni", then the child
   * named by getParameterString("ei", the draft held by "ni"), then "atch".
   */
  public void onAttach() {
    DnqUtils.getCurrentTransientSession().flush();
    AttachmentPanel_HtmlTemplateComponent atch = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))}))).get("atch");
    // If the panel is not in the tree nothing is refreshed. Otherwise OutlineLast is set before a
    // refresh of the panel is queued.
    if (atch != null) {
      AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(atch, true);
      Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))}))).get("atch"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))}))).get("atch")));
    }
  }

  /**
   * Callback given to the "cd" dialog. It refreshes the "ni" child with the argument false after a
   * command is submitted.
   */
  public _FunctionTypes._void_P0_E0 createOnCommandSubmit() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
      }
    };
  }

  /**
   * Fills draft in a fixed order: choose or clear drafts, bind a requested project, fall back to a
   * new draft, copy summary and description, then apply the "c" commands. Each step relies on
   * draft as left by the steps before it.
   */
  private void prepareDraft() {
    // With the multiple-drafts flag off, draft is not looked up: clearDraft true only clears the
    // user's drafts, and a fresh draft is created later. With the flag on, draft comes from
    // draftId, and later steps create one if that leaves it null.
    if (!((MultipleDraftsFeatureFlag) ServiceLocator.getBean("multipleDraftsFeatureFlag")).isEnabled()) {
      if ((java.lang.Boolean) getTemplateParameters().get("clearDraft")) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).clearDrafts(CurrentUserResidence.getResident());
      }
    } else {
      draft = DraftUtil.getDraftFromId((String) getTemplateParameters().get("draftId"));
    }
    // The project parameter is compared case-insensitively with each project's name or shortName,
    // and the first match wins. For example, "abc" matches a project whose shortName is "ABC".
    if (isNotEmptyProject((String) getTemplateParameters().get("project"))) {
      Entity requestedProject = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Project"))
        .where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())).equalsIgnoreCase((String) getTemplateParameters().get("project")) || ((String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null)).equalsIgnoreCase((String) getTemplateParameters().get("project"));
          }
        }));
      if (!EntityOperations.equals(requestedProject, null)) {
        // Needs CREATE_ISSUE on that specific project. Without a draft, a new draft is created in
        // the project; with an existing draft, the draft is added to the project's "issues"
        // association, which sets its "project" end.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, requestedProject, CurrentUserResidence.getResident())) {
          if (EntityOperations.equals(draft, null)) {
            draft = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getNewDraft(requestedProject, true, CurrentUserResidence.getResident());
          } else {
            AggregationAssociationSemantics.setManyToOne(requestedProject, "issues", "project", draft);
          }
        } else {
          // The requested project text is HTML-escaped before it goes into the message, which is
          // later logged and embedded in the page script and popup.
          errorMessage = "User " + (String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "login", String.class, "<no user>") + " has no permission to create issue in project from request " + HtmlStringUtil.html((String) getTemplateParameters().get("project"));
          if (log.isErrorEnabled()) log.error(errorMessage);
        }
      } else {
        errorMessage = "Cannot find project by name " + HtmlStringUtil.html((String) getTemplateParameters().get("project"));
        if (log.isErrorEnabled()) log.error(errorMessage);
      }
    }

    // Fallback draft with no project. It is reached when no project was requested, the project was
    // not found, or permission was denied.
    if (EntityOperations.equals(draft, null)) {
      draft = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getNewDraft(true, CurrentUserResidence.getResident());
    }

    // Only non-empty values are copied, so a missing summary or description leaves the draft's
    // existing value untouched. The description is stored with its newlines fixed.
    if (isNotEmptyDescription((String) getTemplateParameters().get("description"))) {
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(draft, "description", (String) getTemplateParameters().get("description"));
    }
    if (isNotEmptySummary((String) getTemplateParameters().get("summary"))) {
      PrimitiveAssociationSemantics.set(draft, "summary", (String) getTemplateParameters().get("summary"), String.class);
    }
    // Flushes only when neither summary nor description was given but the draft's project changed,
    // so that the project binding is stored.
    if (isEmptySummary((String) getTemplateParameters().get("summary")) && isEmptyDescription((String) getTemplateParameters().get("description")) && EntityOperations.hasChanges((TransientEntity) draft, "project")) {
      DnqUtils.getCurrentTransientSession().flush();
    }
    // Commands come from every raw request value of "c". Null and empty entries are skipped, and
    // the rest are applied one after another to the same draft.
    String[] commands = BaseApplication.getRequest().getParameterValues("c");
    if ((commands != null) && (Sequence.fromIterable(Sequence.fromArray(commands)).isNotEmpty())) {
      for (String command : Sequence.fromIterable(Sequence.fromArray(commands)).where(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return (it != null) && (it.length() > 0);
        }
      })) {
        applyCommand(draft, command);
      }
    }
    // A draft that is still new is flushed so that it is stored before the page renders it.
    if (EntityOperations.isNew(draft)) {
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * The context selects only the given issue, so parsed commands apply to that issue alone. If
   * parsing reports errors, nothing is executed and errorMessage gets the HTML-escaped text of the
   * first error cell.
   */
  private void applyCommand(Entity issue, String command) {
    Context context = new Context();
    context.setSelectedIssues(QueryOperations.singleton(issue));
    ICommandList commandList = CommandUtil.parse(command, context);
    try {
      if (commandList.hasErrors()) {
        ICell cell = (ICell) Sequence.fromIterable(commandList.getCells()).findFirst(new IWhereFilter<ICell>() {
          public boolean accept(ICell it) {
            return it.isError();
          }
        });
        errorMessage = HtmlStringUtil.html(cell.getText());

      } else {
        // Executes the parsed commands, passing false to execute.
        commandList.execute(false);
      }
    } catch (WorkflowException wfe) {
      errorMessage = wfe.getLocalizedMessage();
      if (log.isErrorEnabled()) log.error("Workflow problem", wfe);
      DnqUtils.getCurrentTransientSession().revert();
    } catch (Throwable e) {
      if (log.isErrorEnabled()) log.error("Problems applying command from request params", e);
      errorMessage = "Problems applying command from request params";
      DnqUtils.getCurrentTransientSession().revert();
    }
  }

  /**
   * Returns a callback that ignores both its arguments and refreshes the "atch" panel found
   * through the same "ni" / "ei" child chain as onAttach, if that panel exists.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> refreshOnUpload() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean draft) {
        refreshAttachmentPanelIfPresent((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(NewIssue_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch"));
      }
    };
  }

  /**
   * Called by the "methodCall_onUpload" event handler, which passes the Boolean event parameter
   * here as a primitive boolean.
   */
  public void onUpload(Entity issue, boolean isDraft) {
    _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> upload = refreshOnUpload();
    upload.invoke(issue, isDraft);
  }

  /**
   * When the page is opened through an action controller, each action parameter is converted by
   * typeConvertManager: project, summary, description and draftId as String, and clearDraft as
   * boolean. Without a controller, the superclass supplies the parameters.
   */
  @Override protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("project", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("project"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("summary", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("summary"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("description", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("description"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("clearDraft", (java.lang.Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("clearDraft"), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("draftId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("draftId"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Queues a refresh only when the panel exists; a null panel is skipped.
   */
  private static void refreshAttachmentPanelIfPresent(AttachmentPanel_HtmlTemplateComponent checkedDotOperand) {
    if (null != checkedDotOperand) {
      Widget.addCommandResponseSafe(checkedDotOperand, HtmlTemplate.refresh(checkedDotOperand));
    }
  }

  /**
   * This and the following checks treat null and "" the same way. For example, both make
   * isNotEmptyProject return false and isEmptySummary return true.
   */
  public static boolean isNotEmptyErrorMessage(String str) {
    return str != null && str.length() > 0;
  }
  public static boolean isNotEmptyProject(String str) {
    return str != null && str.length() > 0;
  }
  public static boolean isNotEmptyDescription(String str) {
    return str != null && str.length() > 0;
  }
  public static boolean isNotEmptySummary(String str) {
    return str != null && str.length() > 0;
  }
  public static boolean isEmptySummary(String str) {
    return str == null || str.length() == 0;
  }
  public static boolean isEmptyDescription(String str) {
    return str == null || str.length() == 0;
  }
}
