/*
 * Renders one table row for a mail rule entity, passed as template parameter "m", and handles the
 * row's edit and delete actions. renderTemplate writes the row markup directly and embeds three
 * child components: the name and state component, the maintainer's user info, and the mapping
 * state. Each child is reused from the previous render when one exists. doBuildComponentTree
 * builds the same three children without writing any markup. Edit and delete both call
 * checkFetchingState first, which blocks the action when the rule or its mailbox was removed or
 * the mailbox is fetching. Successful actions refresh the grandparent component so the whole rule
 * list re-renders.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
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
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for a single rule row; the rule entity is always read from its template
 * parameters under the key "m".
 */
public class MailRule_HtmlTemplateComponent extends TemplateComponent {

  public MailRule_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MailRule_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MailRule_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MailRule_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "MailRule" with no action controller and no parent.
   */
  public MailRule_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailRule", templateParameters);
  }

  /**
   * Standalone instance with the default "MailRule" name and no parameters; this is what the
   * factory's no-argument create() returns.
   */
  public MailRule_HtmlTemplateComponent() {
    super(null, null, "MailRule");
  }

  /**
   * Registers two handlers: a click on the "edit" widget, and the "methodCall_delete" event path
   * that the row's delete link targets.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          // Event parameter 0 carries the clicked rule; if the check throws, the dialog is never
          // opened.
          checkFetchingState(((Entity)HtmlComponentUtil.getParameter(0, Entity.class)), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MailRule_TemplateController.edit"));
          // Assumes the parent is a MailRules component with a child registered as "ed"; otherwise
          // the cast or the lookup fails.
          EditMailRuleDialog_HtmlTemplateComponent dlg = ((EditMailRuleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((MailRules_HtmlTemplateComponent)getParentTemplateComponent()).get("ed"));
          dlg.showDlg(((Entity)HtmlComponentUtil.getParameter(0, Entity.class)), new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity mm) {
              // Callback run by the dialog with the edited rule; it refreshes the parent's parent
              // so the list shows the change.
              Widget.addCommandResponseSafe(getParentTemplateComponent().getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent().getParentTemplateComponent()));
            }
          });
        }
      }

    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        // The rule entity arrives as the "__param__m" event parameter.
        delete((Entity)ControllerOperations.getEventParameter("__param__m", Entity.class));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is derived from the labeled input name of "m" plus the entity itself, the same inputs
    // passed to checkId below, so the refresh element id matches the row's id attribute.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("m"), builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")});
    // Recorded as the element to replace when this component is refreshed.
    this.setRefreshElementId(id);

    // When the component renders hidden, no row markup is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(" cn=\"");
    // The cn and p0 attributes tie the row to this component's "m" reference path and to the
    // serialized rule, HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("m"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("m"), builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Parameters for the "mrns" child: the same rule entity under the same key "m".
    Map<String, Object> childTemplateParameters = new StringHashMap();
    {
      childTemplateParameters.put("m", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    }
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "mrns";
      // A child kept from the previous render is reused with fresh parameters, so its state
      // survives re-rendering; a new one is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new MailRuleNameAndState_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is built detached, with null controller, parent and
      // name.
      childTemplateComponent = new MailRuleNameAndState_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set on both the reused and the new path, so the child is always addressable
    // as "mrns".
    childTemplateComponent.setRefName("mrns");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering under the template name lets getOldChildTemplateComponent find this child on
      // the next render.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Writes the escaped URL of the rule's mailbox. The "mailbox" association is read twice: once
    // to resolve the MailboxImpl persistent class, and once as the argument to getUrl.
    builderContext.append(HtmlStringUtil.html(((MailboxImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "mailbox"), "Mailbox")).getUrl(AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "mailbox"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "To" paragraph appears only when the address is non-null and non-empty; for example null
    // or "" skips it, while " " still renders.
    if (isNotEmptyTo((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "to", String.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRule.To_{0}", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "to", String.class, null))});
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // The folder paragraph follows the same rule, so a rule with neither value leaves this cell
    // empty.
    if (isNotEmptyFolder((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "folder", String.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRule.Folder_{0}", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "folder", String.class, null))});
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    {
      // The UserInfo child receives the rule's "maintainer" entity under the key "user", not the
      // rule itself.
      childTemplateParameters1.put("user", AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "maintainer"));
    }
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        // Reuse, creation and registration follow the same pattern as the "mrns" child above.
        childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("UserInfo");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }

    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The "mms" mapping state child gets the rule under "m". It writes its own cell, so no td
    // wrapper is written here.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    {
      childTemplateParameters2.put("m", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    }
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "mms";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new MailMappingState_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new MailMappingState_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("mms");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }

    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"table__actions\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRule.{0}{1}{2}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The link's cn points at the "edit" widget whose click event is handled in
        // initEventHandlers.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id combines the "edit" input name with the rule, so each row's edit link gets its
        // own id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")})));
        builderContext.append("\"");
        builderContext.append(" class=\"table__actions_i\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRule.Edit", builderContext, new Object[]{});
        builderContext.append("</a>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The link's cn points at "delete", matching the methodCall_delete handler, which takes
        // the rule from the event parameters.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        // p1 carries the name of the rule's project. IssueFolderImpl.getNullName() is the default
        // passed for the name when none is read.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "project"), "name", String.class, IssueFolderImpl.getNullName()))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The delete link's id also includes the project name, so it is built from three values
        // instead of the two used for edit.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "project"), "name", String.class, IssueFolderImpl.getNullName())})));
        builderContext.append("\"");
        builderContext.append(" class=\"table__actions_i\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MailRule.Delete", builderContext, new Object[]{});
        builderContext.append("</a>");
      }
    }});
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the row; the indent level returns to where the opening tr was written.
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children as renderTemplate, in the same order and with the same
   * parameters, but writes no markup. Unlike renderTemplate, the detached case uses the
   * single-argument constructors, and no ref names are set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    {
      childTemplateParameters.put("m", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    }
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "mrns";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // A child left from the previous build is reused with new parameters; otherwise a new child
      // is attached to the current component.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new MailRuleNameAndState_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Detached child built with its default template name when there is no current component.
      childTemplateComponent = new MailRuleNameAndState_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    {
      // As in renderTemplate, UserInfo gets the maintainer as "user".
      childTemplateParameters1.put("user", AssociationSemantics.<Entity>getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "maintainer"));
    }
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new UserInfo_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);

    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    {
      // The "mms" child again gets the rule itself under "m".
      childTemplateParameters2.put("m", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
    }
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "mms";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new MailMappingState_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new MailMappingState_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);

  }

  /**
   * Order matters: check first, then remove, flush, and refresh. A failed check throws before
   * anything is removed.
   */
  private void delete(final Entity m) {
    checkFetchingState(m, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MailRule_TemplateController.delete"));
    EntityOperations.remove(m);
    // Flushing the session before the refresh ensures the removal is persisted before the list
    // re-renders without this row.
    DnqUtils.getCurrentTransientSession().flush();
    // Refreshes the parent's parent, the same target the edit callback and checkFetchingState use.
    Widget.addCommandResponseSafe(getParentTemplateComponent().getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent().getParentTemplateComponent()));
  }

  /**
   * The removal test reads the rule from this component's "m" parameter, while the fetching test
   * uses the argument m. Both callers pass the rule they act on, so the action label only changes
   * the message text.
   */
  private void checkFetchingState(Entity m, String action) {
    // Triggers when either the rule itself or its mailbox has been removed.
    if (EntityOperations.isRemoved(((Entity)getTemplateParameters().get("m"))) || EntityOperations.isRemoved(AssociationSemantics.<Entity>getToOne(((Entity)getTemplateParameters().get("m")), "mailbox"))) {
      // Refreshes before throwing so the client drops the stale row even though the action fails.
      Widget.addCommandResponseSafe(getParentTemplateComponent().getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent().getParentTemplateComponent()));
      // Both branches use the same message key. The exception is tied to the rule entity only when
      // the rule still exists; for a removed rule it carries the message alone.
      throw EntityOperations.isRemoved(((Entity)getTemplateParameters().get("m"))) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MailRule_TemplateController.Can_t_{action}_deleted_rule", new Object[]{action}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MailRule_TemplateController.Can_t_{action}_deleted_rule", new Object[]{action}), (TransientEntity)((Entity)getTemplateParameters().get("m"))));
    }
    // An action on a rule is refused while its mailbox is being fetched; unlike the removal case,
    // no refresh is issued.
    if (((MailboxLifecycle)ServiceLocator.getBean("mailboxLifecycle")).isRunning(AssociationSemantics.<Entity>getToOne(m, "mailbox"))) {
      // The entity is attached unless the rule was removed, just as in the removal branch.
      throw EntityOperations.isRemoved(((Entity)getTemplateParameters().get("m"))) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MailRule_TemplateController.Can_t_{action}_rule_while_fetching", new Object[]{action}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MailRule_TemplateController.Can_t_{action}_rule_while_fetching", new Object[]{action}), (TransientEntity)((Entity)getTemplateParameters().get("m"))));
    }
  }

  /**
   * True only for a non-null string of length at least one; for example null gives false and "a"
   * gives true. Whitespace counts as content.
   */
  public static boolean isNotEmptyTo(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same test as isNotEmptyTo, applied to the folder value.
   */
  public static boolean isNotEmptyFolder(String str) {
    return str != null && str.length() > 0;
  }
}
