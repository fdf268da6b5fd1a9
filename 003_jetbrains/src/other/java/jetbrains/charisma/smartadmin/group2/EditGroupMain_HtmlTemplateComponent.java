/*
 * Renders and drives an edit form for the Entity stored under the "ug" template parameter, which
 * it reads through its UserGroup persistent class. The form holds a user-count note, a name field,
 * icon controls, an Auto Join checkbox and a description, followed by Create/Save and Cancel
 * buttons. Inputs are registered as bound values whose populators write submitted values back into
 * the entity's name, addNewUser and description properties. Click handlers commit, abort or
 * refresh the current transient session and reach two child components by the keys "ai" and "gic",
 * so rendering and tree building must register those children under the same keys.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Instances either hang under a parent component or stand alone with the template name
 * "EditGroupMain"; rendering, save and several handlers read an Entity from the "ug" template
 * parameter, so that parameter must be present before they run.
 */
public class EditGroupMain_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {


  public EditGroupMain_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroupMain_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditGroupMain_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGroupMain_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both overloads without a parent or controller pass null for each and fix the template name to
   * "EditGroupMain"; the other overloads take the name from the caller.
   */
  public EditGroupMain_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGroupMain", templateParameters);
  }

  public EditGroupMain_HtmlTemplateComponent() {
    super(null, null, "EditGroupMain");
  }

  /**
   * Handlers are looked up by widget name, and the names "saveGroup", "cancelGroup" and
   * "changeIcon" are the same names renderTemplate passes to getRefPath for those buttons;
   * "removeIcon" is resolved on the "ai" child instead of on this component.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("saveGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The abort runs before the redirect is queued, so the current transient session's pending
        // changes are dropped through intermediateAbort and the browser is then sent to the Groups
        // template.
        DnqUtils.getCurrentTransientSession().intermediateAbort();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Groups", "")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("changeIcon").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Each click asks the child under "ai" to show its dialog for the "ug" entity and passes a
      // new callback built by createOnIconAdd; that callback later commits and refreshes the "gic"
      // child. The cast throws ClassCastException if the child registered under "ai" has another
      // type.
      public void invoke() {
        ((SelectGroupIconDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("ai")).showDlg((Entity) getTemplateParameters().get("ug"), createOnIconAdd());
      }
    }));
    // FakeTemplateComponent.getChild is used to resolve the widget, so this handler is bound to
    // the removeIcon button that belongs to the "ai" child rather than to a widget of this
    // component.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ai").getWidget("removeIcon").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The entity reached through the "icon" to-one link is removed, and the intermediate
        // commit follows at once so the removal is stored before the two UI updates below are
        // queued.
        EntityOperations.remove(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("ug"), "icon"));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Queues a setVisible(false) command for the dialog widget whose name comes from the
        // "addGroupIconDlg" parameter, then queues a refresh of the "gic" child so the page shows
        // the icon state after the removal.
        Widget.addCommandResponseSafe(((SelectGroupIconDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("ai")).getWidget(ParameterUtil.getParameterString("addGroupIconDlg")), HtmlDialog.setVisible(((SelectGroupIconDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("ai")).getWidget(ParameterUtil.getParameterString("addGroupIconDlg")).getWidgetId(), false));
        Widget.addCommandResponseSafe(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic")), HtmlTemplate.refresh(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic"))));
      }
    }));
    // These named method-call event paths let a client reach createOnIconAdd and save by event
    // path as well as by button click; the callback returned by createOnIconAdd is not kept here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_createOnIconAdd")) {
      public void handle() {
        createOnIconAdd();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
  }

  /**
   * Sets the executor field read by save and createOnIconAdd for their prolog, start,
   * handleException and epilog calls.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing is prepared ahead of rendering; every value is read from the "ug" entity while the
   * markup is written.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the whole form as indented markup through builderContext and reads the "ug" entity
   * again for each value instead of caching it. The allUsersGroup flag chooses the layout: when
   * true, the name input is disabled, the icon section and "gic" child are left out, and Auto Join
   * shows a disabled constant checkbox; when false, the icon section is shown and Auto Join is
   * bound to addNewUser.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p class=\"note\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("There are ");
    builderContext.appendNewLine();
    // The count comes from UserGroupImpl.getUsersCount on the entity. Above zero, it is written as
    // a link; otherwise the plain text "0 users " is written. getUsersCount is called again for
    // the link text rather than reusing this result. Example: a count of 3 renders a link reading
    // "3 users", followed by " in this group."
    if (((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup")).getUsersCount((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))) > 0) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // For the all-users group, the link to the Users template carries no query parameter; any
      // other group adds groupName set to the entity's name, converted through the
      // typeConvertManager bean. The finished URL passes through HtmlStringUtil.html before it
      // lands inside the quoted href attribute.
      builderContext.append(HtmlStringUtil.html((((Boolean) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null)) ? UrlUtil.getHtmlTemplateUri("Users", "groupName") : UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("groupName", ((String) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "name", String.class, "All Users")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The count is written as decimal text inside the link, so 12 gives "12" and then " users".
      builderContext.append(HtmlStringUtil.html(Long.valueOf(((UserGroupImpl) DnqUtils.getPersistentClassInstance((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup")).getUsersCount((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))))));
      builderContext.append(" users");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Any count that is not above zero takes this branch and writes plain text with no link.
      builderContext.append("0 users ");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append(" in this group.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each fieldset pair writes its controls the same way: a cn attribute from getRefPath, an id
    // from checkId over the full labeled input name, and extra attributes from
    // addTemplateParamAttributes.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupNameLabel"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute is built from the groupName input name with the "id" argument, while the
    // input below gets its own id from checkId called with "id" and that same input name.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName")));
    builderContext.append("\"");
    builderContext.append(">Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupName"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"))));
    builderContext.append("\"");
    // The all-users group gets a disabled name field, and browsers leave disabled controls out of
    // a form submission, so no new name value is sent for it from this form.
    if (((Boolean) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue ties the input name to a BoundValue that holds the current name, and the
    // string it returns becomes the escaped value attribute. On submission, the populator below
    // writes the posted string into the entity's name property and records a field binding for
    // that entity id and "name".
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(((String) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "name", String.class, "All Users")), new ValuePopulator() {
      // This builderContext parameter shadows the render-time one: the entity is looked up again
      // from the provider's current template component when populate runs, not captured while
      // rendering.
      public void populate(BoundValue value, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        BoundValue<String> boundValue = value;
        PrimitiveAssociationSemantics.set((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "name", boundValue.getParameterValue(String.class), String.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")).getId(), "name"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The icon section is written only when allUsersGroup is false; doBuildComponentTree applies
    // the same test, so the "gic" child is built and rendered under the same condition.
    if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeIcon"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeIcon"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Change Icon</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
      builderContext.append("\"");
      builderContext.append(">");
      // The child receives a fresh map on each render holding only the "ug" entity, so it sees
      // whatever entity this component holds at render time.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("ug", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "gic";
        // A child already present under "gic" is reused and only has its parameters replaced;
        // otherwise a new child is created with this component as parent. When there is no current
        // component, a standalone instance is created and then given the parameters.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new GroupIconContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The handlers and the icon callback find this child through this component's children under
      // "gic", so it is named and registered here under its template name.
      childTemplateComponent.setRefName("gic");
      TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (ownerTemplateComponent != null) {
        ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child is built while the label element is still open, so its markup falls between the
      // label's opening and closing tags.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // For the all-users group, Auto Join is registered with a constant InputValue of true rather
    // than a BoundValue, so this branch installs no populator for addNewUser and shows the
    // checkbox disabled.
    if (((Boolean) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // Both Auto Join branches give the checkbox the same groupDef name, cn path and id, and the
      // same groupDefLabel label, so the label's for reference stays the same whichever branch
      // runs.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDef"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");
      builderContext.append(" disabled=\"true\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // InputUtil.toBoolean applied to the registered value decides whether the checked attribute
      // is written.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(new InputValue<Boolean>(true), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDefLabel"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDefLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")));
      builderContext.append("\"");
      builderContext.append(">Auto Join </label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Newly registered users will be automatically added to this group</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDef"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Here the checkbox is bound to addNewUser: the property's current value decides the checked
      // attribute, and on submission the populator reads the posted value as boolean.class, stores
      // it as Boolean, and records a field binding for the entity id and "addNewUser".
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.<Boolean>create(((Boolean) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "addNewUser", Boolean.class, (Boolean) null)), new ValuePopulator() {
        public void populate(BoundValue value, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> boundValue = value;
          PrimitiveAssociationSemantics.set((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "addNewUser", boundValue.getParameterValue(boolean.class), Boolean.class);
          boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")).getId(), "addNewUser"));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDefLabel"));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDefLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")));
      builderContext.append("\"");
      builderContext.append(">Auto Join </label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">Newly registered users will be automatically added to this group</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDescrLabel"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescrLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr")));
    builderContext.append("\"");
    builderContext.append(">Description</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDescr"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(">");
    // The bound description is carried as the textarea's escaped content, not as a value
    // attribute; its populator writes the posted text into "description" the same way the name
    // populator writes "name".
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(((String) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "description", String.class, (String) null)), new ValuePopulator() {
      public void populate(BoundValue value, jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider builderContext) {
        BoundValue<String> boundValue = value;
        PrimitiveAssociationSemantics.set((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "description", boundValue.getParameterValue(String.class), String.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")).getId(), "description"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr")), false)));
    builderContext.append("</textarea>");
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
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveGroup"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveGroup"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isNew on the TransientEntity picks the button text: "Create" for an entity that is still new
    // and "Save" otherwise, and both labels fire the same saveGroup handler.
    if (((TransientEntity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))).isNew()) {
      builderContext.appendIndent();
      builderContext.append("Create");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("Save");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelGroup"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelGroup"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The "ai" child is built for every group once the layout has closed, using an empty parameter
    // map; the changeIcon and removeIcon handlers reach it through this component's children under
    // "ai".
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ai";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is created without a parent and receives the empty
      // map afterward through setTemplateParameters.
      childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("ai");
    TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (ownerTemplateComponent != null) {
      ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup, using the same children as renderTemplate: "gic"
   * only when allUsersGroup is false, and "ai" always. Unlike renderTemplate, it sets no ref names
   * and registers the child on the current component directly; when there is no current component,
   * it uses the parameter-taking constructor instead of setTemplateParameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "allUsersGroup", Boolean.class, (Boolean) null))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("ug", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "gic";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ai";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Nothing is populated here; input values come back through the ValuePopulator instances
   * registered in renderTemplate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }



  /**
   * Returns the callback passed to the icon dialog through showDlg. The transaction wrapper covers
   * only the building of the closure, not its later execution. When invoked, the closure commits
   * the transient session current at that moment and queues a refresh of the "gic" child.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnIconAdd() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    // The call owns a transaction when the thread has no session or has a different session from
    // the executor's, and only then do prolog, start and epilog run. Example: if a handler already
    // runs in the executor's session, getThreadSession equals getSession, ownsTransaction is
    // false, and nothing is started or ended here.
    boolean ownsTransaction = txSession == null || txSession != txExecutor.getSession();
    if (ownsTransaction) {
      txSession = txExecutor.prolog();
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity ug) {
          // The commit happens first, so pending changes in the session are stored before the
          // refresh of "gic" is queued.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic")), HtmlTemplate.refresh(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic"))));
        }
      };

    } catch (Throwable ex) {
      // In an owned transaction, the executor handles the failure and a DoNothingException is
      // thrown in its place; otherwise the failure propagates, and a checked throwable is wrapped
      // in RuntimeException.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog receives the session returned by prolog and runs on both success and failure, but
      // only when this call owns the transaction.
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }


  /**
   * Commits the current transient session, then queues a JavaScript redirect to the EditGroup
   * template with name set to the entity's name and tab set to 1. Ownership, error handling and
   * epilog follow the same rules as createOnIconAdd.
   */
  public void save() {
    final ITransactionExecutor txExecutor = executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction = txSession == null || txSession != txExecutor.getSession();
    if (ownsTransaction) {
      txSession = txExecutor.prolog();
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      // If the commit throws, control jumps to the catch block before any redirect is queued, so a
      // failed save sends no redirect.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Each QueryParameter converts its value through the typeConvertManager bean; the name is
      // read from the entity after the commit, and tab is passed as the integer 1.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", ((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("ug"), "name", String.class, "All Users")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("tab", 1, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * While a current component exists, reuses that component's earlier child with the given
   * template name or creates one with it as parent; with no current component, it creates a
   * standalone instance. The parameters are set afterward in every case, because the constructors
   * called here take no parameter map.
   */
  public static jetbrains.mps.webr.runtime.templateComponent.TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent templateComponent = null;
    if ((currentTemplateComponent != null)) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if ((templateComponent == null)) {
        templateComponent = new EditGroupMain_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditGroupMain_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
