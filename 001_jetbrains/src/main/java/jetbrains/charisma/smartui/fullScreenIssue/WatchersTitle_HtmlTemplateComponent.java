/*
 * Renders the watchers heading of a full-screen issue as one HTML div. The div holds a localized
 * label wrapped around an empty counter span. When the allowRegularUiUpdate parameter is true, it
 * also gets a dropdown toggle class, a caret icon and, for users allowed to update watches, an
 * add-watcher action. onEnter must run before renderTemplate, because every later read casts that
 * parameter to a primitive boolean, and onEnter supplies false when the caller left it out.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatchersTitle_HtmlTemplateComponent extends TemplateComponent {
  public WatchersTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public WatchersTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public WatchersTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object>
  templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public WatchersTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public WatchersTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchersTitle", templateParameters);
  }
  public WatchersTitle_HtmlTemplateComponent() {
    super(null, null, "WatchersTitle");
  }
  /**
   * Defaults allowRegularUiUpdate to false so the primitive boolean casts in renderTemplate never
   * unbox a missing value; a caller-supplied value, true or false, is kept as it is.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an explicit "id" parameter when one is given, otherwise from the
    // component's labeled input name for "watchersTitle"; the same id is registered as the refresh
    // target so partial updates can replace this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersTitle"));
    setRefreshElementId(id);
    // When tryRenderHidden reports the component was handled as hidden, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div"); {//write tag
      //attributes:begin
      builderContext.append(" cn=\"");
      builderContext.append(//attribute value
        builderContext.getCurrentTemplateComponent().getRefPath("watchersTitle"));
      builderContext.append("\"");
      // Copies the template parameters onto the div as attributes, between the cn and id
      // attributes.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId resolves the same id source as above, and the result is HTML-escaped before it
      // goes into the attribute.
      builderContext.append(HtmlStringUtil.html(//attribute value
        builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchersTitle"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Example: with allowRegularUiUpdate true the div gets class
      // "fsi__sidebar-dropdown__list-toggler"; with false it gets an empty class attribute,
      // class="".
      builderContext.append(//attribute value
        (((boolean)(boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) ?
        "fsi__sidebar-dropdown__list-toggler" :
        ""
      ));
      builderContext.append("\"");
      //attributes:end
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The caret icon is emitted only in the toggling mode, so the plain heading has no expand
      // arrow.
      if (((boolean)(boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-right fsi__sidebar-dropdown__list-toggler__icon\"></span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<span"); {//write tag
        //attributes:begin
        if (((boolean)(boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
          builderContext.append(" class=\"yt-action\"");
        }
        //attributes:end
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueTabs.{number}_Watchers", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.append("<span"); {//write tag
              //attributes:begin
              if (((boolean)(boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
                builderContext.append(" class=\"ring-tabs__btn__counter\"");
              }
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(//attribute value
                builderContext.checkId("watchersCount")));
              builderContext.append("\"");
              //attributes:end
              builderContext.append(">");
              // The counter holds only a non-breaking space; no watcher count is computed in this
              // component.
              builderContext.append("&nbsp;");
            } builderContext.append("</span>");//write end tag
          }
        });
      } builderContext.append("</span>");//write end tag
      builderContext.appendNewLine();
      // The add-watcher action needs both conditions: the toggling mode and then the
      // UPDATE_WATCHES permission on the issue; if either fails nothing is emitted.
      if (!((boolean)(boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        //pass thru
      } else {
        // Wraps the "issue" entity in its Issue persistent class and asks whether the current user
        // may perform UPDATE_WATCHES on that same entity.
        if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE_WATCHES, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
          //pass thru
        } else {
          builderContext.appendIndent();
          builderContext.append("<span"); {//write tag
            //attributes:begin
            builderContext.append(" cn=\"");
            builderContext.append(//attribute value
              builderContext.getCurrentTemplateComponent().getRefPath("addWatcher"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // p0 carries the predefined watcher field turned into a string by the
            // typeConvertManager bean, HTML-escaped.
            builderContext.append(HtmlStringUtil.html(//attribute value
              ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PredefinedField.getWatcher())));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(//attribute value
              builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addWatcher"), PredefinedField.getWatcher())));
            builderContext.append("\"");
            builderContext.append(" class=\"attach-wrapper__action\"");
            //attributes:end
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span class=\"ring-font-icon ring-font-icon_add attach-wrapper__action_icon\"></span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
          } builderContext.append("</span>");//write end tag
          builderContext.appendNewLine();
        }
      }
    } builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");//write end tag
    builderContext.appendNewLine();
  }
}
