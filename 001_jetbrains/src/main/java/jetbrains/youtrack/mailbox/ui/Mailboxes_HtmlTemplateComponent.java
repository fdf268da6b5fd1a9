/*
 * Renders the mailbox list as HTML. The markup is a wrapper div with an add link, then, only when
 * at least one Mailbox entity exists, a table with one row per mailbox. Each row shows the mailbox
 * URL, a per-mailbox state child and an actions cell holding a fetch/cancel child control plus
 * edit and delete links. The edit dialog child "ets" is always rendered last. doBuildComponentTree
 * registers the same children under the same names as renderTemplate, so event handlers and
 * refreshStates can look them up by name. Edit, delete and fetch are guarded by
 * checkFetchingState, and finished changes queue a refresh of the parent component or of the
 * per-row children.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Mailboxes_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Reset to true by the before-render handler and flipped by every isOdd call, so within one
   * render the first call returns false, the second true, and so on.
   */
  private Boolean odd;

  public Mailboxes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Mailboxes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level instance bound to an action controller with no parent component.
   */
  public Mailboxes_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Mailboxes_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with no controller and no parent, under the fixed template name
   * "Mailboxes".
   */
  public Mailboxes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Mailboxes", templateParameters);
  }

  public Mailboxes_HtmlTemplateComponent() {
    super(null, null, "Mailboxes");
  }

  
  /**
   * Registers one handler per widget event. The edit and add handlers both drive the same "ets"
   * child, so that child must already be registered, which both renderTemplate and
   * doBuildComponentTree ensure.
   */
  protected void initEventHandlers() {
    // Runs before each render so the isOdd alternation starts from the same point every time.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Mailboxes_HtmlTemplateComponent.this.odd = true;
      }
    };

    // The add link opens the dialog with a null entity. The callback ignores the entity it is
    // handed and queues a refresh of the parent component instead of this one.
    addEventHandler(new TemplateEventHandler(getWidget("addMailbox").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditMailboxDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Mailboxes_HtmlTemplateComponent.this).get("ets")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ms) {
            Widget.addCommandResponseSafe(Mailboxes_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(Mailboxes_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        });
      }
    }));

    // Parameter 0 is the mailbox encoded in the edit link's p0 attribute. checkFetchingState runs
    // first, so when it throws the dialog is never shown.
    addEventHandler(new TemplateEventHandler(getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Mailboxes_HtmlTemplateComponent.this.checkFetchingState((Entity) HtmlComponentUtil.getParameter(0, Entity.class), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.edit"));
        ((EditMailboxDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Mailboxes_HtmlTemplateComponent.this).get("ets")).showDlg((Entity) HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ms) {
            Widget.addCommandResponseSafe(Mailboxes_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(Mailboxes_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        });
      }
    }));

    // Routes the "methodCall_delete" event to delete, converting the "__param__ms" request
    // parameter back to an Entity.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        Mailboxes_HtmlTemplateComponent.this.delete((Entity) ControllerOperations.getEventParameter("__param__ms", Entity.class));
      }
    });
  }

  
  /**
   * Writes the whole markup into builderContext. The refresh element id is computed from "id" and
   * the full labeled input name of "servers". When tryRenderHidden returns true, nothing further
   * is written.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries this widget's ref path, which ties the element to its handlers. The
    // id attribute is HTML-escaped with the same checked id used for refreshing.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("servers"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"))));
    builderContext.append("\"");

    builderContext.append(">");

    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"table__action-before\">");

    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The add link's href does nothing by itself, so a click is handled only through the
    // "addMailbox" click handler.
    builderContext.appendIndent();
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addMailbox"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addMailbox"))));
    builderContext.append("\"");

    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Mailboxes.Add_Mailbox", builderContext);
    builderContext.append("</a>");

    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");

    builderContext.appendNewLine();


    // The table, its headers and its rows are emitted only when the query is non-empty, so with no
    // mailboxes only the add link and the dialog remain. The same query runs again below to
    // iterate.
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("Mailbox"))) {

      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // The three column widths add up to 100 percent: 55 for the URL, 25 for the state and 20 for
      // the actions.
      builderContext.append("<col width=\"55%\"/>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<col width=\"25%\"/>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<thead>");

      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<tr>");

      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Mailboxes.URL", builderContext);
      builderContext.append("</th>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      // State spans two columns because the state child and the actions cell both sit under this
      // one header.
      builderContext.append("<th colspan=\"2\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Mailboxes.State", builderContext);
      builderContext.append("</th>");

      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</tr>");

      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</thead>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<tbody>");

      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Each iteration writes one table row and registers two children keyed by this mailbox.
      for (final Entity mailbox : QueryOperations.queryGetAll("Mailbox")) {
        builderContext.appendIndent();
        builderContext.append("<tr>");

        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<td>");
        // The URL comes from the persistent Mailbox class and is HTML-escaped before output. Both
        // wrapping closures just return the loop's mailbox.
        builderContext.append(HtmlStringUtil.html(((MailboxImpl) DnqUtils.getPersistentClassInstance(new _FunctionTypes._return_P0_E0<Entity>() {
          public Entity invoke() {
            return mailbox;
          }
        }.invoke(), "Mailbox")).getUrl(new _FunctionTypes._return_P0_E0<Entity>() {
          public Entity invoke() {
            return mailbox;
          }
        }.invoke())));
        builderContext.append("</td>");

        builderContext.appendNewLine();


        // The state child receives its mailbox under the key "ms".
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("ms", mailbox);


        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name is derived from "mss" together with the mailbox, which gives every row
          // a distinct name. An existing child with that name is reused and only its parameters
          // are replaced, so it survives re-renders.
          String childTemplateName = ParameterUtil.getParameterString("mss", mailbox);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MailboxState_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is built detached, with no controller, no parent
          // and no name, and it is not registered anywhere.
          childTemplateComponent = new MailboxState_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("mss");
        childTemplateComponent.setCallParam(mailbox);

        // Registering under the template name is what lets refreshStates later find this row's
        // state child by the same "mss" and mailbox key.
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        // The state child writes its own markup between the URL cell and the actions cell.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        builderContext.appendIndent();
        builderContext.append("<td class=\"table__actions\">");

        builderContext.appendNewLine();
        builderContext.increaseIndent();

        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Mailboxes.{Fetch_or_Cancel}{|}{Edit}{|}{Delete}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("mailbox", mailbox);
            // The fetch and cancel callbacks come from the current template component, which must
            // be a Mailboxes component here or the cast throws ClassCastException.
            childTemplateParameters.put("onFetch", ((Mailboxes_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFetch());
            childTemplateParameters.put("onCancel", ((Mailboxes_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCancel());


            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              // As with "mss", the "mfc" name combined with the mailbox keeps one fetch control
              // per row and reuses it across renders.
              String childTemplateName = ParameterUtil.getParameterString("mfc", mailbox);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new MailboxFetchControl_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new MailboxFetchControl_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("mfc");
            childTemplateComponent.setCallParam(mailbox);

            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent2 != null) {
              currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }

            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            builderContext.appendIndent();
            builderContext.append("<a");

            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
            builderContext.append("\"");

            // p0 holds the mailbox converted to a string by typeConvertManager. The edit click
            // handler reads it back as parameter 0 of type Entity.
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(mailbox)));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            // The mailbox is part of the id, so each row's edit link gets a different id.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), mailbox)));
            builderContext.append("\"");

            builderContext.append(" class=\"table__actions_i\"");

            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Mailboxes.Edit", builderContext);
            builderContext.append("</a>");

            builderContext.appendNewLine();
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            builderContext.appendIndent();
            builderContext.append("<a");

            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
            builderContext.append("\"");

            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(mailbox)));
            builderContext.append("\"");

            // The delete link also carries the mailbox URL in p1, and both the mailbox and its URL
            // feed the checked id.
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getUrl(mailbox))));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), mailbox, ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getUrl(mailbox))));
            builderContext.append("\"");

            builderContext.append(" class=\"table__actions_i\"");

            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Mailboxes.Delete", builderContext);
            builderContext.append("</a>");

            builderContext.appendNewLine();
          }
        });

        builderContext.appendIndent();
        builderContext.append("");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</td>");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</tr>");

        builderContext.appendNewLine();
      }

      // Closes tbody. This decrease pairs with the increase made after the opening tbody tag.
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</tbody>");

      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</table>");

      builderContext.appendNewLine();
    }


    // The edit dialog child gets no parameters and a fixed name, "ets". It is rendered whether or
    // not any mailbox exists, so the add handler can always find it.
    Map<String, Object> childTemplateParameters = new StringHashMap();


    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("ets");


    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }


    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // Pairs with the indent increase made after the outer div was opened.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");

    builderContext.appendNewLine();
  }

  
  /**
   * Registers the same children as renderTemplate, with the same names and parameters, but writes
   * no markup. For each mailbox that is an "mss" state child and an "mfc" fetch control, and then
   * the "ets" dialog. Without a current component, the one-argument constructors are used, which
   * apply each child's default template name.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("Mailbox"))) {
      for (final Entity mailbox : QueryOperations.queryGetAll("Mailbox")) {

        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("ms", mailbox);


        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("mss", mailbox);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // An old child with the same name keeps its instance and only gets the new parameters.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new MailboxState_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }

          // Registration happens unconditionally here because this branch already knows the
          // current component is non-null.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MailboxState_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);


        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("mailbox", mailbox);
        // Each fetch control is handed fresh onFetch and onCancel callbacks from the current
        // Mailboxes component, mirroring the parameters used when rendering.
        childTemplateParameters1.put("onFetch", ((Mailboxes_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFetch());
        childTemplateParameters1.put("onCancel", ((Mailboxes_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCancel());


        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.getParameterString("mfc", mailbox);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new MailboxFetchControl_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }

          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new MailboxFetchControl_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }

    // The dialog is registered even when no mailbox exists, matching renderTemplate.
    Map<String, Object> childTemplateParameters = new StringHashMap();


    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }

      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new EditMailboxDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  
  /**
   * Flips the flag before returning it. Starting from the true set before rendering, successive
   * calls yield false, true, false.
   */
  public Boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * Steps run in a fixed order. The state check may throw before anything changes. The admin
   * permission check follows, then the entity is removed and the session flushed, so the change is
   * written before the parent refresh is queued.
   */
  public void delete(final Entity ms) {
    checkFetchingState(ms, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.delete"));
    // Access is granted only when the current user holds the application-wide admin permission.
    // Otherwise checkAccess is given the localized access-violation message.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
      }

    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.Access_rights_violation"));
    EntityOperations.remove(ms);
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
  }

  /**
   * Returned callback for the fetch control. It refuses removed or already running mailboxes,
   * starts asynchronous processing through the persistent Mailbox class, and then queues refreshes
   * of every row's state and control.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onFetch() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(final Entity mailbox) {
        checkFetchingState(mailbox, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.fetch"));
        ((MailboxImpl) DnqUtils.getPersistentClassInstance(new _FunctionTypes._return_P0_E0<Entity>() {
          public Entity invoke() {
            return mailbox;
          }
        }.invoke(), "Mailbox")).processAsync(mailbox);
        refreshStates();
      }
    };
  }

  /**
   * Returned callback for cancel. Unlike fetch, it performs no state check before asking the
   * mailbox lifecycle bean to cancel, and then refreshes every row.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onCancel() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity mailbox) {
        ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).cancel(mailbox);
        refreshStates();
      }
    };
  }

  /**
   * Throws a constraint validation error carrying a localized message in which the caller's
   * localized action word is substituted. A removed mailbox also queues a parent refresh before
   * throwing. A mailbox the lifecycle reports as running throws without any refresh.
   */
  private void checkFetchingState(Entity ms, final String action) {
    if (EntityOperations.isRemoved(ms)) {
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      // For a removed mailbox, the error carries only the message and no entity.
      throw EntityOperations.isRemoved(ms) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.Can_t_{action}_deleted_server", action))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.Can_t_{action}_deleted_server", action), (TransientEntity) ms));
    }
    if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isRunning(ms)) {
      // When the mailbox is still present, it is attached to the error as a TransientEntity next
      // to the "while fetching" message.
      throw EntityOperations.isRemoved(ms) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.Can_t_{action}_server_while_fetching", action))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailboxes_TemplateController.Can_t_{action}_server_while_fetching", action), (TransientEntity) ms));
    }
  }

  /**
   * For each mailbox, looks up the state and fetch-control children by the same "mss" and "mfc"
   * names used at registration, and queues a refresh for each one found.
   */
  public void refreshStates() {
    for (Entity ms : QueryOperations.queryGetAll("Mailbox")) {
      Widget.addCommandResponseSafe((MailboxState_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mss", ms)), HtmlTemplate.refresh((MailboxState_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mss", ms))));
      Widget.addCommandResponseSafe((MailboxFetchControl_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mfc", ms)), HtmlTemplate.refresh((MailboxFetchControl_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("mfc", ms))));
    }
    return;
  }

}
