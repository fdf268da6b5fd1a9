/*
 * Renders and handles a form for creating or editing one user group, held in the "ug" template
 * parameter, which is null when a new group is being made. onEnter must run first, because it
 * builds the shared groupData object from "ug" and renderTemplate, doBuildComponentTree, the event
 * handlers and save all read groupData. renderTemplate writes the HTML panel: a user-count note,
 * the name input, the icon controls with the "gic" icon child, the auto-join checkbox, the
 * description textarea, Save/Create and Cancel buttons, and the "ai" icon dialog child. Each
 * editable field is registered with a ValuePopulator that writes the submitted value back into
 * groupData. The save handlers copy groupData onto the entity, creating one if needed, and then
 * redirect. doBuildComponentTree registers the same "gic" and "ai" children under the same
 * conditions, so handlers can find them by name.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.misc.UploadedFile;
import jetbrains.charisma.misc.UploadedFiles;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The "ug" template parameter is the contract with callers: each method reads it afresh from
 * getTemplateParameters instead of caching it, so save can swap in a newly created entity and
 * later code sees it.
 */
@SuppressWarnings({"Convert2Lambda", "UnusedParameters", "UnusedAssignment", "rawtypes"})
public class EditGroupMain_HtmlTemplateComponent extends TemplateComponent {
  // Mutable form state shared by every method here and by the "gic" and "ai" children. It is null
  // until onEnter assigns it, so rendering or saving before onEnter fails on the first field
  // access.
  @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
  private GroupData groupData;

  // Child constructor: no action controller, so events are expected to go through the parent
  // component.
  public EditGroupMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroupMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  // Top-level constructor with a controller and no parent; templateName is passed through as
  // given.
  public EditGroupMain_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGroupMain_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Convenience constructors with no parent or controller fix the template name to
  // "EditGroupMain".
  public EditGroupMain_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGroupMain", templateParameters);
  }

  public EditGroupMain_HtmlTemplateComponent() {
    super(null, null, "EditGroupMain");
  }

  // Wires three events. A click on "saveGroup" and the "methodCall_save" event path both end in
  // save(). A click on "changeIcon" opens the icon dialog.
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("saveGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    // Looks up the dialog among the registered children by the name "ai" and passes it the shared
    // groupData, so choices made in the dialog change the same object that save() reads. It
    // depends on renderTemplate or doBuildComponentTree having registered "ai". Both register it
    // unconditionally, but the button exists only when the icon controls are rendered.
    addEventHandler(new TemplateEventHandler(getWidget("changeIcon").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (TemplateComponent.<SelectGroupIconDialog_HtmlTemplateComponent>getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("ai")).showDlg(groupData);
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
  }

  // Builds groupData from the current "ug" entity and two callbacks. What each callback does is
  // defined here; when GroupData calls them is decided inside GroupData.
  @Override
  protected void onEnter() {
    groupData = new GroupData((Entity)getTemplateParameters().get("ug"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // First callback: queues a refresh of the "gic" icon child only. groupData is left as it
        // is, so the preview redraws from the current in-memory icon state.
        Widget.addCommandResponseSafe(TemplateComponent.<GroupIconContent_HtmlTemplateComponent>getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic"), HtmlTemplate.refresh(TemplateComponent.<GroupIconContent_HtmlTemplateComponent>getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic")));
      }
    }, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Second callback: drops any pending choice by reloading the icon from the stored entity's
        // "icon" link and clearing the uploaded-file handle. It then refreshes "gic" so the
        // preview matches. After this, save() sees no upload and keeps or removes the icon
        // according to the stored icon.
        groupData.icon = AssociationSemantics.getToOne((Entity)getTemplateParameters().get("ug"), "icon");
        groupData.uploadedFile = null;
        Widget.addCommandResponseSafe(TemplateComponent.<GroupIconContent_HtmlTemplateComponent>getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic"), HtmlTemplate.refresh(TemplateComponent.<GroupIconContent_HtmlTemplateComponent>getChildrenTemplateComponents(EditGroupMain_HtmlTemplateComponent.this).get("gic")));
      }
    });
  }

  // Writes the whole form as indented HTML into builderContext and registers bound inputs along
  // the way. Every increaseIndent has a matching decreaseIndent further down; when adding or
  // removing a nested element, keep the pairs balanced or all later lines are mis-indented.
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's element id is derived from the "pnl" labeled name and recorded as the refresh
    // element, so a refresh of this component targets this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pnl"));
    setRefreshElementId(id);
    // If tryRenderHidden reports that it handled the output, nothing else is written, including
    // the children and their registration.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer "pnl" panel. The nesting below is pnl > jt-bl-wrapper > jt-bl-center > jt-panel >
    // jt-panel-content for the fields, and later pnl > jt-bl-south > jt-panel > jt-panel-content
    // for the buttons.
    builderContext.appendIndent();

    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pnl"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pnl"))));
    builderContext.append("\"");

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
    // The user-count note appears only when a group already exists and getUsersCount is above
    // zero. For a new group or an empty one, the whole paragraph is skipped. The count is fetched
    // here and again at each of the two messages below.
    if(!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), null)) && ((UserGroupImpl)(DnqUtils.<UserGroupImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup"))).getUsersCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))) > 0) {
      builderContext.appendIndent();

      builderContext.append("<p class=\"note\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();


      builderContext.appendIndent();

      // The localized sentence receives the count and a closure. The closure renders the users
      // link in place of a placeholder inside the sentence, writing into the same builderContext.
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.There_are_{count_users}_in_this_group", builderContext, ((UserGroupImpl)(DnqUtils.<UserGroupImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup"))).getUsersCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // Link to the "Users" template. For the all-users group no groupName query parameter is
          // passed, so the list is unfiltered. Otherwise groupName is groupData.name, for example
          // groupName=Developers. The URL is HTML-escaped for the href attribute.
          builderContext.append(HtmlStringUtil.html((groupData.allUsersGroup ? UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[]{}) : UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[]{new QueryParameter("groupName", groupData.name, ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))}))));
          builderContext.append("\">");

          // Link text: the localized "{0} users" message filled with the same user count.
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.{0}_users", builderContext, ((UserGroupImpl)(DnqUtils.<UserGroupImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup"))).getUsersCount(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))));
          builderContext.append("</a>");
        }
      });
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();

      builderContext.append("</p>");
      builderContext.appendNewLine();
    }


    builderContext.appendIndent();

    // Name field row: a label tied to the input through its for attribute, then a text input.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();


    builderContext.appendIndent();

    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupNameLabel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupNameLabel"))));
    builderContext.append("\"");

    builderContext.append(" for=\"");
    // The for attribute uses the same id derivation as the input's own id, but without the HTML
    // escaping applied to that id.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName")));
    builderContext.append("\"");

    builderContext.append(">");

    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"))));
    builderContext.append("\"");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupName"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"))));
    builderContext.append("\"");
    // The name is read-only for the all-users group or when Ring integration is on. Browsers do
    // not submit disabled controls, so no new name is posted in those cases.
    if(groupData.allUsersGroup || RingSettingsImpl.isIntegrationEnabled()) {
      builderContext.append(" disabled=\"true\"");

    }
    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"text\" value=\"");
    // Registers the text input as bound to groupData.name. The value written into the HTML,
    // escaped, is whatever registerInputValue returns for the current name and the posted
    // parameter. On submit, the populator stores the posted string back into groupData.name, where
    // save() picks it up.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(groupData.name, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<java.lang.String> __bv = _bv;
        groupData.name = __bv.getParameterValue(String.class);
        __bv.addFieldBinding(null);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();


    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Icon controls only for ordinary groups with Ring integration off. This condition must stay
    // identical to the one in doBuildComponentTree, or the "gic" child would be rendered without
    // being in the component tree, or the other way round.
    if(!(groupData.allUsersGroup) && !(RingSettingsImpl.isIntegrationEnabled())) {
      builderContext.appendIndent();

      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");

      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();


      builderContext.appendIndent();

      // The "changeIcon" button; its click handler opens the "ai" dialog.
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeIcon"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeIcon"))));
      builderContext.append("\"");

      builderContext.append(" class=\"jt-button\"");

      builderContext.append(">");

      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Change_Icon", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
      builderContext.append("\"");

      builderContext.append(">");

      // The icon child gets the same groupData instance as its only parameter. Changes to icon or
      // uploadedFile made through the dialog or the callbacks are therefore what the preview
      // reads.
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("groupData", groupData);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "gic";
        // On a re-render, the "gic" child from the previous tree is reused and only its parameters
        // are replaced, so its state survives. A new one is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent == null) {
          childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, for example when rendering outside a component tree, a
        // detached child is built with no controller, parent or name.
        childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "gic" is what onEnter's callbacks use to find this child for refreshing.
      childTemplateComponent.setRefName("gic");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if(parentTemplateComponent != null) {
        // The child is registered under its template name, which is "gic" when it was created in
        // the branch above. That registration is what makes
        // getChildrenTemplateComponents(...).get("gic") succeed.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();

      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Two versions of the auto-join checkbox. For the all-users group it is always disabled and
    // bound to a fixed InputValue(true), so groupData.addNewUser is never written from the form.
    // The label and description keys end in _1 here and _2 in the other branch.
    if(groupData.allUsersGroup) {
      builderContext.appendIndent();

      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");

      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();


      builderContext.appendIndent();

      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDef"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");

      builderContext.append(" disabled=\"true\"");

      builderContext.append(" class=\"jt-input\"");

      builderContext.append(" type=\"checkbox\"");
      // With a constant InputValue(true), the checked attribute depends only on what
      // registerInputValue returns for it and the posted parameter.
      if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"), true), false))) {
        builderContext.append(" checked=\"checked\"");

      }
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDefLabel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDefLabel"))));
      builderContext.append("\"");

      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")));
      builderContext.append("\"");

      builderContext.append(">");

      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Auto_Join_1", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("<div class=\"jt-fieldset-descr\">");

      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Newly_registered_users_will_be_automatically_added_to_this_group_1", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();

      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    else {
      // Ordinary group: the checkbox reflects groupData.addNewUser and writes back to it on
      // submit.
      builderContext.appendIndent();

      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");

      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();


      builderContext.appendIndent();

      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDef"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"))));
      builderContext.append("\"");
      // Disabled under Ring integration. Browsers then post no value for this checkbox, so its
      // submitted state is not sent.
      if(RingSettingsImpl.isIntegrationEnabled()) {
        builderContext.append(" disabled=\"true\"");

      }
      builderContext.append(" class=\"jt-input\"");

      builderContext.append(" type=\"checkbox\"");
      // toBoolean turns the registered value into the checked decision. The populator reads the
      // posted parameter as a boolean into groupData.addNewUser, which save() stores in the
      // entity's "addNewUser" property.
      if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(groupData.addNewUser, new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<java.lang.Boolean> __bv = _bv;
          groupData.addNewUser = __bv.getParameterValue(boolean.class);
          __bv.addFieldBinding(null);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef"), true), false))) {
        builderContext.append(" checked=\"checked\"");

      }
      builderContext.append("/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDefLabel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDefLabel"))));
      builderContext.append("\"");

      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDef")));
      builderContext.append("\"");

      builderContext.append(">");

      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Auto_Join_2", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();

      builderContext.appendIndent();

      builderContext.append("<div class=\"jt-fieldset-descr\">");

      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Newly_registered_users_will_be_automatically_added_to_this_group_2", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();


      builderContext.appendIndent();

      builderContext.append("</div>");
      builderContext.appendNewLine();
    }


    builderContext.appendIndent();

    // Description row: a label and a textarea, with the same label/for pairing as the name row.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();


    builderContext.appendIndent();

    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDescrLabel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescrLabel"))));
    builderContext.append("\"");

    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr")));
    builderContext.append("\"");

    builderContext.append(">");

    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Description", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"))));
    builderContext.append("\"");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupDescr"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"))));
    builderContext.append("\"");
    // Description is read-only only under Ring integration. Unlike the name, it stays editable for
    // the all-users group.
    if(RingSettingsImpl.isIntegrationEnabled()) {
      builderContext.append(" disabled=\"true\"");

    }
    builderContext.append(" class=\"jt-input\"");

    builderContext.append(">");
    // The textarea body is the escaped value of the registration bound to groupData.description.
    // The populator stores the submitted text back into groupData.description.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(groupData.description, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<java.lang.String> __bv = _bv;
        groupData.description = __bv.getParameterValue(String.class);
        __bv.addFieldBinding(null);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupDescr"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();


    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Closing run: jt-panel-content, the inner jt-panel, jt-bl-center and jt-bl-wrapper, each
    // closed after its decreaseIndent.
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

    // Closes jt-bl-wrapper. The south block below is its sibling inside the outer "pnl" div, not
    // nested in the fields area.
    builderContext.append("</div>");
    builderContext.appendNewLine();


    builderContext.appendIndent();

    // Button bar: Save/Create, Cancel and the hidden icon dialog.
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

    // The "saveGroup" button; its click runs save().
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveGroup"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveGroup"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-button\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    // The button caption follows the mode. With no "ug" entity it shows the localized Create text,
    // written straight into the template. Otherwise it shows General.Save, fetched as a plain
    // string and HTML-escaped here.
    if(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), null)) {
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("EditGroupMain.Create", builderContext);
    }
    else {
      builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("General.Save")));
    }
    builderContext.decreaseIndent();


    builderContext.appendIndent();

    builderContext.append("</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    // Cancel button; no event handler in initEventHandlers is wired to "cancelGroup".
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelGroup"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelGroup"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-button\"");

    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();

    // The "ai" dialog child gets an empty parameter map. It receives groupData later through
    // showDlg from the changeIcon handler, not through its template parameters.
    Map<String,Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String childTemplateName = "ai";
      // Same reuse-or-create rule as "gic": an existing dialog from the previous tree keeps its
      // state and only its parameters are reset to the empty map.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent == null) {
        childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name "ai" must match the lookup in the changeIcon handler.
    childTemplateComponent.setRefName("ai");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Wraps the dialog child in an AbstractWrapper whose shouldRenderUnWrapped always answers
    // false.
    new AbstractWrapper(childTemplateComponent) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's markup is rendered inside the button bar's content div, after the two buttons.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // Closes the south jt-panel-content, jt-panel, jt-bl-south and finally the outer "pnl" div.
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
  }

  // Builds the child component tree without writing HTML, so the children exist for event handling
  // even when this component is not being rendered. It must register the same children under the
  // same conditions as renderTemplate.
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same condition as the icon controls in renderTemplate: "gic" exists only for ordinary groups
    // with integration off.
    if(!(groupData.allUsersGroup) && !(RingSettingsImpl.isIntegrationEnabled())) {
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("groupData", groupData);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if(currentTemplateComponent != null) {
        String childTemplateName = "gic";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses the old "gic" child and refreshes its parameters, or creates one under the
        // current component.
        if(childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration under the template name lets onEnter's refresh callbacks find "gic".
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is created with the parameters-only constructor
        // and is not registered anywhere.
        childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    // The "ai" dialog is always added, whatever the group type or integration setting, with an
    // empty parameter map as in renderTemplate.
    Map<String,Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String childTemplateName = "ai";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectGroupIconDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so the dialog builds its own children too.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  // Writes the form state in groupData onto the group entity, then redirects to the group's edit
  // page. The entity writes are not paired with any explicit transaction call here.
  public void save() {
    // Create mode: a new UserGroup entity replaces the null "ug" parameter. Every later line reads
    // "ug" again from the map and so works on this new entity, and so does any later request that
    // sees these parameters.
    if(EntityOperations.equals((Entity)getTemplateParameters().get("ug"), null)) {
      getTemplateParameters().put("ug", UserGroupImpl.constructor());
    }
    // Icon rules, checked in this order: (1) no icon chosen, no upload, and the entity has a
    // stored icon, so the stored icon entity is deleted; (2) an upload handle exists, so it is
    // resolved and, if found, stored as the new icon; (3) otherwise nothing changes. For example,
    // icon null, fileHandle "h" that resolves to a file, and a stored icon present gives case 2:
    // the new file replaces the link without deleting the old icon entity.
    Entity icon = groupData.icon;
    String fileHandle = groupData.uploadedFile;
    if(EntityOperations.equals(icon, null) && fileHandle == null && !(EntityOperations.equals(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("ug"), "icon"), null))) {
      // This removes the icon entity itself, not just the link, so any other reference to that
      // same icon entity is affected too.
      EntityOperations.remove(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("ug"), "icon"));
    }
    else if(fileHandle != null) {
      // A handle that no longer resolves to an uploaded file is ignored, and the stored icon is
      // left unchanged.
      UploadedFile file = UploadedFiles.getUploadedFile(fileHandle);
      if(file != null) {
        // The uploaded file is turned into a persistent entity before being linked as the group's
        // icon.
        DirectedAssociationSemantics.setToOne((Entity)getTemplateParameters().get("ug"), "icon", UploadedFiles.convertToPersistent(file));
      }
    }
    // The three scalar fields are always written, even when the inputs were disabled. For the
    // all-users group, addNewUser is written from groupData's value, because the checkbox is not
    // bound to it.
    PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("ug"), "name", groupData.name, String.class);
    PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("ug"), "addNewUser", groupData.addNewUser, Boolean.class);
    PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("ug"), "description", groupData.description, String.class);
    // Redirects to the "EditGroup" template with name taken from groupData.name and b fixed to
    // "Roles". For example, saving a group named Developers redirects with name=Developers and
    // b=Roles. Because the new name is used, a rename lands on the renamed group's page.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(EditGroupMain_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", groupData.name, ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")), new QueryParameter("b", "Roles", ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))})));
  }

}
