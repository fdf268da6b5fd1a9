/*
 * Renders one watcher entry of an issue as HTML: an optional star icon, the watcher's name (a link
 * to the user page when the profile is readable, cut off past a length limit), and a hidden popup
 * that holds a "wd" WatcherDetails child component. Before each render a handler fills the name
 * and star fields from the "watcher" and "issue" template parameters; onEnter must run first,
 * because it supplies defaults for two boolean parameters and sets the name limit those steps
 * read. Mouse events on the "user" and "star" widgets send JavaScript that shows or hides the
 * popup, and a click on the star can open the command dialog with an unstar command for that
 * watcher. The "wd" child is found or created both when the component tree is built and during
 * rendering, and showPopup finds it under that name.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Per-render state lives in instance fields: the before-render handler writes them, and
 * renderTemplate and the name helpers read them.
 */
public class Watcher_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True only when the watcher has a star tag and the issue's "tags" association contains it;
   * renderTemplate emits the star div only in that case.
   */
  private boolean showStar;
  /**
   * Set to true whenever the star is shown and cleared only by a matching notification rule; when
   * false the star div gets the "active" class.
   */
  private boolean blurStar;
  private boolean showPopUp;
  /**
   * Display name taken from UserPresentation for the watcher, recomputed before every render.
   */
  private String name;
  /**
   * True when the name is longer than maxNameLenght; this picks the truncated form in
   * getNamePresentation and the full name in getNameTitle.
   */
  private boolean nameIsLong;
  /**
   * Character limit for the shown name; it is 0 until onEnter sets it to 35.
   */
  private int maxNameLenght; 

  public Watcher_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Watcher_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Watcher_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Watcher_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a controller or parent pass null for both and use the fixed
   * template name "Watcher".
   */
  public Watcher_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Watcher", templateParameters);
  }

  public Watcher_HtmlTemplateComponent() {
    super(null, null, "Watcher");
  }

  /**
   * Installs the before-render handler plus five widget handlers: mouseover and mouseout on
   * "user", and mouseover, mouseout and click on "star".
   */
  protected void initEventHandlers() {
    // The star is shown for watchers who starred the issue; it stays blurred unless a notification rule is active
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Watcher_HtmlTemplateComponent.this.name = UserPresentation.name(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")));
        // Uses the limit that onEnter set; with the limit at 35, a 40-character name is long and a
        // name of exactly 35 characters is not.
        Watcher_HtmlTemplateComponent.this.nameIsLong = Watcher_HtmlTemplateComponent.this.name.length() > Watcher_HtmlTemplateComponent.this.maxNameLenght;
        // Both flags are reset before each render, so a watcher whose star tag left the issue
        // since the last render loses the star.
        Watcher_HtmlTemplateComponent.this.showStar = false;
        Watcher_HtmlTemplateComponent.this.showPopUp = true;
        // The lookup can yield null when the watcher has no star tag, so the null check below must
        // come before the membership test on the issue's tags.
        Entity userStarTag = IssueTagImpl.getTag(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), IssueTagImpl.getStar(), false);
        if (!(EntityOperations.equals(userStarTag, null)) && QueryOperations.contains(AssociationSemantics.getToMany(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "tags"), userStarTag)) {
          Watcher_HtmlTemplateComponent.this.showStar = true;
          Watcher_HtmlTemplateComponent.this.blurStar = true;
          // Watch rules are checked only when at least one delivery channel works for this
          // watcher; otherwise the star stays blurred even if a rule exists.
          if (Watcher_HtmlTemplateComponent.this.watcherNotificationsEnabled()) {
            RuleType[] ruleTypes = {RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE};
            // Fetches the watch rule that the watcher's star tag folder holds for this watcher.
            Entity rule = ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(userStarTag, "WatchFolder")).getWatchRule(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), userStarTag);
            for (RuleType ruleType : ruleTypes) {
              // Any one of the five rule types is enough: the first match clears blurStar and
              // returns from the handler, so the order of the array does not change the result.
              if (((WatchRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(ruleType, rule)) {
                Watcher_HtmlTemplateComponent.this.blurStar = false;
                return;
              }
            }
          }
        }
      }
    };
    // Hovering the name link shows the details popup, and leaving it hides the popup again.
    this.addEventHandler(new TemplateEventHandler(getWidget("user").getEventName("mouseover"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Watcher_HtmlTemplateComponent.this.showPopup();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("user").getEventName("mouseout"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Watcher_HtmlTemplateComponent.this.hidePopup();
      }
    }));
    // The star is rendered whether or not the profile is readable, so its hover handlers repeat
    // the READ check that renderTemplate uses for the name link; without read access the popup
    // never opens from the star.
    this.addEventHandler(new TemplateEventHandler(getWidget("star").getEventName("mouseover"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), "profile"))) {
          Watcher_HtmlTemplateComponent.this.showPopup();
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("star").getEventName("mouseout"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), "profile"))) {
          Watcher_HtmlTemplateComponent.this.hidePopup();
        }
      }
    }));
    // Allowed when the watcher is the current user, or when the current user has UPDATE_WATCHERS
    // on the project of the entity received as request parameter 0, which is the issue the star
    // div writes into its p0 attribute.
    this.addEventHandler(new TemplateEventHandler(getWidget("star").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (EntityOperations.equals(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), CurrentUserResidence.getResident()) || ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_WATCHERS, AssociationSemantics.getToOne(((Entity)HtmlComponentUtil.getParameter(0, Entity.class)), "project"), CurrentUserResidence.getResident())) {
          // Sends JavaScript that opens the command dialog with the unstar command name and the
          // watcher's login, each escaped with JsStringUtil and joined by a space; a watcher with
          // no login gives "<no user>".
          Watcher_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext it) {
              it.appendIndent();
              it.appendIndent();
              it.append("commandDialog.show(\"");
              it.append(JsStringUtil.stringLiteral(PredefinedCommandType.unstar.getName()));
              it.append("\" + \" \" + \"");
              it.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(((Entity)Watcher_HtmlTemplateComponent.this.getTemplateParameters().get("watcher")), "login", String.class, "<no user>")));
              it.append("\");");
              it.appendNewLine();
              it.appendNewLine();
            }
          }, false, Watcher_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  /**
   * Null defaults are replaced with false because renderTemplate unboxes allowRegularUiUpdate in
   * its conditions and passes showInitiallIssue to the child; unboxing a missing value would throw
   * NullPointerException.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("showInitiallIssue") == null) {
      this.getTemplateParameters().put("showInitiallIssue", false);
    }
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Must be set before the before-render handler compares the name length against it.
    this.maxNameLenght = 35;
  }

  /**
   * Writes the entry markup in nesting order: the outer div, then the star, the name, and the
   * popup panel that contains the rendered "wd" child, and then closes the divs in reverse order.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // Exactly one of the two classes is emitted: true gives "fsi__sidebar-dropdown__list__i " and
    // false gives " column-3-item".
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("fsi__sidebar-dropdown__list__i");
    }
    builderContext.append(" ");
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) {
      builderContext.append("column-3-item");
    }

    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    if (showStar) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("star"));
      builderContext.append("\"");
      // Attribute p0 carries the issue converted to text by typeConvertManager and HTML-escaped;
      // the click handler reads it back as Entity parameter 0.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is checked from the star's input name together with the issue.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("star"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
      builderContext.append("\"");
      builderContext.append(" class=\"star font-icon icon-star-2 ");
      // The "active" class appears only when a matching notification rule cleared blurStar during
      // the before-render step.
      if (!(this.blurStar)) {
        builderContext.append("active");
      }
      builderContext.append(" fsi__wtacher-star\"");
      builderContext.append("></div>");
      builderContext.appendNewLine();
    }
    // A readable watcher profile gives a link to the User template; without read access the name
    // is written as escaped plain text with no anchor.
    if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher")), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher")), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("user"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("user")})));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The link carries the watcher's login as the userLogin query parameter, converted by
      // typeConvertManager, with "<no user>" when the login is missing.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher")), "login", String.class, "<no user>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
      builderContext.append("\">");
      // The name is shown in its truncated form, which is at most the limit plus an ellipsis.
      builderContext.append(HtmlStringUtil.html((((Watcher_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getNamePresentation())));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.append(HtmlStringUtil.html((((Watcher_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getNamePresentation())));
    }
    // The popup container is registered as the "watchersListPopup" widget, which showPopup and
    // hidePopup find by its widget id.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchersListPopup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersListPopup")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel popupComponent toolbar-tootip\"");
    builderContext.append(" lyt=\"");
    builderContext.append(2);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The child receives the watcher under the key "user", together with the issue and the
    // showInitiallIssue flag that onEnter defaulted.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher")));
    childTemplateParameters.put("showInitiallIssue", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // A "wd" child left from an earlier build is reused with the new parameters; otherwise a new
    // one is created, and with no current component a detached child is built with null
    // controller, parent and name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "wd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new WatcherDetails_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new WatcherDetails_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // Setting the ref name to "wd" is what lets showPopup look up the child through
    // getChildrenTemplateComponents.
    childTemplateComponent.setRefName("wd");
    TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (ownerTemplateComponent != null) {
      ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The anonymous wrapper's override returns false for every builder context.
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The child's markup is written here, inside the panel-content div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    // Each decreaseIndent matches an earlier increaseIndent as the panel-content, popup and outer
    // divs are closed in turn.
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
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

  }

  /**
   * Builds the tree with the same parameter map and the same reuse rule as renderTemplate, so the
   * "wd" child is registered before any event handler calls showPopup.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watcher")));
    childTemplateParameters.put("showInitiallIssue", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "wd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new WatcherDetails_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is built from the parameter map alone and is not
      // attached to any parent.
      childTemplateComponent = new WatcherDetails_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so that the child's own subcomponents join the tree.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * First sends the child's freshly loaded template so the details match the current data, then
   * sends JavaScript that opens the popup; this depends on the "wd" child being registered under
   * that name.
   */
  public void showPopup() {
    Widget.addCommandResponseSafe(((WatcherDetails_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this).get("wd"))), HtmlTemplate.load(((WatcherDetails_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(this).get("wd")))));
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        it.appendIndent();
        it.appendIndent();
        // The visibility test means repeated mouseover events do not show the popup again while it
        // is already open.
        it.append("if (!(cr.findGlobal(\"");
        it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "watchersListPopup"))));
        it.append("\", []).visible)) {");
        it.appendNewLine();
        it.increaseIndent();
        it.appendIndent();
        it.append("cr.findGlobal(\"");
        it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "watchersListPopup"))));
        // The show call gets true and the element found for the "user" widget as its two
        // arguments.
        it.append("\", []).show(true, cr.findGlobal(\"");
        it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "user"))));
        it.append("\", []));");
        it.appendNewLine();
        it.decreaseIndent();
        it.appendIndent();
        it.append("}");
        it.appendNewLine();
        it.appendNewLine();
        it.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Sends a hide call for the popup each time, with no visibility check.
   */
  public void hidePopup() {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        it.appendIndent();
        it.appendIndent();
        it.append("cr.findGlobal(\"");
        it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "watchersListPopup"))));
        it.append("\", []).hide();");
        it.appendNewLine();
        it.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Each channel counts only if it is enabled in notificationsConfig, not turned off in the
   * watcher's profile, and the watcher has an address; for example, SMTP on with a null email
   * still gives true when Jabber is on and a Jabber account name is set.
   */
  public boolean watcherNotificationsEnabled() {
    final boolean emailNotificationsEnabled = ((Boolean)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null) && !((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)this.getTemplateParameters().get("watcher")), "profile"), "disableEmailNotifications", Boolean.class, null)) && PrimitiveAssociationSemantics.get(((Entity)this.getTemplateParameters().get("watcher")), "email", String.class, null) != null);
    final boolean jabberNotificationsEnabled = ((Boolean)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("notificationsConfig")), "enableJabber", Boolean.class, null) && !((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)this.getTemplateParameters().get("watcher")), "profile"), "disableJabberNotifications", Boolean.class, null)) && PrimitiveAssociationSemantics.get(((Entity)this.getTemplateParameters().get("watcher")), "jabberAccountName", String.class, null) != null);
    return emailNotificationsEnabled || jabberNotificationsEnabled;
  }

  /**
   * With the limit at 35, a 40-character name becomes its first 35 characters plus "...", 38
   * characters in all.
   */
  private String getNamePresentation() {
    return nameIsLong ? StringUtils.substring(name, 0, maxNameLenght) + "..." : name;
  }

  /**
   * Returns the full name only when the shown name was truncated, and an empty string otherwise.
   */
  private String getNameTitle() {
    return nameIsLong ? name : "";
  }
}
