/*
 * Renders one table row for the TeamCity build configuration mapping entity passed as template
 * parameter "m", and handles that row's actions. renderTemplate writes the cells: the enable
 * checkbox, an optional project name, the server URL, the project and build type links, a
 * state/progress child, the last build link, the maintainer children, and the
 * run/reset/edit/delete links. Each action element carries the mapping as attribute p0, which the
 * click handlers registered in initEventHandlers read back as parameter 0. doBuildComponentTree
 * recreates the same three named children that renderTemplate creates, so later renders and events
 * find them again. Actions that change data first pass checkRunningState and end by refreshing the
 * parent list component.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingAux;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.user.UserOnline_HtmlTemplateComponent;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for a single mapping row; the mapping entity is always looked up from the
 * template parameters under key "m", and the list it belongs to is expected to be the parent
 * component.
 */
public class TeamcityBuildTypeMapping_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Child-of-a-parent constructor used when the row is nested under the list; no action controller
   * is passed, so the component works through its parent.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent_, templateName, templateParameters);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_, String templateName) {
    super(null, parentTemplateComponent_, templateName);
  }

  /**
   * Top-level constructor with an explicit action controller and no parent component.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent_, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent_, templateName, templateParameters);
  }

  /**
   * Stand-alone constructor that fixes the template name to "TeamcityBuildTypeMapping"; this form
   * is the one used when no parent component exists.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityBuildTypeMapping", templateParameters);
  }

  /**
   * Same as the parameter-map variant but with no template parameters; "m" must be supplied later
   * before rendering, since every render step reads it.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent() {
    super(null, null, "TeamcityBuildTypeMapping");
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("enableMapping").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {

          }
        }));

    // Edit is the only action that opens a dialog instead of changing data directly; the refresh
    // waits until the dialog reports completion.
    addEventHandler(new TemplateEventHandler(this.getWidget("editMapping").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Throws before the dialog opens, so a running mapping never reaches the edit dialog.
            checkRunningState("edit");
            // The dialog is a child of the parent list component, not of this row, so the parent
            // must be a TeamcityBuildTypeMappingList component and must already hold a child named
            // "EditBuildTypeMappingDialog"; otherwise the cast or the lookup fails.
            EditBuildTypeMappingDialog_HtmlTemplateComponent dlg = (EditBuildTypeMappingDialog_HtmlTemplateComponent) getChildrenTemplateComponents((TeamcityBuildTypeMappingList_HtmlTemplateComponent) TeamcityBuildTypeMapping_HtmlTemplateComponent.this.getParentTemplateComponent()).get("EditBuildTypeMappingDialog");
            // Parameter 0 is the mapping written into the link's p0 attribute; the callback
            // refreshes the whole parent list when the dialog finishes, and the row's "project"
            // parameter, which may be null, is passed on as the dialog's project.
            dlg.showDlg((Entity) HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
              public void invoke(Entity p) {
                Widget.addCommandResponseSafe(TeamcityBuildTypeMapping_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(TeamcityBuildTypeMapping_HtmlTemplateComponent.this.getParentTemplateComponent()));
              }
            }, (Entity) getTemplateParameters().get("project"));
          }
        }));

    // Starts processing of the mapping in the background and redraws the list at once.
    addEventHandler(new TemplateEventHandler(this.getWidget("manualStart").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Blocks a second start: if the mapping is already running, the "already running"
            // message is thrown and nothing below executes.
            checkRunningState("run");

            // Gets the persistent-class object for the mapping entity so its behaviour methods can
            // be called; the same parameter-0 entity is then passed back into processAsync.
            TeamcityBuildConfMappingImpl mapping = (TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "TeamcityBuildConfMapping");
            mapping.processAsync((Entity) HtmlComponentUtil.getParameter(0, Entity.class));
            // Refreshes the parent list right after the asynchronous start is requested, so the
            // row shows whatever state exists at that moment, through its state/progress child.
            Widget.addCommandResponseSafe(TeamcityBuildTypeMapping_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(TeamcityBuildTypeMapping_HtmlTemplateComponent.this.getParentTemplateComponent()));

          }
        }));

    // Resets the mapping's known-build tracking; unlike the other handlers it tolerates a missing
    // parameter.
    addEventHandler(new TemplateEventHandler(this.getWidget("resetKnownBuild").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // When parameter 0 resolves to null, both the running check and the reset are skipped,
            // but the flush and refresh below still happen.
            if (!(EntityOperations.equals((Entity) HtmlComponentUtil.getParameter(0, Entity.class), null))) {
              checkRunningState("reset");

              TeamcityBuildConfMappingImpl mapping = (TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "TeamcityBuildConfMapping");
              // The reset goes through the persistent-class instance, like processAsync in the run
              // handler.
              mapping.reset((Entity) HtmlComponentUtil.getParameter(0, Entity.class));
            }
            // Flushes the current transient session so the reset is written before the refresh
            // re-reads the entity.
            DnqUtils.getCurrentTransientSession().flush();

            Widget.addCommandResponseSafe(TeamcityBuildTypeMapping_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(TeamcityBuildTypeMapping_HtmlTemplateComponent.this.getParentTemplateComponent()));

          }
        }));

    // The delete handler is keyed by an event path instead of a widget click and receives the
    // mapping as event parameter "__param__m"; all work is done in delete().
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        TeamcityBuildTypeMapping_HtmlTemplateComponent.this.delete((Entity) ControllerOperations.getEventParameter("__param__m", Entity.class));

      }
    });

  }

  /**
   * Builds the row's HTML by appending to builderContext in document order; the output nesting
   * follows the increaseIndent/decreaseIndent pairs, which must stay balanced around every cell.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Derives the element name from the mapping entity; it becomes the id that a refresh targets
    // and the key for hidden rendering.
    String myName = ParameterUtil.getParameterString("m", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")});

    setRefreshElementId(myName);

    // If the framework renders this component hidden under that name, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, myName)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<tr id=\"");
      // The row's id is derived from the "m" parameter and the mapping entity, so each mapping in
      // the list gets its own row id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("m", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          // The input name combines this component's labelled name for "enableMapping" with the
          // mapping, so checkboxes of different rows post under different names.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableMapping"), new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")})));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          // cn is the reference path of the enableMapping widget; together with p0 it lets a click
          // be routed to this row's handler with this row's mapping.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableMapping"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // The mapping entity is turned into a string by the shared typeConvertManager bean and
          // HTML-escaped; this is the value handlers read back through
          // HtmlComponentUtil.getParameter(0, Entity.class).
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableMapping"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The tooltip depends on the current enabled flag; see enableCBTitle.
          builderContext.append(HtmlStringUtil.html(((TeamcityBuildTypeMapping_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).enableCBTitle()));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"checkbox\"");
          // Registers a bound value holding the current "enabled" field; the returned value,
          // converted by InputUtil.toBoolean, decides whether the checkbox is rendered checked.
          if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "enabled", Boolean.class, null), new ValuePopulator() {
            // Runs when the form value is applied: it writes the posted boolean into the mapping's
            // "enabled" field and ties the bound value to that entity field through the entity id.
            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Boolean> bv = (BoundValue<Boolean>) _bv;
              PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")), "enabled", (Comparable) bv.getParameterValue(boolean.class), Boolean.class);
              bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")).getId(), "enabled"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableMapping"), true, new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")}), false))) {
            builderContext.append(" checked=\"checked\"");
          }
          builderContext.append("/>");
          builderContext.appendNewLine();

        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();

        // The project column appears only when this row has no "project" parameter; a row rendered
        // for one project omits it, so the list's header must match.
        if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), null)) {
          builderContext.appendIndent();
          builderContext.append("<td>");
          // Shows the name of the mapping's project, with IssueFolderImpl.getNullName() as the
          // default when the name is absent.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, IssueFolderImpl.getNullName())));
          builderContext.append("</td>");
          builderContext.appendNewLine();

        }
        builderContext.appendIndent();
        builderContext.append("<td>");
        // Server column: the url field of the mapping's server entity, with no default.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "url", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMapping.{0}_{1}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext_) {
              builderContext_.append("<a");
              builderContext_.append(" href=\"");
              builderContext_.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getProjectHref((String) PrimitiveAssociationSemantics.get((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityProjectId", String.class, null), AssociationSemantics.getToOne((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
              builderContext_.append("\">");
              builderContext_.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityProjectName", String.class, null)));
              builderContext_.append("</a>");

            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext_) {
              builderContext_.append("<a");
              builderContext_.append(" href=\"");
              builderContext_.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getBuildTypeHref((String) PrimitiveAssociationSemantics.get((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityBuildTypeId", String.class, null), AssociationSemantics.getToOne((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
              builderContext_.append("\">");
              builderContext_.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityBuildTypeName", String.class, null)));
              builderContext_.append("</a>");

            }
          }});
          builderContext.appendNewLine();

        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        {
          // create template component
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // The state/progress child gets only the mapping, under the same "m" key.
          Map<String, Object> templateParameters = new StringHashMap();

          // pass parameters
          templateParameters.put("m", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));

          TemplateComponent child = null;
          if (currentTemplateComponent != null) {
            String name = "msg";
            // An existing child named "msg" from the previous tree is reused with fresh parameters
            // instead of being rebuilt; doBuildComponentTree registers it under the same name.
            child = builderContext.getOldChildTemplateComponent(name);
            if (child == null) {
              child = new StateOrProgress_HtmlTemplateComponent(currentTemplateComponent, name, templateParameters);
            } else {
              child.setTemplateParameters(templateParameters);
            }
          } else {
            // non renderable subtree (having no parent component): always create new component
            child = new StateOrProgress_HtmlTemplateComponent(null, null, null, templateParameters);
          }
          // set ref name
          child.setRefName("msg");
          // register the child with the current component
          TemplateComponent oldComponent = builderContext.getCurrentTemplateComponent();
          if (oldComponent != null) {
            oldComponent.addChildTemplateComponent(child.getTemplateName(), child);
          }
          // recurse
          TemplateComponent.buildTemplateComponent(child, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          // A stored last build id of -1 is rendered as the localized "Unknown" text instead of a
          // link. For example, -1 gives the message, while any other id gives an anchor labelled
          // with teamcityLastBuildNumber.
          if (((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildId", Long.class, null)).longValue() == -1l) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMapping.Unknown", builderContext);

          } else {
            {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" href=\"");
              // The build link comes from the mapping's server, given the last build id and the
              // server entity.
              builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getBuildHref(((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildId", Long.class, null)).longValue(), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildNumber", String.class, null)));
              builderContext.append("</a>");
              builderContext.appendNewLine();

            }
          }
        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          {
            // create template component
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            Map<String, Object> templateParameters = new StringHashMap();

            // pass parameters
            templateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "maintainer"));

            TemplateComponent child = null;
            if (currentTemplateComponent != null) {
              String name = "UserOnline";
              // getting already created one
              child = builderContext.getOldChildTemplateComponent(name);
              if (child == null) {
                child = new jetbrains.charisma.user.UserOnline_HtmlTemplateComponent(currentTemplateComponent, name, templateParameters);
              } else {
                // use new parameters
                child.setTemplateParameters(templateParameters);
              }
            } else {
              // non renderable subtree (having no parent component): always create new component
              child = new jetbrains.charisma.user.UserOnline_HtmlTemplateComponent(null, null, null, templateParameters);
            }
            // set ref name
            child.setRefName("UserOnline");
            // register the child with the current component
            TemplateComponent oldComponent = builderContext.getCurrentTemplateComponent();
            if (oldComponent != null) {
              oldComponent.addChildTemplateComponent(child.getTemplateName(), child);
            }
            // recurse
            TemplateComponent.buildTemplateComponent(child, builderContext);
          }
          {
            // create template component
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            Map<String, Object> templateParameters = new StringHashMap();

            // pass parameters
            templateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "maintainer"));
            // The second child, UserInfo, is told to hide online status because UserOnline above
            // already shows it.
            templateParameters.put("hideOnlineStatus", true);

            TemplateComponent child = null;
            if (currentTemplateComponent != null) {
              String name = "UserInfo";
              // getting already created one
              child = builderContext.getOldChildTemplateComponent(name);
              if (child == null) {
                child = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(currentTemplateComponent, name, templateParameters);
              } else {
                // use new parameters
                child.setTemplateParameters(templateParameters);
              }
            } else {
              // non renderable subtree (having no parent component): always create new component
              child = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(null, null, null, templateParameters);
            }
            // set ref name
            child.setRefName("UserInfo");
            // register the child with the current component
            TemplateComponent oldComponent = builderContext.getCurrentTemplateComponent();
            if (oldComponent != null) {
              oldComponent.addChildTemplateComponent(child.getTemplateName(), child);
            }
            // recurse
            TemplateComponent.buildTemplateComponent(child, builderContext);
          }

        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          // Each action link below uses the same pattern: cn names the widget whose click handler
          // runs, and p0 carries the mapping. The href does nothing, so only the framework's click
          // handling acts.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("manualStart"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("manualStart"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          // Link texts come from the shared General.* localization keys.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Run")));
          builderContext.append("</a>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<br/>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetKnownBuild"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetKnownBuild"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Reset")));
          builderContext.append("</a>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<br/>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMapping"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMapping"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Edit")));
          builderContext.append("</a>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<br/>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          // The delete link carries a second parameter, p1, holding the project name, with the
          // same null-name default as the project column; that name also becomes part of the
          // element id.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteMapping"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, IssueFolderImpl.getNullName()))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteMapping"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, IssueFolderImpl.getNullName()))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
          builderContext.append("</a>");
          builderContext.appendNewLine();

        }
        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();

      }
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();

    }
  }

  /**
   * Rebuilds the component tree without writing HTML. It creates the same three children under the
   * same names and parameters as renderTemplate (msg, UserOnline, UserInfo), so events and
   * refreshes can find them; a change to one method's children must be mirrored in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("m", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));

      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      TemplateComponent child = null;
      // With a parent, an existing child is reused or a new one is created, and then registered on
      // the parent; without a parent, a fresh stand-alone child is made and nothing registers it.
      if (parent != null) {
        String name = "msg";
        // getting already created one
        child = builderContext.getOldChildTemplateComponent(name);
        if (child != null) {
          child.setTemplateParameters(templateParameters);
        } else {
          // create new child
          child = new jetbrains.charisma.teamcity.ui.StateOrProgress_HtmlTemplateComponent(parent, name, templateParameters);
        }
        parent.addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        // non renderable subtree (having no parent component): always create new component
        child = new jetbrains.charisma.teamcity.ui.StateOrProgress_HtmlTemplateComponent(templateParameters);
      }
      // Recurses so the child builds its own subtree as well.
      TemplateComponent.buildComponentTree(child, builderContext);
    }
    {
      Map<String, Object> templateParameters = new StringHashMap();
      // Matches the "user" parameter used in renderTemplate, so the reused child sees the same
      // maintainer in both passes.
      templateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "maintainer"));

      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      TemplateComponent child = null;
      if (parent != null) {
        String name = "UserOnline";
        // getting already created one
        child = builderContext.getOldChildTemplateComponent(name);
        if (child != null) {
          child.setTemplateParameters(templateParameters);
        } else {
          // create new child
          child = new jetbrains.charisma.user.UserOnline_HtmlTemplateComponent(parent, name, templateParameters);
        }
        parent.addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        // non renderable subtree (having no parent component): always create new component
        child = new jetbrains.charisma.user.UserOnline_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(child, builderContext);
    }
    {
      Map<String, Object> templateParameters = new StringHashMap();
      templateParameters.put("user", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "maintainer"));
      // Must stay true here as well, otherwise the tree-building pass would hand UserInfo
      // different parameters than rendering does.
      templateParameters.put("hideOnlineStatus", true);

      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      TemplateComponent child = null;
      if (parent != null) {
        String name = "UserInfo";
        // getting already created one
        child = builderContext.getOldChildTemplateComponent(name);
        if (child != null) {
          child.setTemplateParameters(templateParameters);
        } else {
          // create new child
          child = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(parent, name, templateParameters);
        }
        parent.addChildTemplateComponent(child.getTemplateName(), child);
      } else {
        // non renderable subtree (having no parent component): always create new component
        child = new jetbrains.charisma.user.UserInfo_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(child, builderContext);
    }
  }

  /**
   * Deletes the mapping given by the delete event, but only when it is not running; the removal is
   * flushed at once and the whole list is redrawn, because this row no longer exists.
   */
  private void delete(Entity m) {
    // A running mapping makes this throw, so nothing is removed.
    checkRunningState("delete");

    EntityOperations.remove(m);
    // The flush makes the removal take effect before the parent refresh queries the mappings
    // again.
    DnqUtils.getCurrentTransientSession().flush();

    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

  /**
   * Throws a ConstraintsValidationException wrapping a user-facing message when the mapping in "m"
   * is currently running, as reported by the teamcityBuildConfMappingAux bean; otherwise it
   * returns silently.
   */
  private void checkRunningState(String operation) {
    if (((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).isRunning(((Entity) getTemplateParameters().get("m")))) {
      // The message is picked by the operation name: "run", "reset" and "delete" each have their
      // own text, and any other value falls through to the edit message. For example, "edit" fails
      // all three checks and yields Can_t_edit_a_running_mapping.
      String runningMsg = eqRun(operation, "run") ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildTypeMapping_TemplateController.The_mapping_is_already_running") : eqReset(operation, "reset") ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildTypeMapping_TemplateController.Can_t_reset_a_running_mapping") : eqDelete(operation, "delete") ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildTypeMapping_TemplateController.Can_t_delete_a_running_mapping") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildTypeMapping_TemplateController.Can_t_edit_a_running_mapping");
      // For a mapping already removed from the store, the exception carries only the message;
      // otherwise it also carries the mapping as a TransientEntity.
      throw (EntityOperations.isRemoved(((Entity) getTemplateParameters().get("m")))) ? new ConstraintsValidationException(new UserConstraintValidationException(runningMsg)) : new ConstraintsValidationException(new UserConstraintValidationException(runningMsg, (TransientEntity) getTemplateParameters().get("m")));
    }
  }

  /**
   * Returns the checkbox tooltip from the current enabled value: when enabled is true, the
   * Disable_mapping text, otherwise the Enable_mapping text.
   */
  private String enableCBTitle() {
    return ((Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("m"), "enabled", Boolean.class, null)).booleanValue() ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildTypeMapping_TemplateController.Disable_mapping") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildTypeMapping_TemplateController.Enable_mapping");
  }

  // null-safe equality
  private static boolean eqRun(Object a, Object b) {
    // When a is null, the result is true only if b is also null; otherwise a.equals(b) decides.
    // For example, eqRun("run", "run") is true and eqRun(null, "run") is false.
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * Same null-safe comparison, used for the "reset" branch of checkRunningState.
   */
  private static boolean eqReset(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * Same null-safe comparison, used for the "delete" branch of checkRunningState.
   */
  private static boolean eqDelete(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
