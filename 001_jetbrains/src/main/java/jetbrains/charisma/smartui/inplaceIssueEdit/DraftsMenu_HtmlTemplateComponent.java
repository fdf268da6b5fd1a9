/*
 * Renders the drafts dropdown wrapper and deletes drafts on request. renderTemplate writes a div
 * registered as the refresh target. If the current user has any drafts, it adds a toggle button
 * labelled with the draft count and a ul holding child component "c", a DraftsMenuContent that
 * receives this component's "issue" parameter as "currentIssue". doBuildComponentTree creates the
 * same child under the same condition without writing HTML, so the child's "delete" widget exists
 * for the click handler that initEventHandlers registers. That handler removes a draft only if it
 * belongs to the current user, flushes the session, and always refreshes the whole menu.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DraftsMenu_HtmlTemplateComponent extends TemplateComponent {

  public DraftsMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DraftsMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DraftsMenu", templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent() {
    super(null, null, "DraftsMenu");
  }

  protected void initEventHandlers() {
    // The event name is taken from the "delete" widget of child "c", which is the span
    // DraftsMenuContent writes for each deletable draft. The lookup depends on the child being
    // registered under the ref name "c".
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(DraftsMenu_HtmlTemplateComponent.this, "c").getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the p0 attribute of the clicked span, converted back to an Entity.
        Entity draft = (Entity) HtmlComponentUtil.getParameter(0, Entity.class);
        // A submitted entity that is not among the current user's drafts, or that resolves to
        // null, is not removed.
        if (isDraftOfCurrentUser(draft)) {
          EntityOperations.remove(draft);
          // The flush pushes the removal through the transient session before the menu is rebuilt.
          DnqUtils.getCurrentTransientSession().flush();
        }
        // The refresh is sent whether or not anything was removed, so every click re-renders the
        // menu from current data.
        Widget.addCommandResponseSafe(DraftsMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(DraftsMenu_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * This is a linear scan over the user's ordered drafts that returns true on the first match. A
   * null entity returns false without loading the drafts.
   */
  private static boolean isDraftOfCurrentUser(Entity entity) {
    if (entity == null) {
      return false;
    }
    for (Entity draft : ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getOrderedDrafts(CurrentUserResidence.getResident())) {
      if (EntityOperations.equals(draft, entity)) {
        return true;
      }
    }
    return false;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "dMenu" labeled input name, and registering it as the refresh
    // id lets HtmlTemplate.refresh replace this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dMenu")});
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dMenu")})));
    builderContext.append("\"");
    builderContext.append(" class=\"draft__list__dropdown\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no drafts, only the empty div is written. It still carries its id, so a later refresh
    // has an element to replace.
    if (!QueryOperations.isEmpty(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDrafts(CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("savedDrafts"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("savedDrafts")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button draft__list__action\"");
      builderContext.append(" data-toggle-onclick=\"true\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The label text is the localized DraftOptions.saved_drafts message, with the current draft
      // count as its single argument.
      builderContext.append("<span id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("draftMenuLabel", new Object[]{})));
      builderContext.append("\" class=\"draft__list__action\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DraftOptions.saved_drafts", builderContext, new Object[]{QueryOperations.getSize(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDrafts(CurrentUserResidence.getResident()))});
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The parent's "issue" becomes the child's "currentIssue", which the child compares with
      // each draft to pick the highlighted item that cannot be deleted.
      childTemplateParameters.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        // An existing child from an earlier render is reused, with only its parameters replaced,
        // rather than a new one being built.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        };
      } else {
        // Without a current component, the child is built standalone, with no controller, parent
        // or template name.
        childTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      };
      // The ref name "c" must match the name that initEventHandlers passes to getChild.
      childTemplateComponent.setRefName("c");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      };
      // The child writes its li items directly inside the ul opened above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This condition mirrors the one in renderTemplate, so the component tree holds child "c"
    // exactly when its markup is rendered.
    if (!QueryOperations.isEmpty(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDrafts(CurrentUserResidence.getResident()))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is registered under its template name so later renders and event lookups can
        // find it.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Unlike the standalone path in renderTemplate, this constructor gives the child the
        // default template name "DraftsMenuContent".
        childTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

}
