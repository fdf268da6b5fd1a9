/*
 * Renders an issue's related change records as HTML: a wrapper div, a table with one
 * TeamcityChange_HtmlTemplateComponent row per record sorted by date, and optionally an "attach
 * changes" link with a "sc" search child and a "mDlg" target-issue dialog child. onEnter prepares
 * the shared state: it defaults isEmailNotification, registers an entity listener, and builds the
 * move, detach, attach, search and cancel callbacks that both renderTemplate and
 * doBuildComponentTree pass to children. The "changes" template parameter is the shared list:
 * search results are merged into it and attach/detach swap entries through replaceChange, after
 * which the component asks to be refreshed. onDestroy removes the listener that onEnter added.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TeamcityChanges_HtmlTemplateComponent extends TemplateComponent {
  private Boolean odd;
  /**
   * Created and registered in onEnter and removed in onDestroy. In email-notification mode it is
   * never created, and onDestroy skips the removal.
   */
  private IEntityListener entityListener;
  /**
   * The move, detach and attach callbacks are handed to every row child. They stay null in
   * email-notification mode, so rows then receive null handlers.
   */
  private _FunctionTypes._void_P1_E0<? super TeamcityChangeDTO> moveHandler;
  private _FunctionTypes._void_P1_E0<? super TeamcityChangeDTO> detachHandler;
  private _FunctionTypes._void_P1_E0<? super TeamcityChangeDTO> attachHandler;
  /**
   * Receives the search text and the from/to bounds from the "sc" child. It is passed to that
   * child as "onSearch".
   */
  private _FunctionTypes._void_P3_E0<? super String, ? super Long, ? super Long> onSearch;
  private _FunctionTypes._void_P0_E0 onCancel;
  /**
   * Recomputed by the before-render handler. It gates the attach link and the "sc" child in both
   * renderTemplate and doBuildComponentTree.
   */
  private boolean allowManualAttach;

  /**
   * The constructors differ only in which of controller, parent, name and parameters they forward.
   * The last two use the fixed template name "TeamcityChanges" with no controller or parent.
   */
  public TeamcityChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityChanges", templateParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent() {
    super(null, null, "TeamcityChanges");
  }

  /**
   * Installs two hooks: a before-render callback that resets per-render flags, and a click handler
   * on the "attachChanges" link that shows or hides the search form.
   */
  protected void initEventHandlers() {this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
    public void invoke(TBuilderContext builderContext) {
      TeamcityChanges_HtmlTemplateComponent.this.odd = true;
      // The unboxing cast relies on onEnter having replaced a null isEmailNotification with false;
      // otherwise it would throw NullPointerException. The && short-circuits, so the permission
      // lookup runs only for non-email issues that canHaveTCChanges accepts.
      TeamcityChanges_HtmlTemplateComponent.this.allowManualAttach = !(Boolean) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("isEmailNotification") && TCIntegrationMethods.canHaveTCChanges((Entity) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("issue")) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident());
    }
  };
    // The "sc" child is reloaded before the toggle script is sent. That child exists only when
    // allowManualAttach was true at render time, and so does the link that fires this event.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("attachChanges").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((SearchCriteria_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityChanges_HtmlTemplateComponent.this).get("sc")), HtmlTemplate.load(((SearchCriteria_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityChanges_HtmlTemplateComponent.this).get("sc"))));
        TeamcityChanges_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The widget id is escaped with stringLiteral because it is placed inside a
            // double-quoted JavaScript string. The script then slides the searchCriteria element
            // open or closed over 200.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sc"), "searchCriteria"))));
            builderContext.append("\", [])).slideToggle(200);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, TeamcityChanges_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Predicate given with the click handler. It re-checks PRIVATE_UPDATE_ISSUE for the current
      // resident at click time instead of trusting the earlier render.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident());
      }
    }));
  }

  /**
   * Must run before rendering. It sets the defaults and callbacks that the render, tree-build and
   * destroy steps read.
   */
  protected void onEnter() {
    // Defaulting to false keeps every later (Boolean) unboxing of this parameter from throwing,
    // including in onDestroy and in the row parameters.
    if (this.getTemplateParameters().get("isEmailNotification") == null) {
      this.getTemplateParameters().put("isEmailNotification", false);
    }

    // In email-notification mode nothing live is set up. The listener and all handler fields stay
    // null.
    if (!(Boolean) this.getTemplateParameters().get("isEmailNotification")) {
      // The resident and the issue are captured now. The async callback compares them against
      // values seen when an entity is added.
      final Entity watcher = CurrentUserResidence.getResident();
      final Entity issue = (Entity) this.getTemplateParameters().get("issue");
      // The adapter is registered for "TeamcityChange" entities just below. That registration must
      // be balanced by removeListener in onDestroy, or the listener would outlive the component.
      this.entityListener = new EntityAdapter<Entity>() {
        public void addedAsync(Entity added) {
          // The message is shown only when the resident seen inside the async callback differs
          // from the captured watcher and the added entity's "issue" link equals this issue. Both
          // checks use the null-safe helpers at the end of the class.
          if (TeamcityChanges_HtmlTemplateComponent.notEqual(CurrentUserResidence.getResident(), watcher) && TeamcityChanges_HtmlTemplateComponent.equal(AssociationSemantics.getToOne(added, "issue"), issue)) {
            // The info text is followed by a link that reloads the whole browser page, not just
            // this component, with 3000 passed as showInfoMessage's last argument.
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TeamcityChanges_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChanges_TemplateController.Changes_list_has_been_updated", new Object[0]) + ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                builderContext.append(HtmlStringUtil.html("javascript:window.location.reload();"));
                builderContext.append("\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChanges_TemplateController.Refresh", builderContext, new Object[0]);
                builderContext.append("</a>");
                builderContext.appendNewLine();
              }
            }, false), 3000));
          }
        }
      };
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("TeamcityChange", this.entityListener);
      // The handlers are built once per entry and reused on every render. As a result, children
      // rebuilt across refreshes receive the same instances.
      this.moveHandler = this.getMoveHandler();
      this.detachHandler = this.getDetachHandler();
      this.attachHandler = this.getAttachHandler();
      this.onSearch = new _FunctionTypes._void_P3_E0<String, Long, Long>() {
        public void invoke(String searchText, Long from, Long to) {
          // The current "changes" list is passed along with the issue, the range and the text, so
          // getChanges can take the already shown records into account.
          Iterable<TeamcityChangeDTO> foundChanges = TCIntegrationMethods.getChanges(issue, (Iterable) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("changes"), from, to, searchText);
          // With no results, only a message is shown. The list is untouched and no refresh is
          // requested.
          if (Sequence.fromIterable(foundChanges).isEmpty()) {
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TeamcityChanges_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChanges_TemplateController.No_changes_found", new Object[0])));
          } else {
            // The count feeds the {0} placeholder, so three results produce the
            // "Found_{0}_changes" message with 3.
            int size = Sequence.fromIterable(foundChanges).count();
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TeamcityChanges_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChanges_TemplateController.Found_{0}_changes", new Object[]{size})));

            // Found records are merged into the existing list with union. The refresh that follows
            // re-renders the table from the merged parameter.
            TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().put("changes", Sequence.fromIterable((Iterable) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("changes")).union(Sequence.fromIterable(foundChanges)));
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));
          }
        }
      };
      // Cancelling only re-renders from the unchanged "changes" list, which redraws the search
      // child in its initial state.
      this.onCancel = new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));
        }
      };
    }
  }

  /**
   * Removal is inside try so that super.onDestroy runs even if removeListener throws. The unboxing
   * relies on the default set in onEnter.
   */
  protected void onDestroy() {
    try {
      if (!(Boolean) this.getTemplateParameters().get("isEmailNotification")) {
        ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("TeamcityChange", this.entityListener);
      }
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Emits the wrapper div, a stylesheet-loading script, the optional attach link and "sc" child,
   * and then either an empty-list message or the table of rows followed by the "mDlg" dialog.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter, with the labeled name of "tc" as fallback. It is
    // registered as the refresh element before tryRenderHidden can end rendering early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tc"));
    this.setRefreshElementId(id);

    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tc"))));
    builderContext.append("\"");
    // "tc-toppadding" is added only when the attach link is shown, so the extra top padding
    // applies only in that layout.
    builderContext.append(" class=\"tc-changes-wrp ");
    if (this.allowManualAttach) {
      builderContext.append("tc-toppadding");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The stylesheet is attached to the page head at run time by script. Its URL is escaped for
    // the JavaScript string literal.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("var url = \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getResourceUri("jetbrains/charisma/teamcity/ui/css/tc.css")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(\"head\").append(\"<link type=\'text/css\' rel=\'stylesheet\' href=\'\" + url + \"\'/>\");");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    if (this.allowManualAttach) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachChanges"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachChanges"))));
      builderContext.append("\"");
      builderContext.append(" class=\"tc-attach-changes\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChanges.Attach_changes_manually", builderContext, new Object[0]);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // The "sc" child gets only the search and cancel callbacks. Its results flow back through
      // onSearch into this component's "changes".
      Map<String, Object> childTemplateParameters;
      {
        childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onSearch", this.onSearch);
        childTemplateParameters.put("onCancel", this.onCancel);
      }

      // The child pattern used here and below reuses the previous render's child of the same name
      // with fresh parameters, or creates one. It then registers the child with the parent so
      // later lookups by name find it.
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SearchCriteria_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SearchCriteria_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sc");
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper's shouldRenderUnWrapped returns false, so the search child is always rendered
      // inside its wrapper.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // When the list is empty, neither the table nor the "mDlg" dialog is built. The move handler's
    // lookup of "mDlg" is only reached from rows, which exist only in the non-empty case.
    if (Sequence.fromIterable((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")).isEmpty()) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChanges.There_re_no_related_changes_reported_by_TeamCity", builderContext, new Object[0]);
    } else {
      builderContext.appendIndent();
      builderContext.append("<table class=\"tc-changes\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Rows are ordered by the DTO's date field. doBuildComponentTree repeats the same sort, so
      // both passes create children in the same order.
      for (Iterator iterator = Sequence.fromIterable((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")).sort(new ISelector<TeamcityChangeDTO, Comparable<?>>() {
        public Comparable<?> select(TeamcityChangeDTO it) {
          return it.date;
        }
      }, false).iterator(); iterator.hasNext();) {
        TeamcityChangeDTO change = (TeamcityChangeDTO) iterator.next();
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters;
        {
          childTemplateParameters = new StringHashMap();
          // Each row gets the email flag, the issue, its own DTO and the three shared handlers.
          childTemplateParameters.put("isEmailNotification", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification"));
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("change", change);
          childTemplateParameters.put("moveHandler", this.moveHandler);
          childTemplateParameters.put("detachHandler", this.detachHandler);
          childTemplateParameters.put("attachHandler", this.attachHandler);
        }

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name is built from "tc" and the change id. Each record therefore finds its
          // own previous component on refresh, while setRefName and setCallParam mark it as the
          // "tc" entry for that id.
          String childTemplateName = ParameterUtil.getParameterString("tc", change.id);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new TeamcityChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new TeamcityChange_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tc");
        childTemplateComponent.setCallParam(change.id);
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      // The dialog receives the issue as "currentIssue" together with the detach handler.
      Map<String, Object> childTemplateParameters;
      {
        childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("detachHandler", this.detachHandler);
      }

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The fixed name "mDlg" is the key that getMoveHandler later uses to find this dialog
        // among the children.
        String childTemplateName = "mDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectTargetIssueDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SelectTargetIssueDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("mDlg");
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate, with the same conditions, names and parameters,
   * but without producing HTML. A change to the children in one method needs the matching change
   * in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (this.allowManualAttach) {
      Map<String, Object> childTemplateParameters;
      {
        childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onSearch", this.onSearch);
        childTemplateParameters.put("onCancel", this.onCancel);
      }

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SearchCriteria_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is built through the parameters-only constructor,
        // unlike the four-argument form used in renderTemplate.
        childTemplateComponent = new SearchCriteria_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    if (!Sequence.fromIterable((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")).isEmpty()) {
      for (Iterator iterator = Sequence.fromIterable((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")).sort(new ISelector<TeamcityChangeDTO, Comparable<?>>() {
        public Comparable<?> select(TeamcityChangeDTO it) {
          return it.date;
        }
      }, false).iterator(); iterator.hasNext();) {
        TeamcityChangeDTO change = (TeamcityChangeDTO) iterator.next();
        Map<String, Object> childTemplateParameters;
        {
          childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("isEmailNotification", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification"));
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("change", change);
          childTemplateParameters.put("moveHandler", this.moveHandler);
          childTemplateParameters.put("detachHandler", this.detachHandler);
          childTemplateParameters.put("attachHandler", this.attachHandler);
        }

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The same "tc" plus id naming as in renderTemplate keeps the row components matched
          // between the two passes.
          String childTemplateName = ParameterUtil.getParameterString("tc", change.id);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new TeamcityChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new TeamcityChange_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      // Built only for a non-empty list, which matches renderTemplate's condition for the dialog.
      Map<String, Object> childTemplateParameters;
      {
        childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("detachHandler", this.detachHandler);
      }

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "mDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectTargetIssueDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SelectTargetIssueDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * The dialog is looked up by "mDlg" each time the handler runs, so it finds whichever instance
   * the latest render registered.
   */
  private _FunctionTypes._void_P1_E0<? super TeamcityChangeDTO> getMoveHandler() {
    return new _FunctionTypes._void_P1_E0<TeamcityChangeDTO>() {
      // Opens the target-issue dialog for this record; nothing else changes here.
      public void invoke(TeamcityChangeDTO change) {
        ((SelectTargetIssueDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityChanges_HtmlTemplateComponent.this).get("mDlg")).showDlg(change);
      }
    };
  }

  /**
   * Detaching marks a record as state 2 and then refreshes. A DTO in state 1 is replaced in the
   * list by an unsaved copy, while any other state is updated in place on both the DTO and its
   * entity.
   */
  private _FunctionTypes._void_P1_E0<? super TeamcityChangeDTO> getDetachHandler() {
    return new _FunctionTypes._void_P1_E0<TeamcityChangeDTO>() {
      public void invoke(TeamcityChangeDTO c) {
        if (c.state == 1) {
          // the stored change is removed and replaced by an unsaved placeholder in state 2
          Entity source = c.source;
          // The copy is made from the entity before EntityOperations.remove, while its fields can
          // still be read. The copy then takes the original's place by id through replaceChange.
          c = new TeamcityChangeDTO(c.source);
          c.state = 2;
          c.source = null;
          EntityOperations.remove(source);
          TeamcityChanges_HtmlTemplateComponent.this.replaceChange(c);
        } else {
          // For example, a DTO in state 0 stays in the list and becomes state 2. The persisted
          // "state" property is written as a Byte to match its stored type.
          c.state = 2;
          PrimitiveAssociationSemantics.set(c.source, "state", Byte.valueOf((byte) 2), Byte.class);
        }

        Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));
      }
    };
  }

  /**
   * Attaching a record without a stored entity persists it and swaps in a DTO built from the new
   * entity. A record that already has an entity is set back to state 0 on both the DTO and the
   * entity.
   */
  private _FunctionTypes._void_P1_E0<? super TeamcityChangeDTO> getAttachHandler() {
    return new _FunctionTypes._void_P1_E0<TeamcityChangeDTO>() {
      public void invoke(TeamcityChangeDTO c) {
        // EntityOperations.equals is used as a null-safe test for a missing source. The unsaved
        // placeholders made by the detach handler have a null source and take this branch.
        if (EntityOperations.equals(c.source, null)) {
          // The new entity is built from the DTO's issue and data, and wrapping it in a fresh DTO
          // makes the list entry point at the stored entity.
          Entity attached = TeamcityChangeImpl.constructor(c.issue, c);
          c = new TeamcityChangeDTO(attached);

          TeamcityChanges_HtmlTemplateComponent.this.replaceChange(c);
        } else {
          c.state = 0;
          PrimitiveAssociationSemantics.set(c.source, "state", Byte.valueOf((byte) 0), Byte.class);
        }

        Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));
      }
    };
  }

  /**
   * Drops every entry whose id equals c's id, appends c and stores the new list as "changes". For
   * ids [a, b, c], replacing b gives [a, c, b']; the order does not matter because rendering sorts
   * by date.
   */
  private void replaceChange(final TeamcityChangeDTO c) {
    List<TeamcityChangeDTO> teamcityChanges = Sequence.fromIterable((Iterable) this.getTemplateParameters().get("changes")).where(new IWhereFilter<TeamcityChangeDTO>() {
      public boolean accept(TeamcityChangeDTO it) {
        return notEqualIds(it.id, c.id);
      }
    }).toListSequence();
    ListSequence.fromList(teamcityChanges).addElement(c);
    this.getTemplateParameters().put("changes", teamcityChanges);
  }

  /**
   * Null-safe inequality: two nulls count as equal, and a null never equals a non-null value.
   */
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }

  /**
   * Null-safe equality, used to match an added entity's "issue" link against this component's
   * issue.
   */
  private static boolean equal(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Same null-safe inequality as notEqual, applied to change ids in replaceChange.
   */
  private static boolean notEqualIds(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
