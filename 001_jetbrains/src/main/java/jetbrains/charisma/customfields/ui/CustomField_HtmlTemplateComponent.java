/*
 * Renders one custom-field prototype, taken from the template parameter "prototype", as a single
 * HTML table row, and handles the clicks on that row. Before each render a handler works out three
 * flags: whether the prototype is removed, whether a user job holds it, and whether the current
 * user lacks edit access. renderTemplate uses those flags to pick one of three layouts: a removed
 * notice, a locked row, or the full row with a nested "cf" project-usages child and action links.
 * The attach, edit and delete click handlers re-check the entity first and show an error when it
 * has gone stale. onEnter must create the release listener before any render or click, and
 * onDestroy resets it.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeCheckers;
import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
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
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import static webr.framework.function.HtmlStringUtil.html;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CustomField_HtmlTemplateComponent extends TemplateComponent
 {

  /**
   * Set on every render by the before-render handler. When true, the row shows only the removed
   * notice and doBuildComponentTree adds no child components.
   */
  private boolean isRemoved;
  /**
   * Recomputed only while the prototype is not removed, so it can keep an older value. That does
   * no harm because renderTemplate and doBuildComponentTree test isRemoved first.
   */
  private boolean isLockedByUserJob;
  /**
   * True when the prototype's isEditAccessible check fails. The name then renders as a plain span
   * instead of the edit link, and Attach and Delete render as disabled spans.
   */
  private boolean noPermissions;
  /**
   * Created in onEnter and reset on every render and on destroy. Its release action refreshes this
   * row, so the row redraws once the entity it watches is released.
   */
  private UserJobEntityReleaseListener entityReleaseListener;
  /**
   * Localized tooltip loaded once in onEnter. It is shown on the disabled name and on the disabled
   * action spans when noPermissions is set.
   */
  private String premissionsMessage;

  /**
   * Registers one before-render handler and four click handlers. Each handler reads the entity
   * from the "prototype" template parameter when it runs, so it acts on whatever parameters the
   * component holds at that moment.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {

        // Removal is checked first. The permission check and the release watch below run only for
        // a live prototype.
        isRemoved = EntityOperations.isRemoved(((Entity) (getTemplateParameters().get("prototype"))));

        // The listener is reset on every render before it gets a new release action and a new
        // watch, so each render starts its watch over.
        entityReleaseListener.reset();
        entityReleaseListener.setReleaseAction(new _FunctionTypes._void_P0_E0() {

          public void invoke() {
            // Queues a refresh of this component. When the watched entity is released, the row
            // redraws and the flags are computed again.
            Widget.addCommandResponseSafe(CustomField_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomField_HtmlTemplateComponent.this));
          }
        });
        // For a removed prototype, noPermissions and isLockedByUserJob are left untouched and no
        // watch is registered.
        if (!(isRemoved)) {
          noPermissions = !(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (getTemplateParameters().get("prototype"))), "CustomFieldPrototype")).isEditAccessible(((Entity) (getTemplateParameters().get("prototype")))));
          entityReleaseListener.watchForRelease(((Entity) (getTemplateParameters().get("prototype"))));
          // Read right after watchForRelease. A true result means the prototype is currently held
          // by a user job, which selects the locked layout with the loader image and no actions.
          isLockedByUserJob = entityReleaseListener.isAnythingToListen();
        }
      }
    };
    // Attach click. If the prototype was removed or is locked since the page was drawn, an error
    // is shown. Otherwise the browser is redirected to the ProjectCustomFieldMaster template, with
    // the prototype passed as a query parameter converted through the typeConvertManager bean.
    addEventHandler(new TemplateEventHandler(getWidget("attachField").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        if (isOutdated()) {
          onOutdated();
        } else {
          Widget.addCommandResponseSafe(CustomField_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(CustomField_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter("prototype", ((Entity) (getTemplateParameters().get("prototype"))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        }
      }
    }));

    // Edit click. It works like attach but redirects to the CustomFieldPrototypeMaster template.
    // The link exists only in the full layout when the user has edit access.
    addEventHandler(new TemplateEventHandler(getWidget("editField").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        if (isOutdated()) {
          onOutdated();
        } else {
          Widget.addCommandResponseSafe(CustomField_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(CustomField_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("CustomFieldPrototypeMaster", "", new QueryParameter("prototype", ((Entity) (getTemplateParameters().get("prototype"))), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        }
      }
    }));

    // The refresh link appears only in the removed layout. It refreshes the parent component
    // rather than this row, because the row's prototype is gone and the whole list needs
    // redrawing.
    addEventHandler(new TemplateEventHandler(getWidget("refreshList").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }));

    // Delete click. After the staleness check, the deletePrototypeCheckers bean lists the problems
    // with deleting this prototype. The prototype is deleted here only when that list is empty.
    addEventHandler(new TemplateEventHandler(getWidget("deleteField").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        if (isOutdated()) {
          onOutdated();
        } else {
          Iterable<DeletePrototypeProblem> problems = ((DeletePrototypeCheckers) ServiceLocator.getBean("deletePrototypeCheckers")).getDeletePrototypeProblems(((Entity) (getTemplateParameters().get("prototype"))));
          // With no problems, the field is deleted at once. With, say, two problems, the
          // "onDelete" callback from the template parameters receives the prototype and both
          // problems, and nothing is deleted here, so the parent must supply that callback.
          if (Sequence.fromIterable(problems).isEmpty()) {
            removeField(((Entity) (getTemplateParameters().get("prototype"))));
          } else {
            ((_FunctionTypes._void_P2_E0) getTemplateParameters().get("onDelete")).invoke(((Entity) (getTemplateParameters().get("prototype"))), problems);
          }
        }
      }
    }));
  }

  /**
   * Creates the release listener used by the before-render handler, isOutdated and onDestroy.
   * Those would dereference a null listener if this had not run first.
   */
  protected void onEnter() {
    entityReleaseListener = new UserJobEntityReleaseListener();
    premissionsMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField.Field_is_attached_to_projects_you_can_not_modify");
  }

  /**
   * The listener is reset inside try so that super.onDestroy still runs when reset throws.
   */
  @Override
  protected void onDestroy() {
    try {
      entityReleaseListener.reset();
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Constructors forward to TemplateComponent and pass null for any controller or parent they do
   * not take.
   */
  public CustomField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomField_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomField_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two forms use the template name "CustomField" and have neither controller nor parent.
   */
  public CustomField_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomField", templateParameters);
  }

  public CustomField_HtmlTemplateComponent() {
    super(null, null, "CustomField");
  }

  /**
   * Writes the row as its own table element. The branch taken depends on isRemoved, then
   * isLockedByUserJob, both set by the before-render handler, so that handler must run before this
   * method.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter wins. Otherwise the full labeled input name of "row" is used. The value
    // becomes the refresh element id, so HtmlTemplate.refresh replaces this table.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("row"));
    setRefreshElementId(id);

    // When tryRenderHidden returns true, the method stops and none of the table below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    // The cn attribute carries the ref path of "row" and the id goes through checkId. Both are
    // html-escaped where they come from names.
    builderContext.appendIndent();
    {
      builderContext.append("<table");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("row"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("row"))));
      builderContext.append("\"");
      builderContext.append(" class=\"table sortable-row table__sortable-row\"");
      builderContext.append(">");
    }
    builderContext.appendNewLine();

    // This indent is paired with the decreaseIndent after the three layouts, just before the
    // closing table tag.
    builderContext.increaseIndent();
    // Removed layout: three columns at 1%, 17% and 82% (100% in total). The row holds an empty
    // cell, a "Removed" label and a sentence with a refresh link.
    if (isRemoved) {

      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"1%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"17%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"82%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<tr");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append("></td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomField.Removed", builderContext);
        builderContext.append("</span>");
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      // The localized message has three brace placeholders, filled in order by the three closures
      // below. The middle one renders the refreshList link that fires the parent-refresh click
      // handler.
      builderContext.appendIndent();
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomField.{Please}{refresh}{the field list to get the last changes}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomField.Please", builderContext);
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshList"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshList"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomField.refresh", builderContext);
            builderContext.append("</a>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomField.the_field_list_to_get_the_last_changes", builderContext);
            builderContext.append("</span>");
          }
        });
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</tr>");
      }
      builderContext.appendNewLine();
    } else     if (isLockedByUserJob) {

      // Locked layout: the same 1%, 17% and 82% columns. It shows a drag handle, the field name
      // with a loader image and an update notice, and offers no edit, attach or delete links while
      // a job holds the prototype.
      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"1%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"17%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"82%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<tr");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(" class=\"dragable-title\"");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<span class=\"dragable\"></span>");
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField.Applying_field_changes", builderContext)));
        builderContext.append("\"");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        // The name comes from getNamePresentation on the prototype and is escaped with html()
        // before it goes into the span.
        builderContext.append(html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "AbstractCustomFieldPrototype")).getNamePresentation(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))))));
        builderContext.append("</span>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<img src=\"");
        // The loader image is resolved as a classpath resource and drawn at 12 by 12 pixels. Its
        // alt and title are localized messages.
        builderContext.append(html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
        builderContext.append("\"");
        builderContext.append(" width=\"");
        builderContext.append(html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(html(Integer.valueOf(12)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField.applying_field_changes", builderContext)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField.Field_is_locked", builderContext)));
        builderContext.append("\"");
        builderContext.append("/>");
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomField.field_values_are_being_updated_throughout_the_project_s", builderContext);
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</tr>");
      }
      builderContext.appendNewLine();
    } else {

      // Full layout: column widths of 1% and 17%, six columns with no width through span=6, and
      // 12%. That makes nine columns, one per cell below: drag handle, name, type, defaults,
      // privacy, visibility, auto-attach, projects and actions.
      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"1%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"17%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<col span=\"6\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<col width=\"12%\"/>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<tr");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(" class=\"dragable-title\"");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<span class=\"dragable\"></span>");
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      // Without edit access the name is a span with the permissions tooltip. Otherwise it is the
      // editField link.
      if (((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).noPermissions) {
        builderContext.appendIndent();
        {
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(html(premissionsMessage));
          builderContext.append("\"");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">");
          builderContext.append(html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "AbstractCustomFieldPrototype")).getNamePresentation(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))))));
          builderContext.append("</span>");
        }
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        {
          // The cn ref path "editField" ties this link to the edit click handler registered in
          // initEventHandlers.
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editField"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editField"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "AbstractCustomFieldPrototype")).getNamePresentation(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))))));
          builderContext.append("</a>");
        }
        builderContext.appendNewLine();

      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(">");
        // Shows the presentation name of the prototype's type, escaped.
        builderContext.append(html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "AbstractCustomFieldPrototype")).getType(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")))).getNamePresentation()));
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(" class=\"");
        // The defaults cell gets the lightText class when the prototype has no "defaults" entity.
        // The same test styles the visibility and auto-attach cells.
        if (EntityOperations.equals(AssociationSemantics.getToOne(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "defaults"), null)) {
          builderContext.append("lightText");
        }
        builderContext.append("\"");
        builderContext.append(">");
        // Text from getDefaultsDescription: the defaults presentation, or the localized "no
        // defaults" message.
        builderContext.append(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultsDescription());
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(">");
        // The privacy cell uses no lightText test, unlike its neighbours.
        builderContext.append(html(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPrivacyDescription()));
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(" class=\"");
        if (EntityOperations.equals(AssociationSemantics.getToOne(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "defaults"), null)) {
          builderContext.append("lightText");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(html(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getVisibilityDescription()));
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(" class=\"");
        if (EntityOperations.equals(AssociationSemantics.getToOne(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "defaults"), null)) {
          builderContext.append("lightText");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(html(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAttachPropertyDescription()));
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(">");
        // Projects cell: a ProjectUsages child named "cf" receives the prototype's non-archived
        // projects and opens on the "Fields" tab.
        Map<String, Object> childTemplateParameters = new StringHashMap();

        // The UnaryNot over PropertyEqual keeps the projects whose "archived" property is not
        // true.
        childTemplateParameters.put("projects", QueryOperations.query(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "CustomFieldPrototype")).getProjects(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")))), "Project", new UnaryNot(new PropertyEqual("archived", true))));

        childTemplateParameters.put("defaultTab", "Fields");

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "cf";
          // A child from the previous render is reused with the new parameters. Only when none
          // exists is a new child created.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is created with no controller, parent or name. It
          // is also not registered below.
          childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // Setting the ref name to "cf" matches the name used to look the child up again on the
        // next render.
        childTemplateComponent.setRefName("cf");

        // The child is registered under its template name, then built into the same builder, so
        // its markup ends up inside this table cell.
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.appendIndent();
      {
        builderContext.append("<td");
        builderContext.append(" class=\"table__actions\"");
        builderContext.append(">");
      }
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      // Without edit access, Attach and Delete both render as disabled spans with the permissions
      // tooltip, so their click handlers cannot be reached from this row.
      if (noPermissions) {
        builderContext.appendIndent();
        {
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(html(premissionsMessage));
          builderContext.append("\"");
          builderContext.append(" class=\"table__actions_i table__actions_i_disabled\"");
          builderContext.append(">");
          builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFields.Attach")));
          builderContext.append("</span>");
        }
        builderContext.appendNewLine();

        builderContext.appendIndent();
        {
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(html(premissionsMessage));
          builderContext.append("\"");
          builderContext.append(" class=\"table__actions_i table__actions_i_disabled\"");
          builderContext.append(">");
          builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
          builderContext.append("</span>");
        }
        builderContext.appendNewLine();

      } else {
        // Attach turns into a disabled span when every project the user can update already has an
        // instance of this field. Delete below is still offered.
        if (((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAlreadyAttachedToAvailableProjects()) {
          builderContext.appendIndent();
          {
            builderContext.append("<span");
            builderContext.append(" title=\"");
            builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField.Field_is_already_attached_to_all_accessible_projects", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"table__actions_i table__actions_i_disabled\"");
            builderContext.append(">");
            builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFields.Attach")));
            builderContext.append("</span>");
          }
          builderContext.appendNewLine();

        } else {
          builderContext.appendIndent();
          {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachField"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachField"))));
            builderContext.append("\"");
            builderContext.append(" class=\"table__actions_i\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFields.Attach")));
            builderContext.append("</a>");
          }
          builderContext.appendNewLine();

        }
        // The delete link is rendered whenever the user has edit access, whatever the attach
        // state.
        builderContext.appendIndent();
        {
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField"))));
          builderContext.append("\"");
          builderContext.append(" class=\"table__actions_i\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
          builderContext.append("</a>");
        }
        builderContext.appendNewLine();

      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</td>");
      }
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("</tr>");
      }
      builderContext.appendNewLine();

    }
    // Closes the table for all three layouts, balancing the increaseIndent made after the opening
    // tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("</table>");
    }
    builderContext.appendNewLine();

  }

  /**
   * Builds the component tree ahead of rendering, adding the same "cf" project-usages child that
   * renderTemplate builds. It is skipped for removed or locked prototypes, whose layouts have no
   * projects cell.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (isRemoved || isLockedByUserJob) {
      return;
    }

    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    // Uses the same non-archived project query and "Fields" tab as renderTemplate, so the child
    // gets matching parameters on both passes.
    childTemplateParameters.put("projects", QueryOperations.query(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"))), "CustomFieldPrototype")).getProjects(((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")))), "Project", new jetbrains.exodus.query.UnaryNot(new PropertyEqual("archived", true))));

    childTemplateParameters.put("defaultTab", "Fields");

    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "cf";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // An existing "cf" child gets the new parameters. Otherwise a new one is created with this
      // component as its parent, and in both cases it is registered as a child.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is created from the parameters alone and is not
      // registered anywhere.
      childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
    }
    // Continues tree building into the child, so its own children are set up before rendering.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Runs the deletion as a user action job. The job runs clearValuesAndDelete inside a _Txn.run
   * transaction and is registered with a description and the field entity. A refresh of this row
   * is then queued at once, without waiting for the job to finish.
   */
  private void removeFieldAsync(final Entity field) {
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {

      public void run() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {

          public void invoke() {
            CustomFieldPrototypeImpl.clearValuesAndDelete(field);
          }
        });
      }
    }, "Delete prototype " + ((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)), field);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Deletes the prototype and clears its values right away within the click handler, with no job
   * involved.
   */
  private void removeField(Entity field) {
    CustomFieldPrototypeImpl.clearValuesAndDelete(field);
  }

  /**
   * Copies the projects the current user may update (UPDATE_PROJECT) into a list and removes every
   * project that has one of the prototype's "instances". An empty remainder means true. For
   * example, accessible projects {A, B} with instances in A and B give true, while instances only
   * in A leave {B} and give false. A user with no updatable projects also gets true.
   */
  private boolean isAlreadyAttachedToAvailableProjects() {
    List<Entity> accessibleProjects = ListSequence.fromListWithValues(new ArrayList<Entity>(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()));
    return QueryOperations.isEmpty(QueryOperations.exclude(accessibleProjects, Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(((Entity) (getTemplateParameters().get("prototype"))), "instances"))).select(new ISelector<Entity, Entity>() {

      public Entity select(Entity it) {
        return AssociationSemantics.getToOne(it, "project");
      }
    })));
  }

  /**
   * Checked again at click time because the page may be stale. It returns true when the prototype
   * has been removed or the listener reports it locked by a job. The refresh handler does not use
   * this check.
   */
  private boolean isOutdated() {
    return EntityOperations.isRemoved(((Entity) (getTemplateParameters().get("prototype")))) || entityReleaseListener.isLockedByJob(((Entity) (getTemplateParameters().get("prototype"))));
  }

  /**
   * Shows a localized error message on this component instead of carrying out the clicked action.
   */
  private void onOutdated() {
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.Field_was_removed_or_temporary_locked_by_user_actions_<a_href_javascript_window_location_reload_>Reload_now</a>")));
  }

  /**
   * The "defaults" association is read up to three times. When it is set, its presentation is
   * returned; otherwise the localized "no defaults" text is.
   */
  private String getDefaultsDescription() {
    return (!EntityOperations.equals(AssociationSemantics.getToOne(((Entity) (getTemplateParameters().get("prototype"))), "defaults"), null) ? ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) (getTemplateParameters().get("prototype"))), "defaults"), "CustomFieldDefaults")).getPresentation(AssociationSemantics.getToOne(((Entity) (getTemplateParameters().get("prototype"))), "defaults")) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.no_defaults"));
  }

  /**
   * An unset "autoAttached" property reads as false, so it shows the localized "no".
   */
  private String getAttachPropertyDescription() {
    return ((boolean) PrimitiveAssociationSemantics.get(((Entity) (getTemplateParameters().get("prototype"))), "autoAttached", Boolean.class, false) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.yes") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.no"));
  }

  /**
   * Maps the prototype's isPrivate result to the localized "private" or "public" text.
   */
  private String getPrivacyDescription() {
    return (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) (getTemplateParameters().get("prototype"))), "CustomFieldPrototype")).isPrivate(((Entity) (getTemplateParameters().get("prototype")))) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.private") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.public"));
  }

  /**
   * Maps the "defaultVisibility" property to the localized "visible" or "hidden" text.
   */
  private String getVisibilityDescription() {
    return ((boolean) PrimitiveAssociationSemantics.get(((Entity) (getTemplateParameters().get("prototype"))), "defaultVisibility", Boolean.class, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.visible") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomField_TemplateController.hidden"));
  }

}
