/*
 * Renders and drives an issue's visibility control: a labelled block that shows which user group
 * may see the issue and, when the current user may update the issue, a combobox that rebinds the
 * issue's permittedGroup association. Everything reads the shared template parameter map, chiefly
 * "issue" plus the "readOnlyMode", "allowRegularUiUpdate" and "cssClass" entries, and onEnter
 * fills in the two boolean flags before renderTemplate and doBuildComponentTree unbox them.
 * renderTemplate writes the HTML and inlines VisibilityGroupName and IssuePermittedGroupIcon child
 * components, while doBuildComponentTree creates the same children in the same order without
 * output, so the two must change together. The combobox's Load event calls
 * getissueVisibilityComboData, which returns JavaScript that fills the combo with the project's
 * groups, and its change event calls refreshAndInform, which re-renders this component and may
 * open the popup.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueDetailLevel.IssuePermittedGroupIcon_HtmlTemplateComponent;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose whole state lives in the inherited template parameter map; the "issue"
 * entity is looked up from that map again at every use rather than kept in a field.
 */
public class Visibility_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller, parent component, template name and
   * parameter map they forward to TemplateComponent; null is passed for the controller or parent
   * where a variant does not take one.
   */
  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Visibility_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two variants fix the template name to "Visibility" and pass neither a controller nor a
   * parent.
   */
  public Visibility_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Visibility", templateParameters);
  }

  public Visibility_HtmlTemplateComponent() {
    super(null, null, "Visibility");
  }

  /**
   * Registers the two client events of the issueVisibilityCombo widget; the widget is found by
   * that label, so renaming the combo in renderTemplate needs the same change here and in
   * getissueVisibilityComboData.
   */
  @Override
  protected void initEventHandlers() {
    // A change of the selected group passes false, so refreshAndInform opens the popup only when
    // the posted combo value is a non-null entity.
    addEventHandler(new TemplateEventHandler(getWidget("issueVisibilityCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshAndInform(false);
      }
    }));
    // The Load event asks for the option list: the "prefix" and "skip" event parameters are read
    // as String and Integer and handed over, and the returned script text is sent back as an eval
    // response for the browser to run.
    addEventHandler(new TemplateEventHandler(getWidget("issueVisibilityCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getissueVisibilityComboData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Defaults both flags to false when absent; later code casts them to Boolean and unboxes them in
   * if conditions and in getTitle, which would throw a NullPointerException on a missing key. A
   * value the caller already set is kept.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("readOnlyMode") == null) {
      getTemplateParameters().put("readOnlyMode", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the request parameter "id" when present, otherwise from the full
    // labeled input name of visibilityWrapper; it is registered as the refresh element id before
    // the hidden check, so it is set even when nothing is rendered.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityWrapper"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method stops here, so no wrapper, label, link, combo
    // or popup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Opens the wrapper div; its cn attribute holds the ref path of visibilityWrapper and its id
    // passes through checkId and HTML escaping.
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityWrapper"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityWrapper"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("issuePermission ");
      // cssClass follows the fixed "issuePermission " class; a missing value becomes an empty
      // string, leaving "issuePermission " with a trailing space.
      builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cssClass") : "");
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label>");
    // Passing false gives the short "visible to" text when allowRegularUiUpdate is true and the
    // full sentence otherwise; see getTitle.
    builderContext.append(HtmlStringUtil.html(((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTitle(false)));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Read-only mode shows only the group name in bold, built with hideArrow true; no link,
    // combobox or popup is emitted and no input value is registered here.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode")) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"bold\">");
      {
        // Inline child pattern used for every child below: reuse the child of this template name
        // that the context still holds from an earlier build and give it the new parameter map, or
        // create one parented by this component; then set its ref name, attach it to the current
        // component and build it into the same builder context at this point of the output.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("hideArrow", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "VisibilityGroupName";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is created with null for its first three
          // constructor arguments and is not attached anywhere.
          childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("VisibilityGroupName");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
    } else {
      // Users allowed to UPDATE the issue get the link wrapped in a regCC div whose onclick
      // returns regCC2(this, event); others get the same link without that wrapper. Each
      // evaluation resolves the issue entity to its persistent class instance anew.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"regCC\" onclick=\"");
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("return regCC2(this, event);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        {
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityContent"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityContent"))));
          builderContext.append("\"");
          // A draft issue gets tabindex 14 on the link; any other issue gets no tabindex
          // attribute.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
            builderContext.append(" tabindex=\"");
            builderContext.append(HtmlStringUtil.html(14));
            builderContext.append("\"");
          }
          builderContext.append(" title=\"");
          // The tooltip is the localized Visibility.Visible_to_group_{0} message filled with the
          // HTML-escaped name of the issue's permittedGroup, with the all-users group name in the
          // current locale passed as the fallback for the name lookup; the finished message is
          // escaped again for the attribute.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.Visible_to_group_{0}", new Object[]{builderContext, HtmlStringUtil.html((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())))})));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          builderContext.append("action ");
          // Repeats the enclosing UPDATE check, which already passed in this branch, so the class
          // here stays "action ".
          if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
            builderContext.append("disabled");
          }
          builderContext.append("\"");
          // javascript:void(0) as href keeps a click on the link from navigating away from the
          // page.
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The icon child receives only "issue" and is built before the group name inside the
          // link.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "IssuePermittedGroupIcon";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("IssuePermittedGroupIcon");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        {
          // Inside the link the group name is built with hideArrow false, unlike the read-only
          // text and the popup heading, which both pass true.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("hideArrow", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "VisibilityGroupName";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("VisibilityGroupName");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        // The two decreases close the link and then the regCC div, matching the increases made
        // after each opening tag.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // Same link as in the branch above for users without UPDATE access, but not wrapped in the
        // regCC div.
        builderContext.appendIndent();
        builderContext.append("<a");
        {
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityContent"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityContent"))));
          builderContext.append("\"");
          if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
            builderContext.append(" tabindex=\"");
            builderContext.append(HtmlStringUtil.html(14));
            builderContext.append("\"");
          }
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.Visible_to_group_{0}", new Object[]{builderContext, HtmlStringUtil.html((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())))})));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          builderContext.append("action ");
          // Here the enclosing check failed, so the link always gets the disabled class and its
          // class ends as "action disabled".
          if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
            builderContext.append("disabled");
          }
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // Same icon child as in the editable branch; doBuildComponentTree creates it in the same
          // position.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "IssuePermittedGroupIcon";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("IssuePermittedGroupIcon");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        {
          // Same group-name child with hideArrow false; keeping the icon-then-name order equal in
          // both branches keeps them in step with doBuildComponentTree.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("hideArrow", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "VisibilityGroupName";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("VisibilityGroupName");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // The combobox is emitted only for users allowed to UPDATE the issue, while the popup after
      // it is emitted in every non-read-only case.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
        // Registers the issue's current permittedGroup as the bound input value under the posted
        // name of issueVisibilityCombo, and the entity returned is written below as _valueId. On a
        // posted value the populator sets the issue's many-to-one permittedGroup link to the
        // posted entity, with securedIssues as the other side, and records a field binding on the
        // issue id and permittedGroup. The populator's builderContext parameter is the provider
        // given at populate time, not this render context.
        final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "permittedGroup"), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> __bv = _bv;
            UndirectedAssociationSemantics.setManyToOne((Entity) __bv.getParameterValue(Entity.class), "securedIssues", "permittedGroup", (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"));
            __bv.addFieldBinding(EntityFieldHandler.create(((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")).getId(), "permittedGroup"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibilityCombo"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        {
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueVisibilityCombo"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueVisibilityCombo"))));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          builderContext.append("combobox bind ");
          // With allowRegularUiUpdate true the combo gets issuePermission__combo both as an extra
          // class and as its customClass attribute; otherwise the class is just "combobox bind "
          // and customClass is empty.
          if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
            builderContext.append("issuePermission__combo");
          }
          builderContext.append("\" customClass=\"");
          if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
            builderContext.append("issuePermission__combo");
          }
          builderContext.append("\" _valueId=\"");
          // _valueId carries the string form of the entity returned by the registration above.
          builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
          builderContext.append("\"");
        }
        builderContext.append("></div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // Popup panel with ref visibilityPopup; refreshAndInform finds it and visibilityContent by
      // widget id and calls show on it. lyt is written as the number 1.
      builderContext.append("<div");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityPopup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPopup"))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append("jt-panel popupComponent filter-popup permissionPopup");
        builderContext.append("\"");
        builderContext.append(" lyt=\"");
        builderContext.append(1);
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      builderContext.append("jt-panel-content");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Close link shown as a times sign; like the other links it uses javascript:void(0) so a
      // click does not navigate.
      builderContext.append("<a");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append("filter-popup-close");
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append("javascript:void(0)");
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.append("&times;");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Two empty spans carrying only the arrow border and arrow classes.
      builderContext.append("<span");
      {
        builderContext.append(" class=\"");
        builderContext.append("filter-popup-arrow-border");
        builderContext.append("\"");
      }
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      {
        builderContext.append(" class=\"");
        builderContext.append("filter-popup-arrow");
        builderContext.append("\"");
      }
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The popup heading always uses the full sentence, because getTitle(true) ignores
      // allowRegularUiUpdate, and is followed by the group name with hideArrow true.
      builderContext.append(HtmlStringUtil.html(((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTitle(true)));
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("hideArrow", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "VisibilityGroupName";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("VisibilityGroupName");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // Closes jt-panel-content and then the popup div, each with a decrease matching the increase
      // after its opening tag.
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
    // Closes the wrapper div opened first; both the read-only and the editable paths reach this
    // point.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Creates the child components in the same order and with the same parameters as renderTemplate,
   * without writing markup: read-only mode gives one VisibilityGroupName with hideArrow true;
   * otherwise an icon and a group name with hideArrow false, then the popup's group name with
   * hideArrow true.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("hideArrow", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
      // Unlike renderTemplate, the child is attached directly to the current component and no ref
      // name is set; a child without a current component uses the one-argument constructor.
      if (currentTemplateComponent != null) {
        String childTemplateName = "VisibilityGroupName";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters);
      }
      // buildComponentTree is applied to the child so that its own children are created as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      // Both access branches create identical children, because renderTemplate's two link variants
      // differ only in the wrapper div and the class attribute.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) ((Visibility_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "IssuePermittedGroupIcon";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters1.put("hideArrow", false);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent(), childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "VisibilityGroupName";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      } else {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "IssuePermittedGroupIcon";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters1.put("hideArrow", false);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent(), childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "VisibilityGroupName";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
      // The popup heading's group name is created after the access branches in every non-read-only
      // case, matching the popup written last by renderTemplate.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("hideArrow", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent(), childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "VisibilityGroupName";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new VisibilityGroupName_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Reacts to a combobox change. With UPDATE access it queues a refresh of this whole component
   * and, when the posted combo value is a non-null entity or the caller passes true, also an eval
   * response that shows the popup. For example, the change handler passes false, so a posted group
   * refreshes and shows the popup while a null value only refreshes. Without UPDATE access a
   * window reload is queued instead.
   */
  public void refreshAndInform(boolean permittedGroupChanged) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("issue"))) {
      // Queues HtmlTemplate.refresh for this component through addCommandResponseSafe so its
      // markup is produced again from the current parameters.
      Widget.addCommandResponseSafe(Visibility_HtmlTemplateComponent.this, HtmlTemplate.refresh(Visibility_HtmlTemplateComponent.this));
      // The posted value is read as an Entity from the labeled input whose widget is found by the
      // request parameter string for issueVisibilityCombo; EntityOperations.equals against null is
      // negated, so the test holds for any non-null entity.
      if (!EntityOperations.equals((Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("issueVisibilityCombo")).getWidgetId(), Entity.class), null) || permittedGroupChanged) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              // Widget ids are escaped with JsStringUtil.stringLiteral because they sit inside
              // double-quoted JavaScript strings; the script calls show(false, ...) on the popup
              // widget with the visibilityContent widget as second argument.
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibilityPopup"))));
              builderContext.append("\", []).show(false, cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibilityContent"))));
              builderContext.append("\", []));");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }
        }, false, Visibility_HtmlTemplateComponent.this)));
      }
    } else {
      // Without UPDATE access no refresh is attempted; the whole window is reloaded instead.
      Widget.addCommandResponseSafe(Visibility_HtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Visibility_HtmlTemplateComponent.this));
    }
  }

  /**
   * Returns the short Visibility.visible_to message only when allowRegularUiUpdate is true and
   * forceFullText is false; every other combination gives the full sentence. Example: with
   * allowRegularUiUpdate true the label (false) gets the short text and the popup heading (true)
   * the full one; with it false both get the full sentence. The cast unboxes the flag, which
   * onEnter keeps non-null.
   */
  private String getTitle(boolean forceFullText) {
    if ((Boolean) getTemplateParameters().get("allowRegularUiUpdate") && !forceFullText) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.visible_to", new Object[0]);
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Visibility.The_issue_is_visible_to_the_selected_user_group_only", new Object[0]);
  }

  /**
   * Builds the script that fills the combobox: a JavaScript array a of option objects followed by
   * a call of update(a) on the combo widget, returned as a string for the Load handler to send.
   * Options are the groups from getSortedGroupsForVisibility for the issue's project, in that
   * order, preceded by an all-users entry.
   */
  public String getissueVisibilityComboData(String prefix, Integer skip) {
    final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"));
    final boolean remote = false;
    final int step = 25;
    // The counters are Wrappers holders because the anonymous builder below assigns to them, and
    // an anonymous class can only capture final locals.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // With from at 0 and to equal to the total size, the loop below can write every group; for 30
    // groups, to is 30 and all 30 are written.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          // The all-users group name in the current locale becomes the first option, with an empty
          // id, empty: true and styleClass empty; it is left out when that name is null or empty,
          // and writing it sets first to false so the first group gets a leading comma.
          String emptyValue = UserGroupImpl.getAllUsersGroupNameInLocale();
          if (emptyValue != null && emptyValue.length() > 0) {
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          // Option text is the group's name, with the all-users name passed as the fallback for
          // the lookup, as in the link tooltip.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity group) {
              return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
            }
          };
          int count = 0;
          // Skips from entries, which is 0 here, so iteration starts at the first group.
          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();

          // Stops at the end of the groups or after to entries; a comma precedes every entry but
          // the first one written. Example with the all-users name and groups A and B:
          // [{all-users},{A},{B}]; without that name the A entry opens the array with no comma.
          while (iter.hasNext() && count < to.value) {
            count++;
            Entity r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The option id is the entity's string form from the typeConvertManager bean, escaped
            // for the JavaScript string literal just as the text is.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // Entries left over are only possible once count reaches to, and then size is capped at
          // to; otherwise size becomes from plus count and exactSize is set. For 30 groups: count
          // is 30, the iterator is exhausted, so size and to become 30 and exactSize true.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          {
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // update(a) hands the array to the combo widget found by its widget id.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueVisibilityCombo"))));
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }
    }, false, Visibility_HtmlTemplateComponent.this);
    // The returned text is run in the browser through the eval response that the Load handler
    // builds from it.
    return data;
  }
}
