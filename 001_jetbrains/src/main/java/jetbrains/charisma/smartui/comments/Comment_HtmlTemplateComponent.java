/*
 * Renders one issue comment as an HTML row and keeps that row in step with later changes to the
 * comment entity. Every piece of data comes from the CommentWithEvent held in the
 * "consolidatedContent" template parameter. renderTemplate writes an outer div, builds four child
 * components (controls, author and group, text, visibility) and prints the creation date between
 * them. doBuildComponentTree repeats the same child wiring without writing output. onEnter
 * registers an entity listener on the comment and onDestroy removes it, so the two must run as a
 * pair. Click and method-call handlers lead to toggling edit mode, soft deletion or permanent
 * deletion, and each path ends by queuing a refresh.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds per-instance UI state between requests. Children are looked up later by their template
 * names "ctrl", "t" and "cv", so those names must stay the same as the ones used when the children
 * are created.
 */
public class Comment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Created in onEnter and passed to removeListenerSafe in onDestroy. Removal works only if the
   * same instance is still stored here, so do not replace it between those two calls.
   */
  private IEntityListener<Entity> listener;
  /**
   * Reset to false on every onEnter. Rendered into the exp attribute as "true" when set and as an
   * empty string otherwise.
   */
  private boolean expanded;

  private boolean edit;
  private boolean userInGroup;

  /**
   * Child-of-parent form: the controller is null and the caller supplies both the template name
   * and the parameters.
   */
  public Comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Comment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Comment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Comment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone forms that pass no parent and no controller and fix the template name to "Comment".
   */
  public Comment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Comment", templateParameters);
  }
  public Comment_HtmlTemplateComponent() {
    super(null, null, "Comment");
  }

  /**
   * Registers three handlers: one for a click inside the "ctrl" child, and two for method-call
   * event paths that lead to the private delete methods below.
   */
  @Override
  protected void initEventHandlers() {
    // Looks up the "ctrl" child at registration time and binds to the click event of its
    // editCommentLink widget. The handler toggles edit mode on the child registered as "t".
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ctrl").getWidget("editCommentLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((CommentText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("t")).toggleEdit();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Boolean check attached to the click handler. It asks the IssueComment persistent class
      // whether the current user may perform Operation.UPDATE on this comment entity.
      public Boolean invoke() {
        // The persistent class instance carries the behaviour, and the comment entity is passed to
        // it as an argument. That is why the entity is read from the parameters twice.
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent")).comment(), "IssueComment")).isAccessible(Operation.UPDATE, ((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent")).comment());
      }
    }));
    // The event name "methodCall_delete" is tied to delete(). Renaming either the event path or
    // the method breaks the link between them.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        Comment_HtmlTemplateComponent.this.delete();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_deletePermanently")) {
      public void handle() {
        Comment_HtmlTemplateComponent.this.deletePermanently();
      }
    });
  }

  @Override
  protected void onEnter() {
    // Defaults printView to false. renderTemplate unboxes this value in an if-condition and in an
    // && expression, so a null value there would throw a NullPointerException.
    if (this.getTemplateParameters().get("printView") == null) {
      this.getTemplateParameters().put("printView", false);
    }
    // Defaults allowRegularUiUpdate to false. It is only forwarded to the "t" child, so this gives
    // the child a definite Boolean to read. editMode gets no default here, so callers must supply
    // it.
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Captures the user once, at enter time. The listener then compares every later update against
    // this user, not against whoever is resident when the event fires.
    final Entity user = CurrentUserResidence.getResident();
    this.expanded = false;
    // Refresh when another user changes the comment's text or deleted state
    this.listener = new EntityAdapter<Entity>() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        // Updates made by the captured user cause no refresh here, because their own actions
        // already refresh the affected parts.
        if (!(EntityOperations.equals(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(current, "IssueComment")).getUpdatedBy(current), user))) {
          // Any other user's update is ignored unless it changed "text" or "deleted". For example,
          // an update by another user that touches only some other field returns here without a
          // refresh.
          if (!(EntityOperations.hasChanges((TransientEntity) old, "text")) && !(EntityOperations.hasChanges((TransientEntity) old, "deleted"))) {
            return;
          }
          // Queues a refresh of the whole comment row. The row is found by the refresh element id
          // set in renderTemplate.
          Widget.addCommandResponseSafe(Comment_HtmlTemplateComponent.this, HtmlTemplate.refresh(Comment_HtmlTemplateComponent.this));
        }
      }
    };
    // The listener is keyed on this comment entity alone, so changes to other comments never reach
    // it.
    EventsMultiplexer.getInstance().addListener(((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent")).comment(), this.listener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      EventsMultiplexer.removeListenerSafe(((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent")).comment(), this.listener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the row id from the labeled input name "comment_content_row" plus the comment. The
    // same parts are passed to checkId below, so the refresh target matches the rendered element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content_row"), ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment()});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the markup below is written for this pass.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comment_content_row"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the comment converted to a string by the typeConvertManager bean, then
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment())));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comment_content_row"), ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment()})));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-row\"");
    builderContext.append(" exp=\"");
    // exp is "true" when expanded and an empty string otherwise.
    builderContext.append(HtmlStringUtil.html(((Comment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).expanded ? Boolean.valueOf(true) : ""));
    builderContext.append("\"");
    builderContext.append(" _id=\"");
    // _id carries the entity id of the comment, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment().getId()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"comment-controls\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // Parameters for the controls child. Here "edit" is the parent's editMode as given,
        // without the printView filter that the "t" child gets further down.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"));
        childTemplateParameters.put("printView", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
        childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("refershCommentDraftVisibility", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refershCommentDraftVisibility"));
        {
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "ctrl";
            // Reuses the child left from the previous render when one exists, so that child's
            // state survives a refresh. Only its parameters are replaced.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new CommentControls_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component the child is built detached, with null controller, parent
            // and name, and is never registered.
            childTemplateComponent = new CommentControls_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("ctrl");
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // Registers the child under its template name.
            // getChildrenTemplateComponents(this).get("ctrl") in refreshControls depends on this
            // registration.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Renders the child inline into the same builder, so its markup lands inside the
          // comment-controls div.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      {
        // The author and group child receives only the comment.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
        {
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "ca";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new CommentAuthorAndGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new CommentAuthorAndGroup_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("ca");
          currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      {
        builderContext.appendIndent();
        builderContext.append("<span class=\"comment-date ");
        // In print view the date span gets an extra class after "comment-date ". Otherwise the
        // class attribute ends with a trailing space.
        if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView")) {
          {
            builderContext.append("print__comments_date");
          }
        }
        builderContext.append("\">");
        // Reads the "created" timestamp, converts it to the current user's time zone and prints it
        // twice, once with the humanDate formatter and once with humanTime, in the localizer's
        // locale. The two parts are joined as "date, time" and HTML-escaped.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment(), "created", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()) + ", " + DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment(), "created", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Edit is true only when editMode is true and printView is false. For example, editMode=true
      // with printView=true gives false, so print output never shows the editor.
      childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode") && !(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
      childTemplateParameters.put("printView", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters.put("attachmentUpdated", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      // "change" receives the related events of the consolidated content, not the comment itself.
      childTemplateParameters.put("change", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).relatedEvents());
      // A new callback is created on every render. It closes over this component, so when the text
      // child calls it, it reaches the current "ctrl" and "cv" children.
      childTemplateParameters.put("toggleEditMode", ((Comment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshControls());
      childTemplateParameters.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "t";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommentText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommentText_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("t");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The text child renders after the controls div and before the visibility child. That
        // order gives the order of elements inside the row.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The visibility child receives only the comment. It is refreshed separately from
      // refreshControls when edit mode ends.
      childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
      {
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "cv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CommentVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CommentVisibility_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("cv");
        currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the outer comment-row div opened at the start of this method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same four children with the same parameter maps as renderTemplate but writes no
   * markup. Any parameter changed in one method must be mirrored in the other, or the built tree
   * and the rendered tree will disagree.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"));
      childTemplateParameters.put("printView", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("refershCommentDraftVisibility", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refershCommentDraftVisibility"));
      {
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ctrl";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // An existing child keeps its identity and only its parameters are replaced, as in
          // renderTemplate.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommentControls_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component, the parameters-only constructor is used, which fixes the
          // child's own default template name.
          childTemplateComponent = new CommentControls_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
      {
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ca";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommentAuthorAndGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommentAuthorAndGroup_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Uses the same editMode-and-not-printView rule as the render path.
      childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode") && !(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
      childTemplateParameters.put("printView", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
      childTemplateParameters.put("attachmentUpdated", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
      childTemplateParameters.put("change", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).relatedEvents());
      childTemplateParameters.put("toggleEditMode", ((Comment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).refreshControls());
      childTemplateParameters.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      {
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "t";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommentText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommentText_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the text child's own tree build with the shared builder context.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("comment", ((CommentWithEvent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("consolidatedContent")).comment());
      {
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "cv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CommentVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CommentVisibility_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
  /**
   * Returns the callback that the "t" child uses to report a change of edit mode. The controls are
   * refreshed every time; the visibility child only when leaving edit mode. For example,
   * invoke(true) refreshes "ctrl" only, while invoke(false) refreshes both "ctrl" and "cv".
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> refreshControls() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean edit) {
        ((CommentControls_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl")).getTemplateParameters().put("edit", edit);
        Widget.addCommandResponseSafe((CommentControls_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl"), HtmlTemplate.refresh((CommentControls_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("ctrl")));
        if (!(edit)) {
          Widget.addCommandResponseSafe((CommentVisibility_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("cv"), HtmlTemplate.refresh((CommentVisibility_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Comment_HtmlTemplateComponent.this).get("cv")));
        }
      }
    };
  }
  /**
   * Soft-delete path. The DELETE predicate is given to checkAccess as a function, together with
   * the localized refusal message, before the entity's delete is called.
   */
  private void delete() {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent")).comment(), "IssueComment")).isAccessible(Operation.DELETE, ((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent")).comment());
      }
    }, this.getNoAccessMessage());
    ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent")).comment(), "IssueComment")).delete(((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent")).comment());
    ((CommentText_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("t")).update();
  }

  /**
   * Runs the same DELETE access check as delete(), then removes the comment through
   * deletePermanently.
   */
  private void deletePermanently() {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent")).comment(), "IssueComment")).isAccessible(Operation.DELETE, ((CommentWithEvent) Comment_HtmlTemplateComponent.this.getTemplateParameters().get("consolidatedContent")).comment());
      }
    }, this.getNoAccessMessage());
    ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent")).comment(), "IssueComment")).deletePermanently(((CommentWithEvent) this.getTemplateParameters().get("consolidatedContent")).comment());
    // Refreshes the parent rather than this component, so the parent re-renders its content once
    // the comment is gone.
    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

  /**
   * Looks up the localizer bean on every call and formats the message key with an empty argument
   * array.
   */
  private String getNoAccessMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Comment.You_have_no_access_to_perform_this_operation", new Object[0]);
  }

}
