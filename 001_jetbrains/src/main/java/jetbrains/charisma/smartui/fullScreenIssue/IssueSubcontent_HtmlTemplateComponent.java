/*
 * Renders the sidebar subcontent of an issue view. The output is an outer div, an optional
 * bookmarklet hint for new issues, and a container that always holds the vertical properties. When
 * allowRegularUiUpdate is true, the container also gets a bottom block with a jiraId link, the
 * voters title and list, and the watchers title and list. onEnter fills missing flags and computes
 * voter and watcher visibility; doBuildComponentTree and renderTemplate then apply the same
 * conditions, so the child component tree matches the emitted HTML. Click handlers and the
 * voteChanged callback act on those children by their names and reply with JavaScript eval
 * responses.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.welcomeScreen.Bookmarklet_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each child is reused from the previous tree when one exists under the same name. This lets the
 * event handlers find "ivl" and "iwl" through getChildrenTemplateComponents across requests.
 */
public class IssueSubcontent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter from the VIEW_VOTERS check on the issue, and read by both doBuildComponentTree
   * and renderTemplate to decide whether the "ivl" child exists. Until onEnter runs it keeps the
   * default false.
   */
  private boolean votersIsVisible;
  /**
   * True when the user may either view watchers or update watches on the issue. It gates both the
   * "wt" and "iwl" children, so the title and the list always appear together.
   */
  private boolean watchersIsVisible;

  /**
   * Child constructor: no action controller, attached to the given parent under the given template
   * name, with initial parameters.
   */
  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root constructor driven by an action controller and not attached to any parent component.
   */
  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Detached constructor used when no current component exists; it uses the fixed template name
   * "IssueSubcontent" with no controller and no parent.
   */
  public IssueSubcontent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSubcontent", templateParameters);
  }

  public IssueSubcontent_HtmlTemplateComponent() {
    super(null, null, "IssueSubcontent");
  }

  /**
   * Registers three click handlers. The voters and watchers handlers resolve their widgets through
   * FakeTemplateComponent children "vt" and "wt", because those title widgets belong to child
   * components rather than to this one.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("hideBookmarklet").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Toggles hideBookmarkletHint on the current user's profile: it reads the Boolean, negates
        // it and writes it back. The read value is unboxed, so the profile must hold a non-null
        // value here.
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideBookmarkletHint", !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideBookmarkletHint", Boolean.class, null)), Boolean.class);
        // Removes the hint on the client instead of re-rendering. The hideBookmarklet span sits
        // directly inside div.sidebar-info, so removing its parent drops the whole hint block.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The widget id is escaped with JsStringUtil.stringLiteral so it can sit safely
            // between the double quotes of the generated cr.findGlobal call.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "hideBookmarklet"))));
            builderContext.append("\", [])).parent().remove();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, IssueSubcontent_HtmlTemplateComponent.this)));
      }
    }));
    // Clicking the voters title loads the voters list template if that child exists, flips the
    // voters caret, and asks the client sidebar toolbar to toggle its list through the container
    // element.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vt").getWidget("votersTitle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // "ivl" is only present when the bottom block was built for an existing issue with
        // votersIsVisible true; otherwise the lookup yields null, and loadVotersListTemplate then
        // does nothing.
        IssueSubcontent_HtmlTemplateComponent.this.loadVotersListTemplate((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("ivl"));
        // Passing true makes toggleTitle emit JavaScript that targets the votersTitle element of
        // the "vt" child.
        IssueSubcontent_HtmlTemplateComponent.this.toggleTitle(true);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "subContentContainer"))));
            builderContext.append("\", [])).trigger(charisma.smartui.SidebarToolbar.TOGGLE_SIDEBAR_LIST);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, IssueSubcontent_HtmlTemplateComponent.this)));
      }
    }));
    // Clicking the watchers title mirrors the voters handler, but also refreshes the watcher count
    // after queueing the template load, and flips the watchers caret instead of the voters one.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "wt").getWidget("watchersTitle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueSubcontent_HtmlTemplateComponent.this.loadWatchersListTemplate((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl"));
        IssueSubcontent_HtmlTemplateComponent.this.toggleTitle(false);
        // updateWatchersCount is null-tolerant, so it is a no-op when watchersIsVisible kept "iwl"
        // out of the tree.
        IssueSubcontent_HtmlTemplateComponent.this.updateWatchersCount((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl"));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "subContentContainer"))));
            builderContext.append("\", [])).trigger(charisma.smartui.SidebarToolbar.TOGGLE_SIDEBAR_LIST);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();

          }
        }, false, IssueSubcontent_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Fills absent flags with false before any build pass. Both doBuildComponentTree and
   * renderTemplate cast these parameters to Boolean and unbox them, which would fail on a missing
   * key.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("newIssue") == null) {
      getTemplateParameters().put("newIssue", false);
    }
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // The "issue" parameter is required: it is cast to Entity and passed to the issue's persistent
    // class instance, which decides access. The result is cached for this request's build and
    // render passes.
    votersIsVisible = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.VIEW_VOTERS, (Entity)getTemplateParameters().get("issue"));
    // Either permission is enough. For example, a user who may update watches but not view
    // watchers still gets the watchers title and list.
    watchersIsVisible = ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.VIEW_WATCHERS, (Entity)getTemplateParameters().get("issue")) || ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.UPDATE_WATCHES, (Entity)getTemplateParameters().get("issue"));

  }

  /**
   * Emits the HTML in a fixed nesting order: the outer subContent div, the optional hint, the
   * subContentContainer div with the vp child, the optional bottom block, and a deferred toolbar
   * script. Child placement must stay in step with doBuildComponentTree.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" parameter when one is given, else from the full labeled
    // input name of "subContent". It is recorded as the refresh element id before tryRenderHidden,
    // which ends rendering early when it returns true.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent"))));
    builderContext.append("\"");
    // Builds the class list from fixed parts joined by single spaces; a part whose condition is
    // false leaves a double space. For example, a new issue with allowRegularUiUpdate=false,
    // fsi=false, and a non-guest with propertiesOnTheLeft=true gives "subcontent
    // vertical-properties vertical-properties_create  vertical-properties-west ".
    builderContext.append(" class=\"subcontent vertical-properties ");
    // These two create classes are mutually exclusive: both need newIssue, and they differ only on
    // allowRegularUiUpdate.
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue") && !((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("vertical-properties_create");
    }
    builderContext.append(" ");
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue") && (boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("vertical-properties_create_new");
    }
    builderContext.append(" ");
    // Guests always get vertical-properties-east, whatever the profile says. The profile flag is
    // evaluated first, and && skips the guest check when that flag is false.
    builderContext.append(((boolean)(Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "propertiesOnTheLeft", Boolean.class, null) && !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) ? "vertical-properties-west" : "vertical-properties-east"));
    builderContext.append(" ");
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
      builderContext.append("vertical-properties_fsi");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Shows the bookmarklet hint only for a new issue whose viewer has not hidden it.
    // doBuildComponentTree uses the same condition, so the "Bookmarklet" child exists exactly when
    // this block renders.
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue") && !((boolean)(Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideBookmarkletHint", Boolean.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sidebar-info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hideBookmarklet"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hideBookmarklet"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The close title is a localized message, HTML-escaped because it goes inside an attribute
      // value.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Hide_and_do_not_suggest_anymore", new Object[]{})));
      builderContext.append("\"");
      builderContext.append(" class=\"info-msg-close\"");
      builderContext.append(">&times;</span>");
      builderContext.appendNewLine();
      // The bookmarklet child receives only shortDescription=true; it gets nothing about the
      // issue.
      Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("shortDescription", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "Bookmarklet";
        // Reuses the child built under the same name on the previous pass and gives it the new
        // parameters; a new Bookmarklet component is created only when no earlier one exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the child is built fully detached: no controller, no parent,
        // no name.
        childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("Bookmarklet");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering under the template name, here "Bookmarklet", is what makes later name-based
        // lookups through the parent find this child.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The subContentContainer id is what the click handlers and the deferred script look up to
    // drive the client-side SidebarToolbar.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subContentContainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContentContainer"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // fsi__toolbar applies only to an existing issue under regular UI update. In every other
    // combination the class attribute is left empty.
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") && !((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"))) {
      builderContext.append("fsi__toolbar");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The vp child is always rendered. It receives the issue, newIssue and allowRegularUiUpdate,
    // plus the onProjectChange and attachActions parameters passed through as given, which may be
    // null if the caller omitted them.
    Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("onProjectChange", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange"));
    childTemplateParameters.put("newIssue", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"));
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters.put("attachActions", (AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "vp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("vp");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The whole bottom block, with the jiraId link, voters and watchers, exists only under
    // allowRegularUiUpdate. When it is false, none of vt, ivl, wt or iwl are built, and the
    // handlers' lookups return null.
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"fsi__sidebar__bottom\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Shown only when the issue's jiraId property is non-null and non-empty. All three links
      // come from getJIRAUri; the history and comments links append a tab-panel page parameter,
      // and every value is HTML-escaped.
      if (IssueSubcontent_HtmlTemplateComponent.isNotEmpty((String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "jiraId", String.class, null))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"fsi_jira-meta\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Jira <a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getFirstId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("</a> (<a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">history</a>, <a href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getJIRAUri("&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("\">comments</a>)");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Voters appear only for existing issues: the title for any non-guest, and the list when
      // votersIsVisible is true. The two are checked independently, so a guest with VIEW_VOTERS
      // gets the list without the title.
      if (!((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"))) {
        if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
          Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
          // The voteChanged callback is created on each pass and bound to this component, so a
          // vote made in the title refreshes this component's "iwl" and "ivl" children.
          childTemplateParameters1.put("voteChanged", ((IssueSubcontent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).voteChanged());
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent2 != null) {
            final String childTemplateName = "vt";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = new VotersTitle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = new VotersTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
          }
          childTemplateComponent1.setRefName("vt");
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

        }
        if (votersIsVisible) {
          Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent2 != null) {
            final String childTemplateName = "ivl";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = new IssueVotersList_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
          }
          childTemplateComponent1.setRefName("ivl");
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }
          new AbstractWrapper(childTemplateComponent1){
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        }
      }
      // The watchers section sits outside the newIssue check, so it also renders for new issues
      // whenever the bottom block is shown and watchersIsVisible is true.
      if (watchersIsVisible) {
        Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          final String childTemplateName = "wt";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new WatchersTitle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new WatchersTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("wt");
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        // The "iwl" list gets the same issue and allowRegularUiUpdate values as the "wt" title,
        // but in its own parameter map.
        Map<java.lang.String, java.lang.Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters2.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent4 != null) {
          final String childTemplateName = "iwl";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new IssueWatchersList_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = new IssueWatchersList_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("iwl");
        TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent5 != null) {
          currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        new AbstractWrapper(childTemplateComponent2){
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // Queues a client-side call to the "iwl" child's methodCall_updateCount event in the
        // JavaScript content block, so the watcher count is requested once the page script runs.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(JsStringUtil.stringLiteral(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "iwl").getEventPath("methodCall_updateCount")));
        builderContext.append("\", {});");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
      // Closes the fsi__sidebar__bottom div that was opened under allowRegularUiUpdate.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Runs after a 100 ms timeout, then passes a SidebarToolbar built on the container element to
    // ToolbarGuard.get. This emission is unconditional, so every render sets up the toolbar.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("ToolbarGuard.get(new charisma.smartui.SidebarToolbar(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "subContentContainer"))));
    builderContext.append("\", [])));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 100);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // The two decrease/close pairs undo the increases after the container and after the outer div,
    // in reverse order of opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without emitting HTML, using the same conditions and child
   * names as renderTemplate. If the two drift apart, a rendered child could lack a tree entry, or
   * a tree entry could lack markup.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same condition as the hint in renderTemplate: a new issue and a profile whose
    // hideBookmarkletHint is false.
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue") && !((boolean)(Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideBookmarkletHint", Boolean.class, null))) {
      Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("shortDescription", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "Bookmarklet";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The reuse branch is the same as in renderTemplate with the if and else swapped: an
        // earlier child gets the new parameters, otherwise a new one is created under this
        // component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the single-map constructor is used, so the child carries its
        // own default template name.
        childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("onProjectChange", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onProjectChange"));
    childTemplateParameters.put("newIssue", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"));
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    childTemplateParameters.put("attachActions", (AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "vp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new VerticalProperties_HtmlTemplateComponent(childTemplateParameters);
    }
    // vp is always added, matching the unconditional render of the container's first child.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // The nesting here must mirror renderTemplate: allowRegularUiUpdate, then newIssue for voters,
    // with the guest check for vt and votersIsVisible for ivl, then watchersIsVisible for wt and
    // iwl.
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      if (!((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"))) {
        if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
          Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
          childTemplateParameters1.put("voteChanged", ((IssueSubcontent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).voteChanged());
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            final String childTemplateName = "vt";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new VotersTitle_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new VotersTitle_HtmlTemplateComponent(childTemplateParameters1);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
        if (votersIsVisible) {
          Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            final String childTemplateName = "ivl";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new IssueVotersList_HtmlTemplateComponent(childTemplateParameters1);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
      }
      // Watchers are again independent of newIssue, matching the render side.
      if (watchersIsVisible) {
        Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters1.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          final String childTemplateName = "wt";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new WatchersTitle_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new WatchersTitle_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        Map<java.lang.String, java.lang.Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters2.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          final String childTemplateName = "iwl";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new IssueWatchersList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new IssueWatchersList_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
    }
  }
  /**
   * Returns the callback handed to the voters title. When run, it refreshes the watchers list if
   * present, reloads the voters list, and then invokes any voteChanged callback this component
   * received from its own parent. Children are looked up at call time, not at creation time.
   */
  private _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both calls read "iwl" fresh from the child map. An absent list, for example when
        // watchersIsVisible is false, is skipped entirely.
        if (((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl")) != null) {
          // A list whose template was already loaded is fully reloaded. One that was never opened
          // only has its count updated, so a vote does not force the list content to load.
          if (!(((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl")).isTemplateNotLoaded())) {
            ((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl")).reload();
          } else {
            ((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("iwl")).updateCount();
          }
        }
        // reloadVotersList tolerates a missing "ivl", which happens when votersIsVisible is false.
        IssueSubcontent_HtmlTemplateComponent.this.reloadVotersList((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueSubcontent_HtmlTemplateComponent.this).get("ivl"));
        // This reads this component's own "voteChanged" parameter, which is optional, so votes can
        // propagate further up only when the parent supplied one.
        if (((_FunctionTypes._void_P0_E0)getTemplateParameters().get("voteChanged")) != null) {
          ((_FunctionTypes._void_P0_E0)getTemplateParameters().get("voteChanged")).invoke();
        }
      }
    };
  }

  /**
   * Emits JavaScript that picks the voters or watchers title element and swaps its caret icon
   * between down and right. The flag is written as a JS literal; for example, voters=true yields
   * "var el = true ?cr.findGlobal(<votersTitle id>...) :cr.findGlobal(<watchersTitle id>...)".
   */
  private void toggleTitle(final boolean voters) {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var el = ");
        builderContext.append(Boolean.toString(voters));
        builderContext.append(" ?cr.findGlobal(\"");
        // Both widget ids are resolved on the server while the script is built, whichever branch
        // the client later takes.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "vt"), "votersTitle"))));
        builderContext.append("\", []) :cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "wt"), "watchersTitle"))));
        builderContext.append("\", []);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var toggler = $(el).find(\".fsi__sidebar-dropdown__list-toggler__icon\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Toggling both classes on each call flips between them, as long as exactly one is present
        // at the start.
        builderContext.append("toggler.toggleClass(\"ring-font-icon_caret-down\").toggleClass(\"ring-font-icon_caret-right\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

      }
    }, false, this)));
  }

  /**
   * Null-tolerant helper: when the voters list exists, its loaded template is queued as a command
   * response on that component.
   */
  private static void loadVotersListTemplate(IssueVotersList_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.load(component));
    }
  }

  /**
   * Same as loadVotersListTemplate, for the watchers list child.
   */
  private static void loadWatchersListTemplate(IssueWatchersList_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.load(component));
    }
  }

  /**
   * Asks an existing watchers list to update its count; a null component is ignored.
   */
  private static void updateWatchersCount(IssueWatchersList_HtmlTemplateComponent component) {
    if (null != component) {
      component.updateCount();
    }
  }

  /**
   * Reloads an existing voters list; a null component is ignored.
   */
  private static void reloadVotersList(IssueVotersList_HtmlTemplateComponent component) {
    if (null != component) {
      component.reload();
    }
  }

  /**
   * False for null or "" and true for any other string, including whitespace-only values such as "
   * ". Used to decide whether the jiraId link block renders.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
