/*
 * Serves a page for one issue entity. It resolves the issue named by the issueId parameter,
 * records the visit, subscribes to the issue's change events, and then renders a fixed set of
 * child components plus client script that wires the page's buttons together. State is shared
 * through template variables rather than fields: getIssue sets myIssue, searchRequest and
 * oldIssueProject; onEnter sets filterData and listener; getMergedHistory sets mergedHistory and
 * prevHistorySize. onEnter must run before rendering, because the render dereferences filterData.
 * User actions arrive as widget events or methodCall_ events; most persist a change, call
 * intermediateCommit, and queue refresh responses for the children that show it.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.IconProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Votes_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Header_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.SearchBar_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The component acts as its own controller. Public methods either act at once or return closures,
 * which children receive as template parameters and call later, so the component tree decides when
 * that work runs. Children are not held in fields. Run-time access walks
 * getChildrenTemplateComponents by ref name, while handler registration addresses them through
 * FakeTemplateComponent.getChild. Several lookups below check for null because a given child may
 * not have been built.
 */
public class Issue_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by all instances. onEnter writes the requested URI and issue id at debug level, and
   * getRefererUrl writes malformed Referer headers at error level.
   */
  protected static Log log = LogFactory.getLog(Issue_RootHtmlTemplateComponent.class);

  /**
   * The constructors differ only in what they pass up. With a parent component the page is nested
   * under it. With a TemplateActionController it is the target of an action, and
   * initTemplateParameters then reads its parameters from that action.
   */
  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the template name is fixed to "Issue". That is the same string
   * the redirects in onEnter, onCommandSubmit and onNewIssueFinish hand to
   * UrlUtil.getHtmlTemplateUri.
   */
  public Issue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issue", templateParameters);
  }

  /**
   * Creates the page with no parameters; getTemplateComponent uses this and then fills the
   * parameters through setTemplateParameters.
   */
  public Issue_RootHtmlTemplateComponent() {
    super(null, null, "Issue");
  }

  /**
   * Registers two kinds of handlers. The first group keys on events of widgets inside children,
   * addressed by paths of ref names. Each path must match the ref names that renderTemplate and
   * the children assign, or the handler never matches. Some of these also pass a Boolean-returning
   * closure, an access or permission test on the current issue or user. The second group, named
   * methodCall_ plus a method name, lets client script call the public methods directly. Their
   * arguments are read from event parameters named __param__ plus the argument name.
   */
  protected void initEventHandlers() {
    // Edit toggle: reads the current "edit" flag from the "icr" child of "ic" and calls
    // setEditMode with its negation, so each click flips between view and edit. The cast unboxes
    // the flag, so "edit" has to hold a value on that child before the first click.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("editIssueLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setEditMode(!(Boolean)((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).getTemplateVariables().get("edit"));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Condition for the edit toggle: whether the current issue is accessible for
      // OperationImpl.UPDATE, tested against the issue held in myIssue.
      public Boolean invoke() {
        return ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateVariables().get("myIssue"), "Issue")).isAccessible(OperationImpl.UPDATE, (Entity)getTemplateVariables().get("myIssue"));
      }
    }));
    // Watch: adds the "Watched Issues" tag to the issue, then refreshes two places that depend on
    // it. These are the watcher list "iwl" under "is" and the "w" child under "ic"/"icr"/"ip".
    // Both refreshes are queued as command responses rather than rendered inline.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "iwl").getWidget("watchIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueTagImpl.addTag((Entity)getTemplateVariables().get("myIssue"), "Watched Issues");
        // Flushes the new tag within the current session before the refreshes below are queued, so
        // the re-rendered watcher list and icon are produced after the tag is stored.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl")));
        Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("w")));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Condition for watching: the current user needs PermissionImpl.CREATE_WATCH_FOLDER. Unlike
      // the edit toggle, this tests the user and not the issue.
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident());
      }
    }));
    // Print: sends a client-side redirect to the PrintIssue template, with the issue as the
    // "issue" query parameter converted to text by the typeConvertManager bean. Nothing is stored
    // or refreshed.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("printIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("PrintIssue", "", new QueryParameter("issue", (Entity)getTemplateVariables().get("myIssue"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      }
    }));
    // Vote from the voters list: records the vote, flushes it, and refreshes four places: the
    // voters list "ivl", the watcher list "iwl", and the "v" and "w" children under "ip". The
    // unvote handler below refreshes the same places except "w".
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "ivl").getWidget("voteForIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateVariables().get("myIssue"), "Issue")).vote((Entity)getTemplateVariables().get("myIssue"));
        // Same order as the watch handler: store the change, flush it with intermediateCommit,
        // then queue the refreshes that read it.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl"), HtmlTemplate.refresh((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl")));
        Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl")));
        Widget.addCommandResponseSafe((Votes_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("v"), HtmlTemplate.refresh((Votes_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("v")));
        Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("w")));
      }
    }));
    // Unvote mirrors the vote handler but refreshes only three places: "ivl", "iwl" and "v". The
    // "w" child under "ip" is left as it was.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "ivl").getWidget("unvoteIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateVariables().get("myIssue"), "Issue")).unvote((Entity)getTemplateVariables().get("myIssue"));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl"), HtmlTemplate.refresh((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl")));
        Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl")));
        Widget.addCommandResponseSafe((Votes_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("v"), HtmlTemplate.refresh((Votes_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IconProperties_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ip")).get("v")));
      }
    }));
    // The property editors under "is"/"vp" react the same way: here "pr", and below "ty", "as",
    // "su", "av" and "fv", plus "iv" under "ic"/"icr". Each calls refreshHistory(true), which
    // first flushes the submitted change with intermediateCommit and then re-renders the history
    // child, so the new entry appears without a page reload.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp"), "pr").getWidget("issuePriority").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp"), "ty").getWidget("issueType").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(true);
      }
    }));
    // State is the exception among the property editors. Instead of refreshing only the history,
    // it re-renders the whole "ic" child, and this handler does not call intermediateCommit.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp"), "st").getWidget("issueState").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp"), "as").getWidget("issueAssignee").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp"), "su").getWidget("issueSubsystem").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp"), "av").getWidget("issueAffectsVersion").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp"), "fv").getWidget("issueFixedInVersion").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "iv").getWidget("issueVisibility").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(true);
      }
    }));
    // File deletion in the "ap" child. The child below "ap" is looked up under a name that
    // ParameterUtil builds from "ua" and myIssue. That name is computed once, when handlers are
    // registered, so it follows whatever myIssue held at that moment. The history is then
    // refreshed without a flush.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "ap"), ParameterUtil.getParameterString("ua", new Object[]{(Entity)getTemplateVariables().get("myIssue")})).getWidget("deleteFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshHistory(false);
      }
    }));
    // A vote through the "v" widget under "ip" only needs the voters list "ivl" refreshed. This
    // handler makes no store call and no commit itself.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "ip"), "v").getWidget("vote").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl"), HtmlTemplate.refresh((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("ivl")));
      }
    }));
    // The methodCall_ handlers discard return values. Calling a closure factory this way only
    // builds a closure that nobody keeps; this applies to newIssueClick, getFileAction,
    // onCommandSubmit, onEditFinish, onNewIssueFinish, onAttachAdd and getMergedHistoryFunc.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueClick")) {
      @Override
      public void handle() {
        newIssueClick();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshHistory")) {
      @Override
      public void handle() {
        // The flag arrives as event parameter __param__flush, is converted to Boolean, and is
        // unboxed for refreshHistory.
        refreshHistory(ControllerOperations.<Boolean>getEventParameter("__param__flush", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getFileAction")) {
      @Override
      public void handle() {
        getFileAction();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onCommandSubmit")) {
      @Override
      public void handle() {
        onCommandSubmit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssue")) {
      @Override
      public void handle() {
        // The result is discarded, but getIssue still refreshes myIssue and oldIssueProject, and
        // fills searchRequest if it is unset, as side effects.
        getIssue();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onEditFinish")) {
      @Override
      public void handle() {
        onEditFinish();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setEditMode")) {
      @Override
      public void handle() {
        setEditMode(ControllerOperations.<Boolean>getEventParameter("__param__edit", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getRefererUrl")) {
      @Override
      public void handle() {
        // The parsed Referer URL is discarded here. The only visible effect is the error log
        // written when the header is malformed.
        getRefererUrl();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteIssue")) {
      @Override
      public void handle() {
        deleteIssue();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setNewIssueVisible")) {
      @Override
      public void handle() {
        // Both arguments come from event parameters, __param__visible and
        // __param__reflectNewIssuePanel, each converted to Boolean.
        setNewIssueVisible(ControllerOperations.<Boolean>getEventParameter("__param__visible", Boolean.class), ControllerOperations.<Boolean>getEventParameter("__param__reflectNewIssuePanel", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onNewIssueFinish")) {
      @Override
      public void handle() {
        onNewIssueFinish();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getMergedHistory")) {
      @Override
      public void handle() {
        // Computes or reuses the merged history cache in the template variables; the returned list
        // itself is discarded by this handler.
        getMergedHistory();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onAttachAdd")) {
      @Override
      public void handle() {
        onAttachAdd();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getMergedHistoryFunc")) {
      @Override
      public void handle() {
        getMergedHistoryFunc();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setForNewIssue")) {
      @Override
      public void handle() {
        // The draft arrives as an Entity through __param__newIssue and is passed, with the
        // visibility flag, to setForNewIssue.
        setForNewIssue(ControllerOperations.<Boolean>getEventParameter("__param__visible", Boolean.class), ControllerOperations.<Entity>getEventParameter("__param__newIssue", Entity.class));
      }
    });
  }

  /**
   * Each wrapped method below reads this executor to decide between joining the thread's current
   * session and running its own prolog/start/epilog transaction.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Nothing is prepared here; the state the render reads is set earlier by onEnter and getIssue.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Runs when the page is entered. In order, it resolves the issue, queues a redirect when the URL
   * id is not the issue's own id, and records the visit and the user's activity. It then registers
   * the change listener and computes the filter data used by the search bar and status line.
   * Failures abort the new session, and the caller's suspended session is resumed in the outer
   * finally whatever happens.
   */
  protected void onEnter() {
    // run in a dedicated transient session, suspending the caller's one
    final TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
    if (superSession != null) {
      TransientStoreUtil.suspend(superSession);
    }
    try {
      TransientStoreSession ts = DnqUtils.beginTransientSession("onEnter_0", true);
      try {
        final Entity loggedInUser;
        // getIssue also fills searchRequest and oldIssueProject. A missing issue throws
        // PageNotFoundException, which reaches the catch below and aborts the session.
        Entity issue = getIssue();
        if (log.isDebugEnabled()) {
          log.debug("Requested issue url: " + BaseApplication.getRequest().getRequestURI());
        }
        if (log.isDebugEnabled()) {
          log.debug("Issue to show: " + ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
        }
        final String id = ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
        // The test is case-sensitive. A request with issueId "p-7" for an issue whose getId gives
        // "P-7" queues a redirect to issueId=P-7 that keeps query and replyTo but not projectKey.
        // A null issueId never equals the id, so it redirects as well. The rest of onEnter still
        // runs after the redirect is queued.
        if (!id.equals(getTemplateParameters().get("issueId"))) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", id, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", (String)getTemplateParameters().get("query"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("replyTo", (Entity)getTemplateParameters().get("replyTo"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
        }
        // loggedInUser was declared final because both listener callbacks below capture it to tell
        // this user's changes from other users' changes.
        loggedInUser = CurrentUserResidence.getResident();
        // Marks the issue as touched by this user and stamps the user's last activity, both inside
        // this session, so they are stored with the commit at the end of onEnter.
        IssueChangeImpl.touch(loggedInUser, issue);
        ((UserImpl)DnqUtils.getPersistentClassInstance(loggedInUser, "User")).updateLastActivity(loggedInUser);
        // The listener is kept in a template variable so that onDestroy can hand the same instance
        // to removeListener. updatedSync queues refreshes for link, attachment, plugin-tab and tag
        // changes; the link and attachment checks only fire for the user's own changes.
        // updatedAsync reacts to other users' history, comment and link changes with a popup
        // message instead of a refresh.
        getTemplateVariables().put("listener", new EntityAdapter<Entity>() {
          public void updatedSync(Entity old, Entity current) {
            // The "it" child may be absent, in which case the link, attachment and plugin-tab
            // refreshes are skipped; the tags panel check below runs regardless.
            IssueTabs_HtmlTemplateComponent issueTabs = (IssueTabs_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it");
            if (issueTabs != null) {
              if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).hasOwnLinksChanges(loggedInUser, old)) {
                Widget.addCommandResponseSafe((LinksTitle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(issueTabs).get("lt"), HtmlTemplate.refresh((LinksTitle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(issueTabs).get("lt")));
                Widget.addCommandResponseSafe((IssueLinksContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(issueTabs).get("ilc"), HtmlTemplate.refresh((IssueLinksContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(issueTabs).get("ilc")));
              }
              // An own attachment change re-renders the history child rather than an attachment
              // panel. flush is false, so no intermediateCommit is made from inside the listener.
              if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).hasOwnAttachmentChanges(loggedInUser, old)) {
                refreshHistory(false);
              }
              // Each visible plugin tab decides through shouldUpdate(old, current) whether this
              // change concerns it. Its child is found under the name ParameterUtil builds from
              // "pluginTab" and the tab's template name, and tabs whose child was not built are
              // skipped.
              for (Iterator iterator = ListSequence.fromList((List<IssueTab>)issueTabs.getTemplateVariables().get("visibleIssueTabs")).iterator(); iterator.hasNext(); ) {
                IssueTab tab = (IssueTab)iterator.next();
                if (tab.shouldUpdate(old, current)) {
                  TemplateComponent pluginTab = (TemplateComponent)TemplateComponent.getChildrenTemplateComponents(issueTabs).get(ParameterUtil.getParameterString("pluginTab", new Object[]{tab.getTemplateName()}));
                  if (pluginTab != null) {
                    Widget.addCommandResponseSafe(pluginTab, HtmlTemplate.refresh(pluginTab));
                  }
                }
              }
            }
            // Independent of the tabs: the "tp" child under "ic"/"icr" is re-rendered when
            // hasTagsChanges reports a change for this user, and skipped if it was not built.
            TagsPanel_HtmlTemplateComponent tagsPanel = (TagsPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tp");
            if (tagsPanel != null) {
              if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).hasTagsChanges(loggedInUser, old)) {
                Widget.addCommandResponseSafe(tagsPanel, HtmlTemplate.refresh(tagsPanel));
              }
            }
          }
          // Later checks overwrite msg, so at most one message is shown. The precedence is link
          // changes over a new comment over other history changes. Example: another user adds a
          // comment and a link in one change; both tests pass, msg ends as "Issue links have been
          // changed. ", and the popup shows that text followed by the Refresh link.
          public void updatedAsync(Entity old, Entity current) {
            String msg = null;
            if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).hasNotOwnVisibleHistoryChanges(loggedInUser, old)) {
              msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.append("Issue is out of date. Change was made by ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<b>");
                  // Names and dates are HTML-escaped before they are placed between the markup,
                  // because msg is shown as HTML in the popup.
                  builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((IssueImpl)DnqUtils.getPersistentClassInstance(current, "Issue")).getHistoryUpdatedBy(current), "User")).getVisibleName(((IssueImpl)DnqUtils.getPersistentClassInstance(current, "Issue")).getHistoryUpdatedBy(current))));
                  builderContext.append("</b>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append(" at ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(((IssueImpl)DnqUtils.getPersistentClassInstance(current, "Issue")).getHistoryUpdated(current), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
                  builderContext.appendNewLine();
                }
              }, false);
            }
            if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).hasNotOwnVisibleCommentsAdd(loggedInUser, old)) {
              // The added comment is taken as the first link added to "comments" in this change;
              // its author and update time fill the message.
              final Entity addedComment = QueryOperations.getFirst(AssociationSemantics.getAddedLinks((TransientEntity)old, "comments"));
              msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.append("New comment added by ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<b>");
                  builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdatedBy(addedComment), "User")).getVisibleName(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdatedBy(addedComment))));
                  builderContext.append("</b>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append(" at ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdated(addedComment), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
                  builderContext.appendNewLine();
                }
              }, false);
            }
            if (((IssueImpl)DnqUtils.getPersistentClassInstance(old, "Issue")).hasNotOwnLinksChanges(loggedInUser, old)) {
              msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("Issue links have been changed. ");
                }
              }, false);
            }
            // No popup is sent while the new-issue form "ni" is visible; a missing "ni" child
            // counts as hidden.
            if (msg != null && (((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")) == null || !((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible())) {
              // The message is completed with a link whose href reloads the page in the browser,
              // itself HTML-escaped as an attribute value.
              final String html = msg + ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a");
                  builderContext.append(" href=\"");
                  builderContext.append(HtmlStringUtil.html("javascript:window.location.reload();"));
                  builderContext.append("\">Refresh?</a>");
                }
              }, false);
              // Per the script's own text, the 100 ms delay gives the new-issue pane a chance to
              // appear. The popup is shown only if NewIssueSwitcher exists on the client and
              // reports hidden at that point. stringLiteral escapes the HTML so it fits inside the
              // JavaScript string.
              addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("//give \'new issue pane\' a chance to appear ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("window.setTimeout(function () {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("if (charisma.smartui.NewIssueSwitcher.instance && !charisma.smartui.NewIssueSwitcher.instance.isVisible()) {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(html));
                  builderContext.append("\");");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("}");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("}, 100);");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
              }, false, Issue_RootHtmlTemplateComponent.this)));
            }
          }
        });
        // The listener is registered for myIssue. onDestroy removes it using the myIssue and
        // listener variables as they are then, so both must still hold these values for the
        // removal to match.
        EventsMultiplexer.getInstance().addListener((Entity)getTemplateVariables().get("myIssue"), (IEntityListener)getTemplateVariables().get("listener"));
        // Resolves the context project from projectKey with a READ_ISSUE check. The stored search
        // request's query is then run against it, and the resulting FilterData feeds the "sp" and
        // "sl" children and supplies the project for "sp".
        Entity contextProject = ProjectImpl.findProjectSecured(((String)getTemplateParameters().get("projectKey")), PermissionImpl.READ_ISSUE);
        getTemplateVariables().put("filterData", ((SearchRequestImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateVariables().get("searchRequest"), "SearchRequest")).search(contextProject, (String)getTemplateParameters().get("query"), (Entity)getTemplateVariables().get("searchRequest")));
      } catch (Throwable ex) {
        TransientStoreUtil.abort(ex, ts);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        TransientStoreUtil.commit(ts);
      }
    } finally {
      // The caller's session was suspended at the start. It is resumed in this outer finally so
      // that it comes back even when the inner commit or abort throws.
      if (superSession != null) {
        DnqUtils.resumeTransientSession(superSession);
      }
    }
  }

  /**
   * Unsubscribes the issue listener so events for this issue stop reaching a destroyed component.
   * super.onDestroy runs in finally so the base cleanup happens even if the removal throws.
   */
  protected void onDestroy() {
    try {
      EventsMultiplexer.getInstance().removeListener((Entity)getTemplateVariables().get("myIssue"), (IEntityListener)getTemplateVariables().get("listener"));
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Emits the page. First come a startup script, the "h" header and the "ni" form. Next is the
   * main panel div, with a north area holding "sp", "sl" and "tb" and a wrapper holding west
   * ("is") and center ("ic") areas. The page script and the "aa", "as" and "cd" dialogs follow,
   * after the panel is closed.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel id is derived from the labeled input name "mainPanel". Registering it with
    // setRefreshElementId ties later refreshes of this component to that element. When
    // tryRenderHidden reports that it has handled the render, nothing else is emitted.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The App instance created here is what the later script calls setNewInlineIssue on, and what
    // setForNewIssue addresses through charisma.smartui.App.APP, so this block has to stay ahead
    // of them.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP = new charisma.smartui.App();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.fullIssueScreen = true;");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Each child follows one pattern. Build a parameter map, reuse the child kept from the
    // previous render under the same name (updating its parameters) or create a new one, set its
    // ref name, add it to the current component, and build it. Reusing the old object keeps
    // whatever state it holds across re-renders.
    TemplateComponent templateComponent_30287_e;
    Map<String, Object> templateParameters_30287_e;
    templateParameters_30287_e = new StringHashMap<>();
    templateParameters_30287_e.put("projectKey", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    // newIssueClick runs now, and its closure is what the header receives; the actual toggle
    // happens when the header invokes it.
    templateParameters_30287_e.put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).newIssueClick());
    TemplateComponent currentTemplateComponent_29766_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_29766_e != null) {
      String childTemplateName_29696_e = "h";
      templateComponent_30287_e = builderContext.getOldChildTemplateComponent(childTemplateName_29696_e);
      if (templateComponent_30287_e == null) {
        templateComponent_30287_e = new Header_HtmlTemplateComponent(currentTemplateComponent_29766_e, childTemplateName_29696_e, templateParameters_30287_e);
      } else {
        templateComponent_30287_e.setTemplateParameters(templateParameters_30287_e);
      }
    } else {
      templateComponent_30287_e = new Header_HtmlTemplateComponent();
      templateComponent_30287_e.setTemplateParameters(templateParameters_30287_e);
    }
    templateComponent_30287_e.setRefName("h");
    TemplateComponent currentTemplateComponent_30295_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_30295_e != null) {
      currentTemplateComponent_30295_e.addChildTemplateComponent(templateComponent_30287_e.getTemplateName(), templateComponent_30287_e);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_30287_e, builderContext);
    TemplateComponent templateComponent_30497_e;
    Map<String, Object> templateParameters_30497_e;
    templateParameters_30497_e = new StringHashMap<>();
    // The new-issue form gets two callbacks. onFinish chooses between redirecting to a created
    // issue and hiding the form. addFileAction routes uploads and screenshots to the draft while
    // the form is visible.
    templateParameters_30497_e.put("onFinish", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    templateParameters_30497_e.put("addFileAction", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFileAction());
    TemplateComponent currentTemplateComponent_30457_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_30457_e != null) {
      String childTemplateName_30387_e = "ni";
      templateComponent_30497_e = builderContext.getOldChildTemplateComponent(childTemplateName_30387_e);
      if (templateComponent_30497_e == null) {
        templateComponent_30497_e = new NewIssue_HtmlTemplateComponent(currentTemplateComponent_30457_e, childTemplateName_30387_e, templateParameters_30497_e);
      } else {
        templateComponent_30497_e.setTemplateParameters(templateParameters_30497_e);
      }
    } else {
      templateComponent_30497_e = new NewIssue_HtmlTemplateComponent();
      templateComponent_30497_e.setTemplateParameters(templateParameters_30497_e);
    }
    templateComponent_30497_e.setRefName("ni");
    TemplateComponent currentTemplateComponent_30505_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_30505_e != null) {
      currentTemplateComponent_30505_e.addChildTemplateComponent(templateComponent_30497_e.getTemplateName(), templateComponent_30497_e);
    }
    new AbstractWrapper(templateComponent_30497_e) {
      public boolean shouldRenderUnWrapped(TBuilderContext bc) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(templateComponent_30497_e, builderContext);
    builderContext.appendIndent();
    // The main panel carries a cn attribute with the ref path of "mainPanel" and an id checked
    // through builderContext.checkId. setNewIssueVisible later addresses the widget named
    // "mainPanel" to hide or show it.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel default-layout fsi-layout\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    TemplateComponent templateComponent_30808_e;
    Map<String, Object> templateParameters_30808_e;
    templateParameters_30808_e = new StringHashMap<>();
    templateParameters_30808_e.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
    templateParameters_30808_e.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
    // filterData must have been set by onEnter before rendering; if it is missing, this line fails
    // when getProject is called on it.
    templateParameters_30808_e.put("project", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData")).getProject());
    TemplateComponent currentTemplateComponent_30771_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_30771_e != null) {
      String childTemplateName_30801_e = "sp";
      templateComponent_30808_e = builderContext.getOldChildTemplateComponent(childTemplateName_30801_e);
      if (templateComponent_30808_e == null) {
        templateComponent_30808_e = new SearchBar_HtmlTemplateComponent(currentTemplateComponent_30771_e, childTemplateName_30801_e, templateParameters_30808_e);
      } else {
        templateComponent_30808_e.setTemplateParameters(templateParameters_30808_e);
      }
    } else {
      templateComponent_30808_e = new SearchBar_HtmlTemplateComponent();
      templateComponent_30808_e.setTemplateParameters(templateParameters_30808_e);
    }
    templateComponent_30808_e.setRefName("sp");
    TemplateComponent currentTemplateComponent_30815_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_30815_e != null) {
      currentTemplateComponent_30815_e.addChildTemplateComponent(templateComponent_30808_e.getTemplateName(), templateComponent_30808_e);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_30808_e, builderContext);
    TemplateComponent templateComponent_31038_e;
    Map<String, Object> templateParameters_31038_e;
    templateParameters_31038_e = new StringHashMap<>();
    templateParameters_31038_e.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
    templateParameters_31038_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    // PageData bundles the issue with projectKey, query and searchRequest into one parameter for
    // the status line.
    templateParameters_31038_e.put("pageData", new PageData((Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"), (String)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("query"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest")));
    TemplateComponent currentTemplateComponent_31001_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31001_e != null) {
      String childTemplateName_31031_e = "sl";
      templateComponent_31038_e = builderContext.getOldChildTemplateComponent(childTemplateName_31031_e);
      if (templateComponent_31038_e == null) {
        templateComponent_31038_e = new FullScreenStatusLine_HtmlTemplateComponent(currentTemplateComponent_31001_e, childTemplateName_31031_e, templateParameters_31038_e);
      } else {
        templateComponent_31038_e.setTemplateParameters(templateParameters_31038_e);
      }
    } else {
      templateComponent_31038_e = new FullScreenStatusLine_HtmlTemplateComponent();
      templateComponent_31038_e.setTemplateParameters(templateParameters_31038_e);
    }
    templateComponent_31038_e.setRefName("sl");
    TemplateComponent currentTemplateComponent_31045_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31045_e != null) {
      currentTemplateComponent_31045_e.addChildTemplateComponent(templateComponent_31038_e.getTemplateName(), templateComponent_31038_e);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_31038_e, builderContext);
    TemplateComponent templateComponent_31262_e;
    Map<String, Object> templateParameters_31262_e;
    templateParameters_31262_e = new StringHashMap<>();
    templateParameters_31262_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    // The toolbar receives the same kind of file-action closure as the form; getFileAction picks
    // the target entity each time the closure runs, not when it is created.
    templateParameters_31262_e.put("addFileAction", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFileAction());
    TemplateComponent currentTemplateComponent_31227_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31227_e != null) {
      String childTemplateName_31254_e = "tb";
      templateComponent_31262_e = builderContext.getOldChildTemplateComponent(childTemplateName_31254_e);
      if (templateComponent_31262_e == null) {
        templateComponent_31262_e = new Toolbar_HtmlTemplateComponent(currentTemplateComponent_31227_e, childTemplateName_31254_e, templateParameters_31262_e);
      } else {
        templateComponent_31262_e.setTemplateParameters(templateParameters_31262_e);
      }
    } else {
      templateComponent_31262_e = new Toolbar_HtmlTemplateComponent();
      templateComponent_31262_e.setTemplateParameters(templateParameters_31262_e);
    }
    templateComponent_31262_e.setRefName("tb");
    TemplateComponent currentTemplateComponent_31270_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31270_e != null) {
      currentTemplateComponent_31270_e.addChildTemplateComponent(templateComponent_31262_e.getTemplateName(), templateComponent_31262_e);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_31262_e, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    TemplateComponent templateComponent_31359_e;
    Map<String, Object> templateParameters_31359_e;
    templateParameters_31359_e = new StringHashMap<>();
    templateParameters_31359_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    TemplateComponent currentTemplateComponent_31331_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31331_e != null) {
      String childTemplateName_31353_e = "is";
      templateComponent_31359_e = builderContext.getOldChildTemplateComponent(childTemplateName_31353_e);
      if (templateComponent_31359_e == null) {
        templateComponent_31359_e = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent_31331_e, childTemplateName_31353_e, templateParameters_31359_e);
      } else {
        templateComponent_31359_e.setTemplateParameters(templateParameters_31359_e);
      }
    } else {
      templateComponent_31359_e = new IssueSubcontent_HtmlTemplateComponent();
      templateComponent_31359_e.setTemplateParameters(templateParameters_31359_e);
    }
    templateComponent_31359_e.setRefName("is");
    TemplateComponent currentTemplateComponent_31366_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31366_e != null) {
      currentTemplateComponent_31366_e.addChildTemplateComponent(templateComponent_31359_e.getTemplateName(), templateComponent_31359_e);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_31359_e, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    TemplateComponent templateComponent_31688_e;
    Map<String, Object> templateParameters_31688_e;
    templateParameters_31688_e = new StringHashMap<>();
    templateParameters_31688_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    // The content child gets edit and history hooks. onEditFinish leaves edit mode, and
    // getMergedHistory is a supplier that goes through the merged history cache on every call.
    // replyTo and searchRequest pass through unchanged.
    templateParameters_31688_e.put("onEditFinish", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onEditFinish());
    templateParameters_31688_e.put("replyTo", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    templateParameters_31688_e.put("getMergedHistory", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getMergedHistoryFunc());
    templateParameters_31688_e.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
    TemplateComponent currentTemplateComponent_31659_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31659_e != null) {
      String childTemplateName_31682_e = "ic";
      templateComponent_31688_e = builderContext.getOldChildTemplateComponent(childTemplateName_31682_e);
      if (templateComponent_31688_e == null) {
        templateComponent_31688_e = new IssueContent_HtmlTemplateComponent(currentTemplateComponent_31659_e, childTemplateName_31682_e, templateParameters_31688_e);
      } else {
        templateComponent_31688_e.setTemplateParameters(templateParameters_31688_e);
      }
    } else {
      templateComponent_31688_e = new IssueContent_HtmlTemplateComponent();
      templateComponent_31688_e.setTemplateParameters(templateParameters_31688_e);
    }
    templateComponent_31688_e.setRefName("ic");
    TemplateComponent currentTemplateComponent_31695_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_31695_e != null) {
      currentTemplateComponent_31695_e.addChildTemplateComponent(templateComponent_31688_e.getTemplateName(), templateComponent_31688_e);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_31688_e, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // This script must follow the children it references. It looks up widget ids of "sl" (next,
    // previous, back), "tb" (edit), "it" under "ic" (tabs) and "h" (new issue). Those children are
    // only registered once the code above has added them.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var pager = new charisma.smartui.Pager({nextPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sl")).getWidget("gotoNextIssueLink").getWidgetId()));
    builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sl")).getWidget("gotoPrevIssueLink").getWidgetId()));
    builderContext.append("\", [])});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.FullScreenIssue({editButton: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("tb")).getWidget("editIssueLink").getWidgetId()));
    builderContext.append("\", []), goBackButton: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sl")).getWidget("backToSearch").getWidgetId()));
    builderContext.append("\", []), issueTabs: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("ic")).get("it")).getWidget("issueTabs").getWidgetId()));
    builderContext.append("\", []), issueId: \"");
    // The issue is written as text by the typeConvertManager bean and escaped by stringLiteral for
    // the JavaScript string.
    builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue")))));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setNewInlineIssue(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("h")).getWidget("newIssueLink").getWidgetId()));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Publishing getSelectedIssueId as a global is what the "cd" dialog relies on: its
    // focusedIssueGetter parameter is the script text "getSelectedIssueId()".
    builderContext.append("charisma.smartui.App.getSelectedIssueId = charisma.smartui.FullScreenIssue.getIssueId;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var getSelectedIssueId = charisma.smartui.App.getSelectedIssueId;");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The three closing divs above end the center area, the wrapper and the main panel. The three
    // dialogs are therefore built outside the main panel element.
    TemplateComponent templateComponent_33010_e;
    Map<String, Object> templateParameters_33010_e;
    templateParameters_33010_e = new StringHashMap<>();
    TemplateComponent currentTemplateComponent_32971_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_32971_e != null) {
      String childTemplateName_33003_e = "aa";
      templateComponent_33010_e = builderContext.getOldChildTemplateComponent(childTemplateName_33003_e);
      if (templateComponent_33010_e == null) {
        templateComponent_33010_e = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent_32971_e, childTemplateName_33003_e, templateParameters_33010_e);
      } else {
        templateComponent_33010_e.setTemplateParameters(templateParameters_33010_e);
      }
    } else {
      templateComponent_33010_e = new AddAttachmentDialog_HtmlTemplateComponent();
      templateComponent_33010_e.setTemplateParameters(templateParameters_33010_e);
    }
    templateComponent_33010_e.setRefName("aa");
    TemplateComponent currentTemplateComponent_33018_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_33018_e != null) {
      currentTemplateComponent_33018_e.addChildTemplateComponent(templateComponent_33010_e.getTemplateName(), templateComponent_33010_e);
    }
    new AbstractWrapper(templateComponent_33010_e) {
      public boolean shouldRenderUnWrapped(TBuilderContext bc) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(templateComponent_33010_e, builderContext);
    TemplateComponent templateComponent_33078_e;
    Map<String, Object> templateParameters_33078_e;
    templateParameters_33078_e = new StringHashMap<>();
    TemplateComponent currentTemplateComponent_33033_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_33033_e != null) {
      String childTemplateName_33071_e = "as";
      templateComponent_33078_e = builderContext.getOldChildTemplateComponent(childTemplateName_33071_e);
      if (templateComponent_33078_e == null) {
        templateComponent_33078_e = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent_33033_e, childTemplateName_33071_e, templateParameters_33078_e);
      } else {
        templateComponent_33078_e.setTemplateParameters(templateParameters_33078_e);
      }
    } else {
      templateComponent_33078_e = new AddScreenshotDialog_HtmlTemplateComponent();
      templateComponent_33078_e.setTemplateParameters(templateParameters_33078_e);
    }
    templateComponent_33078_e.setRefName("as");
    TemplateComponent currentTemplateComponent_33086_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_33086_e != null) {
      currentTemplateComponent_33086_e.addChildTemplateComponent(templateComponent_33078_e.getTemplateName(), templateComponent_33078_e);
    }
    new AbstractWrapper(templateComponent_33078_e) {
      public boolean shouldRenderUnWrapped(TBuilderContext bc) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(templateComponent_33078_e, builderContext);
    TemplateComponent templateComponent_33135_e;
    Map<String, Object> templateParameters_33135_e;
    templateParameters_33135_e = new StringHashMap<>();
    // Passed as script text rather than as an issue; it names the global function set up in the
    // page script above.
    templateParameters_33135_e.put("focusedIssueGetter", "getSelectedIssueId()");
    // The onSubmit closure decides, after a command, whether to refresh the form, redirect to the
    // issue, or refresh the issue panes.
    templateParameters_33135_e.put("onSubmit", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onCommandSubmit());
    TemplateComponent currentTemplateComponent_33100_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_33100_e != null) {
      String childTemplateName_33127_e = "cd";
      templateComponent_33135_e = builderContext.getOldChildTemplateComponent(childTemplateName_33127_e);
      if (templateComponent_33135_e == null) {
        templateComponent_33135_e = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent_33100_e, childTemplateName_33127_e, templateParameters_33135_e);
      } else {
        templateComponent_33135_e.setTemplateParameters(templateParameters_33135_e);
      }
    } else {
      templateComponent_33135_e = new CommandDialog_HtmlTemplateComponent();
      templateComponent_33135_e.setTemplateParameters(templateParameters_33135_e);
    }
    templateComponent_33135_e.setRefName("cd");
    TemplateComponent currentTemplateComponent_33143_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_33143_e != null) {
      currentTemplateComponent_33143_e.addChildTemplateComponent(templateComponent_33135_e.getTemplateName(), templateComponent_33135_e);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_33135_e, builderContext);
  }

  /**
   * Builds the same ten children as renderTemplate, in the same order and with the same
   * parameters, but emits no HTML or script. Without a current component, children are created
   * with their parameter constructors. Adding to the parent happens only in the reuse-or-create
   * branch, and no wrappers are created. A parameter change has to be made in both methods to keep
   * the tree and the render consistent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent templateComponent_27503_e;
    Map<String, Object> templateParameters_27503_e;
    templateParameters_27503_e = new StringHashMap<>();
    templateParameters_27503_e.put("projectKey", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    templateParameters_27503_e.put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).newIssueClick());
    TemplateComponent currentTemplateComponent_28915_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_28915_e != null) {
      String childTemplateName_28783_e = "h";
      templateComponent_27503_e = builderContext.getOldChildTemplateComponent(childTemplateName_28783_e);
      if (templateComponent_27503_e != null) {
        templateComponent_27503_e.setTemplateParameters(templateParameters_27503_e);
      } else {
        templateComponent_27503_e = new Header_HtmlTemplateComponent(currentTemplateComponent_28915_e, childTemplateName_28783_e, templateParameters_27503_e);
      }
      currentTemplateComponent_28915_e.addChildTemplateComponent(templateComponent_27503_e.getTemplateName(), templateComponent_27503_e);
    } else {
      templateComponent_27503_e = new Header_HtmlTemplateComponent(templateParameters_27503_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_27503_e, builderContext);
    TemplateComponent templateComponent_27708_e;
    Map<String, Object> templateParameters_27708_e;
    templateParameters_27708_e = new StringHashMap<>();
    templateParameters_27708_e.put("onFinish", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    templateParameters_27708_e.put("addFileAction", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFileAction());
    TemplateComponent currentTemplateComponent_28977_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_28977_e != null) {
      String childTemplateName_27638_e = "ni";
      templateComponent_27708_e = builderContext.getOldChildTemplateComponent(childTemplateName_27638_e);
      if (templateComponent_27708_e != null) {
        templateComponent_27708_e.setTemplateParameters(templateParameters_27708_e);
      } else {
        templateComponent_27708_e = new NewIssue_HtmlTemplateComponent(currentTemplateComponent_28977_e, childTemplateName_27638_e, templateParameters_27708_e);
      }
      currentTemplateComponent_28977_e.addChildTemplateComponent(templateComponent_27708_e.getTemplateName(), templateComponent_27708_e);
    } else {
      templateComponent_27708_e = new NewIssue_HtmlTemplateComponent(templateParameters_27708_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_27708_e, builderContext);
    TemplateComponent templateComponent_28019_e;
    Map<String, Object> templateParameters_28019_e;
    templateParameters_28019_e = new StringHashMap<>();
    templateParameters_28019_e.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
    templateParameters_28019_e.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
    templateParameters_28019_e.put("project", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData")).getProject());
    TemplateComponent currentTemplateComponent_27982_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_27982_e != null) {
      String childTemplateName_28012_e = "sp";
      templateComponent_28019_e = builderContext.getOldChildTemplateComponent(childTemplateName_28012_e);
      if (templateComponent_28019_e != null) {
        templateComponent_28019_e.setTemplateParameters(templateParameters_28019_e);
      } else {
        templateComponent_28019_e = new SearchBar_HtmlTemplateComponent(currentTemplateComponent_27982_e, childTemplateName_28012_e, templateParameters_28019_e);
      }
      currentTemplateComponent_27982_e.addChildTemplateComponent(templateComponent_28019_e.getTemplateName(), templateComponent_28019_e);
    } else {
      templateComponent_28019_e = new SearchBar_HtmlTemplateComponent(templateParameters_28019_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_28019_e, builderContext);
    TemplateComponent templateComponent_28249_e;
    Map<String, Object> templateParameters_28249_e;
    templateParameters_28249_e = new StringHashMap<>();
    templateParameters_28249_e.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
    templateParameters_28249_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    templateParameters_28249_e.put("pageData", new PageData((Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"), (String)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("query"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest")));
    TemplateComponent currentTemplateComponent_28212_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_28212_e != null) {
      String childTemplateName_28242_e = "sl";
      templateComponent_28249_e = builderContext.getOldChildTemplateComponent(childTemplateName_28242_e);
      if (templateComponent_28249_e != null) {
        templateComponent_28249_e.setTemplateParameters(templateParameters_28249_e);
      } else {
        templateComponent_28249_e = new FullScreenStatusLine_HtmlTemplateComponent(currentTemplateComponent_28212_e, childTemplateName_28242_e, templateParameters_28249_e);
      }
      currentTemplateComponent_28212_e.addChildTemplateComponent(templateComponent_28249_e.getTemplateName(), templateComponent_28249_e);
    } else {
      templateComponent_28249_e = new FullScreenStatusLine_HtmlTemplateComponent(templateParameters_28249_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_28249_e, builderContext);
    TemplateComponent templateComponent_28638_e;
    Map<String, Object> templateParameters_28638_e;
    templateParameters_28638_e = new StringHashMap<>();
    templateParameters_28638_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    templateParameters_28638_e.put("addFileAction", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getFileAction());
    TemplateComponent currentTemplateComponent_28603_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_28603_e != null) {
      String childTemplateName_28630_e = "tb";
      templateComponent_28638_e = builderContext.getOldChildTemplateComponent(childTemplateName_28630_e);
      if (templateComponent_28638_e != null) {
        templateComponent_28638_e.setTemplateParameters(templateParameters_28638_e);
      } else {
        templateComponent_28638_e = new Toolbar_HtmlTemplateComponent(currentTemplateComponent_28603_e, childTemplateName_28630_e, templateParameters_28638_e);
      }
      currentTemplateComponent_28603_e.addChildTemplateComponent(templateComponent_28638_e.getTemplateName(), templateComponent_28638_e);
    } else {
      templateComponent_28638_e = new Toolbar_HtmlTemplateComponent(templateParameters_28638_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_28638_e, builderContext);
    TemplateComponent templateComponent_28705_e;
    Map<String, Object> templateParameters_28705_e;
    templateParameters_28705_e = new StringHashMap<>();
    templateParameters_28705_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    TemplateComponent currentTemplateComponent_28938_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_28938_e != null) {
      String childTemplateName_28698_e = "is";
      templateComponent_28705_e = builderContext.getOldChildTemplateComponent(childTemplateName_28698_e);
      if (templateComponent_28705_e != null) {
        templateComponent_28705_e.setTemplateParameters(templateParameters_28705_e);
      } else {
        templateComponent_28705_e = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent_28938_e, childTemplateName_28698_e, templateParameters_28705_e);
      }
      currentTemplateComponent_28938_e.addChildTemplateComponent(templateComponent_28705_e.getTemplateName(), templateComponent_28705_e);
    } else {
      templateComponent_28705_e = new IssueSubcontent_HtmlTemplateComponent(templateParameters_28705_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_28705_e, builderContext);
    TemplateComponent templateComponent_29179_e;
    Map<String, Object> templateParameters_29179_e;
    templateParameters_29179_e = new StringHashMap<>();
    templateParameters_29179_e.put("issue", (Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"));
    templateParameters_29179_e.put("onEditFinish", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onEditFinish());
    templateParameters_29179_e.put("replyTo", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    templateParameters_29179_e.put("getMergedHistory", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getMergedHistoryFunc());
    templateParameters_29179_e.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
    TemplateComponent currentTemplateComponent_29120_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_29120_e != null) {
      String childTemplateName_29172_e = "ic";
      templateComponent_29179_e = builderContext.getOldChildTemplateComponent(childTemplateName_29172_e);
      if (templateComponent_29179_e != null) {
        templateComponent_29179_e.setTemplateParameters(templateParameters_29179_e);
      } else {
        templateComponent_29179_e = new IssueContent_HtmlTemplateComponent(currentTemplateComponent_29120_e, childTemplateName_29172_e, templateParameters_29179_e);
      }
      currentTemplateComponent_29120_e.addChildTemplateComponent(templateComponent_29179_e.getTemplateName(), templateComponent_29179_e);
    } else {
      templateComponent_29179_e = new IssueContent_HtmlTemplateComponent(templateParameters_29179_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_29179_e, builderContext);
    TemplateComponent templateComponent_29677_e;
    Map<String, Object> templateParameters_29677_e;
    templateParameters_29677_e = new StringHashMap<>();
    TemplateComponent currentTemplateComponent_29638_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_29638_e != null) {
      String childTemplateName_29670_e = "aa";
      templateComponent_29677_e = builderContext.getOldChildTemplateComponent(childTemplateName_29670_e);
      if (templateComponent_29677_e != null) {
        templateComponent_29677_e.setTemplateParameters(templateParameters_29677_e);
      } else {
        templateComponent_29677_e = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent_29638_e, childTemplateName_29670_e, templateParameters_29677_e);
      }
      currentTemplateComponent_29638_e.addChildTemplateComponent(templateComponent_29677_e.getTemplateName(), templateComponent_29677_e);
    } else {
      templateComponent_29677_e = new AddAttachmentDialog_HtmlTemplateComponent(templateParameters_29677_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_29677_e, builderContext);
    TemplateComponent templateComponent_29830_e;
    Map<String, Object> templateParameters_29830_e;
    templateParameters_29830_e = new StringHashMap<>();
    TemplateComponent currentTemplateComponent_29791_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_29791_e != null) {
      String childTemplateName_29823_e = "as";
      templateComponent_29830_e = builderContext.getOldChildTemplateComponent(childTemplateName_29823_e);
      if (templateComponent_29830_e != null) {
        templateComponent_29830_e.setTemplateParameters(templateParameters_29830_e);
      } else {
        templateComponent_29830_e = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent_29791_e, childTemplateName_29823_e, templateParameters_29830_e);
      }
      currentTemplateComponent_29791_e.addChildTemplateComponent(templateComponent_29830_e.getTemplateName(), templateComponent_29830_e);
    } else {
      templateComponent_29830_e = new AddScreenshotDialog_HtmlTemplateComponent(templateParameters_29830_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_29830_e, builderContext);
    TemplateComponent templateComponent_29907_e;
    Map<String, Object> templateParameters_29907_e;
    templateParameters_29907_e = new StringHashMap<>();
    templateParameters_29907_e.put("focusedIssueGetter", "getSelectedIssueId()");
    templateParameters_29907_e.put("onSubmit", ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onCommandSubmit());
    TemplateComponent currentTemplateComponent_29872_e = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_29872_e != null) {
      String childTemplateName_29900_e = "cd";
      templateComponent_29907_e = builderContext.getOldChildTemplateComponent(childTemplateName_29900_e);
      if (templateComponent_29907_e != null) {
        templateComponent_29907_e.setTemplateParameters(templateParameters_29907_e);
      } else {
        templateComponent_29907_e = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent_29872_e, childTemplateName_29900_e, templateParameters_29907_e);
      }
      currentTemplateComponent_29872_e.addChildTemplateComponent(templateComponent_29907_e.getTemplateName(), templateComponent_29907_e);
    } else {
      templateComponent_29907_e = new CommandDialog_HtmlTemplateComponent(templateParameters_29907_e);
    }
    TemplateComponent.buildComponentTree(templateComponent_29907_e, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters parameters) {
  }

  /**
   * Returns the header's new-issue callback. Like every method from here through setForNewIssue,
   * the body runs inside the executor. When the thread already holds the executor's session it
   * runs directly; otherwise it opens one with prolog and start and closes it with epilog in
   * finally. Only creating the closure is wrapped. The closure body runs later, when the header
   * calls it, and relies on setNewIssueVisible for its own transaction handling.
   */
  public _FunctionTypes._void_P0_E0 newIssueClick() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Joining lets one wrapped method call another without opening a second transaction, as when
    // setNewIssueVisible calls setForNewIssue.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Toggles: a visible form is hidden and a hidden one is shown, always with
          // reflectNewIssuePanel true.
          setNewIssueVisible(!((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible(), true);
        }
      };
    } catch (Throwable ex) {
      // Errors in a transaction opened here go to the executor's handleException and end as
      // DoNothingException. Errors while joined are rethrown, with checked ones wrapped in
      // RuntimeException, so the owner of the outer transaction handles them.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Re-renders the history child. Callers pass flush true right after a submitted change, as the
   * property editors do; the listener and attachment paths pass false.
   */
  public void refreshHistory(boolean flush) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // intermediateCommit runs before the refresh response is queued, so the submitted change is
      // stored first.
      if (flush) {
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
      // Path "ic" → "it" → "h"; when the history child was not built, no refresh is queued.
      IssueHistory_HtmlTemplateComponent history = (IssueHistory_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("it")).get("h");
      if (history != null) {
        Widget.addCommandResponseSafe(history, HtmlTemplate.refresh(history));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback that the toolbar and the new-issue form use for file actions. The target
   * entity is chosen when the callback runs: the "ni" form's draft while that form is visible,
   * otherwise myIssue. Each action gets a fresh onAttachAdd() callback to re-render the right
   * attachment panel once the file is added.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super FileAction> getFileAction() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P2_E0<Entity, FileAction>() {
        public void invoke(Entity i, FileAction action) {
          // UPLOAD_FILE goes to showDlg on "aa"; the screenshot and the two paste actions go to
          // different methods of "as". A FileAction value not listed here does nothing.
          switch (action) {
            case UPLOAD_FILE:
              ((AddAttachmentDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("aa")).showDlg((((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible() ? ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).getDraft() : (Entity)getTemplateVariables().get("myIssue")), onAttachAdd());
              break;
            case TAKE_SCREENSHOT:
              ((AddScreenshotDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("as")).takeScreenshot((((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible() ? ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).getDraft() : (Entity)getTemplateVariables().get("myIssue")), onAttachAdd());
              break;
            case PASTE_IMAGE:
              ((AddScreenshotDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboard((((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible() ? ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).getDraft() : (Entity)getTemplateVariables().get("myIssue")), onAttachAdd());
              break;
            case PASTE_IMAGE_NO_PREVIEW:
              ((AddScreenshotDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("as")).pasteFromClipboardNoPreview((((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible() ? ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).getDraft() : (Entity)getTemplateVariables().get("myIssue")), onAttachAdd());
              break;
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the command dialog's submit callback. It takes the first issue selected in the
   * dialog's context and chooses one response. A draft refreshes the new-issue form. An issue
   * whose project differs from oldIssueProject triggers a redirect to its page, keeping
   * projectKey, query and replyTo. Any other issue re-renders "is" and "ic".
   */
  public _FunctionTypes._void_P0_E0 onCommandSubmit() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Entity i = QueryOperations.getFirst(((Context)((CommandDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("cd")).getTemplateVariables().get("context")).getSelectedIssues());
          // The draft test comes first, so a draft never reaches the project comparison.
          if (((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
            ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
          } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(i, "project"), (Entity)getTemplateVariables().get("oldIssueProject")))) {
            // Example: a command moves the shown issue to another project. Its project no longer
            // equals oldIssueProject as recorded by getIssue, so the page is reloaded under the
            // issue's id instead of being refreshed in place.
            Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", (String)getTemplateParameters().get("projectKey"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", (String)getTemplateParameters().get("query"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("replyTo", (Entity)getTemplateParameters().get("replyTo"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          } else {
            Widget.addCommandResponseSafe((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is"), HtmlTemplate.refresh((IssueSubcontent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")));
            Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Resolves the issue and caches it in myIssue. It reloads through IssueImpl.fromId when nothing
   * is cached, or when issueId is set and differs from the cached issue's id ignoring case. For
   * example, a cached "P-7" with issueId "p-7" keeps the cache, while issueId "P-8" reloads. A
   * null issueId keeps a cached issue.
   */
  public Entity getIssue() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (EntityOperations.equals((Entity)getTemplateVariables().get("myIssue"), null) || ((((String)getTemplateParameters().get("issueId")) != null) && !(((String)getTemplateParameters().get("issueId")).equalsIgnoreCase(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateVariables().get("myIssue"), "Issue")).getId((Entity)getTemplateVariables().get("myIssue")))))) {
        getTemplateVariables().put("myIssue", IssueImpl.fromId((String)getTemplateParameters().get("issueId")));
      }
      if (EntityOperations.equals((Entity)getTemplateVariables().get("myIssue"), null)) {
        // No issue found: PageNotFoundException carries the requested id in its message, and the
        // issue-dependent template variables are not updated.
        throw new PageNotFoundException("Issue [ " + (String)getTemplateParameters().get("issueId") + " ] was not found or has been removed");
      }
      // searchRequest is fetched for the current user only while unset, so later calls and the
      // children keep using the same search request.
      if (EntityOperations.equals((Entity)getTemplateVariables().get("searchRequest"), null)) {
        getTemplateVariables().put("searchRequest", SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
      }
      // oldIssueProject is re-read on every call; onCommandSubmit compares against it to notice
      // that a command moved the issue to another project.
      getTemplateVariables().put("oldIssueProject", AssociationSemantics.getToOne((Entity)getTemplateVariables().get("myIssue"), "project"));
      return (Entity)getTemplateVariables().get("myIssue");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Callback for the content child when editing ends. The submit flag is ignored, and edit mode is
   * left whether the edit was submitted or not.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Issue_RootHtmlTemplateComponent component = this;
      return new _FunctionTypes._void_P1_E0<Boolean>() {
        public void invoke(Boolean submit) {
          component.setEditMode(false);
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Switches the "icr" child under "ic" between view and edit. The flag is stored before the
   * refresh is queued, so the re-render reads the new value. The script call then passes the same
   * flag to FullScreenIssue.toggleEditMode on the client.
   */
  public void setEditMode(final boolean edit) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")).getTemplateVariables().put("edit", edit);
      Widget.addCommandResponseSafe((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), HtmlTemplate.refresh((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.FullScreenIssue.toggleEditMode(");
          builderContext.append(Boolean.toString(edit));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reads the Referer header of the current request. It returns null when the header is missing or
   * empty, and also when the header is not a valid URL; in that case the parse error is logged
   * rather than thrown.
   */
  private URL getRefererUrl() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      HttpServletRequest servletRequest = BaseApplication.getRequest();
      String refererUrl = servletRequest.getHeader("Referer");
      URL ref = null;
      if (StringUtils.isNotEmpty(refererUrl)) {
        try {
          ref = new URL(refererUrl);
        } catch (MalformedURLException e) {
          if (log.isErrorEnabled()) {
            log.error("Can\'t parse referer url", e);
          }
        }
      }
      return ref;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Deletes the shown issue. The DELETE_ISSUE permission test and the message "You can't delete
   * issue" are handed to UserImpl.checkAccess before anything is removed. Afterwards the browser
   * goes to the Issues list, which receives projectKey and the query under the name "q".
   */
  public void deleteIssue() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.DELETE_ISSUE, CurrentUserResidence.getResident());
        }
      }, "You can\'t delete issue");
      // Order: remove, intermediateCommit, then redirect, so the deletion is stored before the
      // redirect response is queued.
      EntityOperations.remove((Entity)getTemplateVariables().get("myIssue"));
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String)getTemplateParameters().get("projectKey"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String)getTemplateParameters().get("query"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Shows or hides the new-issue form. A script toggles the main panel, the form's own visibility
   * is set, and the toolbar's "c" part, if present, gets the opposite visibility. Finally
   * setForNewIssue receives the form's draft, or null when hiding.
   */
  public void setNewIssueVisible(final boolean visible, boolean reflectNewIssuePanel) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // isAccessible on the form gates everything, so an inaccessible form leaves the panel, the
      // toolbar and the client state untouched.
      if (((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isAccessible()) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("mainPanel").getWidgetId()));
            builderContext.append("\", [])).setVisible(");
            // The panel gets the inverse flag: showing the form hides the main panel, and hiding
            // the form shows the panel again.
            builderContext.append(Boolean.toString(!visible));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ni")).setVisible(visible);
        // The "c" child of "tb" is optional, hence the null check before it is made visible or
        // hidden.
        if (TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tb")).get("c") != null) {
          ((CommandsToolbarPart_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tb")).get("c")).setVisible(!(visible));
        }
        setForNewIssue(visible, visible ? ((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ni")).getDraft() : null);
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Callback for when the form finishes. With created true the browser is redirected to the new
   * issue's page by its id; with false the form is hidden again, with reflectNewIssuePanel false.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        public void invoke(Entity issue, Boolean created) {
          if (created) {
            addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          } else {
            setNewIssueVisible(false, false);
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the issue's merged history, recomputing it only when the raw history has grown.
   * Example: the first call sees 5 entries, merges them and stores 5 in prevHistorySize. A later
   * call with 5 entries returns the stored list, and one with 6 merges again. Since only growth is
   * tested, a shorter history keeps the cached list.
   */
  public List<Entity> getMergedHistory() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The raw history is copied into a list sequence so that its size can be taken and the same
      // list handed to IssueImpl.getMergedHistory.
      List<Entity> historyList = ListSequence.fromList(EntityOperations.getHistory((Entity)getTemplateVariables().get("myIssue"))).toListSequence();
      final int historySize = QueryOperations.getSize(historyList);
      // recompute the merged history only when new history entries appeared
      if (((List<Entity>)getTemplateVariables().get("mergedHistory") == null) || historySize > (Integer)getTemplateVariables().get("prevHistorySize")) {
        List<Entity> mergedHistory = IssueImpl.getMergedHistory((Entity)getTemplateVariables().get("myIssue"), historyList);
        getTemplateVariables().put("mergedHistory", mergedHistory);
        getTemplateVariables().put("prevHistorySize", historySize);
        return mergedHistory;
      } else {
        return (List<Entity>)getTemplateVariables().get("mergedHistory");
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback run after a file is added. It flushes first, then chooses which
   * attachment panel to re-render. While "ni" is visible that is the "atch" child of "ei" under
   * "ni". While the container's "edit" flag is true it is the "atch" child of "ei" under "icr".
   * Otherwise it is "ap" under "icr", and the history is refreshed as well.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> onAttachAdd() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          AttachmentPanel_HtmlTemplateComponent attachmentPanel;
          // The form is checked first, so while it is visible the container's edit flag is not
          // consulted at all.
          if (((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            attachmentPanel = (AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch");
          } else if (((Boolean)((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).getTemplateVariables().get("edit"))) {
            attachmentPanel = (AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ei")).get("atch");
          } else {
            attachmentPanel = (AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap");
            // No flush is requested here, since intermediateCommit already ran at the start of the
            // callback.
            refreshHistory(false);
          }
          // outlineLast is set on the chosen panel each time, before its refresh is queued, so the
          // re-render sees it.
          attachmentPanel.getTemplateVariables().put("outlineLast", true);
          Widget.addCommandResponseSafe(attachmentPanel, HtmlTemplate.refresh(attachmentPanel));
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Wraps getMergedHistory in a supplier for the content child, so the history is computed when
   * the child asks for it and each call goes through the cache check.
   */
  public _FunctionTypes._return_P0_E0<? extends List<Entity>> getMergedHistoryFunc() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P0_E0<List<Entity>>() {
        public List<Entity> invoke() {
          return getMergedHistory();
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Sends the client the new-issue state. It sets App's active flag and NewCommandDialog's letter
   * catching, which is off while the form is visible. The draft's id goes to both App and
   * FullScreenIssue.instance, written as text by typeConvertManager and escaped for the script
   * strings.
   */
  public void setForNewIssue(final boolean visible, final Entity newIssue) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.setNewIssueActive(");
          builderContext.append(Boolean.toString(visible));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.NewCommandDialog.instance.setCatchLetters(");
          builderContext.append(Boolean.toString(!visible));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.setNewIssueId(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(newIssue))));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.FullScreenIssue.instance.setNewIssueId(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(newIssue))));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * When the page is opened by an action, its parameters are read from the action's string
   * parameters. issueId, projectKey and query become String, and replyTo is converted to an
   * Entity. Without an action controller the inherited parameter handling applies.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<>();
      MapSequence.fromMap(rootMap).put("issueId", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("issueId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("projectKey", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("query", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("query"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("replyTo", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("replyTo"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Factory for a parent's render. It reuses the previous child under templateName, or creates one
   * under the parent, or creates a standalone page when there is no current component. In every
   * case it replaces the parameters with the given map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext bc, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result;
    TemplateComponent currentTemplateComponent = bc.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = bc.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new Issue_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new Issue_RootHtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
