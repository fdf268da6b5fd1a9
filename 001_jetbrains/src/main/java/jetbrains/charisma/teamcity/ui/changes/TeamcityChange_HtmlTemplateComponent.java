/*
 * Renders one TeamCity change as an HTML table row and wires the row's detach, move and attach
 * links to handlers that the caller supplies. Everything is driven by the "change" template
 * parameter, a TeamcityChangeDTO. detachable() and attachable() read that DTO and decide which CSS
 * markers, links and click actions apply. renderTemplate writes the markup and creates the
 * UserInfo and HintContent children while it writes. doBuildComponentTree rebuilds the same
 * children under the same conditions without writing markup, so the component tree matches what a
 * render would produce.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.IssueLinkProcessor;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWiki;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects the template parameters "change" (a TeamcityChangeDTO) and, for the action links,
 * "detachHandler", "attachHandler" and "moveHandler", each a one-argument closure that receives
 * the change. Also reads "isEmailNotification" and "odd", which onEnter fills in when they are
 * absent.
 */
public class TeamcityChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Written to only by the three click handlers, when a click arrives for an action that does not
   * apply to the current change.
   */
  protected static Log log = LogFactory.getLog(TeamcityChange_HtmlTemplateComponent.class);

  /**
   * Constructors that take a parent component pass no action controller; constructors that take a
   * controller pass no parent unless one is given explicitly.
   */
  public TeamcityChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityChange_HtmlTemplateComponent(TemplateActionController templateActionController,TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name is fixed to "TeamcityChange".
   */
  public TeamcityChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityChange", templateParameters);
  }

  public TeamcityChange_HtmlTemplateComponent() {
    super(null, null, "TeamcityChange");
  }

  /**
   * Registers five handlers. Three are click actions on the "detach", "attach" and "move" widgets.
   * Each action pairs with a closure that checks PRIVATE_UPDATE_ISSUE for the current user, the
   * same check renderTemplate applies before it shows those links. Two are method-call events that
   * evaluate detachable() or attachable().
   */
  protected void initEventHandlers() {
    // Detach: passes the change DTO to the caller's "detachHandler" closure.
    this.addEventHandler(
                      new TemplateEventHandler(getWidget("detach").getEventName("click"),
                      new _FunctionTypes._void_P0_E0() {
                        @Override
                        public void invoke() {
                          // The eligibility check is repeated at click time and does not rely on
                          // the link having been rendered. A click on a change that cannot be
                          // detached is logged and dropped, and the handler is never invoked.
                          if (!detachable()) {
                            if (log.isWarnEnabled()) {
                              log.warn("Tried to detach undetachable TeamCity change");
                            }
                            return;
                          }
                          ((_FunctionTypes._void_P1_E0)TeamcityChange_HtmlTemplateComponent.this.getTemplateParameters().get("detachHandler")).invoke((TeamcityChangeDTO)TeamcityChange_HtmlTemplateComponent.this.getTemplateParameters().get("change"));
                        }
                      }, new _FunctionTypes._return_P0_E0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                          // Resolves the current user's persistent User object and asks whether
                          // that user holds PRIVATE_UPDATE_ISSUE. The resident is passed both as
                          // the lookup key and as the permission subject.
                          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),"User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident());
                        }
                      }
      ));
    // Attach: the mirror of detach, gated by attachable() and forwarding the change to
    // "attachHandler".
    this.addEventHandler(
                      new TemplateEventHandler(getWidget("attach").getEventName("click"),
                      new _FunctionTypes._void_P0_E0() {
                        @Override
                        public void invoke() {
                          if (!attachable()) {
                            if (log.isWarnEnabled()) {
                              log.warn("Tried to attach unattachable TeamCity change");
                            }
                            return;
                          }
                          ((_FunctionTypes._void_P1_E0)TeamcityChange_HtmlTemplateComponent.this.getTemplateParameters().get("attachHandler")).invoke((TeamcityChangeDTO)TeamcityChange_HtmlTemplateComponent.this.getTemplateParameters().get("change"));
                        }
                      }, new _FunctionTypes._return_P0_E0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),"User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident());
                        }
                      }
      ));
    // Move uses the detach eligibility rule, because moving removes the change from this issue
    // just as detaching does. It forwards the change to "moveHandler".
    this.addEventHandler(
                      new TemplateEventHandler(getWidget("move").getEventName("click"),
                      new _FunctionTypes._void_P0_E0() {
                        @Override
                        public void invoke() {
                          // Same guard as detach, so a change that cannot be detached cannot be
                          // moved either.
                          if (!detachable()) {
                            if (log.isWarnEnabled()) {
                              log.warn("Tried to move undetachable TeamCity change");
                            }
                            return;
                          }
                          ((_FunctionTypes._void_P1_E0)TeamcityChange_HtmlTemplateComponent.this.getTemplateParameters().get("moveHandler")).invoke((TeamcityChangeDTO)TeamcityChange_HtmlTemplateComponent.this.getTemplateParameters().get("change"));
                        }
                      }, new _FunctionTypes._return_P0_E0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),"User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident());
                        }
                      }
      ));
    // These two handlers call the eligibility methods and discard the result. They only give the
    // method-call event paths a target.
    this.addEventHandler(
         new TemplateEventHandler(getEventPath("methodCall_detachable")) {

              public void handle() {
                detachable();
              }
            }
      );
    this.addEventHandler(
         new TemplateEventHandler(getEventPath("methodCall_attachable")) {

              public void handle() {
                attachable();
              }
            }
      );
  }

  /**
   * Runs before rendering. The defaults matter because renderTemplate unboxes
   * "isEmailNotification" as a Boolean; a missing value would fail the unboxing, whereas false
   * gives the normal web behaviour.
   */
  protected void onEnter() {
    // default values for optional template parameters
    if(getTemplateParameters().get("isEmailNotification") == null) {
      getTemplateParameters().put("isEmailNotification", false);
    }

    if(getTemplateParameters().get("odd") == null) {
      getTemplateParameters().put("odd", false);
    }
  }

  /**
   * Writes a single <tr>. Its id combines the labeled name of "c" with the change id, so rows for
   * different changes get different ids and can be refreshed one at a time. When the change's
   * source entity still exists, or was never set, the row gets four cells: avatar, user and date,
   * commit comment, and version with action links and a help popup.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same id pieces are later passed to checkId for the row's id attribute. The refresh id
    // and the rendered id therefore agree.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("c"), ((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).id});
    this.setRefreshElementId(elementId);
    // If the framework decides to render this component hidden, nothing below is written. The
    // refresh element id has already been set, so the row can still be found later.
    if(tryRenderHidden(rootMap, builderContext, elementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("c"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the change id as text, converted by the typeConvertManager bean and HTML-escaped
    // before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Long.valueOf(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).id))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("c"), Long.valueOf(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).id)})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // changes whose source entity has been removed render as an empty row
    if (EntityOperations.equals(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source, null) || !EntityOperations.isRemoved(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source)) {
      // A change with no source is still rendered in full here; it is the attachable case and gets
      // the tc-attachable markers below.
      builderContext.appendIndent();
      builderContext.append("<td class=\"tc-change-avatar ");
      // The tc-attachable class is added to the avatar, user and comment cells and to the version
      // link whenever the change can be attached. Otherwise the class attribute keeps only its
      // fixed part, such as "tc-change-avatar ".
      if (((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img class=\"avatar\" src=\"");
      // Requests a 24-pixel avatar for the change's user, matching the fixed width and height
      // written after it.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user,"User")).getAvatarUrl(24, ((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user)));
      builderContext.append("\" width=\"24\" height=\"24\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"tc-user ");
      if (((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // A userNotFoundReason of -1 is the only value that renders the UserInfo child for
      // change.user. The TeamCity user name follows in a gText span, escaped before it is inserted
      // into the localized "TeamcityChange._{0}" message.
      if (((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == -1) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", ((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "UserInfo";
          // An existing child named "UserInfo" from a previous render is reused with fresh
          // parameters. A new component is created only when none exists, so the child keeps its
          // identity across refreshes.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to attach to. A detached UserInfo is
          // built with only its parameters.
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("UserInfo");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          // Registering the child under its template name lets the next render find it again
          // through getOldChildTemplateComponent.
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"gText\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChange._{0}", builderContext, new Object[]{HtmlStringUtil.html(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).teamcityUserName)});
        builderContext.append("</span>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        // For any other reason code, the TeamCity user name is shown through the wiki processor.
        // ChangeFormater.addHint combines it with the text from getNoUserFoundText, and
        // processSafe renders the result into the builder.
        builderContext.append(WebrWiki.getInstance().createProcessor(ChangeFormater.addHint(true, ((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).teamcityUserName, ((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getNoUserFoundText())).processSafe(builderContext));
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<span class=\"gText tc-date\">");
      // The change date is converted to the current user's time zone. It is then printed with the
      // "humanDateTime" formatter in the localizer's locale and escaped.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).date, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),"User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"");
      if (((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The commit comment comes from ChangeFormater.formatCommentFor and passes through the
      // issue-link processor, whose processSafe output is appended as markup.
      builderContext.append(IssueLinkProcessor.getInstance().createProcessor(ChangeFormater.formatCommentFor((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"))).processSafe(builderContext));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"tc-change-ver\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a class=\"");
      if (((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\" href=\"");
      // The link target comes from the change's TeamCity server entity, built from the change id.
      // target="_blank" opens it in a new browser tab or window.
      builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl)DnqUtils.getPersistentClassInstance(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).server,"TeamcityServer")).getChangeHref(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).id, ((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).server)));
      builderContext.append("\" target=\"_blank\">");
      // The link text is the shortened version from getDisplayVersion, a non-breaking space, then
      // the localized "{0} files" message filled with change.files.
      builderContext.append(HtmlStringUtil.html(((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDisplayVersion()));
      builderContext.append("&nbsp;");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChange._{0}_files", builderContext, new Object[]{((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).files});
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // action links are only shown in the web UI to users allowed to update issues
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification")) && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),"User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident())) {
        // Detach and move share the detachable() rule, and attach uses its exact complement. A
        // user with permission therefore sees either Detach and Move, or Attach alone, never all
        // three.
        if (((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).detachable()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detach"));
          builderContext.append("\"");
          // Each action anchor gets its cn ref path and checked id from its widget name. That name
          // matches the getWidget name in initEventHandlers, which is how a click reaches the
          // right handler.
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detach")})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Detach_from_this_issue", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" class=\"tc-detach\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChange.Detach", builderContext, new Object[0]);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        // The move link appears under the same condition as the detach link.
        if (((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).detachable()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("move"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("move")})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Move_to_another_issue", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" class=\"tc-move\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChange.Move", builderContext, new Object[0]);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        // Shown only when the change can be attached, so it never appears together with Detach or
        // Move.
        if (((TeamcityChange_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).attachable()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attach"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attach")})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The title and the visible text both use the "teamcity.changes.TeamcityChange.Attach"
          // message with no arguments. The other links pass the builder context to their messages.
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.TeamcityChange.Attach", new Object[0])));
          builderContext.append("\"");
          builderContext.append(" class=\"tc-attach\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.TeamcityChange.Attach", new Object[0])));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The "?" help link is rendered in e-mail notifications and for users without update
      // permission too; only the detach, move and attach links are gated.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("help"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("help")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Show_details", new Object[]{builderContext})));
      builderContext.append("\"");
      builderContext.append(" class=\"tc-help\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChange.question_mark", builderContext, new Object[0]);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The popupComponent container holds the HintContent child, which receives the same change
      // DTO.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("helpPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("helpPopup")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent align-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // HintContent follows the same reuse-or-create pattern as UserInfo: the old child is reused
      // by name, otherwise a new one is created under the current component.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", (TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintContent";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new HintContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, a standalone HintContent is built from its parameters alone
        // and is not registered with any parent.
        childTemplateComponent = new HintContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("HintContent");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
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
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // The closing </tr> is written in both cases. A change whose source was removed still produces
    // a valid, empty row.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's child creation, with the same source and userNotFoundReason
   * conditions, so the tree holds UserInfo and HintContent exactly when a render would create
   * them. A removed source yields no children; a found user (-1) yields both; any other reason
   * yields HintContent only.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same test as in renderTemplate. If the two ever differ, the tree and the rendered markup
    // stop matching.
    if (EntityOperations.equals(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source, null) || !EntityOperations.isRemoved(((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source)) {
      if (((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == -1) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", ((TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "UserInfo";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Reuses the previous UserInfo child by name when one exists, so its state survives a
          // rebuild.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here the child is registered on the current component directly, rather than through a
          // second getCurrentTemplateComponent lookup as in renderTemplate.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the one-argument constructor is used, which gives the child
          // the default template name.
          childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
        }
        // buildComponentTree recurses into the child's own tree without producing any markup.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      // HintContent is built whenever the source check passes, whatever the user lookup returned.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("change", (TeamcityChangeDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "HintContent";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HintContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new HintContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * True when the change has a source and its state is not 2. For example, a change with a source
   * and state 1 is detachable; the same change with state 2 is not.
   */
  private boolean detachable() {
    return !EntityOperations.equals(((TeamcityChangeDTO)getTemplateParameters().get("change")).source, null) && ((TeamcityChangeDTO)getTemplateParameters().get("change")).state != 2;
  }

  /**
   * The logical complement of detachable(): no source, or state 2. Exactly one of the two holds
   * for any change. For example, a change with no source is attachable whatever its state.
   */
  private boolean attachable() {
    return EntityOperations.equals(((TeamcityChangeDTO)getTemplateParameters().get("change")).source, null) || ((TeamcityChangeDTO)getTemplateParameters().get("change")).state == 2;
  }

  // versions longer than 8 characters are shortened to their first 8
  private String getDisplayVersion() {
    String version = ((TeamcityChangeDTO)getTemplateParameters().get("change")).version;
    int length = version.length();
    // StringUtils.substring takes characters 0 to 7. A 12-character version "0123456789ab" becomes
    // "01234567", while an 8-character version is returned unchanged.
    return length > 8 ? StringUtils.substring(version, 0, 8) : version;
  }

  /**
   * Produces the explanation shown when no user was matched, from change.userNotFoundReason
   * through ChangeFormater.getNoUserReasonDescription.
   */
  private String getNoUserFoundText() {
    // Reason 0 returns the bare description. Every other code wraps the description in the
    // localized "user could not be found, reason {0}" message.
    if (((TeamcityChangeDTO)getTemplateParameters().get("change")).userNotFoundReason == 0) {
      return ChangeFormater.getNoUserReasonDescription(((TeamcityChangeDTO)getTemplateParameters().get("change")).userNotFoundReason);
    }
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange_TemplateController.YouTrack_user_could_not_be_found_Reason_{0}", new Object[]{ChangeFormater.getNoUserReasonDescription(((TeamcityChangeDTO)getTemplateParameters().get("change")).userNotFoundReason)});
  }
}
