/*
 * Drives a bookmarklet panel where the signed-in user drafts a new issue and reports it. onEnter
 * checks whether the user may create issues and whether any project exists. When both hold, it
 * loads the user's draft issue, flushes it if it is new and attaches an entity listener to it.
 * renderTemplate and doBuildComponentTree branch the same way on those two flags: a login prompt,
 * a no-project child, or the full form with project, summary and description bound to draft
 * fields, plus child components for properties ("props"), attachments ("ap") and attach actions.
 * Event handlers react to a project change, clear, log-in and the combobox list load, and submit
 * reports the draft. The fields draft, listener, canCreateIssue and projectsCreated are shared by
 * all of these, so onEnter must run before any render or event.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.DraftFlushException;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.executor.WorkflowExceptionHandler;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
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
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Each constructor that takes no template name uses "Bookmarklet", and each one that takes no
 * action controller or parent passes null for it. The fields below are filled per user session by
 * onEnter rather than by any constructor.
 */
public class Bookmarklet_RootHtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(Bookmarklet_RootHtmlTemplateComponent.class);

  /**
   * Set in onEnter from the current user's CREATE_ISSUE permission, checked without a project. It
   * selects between the login prompt and the rest of the panel in both renderTemplate and
   * doBuildComponentTree.
   */
  private boolean canCreateIssue;
  /**
   * True when the store holds at least one Project of any kind, not only projects this user may
   * create issues in. It decides between the draft form and the no-project child, and whether the
   * footer shows Clear and Create Issue.
   */
  private boolean projectsCreated;
  private boolean hasException;
  /**
   * The user's draft issue that every bound input and child writes into. It stays null when
   * onEnter skips the draft branch, and submit sets it to null again after reporting. Clear
   * replaces it with whatever DraftUtil.clearDraft returns.
   */
  private Entity draft;
  /**
   * Created only in onEnter's draft branch, so it is null whenever the user lacks permission or no
   * project exists. stopListener relies on that null to skip removal.
   */
  private IEntityListener listener;

  public Bookmarklet_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Builds a standalone root with no controller and no parent, named "Bookmarklet". That is the
   * same name login and initTemplateParameters use for the "p" parameter round trip.
   */
  public Bookmarklet_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Bookmarklet", templateParameters);
  }

  public Bookmarklet_RootHtmlTemplateComponent() {
    super(null, null, "Bookmarklet");
  }

  /**
   * Registers widget events by widget name and event name, for example "project" with "change". It
   * also registers two method-call paths, "methodCall_login" and "methodCall_submit", so client
   * script can call login() and submit() directly without a widget event.
   */
  protected void initEventHandlers() {
    // When a project is picked, the entity is read from the widget that fired the event and set as
    // the draft's project through the many-to-one "project" link whose inverse on the project side
    // is "issues". The flush stores that change before the properties child is refreshed, so the
    // refresh reads the new project.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("project").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AggregationAssociationSemantics.setManyToOne((Entity) ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class), "issues", "project", draft);
        DnqUtils.getCurrentTransientSession().flush();
        // The "props" child exists only after the form branch has been built, so the refresh is
        // queued only when it is present.
        if ((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props") != null) {
          Widget.addCommandResponseSafe((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"), HtmlTemplate.refresh((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")));
        }
      }
    }));
    // Clear asks DraftUtil for the draft to continue with and keeps its return value, because
    // later bindings and children read the field. It then sends script that empties the summary
    // and description inputs on the client and refreshes the properties and attachment children so
    // they show the cleared draft.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("clear").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        draft = DraftUtil.clearDraft(draft);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "description"))));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "summary"))));
            builderContext.append("\", []).value = \"\";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Bookmarklet_RootHtmlTemplateComponent.this)));
        Widget.addCommandResponseSafe((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"), HtmlTemplate.refresh((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")));
        Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap")));
      }
    }));
    // The "gologin" span appears only in the not-permitted branch, and clicking it runs the same
    // login() used by the method-call path.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("gologin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        login();
      }
    }));
    // The combobox asks for its list with "prefix" and "skip" event parameters. The answer is the
    // script built by getprojectData, which the client evaluates to fill the dropdown.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("project").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprojectData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_login")) {
      public void handle() {
        login();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      public void handle() {
        submit();
      }
    });
  }

  /**
   * Tags the surrounding layout with the body class "bookmarklet" so the page-level style can
   * treat this template separately.
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClass", "bookmarklet");
  }

  /**
   * The permission check and the project check both run before anything about the draft. For a
   * guest or a user without CREATE_ISSUE, draft and listener stay null and only the login prompt
   * renders. The order inside the branch matters: the listener object is built first, the draft is
   * fetched, a new draft is flushed so it exists in the store, and only then is the listener
   * attached to that draft.
   */
  protected void onEnter() {
    this.canCreateIssue = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
    this.projectsCreated = !QueryOperations.isEmpty(QueryOperations.queryGetAll("Project"));
    if (this.canCreateIssue && this.projectsCreated) {
      this.listener = createListener();
      this.draft = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getNewDraft(true, CurrentUserResidence.getResident());
      if (EntityOperations.isNew(draft)) {
        DnqUtils.getCurrentTransientSession().flush();
      }
      this.startListener();
    }
  }

  /**
   * The try/finally makes super.onDestroy run even if removing the entity listener throws, so the
   * component is always torn down.
   */
  @Override
  protected void onDestroy() {
    try {
      this.stopListener();
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Any exception from an event handler goes to WorkflowExceptionHandler. The callback it may
   * invoke ignores the issue argument and re-renders this whole component. The transactional flag
   * is not used here.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    WorkflowExceptionHandler.handle(exception, new _FunctionTypes._void_P1_E0<Entity>() {
      @Override
      public void invoke(Entity issue) {
        Widget.addCommandResponseSafe(Bookmarklet_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Bookmarklet_RootHtmlTemplateComponent.this));
      }
    });
  }

  /**
   * The refresh element id comes from an "id" parameter, or else from the full labeled name of
   * "bookmarklet". tryRenderHidden can end rendering early, for example when the component should
   * be emitted hidden.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bookmarklet"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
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
    // The hidden "fromUrl" input starts empty. Its element is later handed to
    // CreateIssueBookmarklet.getInstance as fromUrl, so the client side is what fills it.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fromUrl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fromUrl"))));
    builderContext.append("\"");
    builderContext.append(" type=\"hidden\"");
    builderContext.append(" value=\"\"");
    builderContext.append("></input>");
    builderContext.appendNewLine();
    // There are three outcomes. Without permission, only the log-in message renders. With
    // permission but no project, the "npf" child renders. With both, the full form and its script
    // render. The footer with the close link is written only in the permission branch.
    if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateIssue) {
      if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectsCreated) {
        // The attach-actions child gets appletOnly true and, as its default callback, the function
        // from onAttachAdd. That function forwards to the "ap" attachment child built further down
        // in this same branch.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("appletOnly", true);
        childTemplateParameters.put("defaultCallback", ((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onAttachAdd());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "attachActions";
          // A child left from the previous render is reused under the same name with fresh
          // parameters, so it keeps its own state across refreshes. A new one is created only on
          // the first render. The same reuse-or-create, register, then build sequence is repeated
          // for props, ap and npf.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AttachActions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is built detached, and the registration step
          // below is skipped for the same reason.
          childTemplateComponent = new AttachActions_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("attachActions");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"bm-header\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The screenshot link renders only when imageAttachmentUtils reports that the applet can
        // be used. Its tooltip shows the TakeScreenshot key stroke, while the file link below
        // always renders with the AddFile key stroke.
        if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet()) {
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
          builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation()));
          builderContext.append("\"");
          builderContext.append(" class=\"yt-attach yt-attach_screenshot\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Attach_screenshot", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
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
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation()));
        builderContext.append("\"");
        builderContext.append(" class=\"yt-attach yt-attach_file\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Attach_file", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.{user_name}_{log_in_or_out}", builderContext, HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleName(CurrentUserResidence.getResident())), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
            builderContext.append("\"");
            builderContext.append(" class=\"bm-logout\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html(((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginLabel()));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        });
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"bm-content\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"bm-project\"");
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
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Project", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // registerInputValue pairs the draft's current project with a populator and returns the
        // value to render, which feeds both the combobox's _valueId and its visible text. When a
        // posted value arrives, the populator sets it as the draft's project through the
        // "issues"/"project" link and records a field binding on the draft's "project" field.
        Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(draft, "project"), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> __bv = (BoundValue<Entity>) _bv;
            AggregationAssociationSemantics.setManyToOne((Entity) __bv.getParameterValue(Entity.class), "issues", "project", draft);
            __bv.addFieldBinding(EntityFieldHandler.create(draft.getId(), "project"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("project"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Tab order runs from 1 to 5: project input, summary, description, Create Issue button,
        // then the close link.
        builderContext.append("<input tabindex=\"");
        builderContext.append(HtmlStringUtil.html(1));
        builderContext.append("\" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("project"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // A null project gives the input the "empty" class and an empty value. Otherwise the value
        // is the project's "name", or IssueFolderImpl's null name when that property is unset.
        if (EntityOperations.equals(value, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
          @Override
          public String invoke(Entity p) {
            return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
          }
        }.invoke(value)));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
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
        builderContext.append("<div");
        builderContext.append(" class=\"summary\"");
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
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Summary", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("summary"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(2));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // The summary input shows the draft's "summary" string, null when unset, through the same
        // register/populate pattern. A posted value is written back to the draft and bound to its
        // "summary" field.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(draft, "summary", String.class, null), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = (BoundValue<String>) _bv;
            PrimitiveAssociationSemantics.set(draft, "summary", (Comparable) __bv.getParameterValue(String.class), String.class);
            __bv.addFieldBinding(EntityFieldHandler.create(draft.getId(), "summary"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("summary"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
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
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Description", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<textarea");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(3));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input description\"");
        builderContext.append(">");
        // The description is stored as a blob. It is read as a string for display, and on post it
        // is stored with setBlobWithFixedNewlines before being bound to the draft's "description"
        // field.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.getBlobAsString(draft, "description"), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = (BoundValue<String>) _bv;
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(draft, "description", (String) __bv.getParameterValue(String.class));
            __bv.addFieldBinding(EntityFieldHandler.create(draft.getId(), "description"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), true), false)));
        builderContext.append("</textarea>");
        builderContext.appendNewLine();
        // The properties child receives the draft as "issue". The change, clear and listener paths
        // all refresh it by the name "props", so that name must stay in step with them.
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("issue", draft);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "props";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssuePropertiesBookmarklet_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssuePropertiesBookmarklet_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("props");
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        // The attachment panel gets the draft plus fullList and noImageTool set to true. Its name
        // "ap" is what onAttachAdd, the clear handler and the clipboard script below look it up
        // by.
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", draft);
        childTemplateParameters2.put("fullList", true);
        childTemplateParameters2.put("noImageTool", true);
        TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent4 != null) {
          String childTemplateName = "ap";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("ap");
        TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent5 != null) {
          currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script block runs only in the form branch. It initialises issue support with the
        // draft's converted id and its display id, and subscribes to the clipboard so that each
        // event calls the "ap" child's attachCallback method. It also creates the client
        // controller with the container, close link, fromUrl input and project combobox elements.
        // "ap" must already be registered above for its event path to resolve.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("var controller = new charisma.smartui.IssueSupport();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("controller.init({issueId: \"");
        // Two ids are sent: issueId is typeConvertManager's string for the draft entity, and
        // issueIdPresentation is IssueImpl.getId for the same draft.
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft)));
        builderContext.append("\", issueIdPresentation: \"");
        builderContext.append(JsStringUtil.stringLiteral(((IssueImpl) DnqUtils.getPersistentClassInstance(((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft, "Issue")).getId(((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).draft)));
        builderContext.append("\"});");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("ClipboardUtils.getInstance(\"");
        builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
        builderContext.append("\").subscribe(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(JsStringUtil.stringLiteral(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ap").getEventPath("methodCall_attachCallback")));
        builderContext.append("\", {});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("CreateIssueBookmarklet.Bookmarklet = CreateIssueBookmarklet.getInstance({container: cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bookmarklet"))));
        builderContext.append("\", []), close: cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeBookmarklet"))));
        builderContext.append("\", []), fromUrl: cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "fromUrl"))));
        builderContext.append("\", []), projectCombobox: cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
        builderContext.append("\", [])});");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      } else {
        // Permission without any project lands here. The no-project child gets an empty parameter
        // map and the reserved name "npf".
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "npf";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new NoProjectFound_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new NoProjectFound_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("npf");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"bm-footer\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Clear and Create Issue are written only when some project exists. The close link after
      // them is written in both sub-branches, so a user with permission can always close the
      // panel.
      if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectsCreated) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clear"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clear"))));
        builderContext.append("\"");
        builderContext.append(" class=\"bm-clear\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Clear", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(4));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button bm-submit\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Create_Issue", builderContext);
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeBookmarklet"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeBookmarklet"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(5));
      builderContext.append("\"");
      builderContext.append(" class=\"bm-close\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The close text is a plain localized message that is HTML-escaped, not template content, so
      // it carries no nested markup.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Close")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div class=\"bm-logIn\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.You_are_not_logged_in_or_don_t_have_permissions_to_create_an_issue", builderContext);
      builderContext.append("<br/><br/>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Try_to_{log_in}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gologin"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gologin"))));
          builderContext.append("\"");
          builderContext.append(" class=\"bm-lnk\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.log_in", builderContext);
          builderContext.append("</span>");
        }
      });
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child component tree without writing HTML, using the same two flags and the same
   * child names and parameters as renderTemplate. Children therefore line up with what rendering
   * expects to reuse. A child is registered on the current component only when that component
   * exists; otherwise it is built from its parameters alone.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateIssue) {
      if (((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectsCreated) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("appletOnly", true);
        childTemplateParameters.put("defaultCallback", ((Bookmarklet_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onAttachAdd());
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
        childTemplateParameters1.put("issue", draft);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "props";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssuePropertiesBookmarklet_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssuePropertiesBookmarklet_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("issue", draft);
        childTemplateParameters2.put("fullList", true);
        childTemplateParameters2.put("noImageTool", true);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "ap";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
          }
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "npf";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new NoProjectFound_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new NoProjectFound_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * A guest gets a renewed login URL for the bookmarklet, and a signed-in user gets the logout
   * URL. Either way, the manager's logout is called with a return URI back to the Bookmarklet
   * template that carries the current "p" parameter, plus that chosen URL.
   */
  public void login() {
    String url = (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) ? ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogin().renew().bookmarklet().url() : ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().bookmarklet().url());
    ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).logout(UrlUtil.getHtmlTemplateUri("Bookmarklet", "p", new QueryParameter("p", (String) this.getTemplateParameters().get("p"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), url);
  }

  /**
   * Submitting first queues script that disables the Create Issue button. It then checks
   * CREATE_ISSUE against the draft's chosen project, not just in general, and throws a
   * SecurityException with a localized message when the check fails.
   */
  public void submit() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "submit"))));
        builderContext.append("\", []).disabled = true;");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, AssociationSemantics.getToOne(draft, "project"), CurrentUserResidence.getResident())) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bookmarklet_RootTemplateController.No_access"));
    }
    // The listener is detached while checkSummary, the flush and reportDraft change the draft, so
    // those updates do not trigger properties refreshes. The finally clause reattaches it, so a
    // failed report leaves the form still listening to its draft.
    this.stopListener();
    Entity reported;
    try {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(draft, "Issue")).checkSummary(draft);
      DnqUtils.getCurrentTransientSession().flush();
      if (log.isTraceEnabled()) {
        log.trace("Report draft");
      }
      try {
        // A DraftFlushException is replaced by the exception it wraps. A LogicException is
        // rethrown as a RuntimeException carrying a localized message about workflow errors, with
        // the original as its cause.
        reported = DraftUtil.reportDraft(draft);
      } catch (DraftFlushException e) {
        throw e.getException();
      } catch (LogicException e) {
        throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bookmarklet_RootTemplateController.Draft_with_workflow_errors_was_reported"), e);
      }
    } finally {
      this.startListener();
    }
    // After a successful report, the listener is removed again before draft is cleared. This must
    // happen in that order, because stopListener removes the listener by the draft entity.
    this.stopListener();
    draft = null;
    // "p" becomes the reported issue's project shortName, so a later login() builds its return URI
    // with that project.
    this.getTemplateParameters().put("p", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(reported, "project"), "shortName", String.class, null));
    // The reported issue's display id is used both as the link text and as the issueId in the URL
    // built by getNewIssueURL.
    final String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(reported, "Issue")).getId(reported);
    final String link = this.getNewIssueURL(id);
    String msg = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet_RootTemplateController.Issue_{0}_was_reported", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // The link replaces the top window location, so it leaves any frame the bookmarklet
            // runs in. The URL is HTML-escaped because it sits inside an attribute whose JS string
            // is quoted with &quot;.
            builderContext.append("<a href=\"javascript:void(0)\" onclick=\"top.location.replace(&quot;");
            builderContext.append(HtmlStringUtil.html(link));
            builderContext.append("&quot;)\">");
            builderContext.append(HtmlStringUtil.html(id));
            builderContext.append("</a>");
          }
        });
        builderContext.appendNewLine();
      }
    }, false);
    // The info message with the issue link is shown first. The queued script then clicks the close
    // link after 3000 ms, which gives the user about three seconds to follow the link.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, msg));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("window.setTimeout(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "closeBookmarklet"))));
        builderContext.append("\", [])).click();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, 3000);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * The callback ignores its issue argument and looks up "ap" only when called. That works because
   * attach actions and "ap" are built together in the form branch.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onAttachAdd() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        ((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("ap")).attachCallback();
      }
    };
  }

  /**
   * Builds the Issue template URI with issueId set to the given id. It opens a non-local builder
   * thread context for the call and always closes it in the finally clause, even if URI building
   * throws.
   */
  private String getNewIssueURL(String id) {
    try {
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", id, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
    } finally {
      BuilderThreadContext.close();
    }
  }

  /**
   * The listener captures the user current at creation time. It ignores updates whose "updatedBy"
   * is anyone else, and refreshes the properties child only when the old state reports property
   * changes for that user.
   */
  private IEntityListener createListener() {
    return new EntityAdapter<Entity>() {
      private Entity currentUser = CurrentUserResidence.getResident();

      public void updatedSync(Entity old, Entity current) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(current, "updatedBy"), currentUser)) {
          return;
        }
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(currentUser, old)) {
          Widget.addCommandResponseSafe((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props"), HtmlTemplate.refresh((IssuePropertiesBookmarklet_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Bookmarklet_RootHtmlTemplateComponent.this).get("props")));
        }
      }
    };
  }

  /**
   * Registers the listener on the draft entity, so both draft and listener must already be set.
   * onEnter and submit call it only after setting them.
   */
  private void startListener() {
    EventsMultiplexer.getInstance().addListener(draft, listener);
  }

  /**
   * The null check makes teardown and submit harmless when onEnter never created a listener.
   */
  private void stopListener() {
    if (this.listener != null) {
      EventsMultiplexer.removeListenerSafe(draft, listener);
    }
  }

  /**
   * Guests get the localized Log in label and everyone else gets Log out, using the same guest
   * test as login().
   */
  private String getLoginLabel() {
    return (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bookmarklet.Log_in") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bookmarklet.Log_out"));
  }

  /**
   * Lists the projects where the current user has CREATE_ISSUE and writes script that sets a local
   * array of {text, id, empty:false} entries and passes it to the project combobox's update.
   * Project names are escaped with the null-name default, and ids come from typeConvertManager.
   */
  public String getprojectData(String prefix, final Integer skip) {
    final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
    boolean remote = false;
    // from starts at 0 and to at the full result size, so the loop below emits every project. For
    // example, with 7 projects all 7 entries are written and none is skipped.
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity p) {
            return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        // The iterator starts after from records, here 0, and the loop stops at the end of the
        // records or after to entries, whichever comes first.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        for(; (iter.hasNext() && count < to.value);) {
          count++;
          Entity r = iter.next();
          // A comma is written before every entry but the first, which keeps the emitted array
          // literal valid when there are zero or one entries.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Entries still left after the loop would mean the list was cut at to. With from at 0 and
        // to at the full size, this normally takes the else path, so size becomes 0 plus the 7
        // written in the example.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;  // if we reach final element extend array to exact size
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "project"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * When an action controller is present, the root map holds only "p", read from the action
   * parameters and converted to a String through typeConvertManager. Without a controller, the
   * default template parameters are used.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (null != action) {
      final Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
