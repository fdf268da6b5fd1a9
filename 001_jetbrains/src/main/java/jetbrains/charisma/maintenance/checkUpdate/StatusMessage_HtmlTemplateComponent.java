/*
 * Renders the update-check status block as HTML from the UpdateCheckResult in the "result"
 * template parameter and from the UpdateChecker bean's running state. renderTemplate writes one
 * div, and its id is also registered as the refresh element id. Inside it, an available update
 * gets a paragraph with the message, an optional download link and an optional advice note that
 * compares the license's free-update end with the release date. Any other result is written as
 * plain text. A progress icon and note follow while the checker's job is registered, so rendering
 * again after the check ends leaves them out.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StatusMessage_HtmlTemplateComponent extends TemplateComponent {
  public StatusMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StatusMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StatusMessage_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StatusMessage_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both constructors that take no template name use "StatusMessage" and have neither a controller
   * nor a parent component.
   */
  public StatusMessage_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatusMessage", templateParameters);
  }

  public StatusMessage_HtmlTemplateComponent() {
    super(null, null, "StatusMessage");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter and falls back to the full labeled input name for
    // "status"; the id attribute written below is worked out again through checkId with the same
    // fallback.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this component, none of the normal markup is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append(("<div"));
    builderContext.append((" cn=\""));
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("status"));
    builderContext.append(("\""));
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append((" id=\""));
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("status"))));
    builderContext.append(("\""));
    builderContext.append((" class=\"admin-setting-update\""));
    builderContext.append((">"));
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "result" parameter must hold an UpdateCheckResult: a missing entry throws
    // NullPointerException here and a value of another type throws ClassCastException. Only
    // results whose updateAvailable flag is set get the paragraph form, and among the shown
    // factories only available sets that flag.
    if ((((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getUpdateAvailable())) {
      builderContext.appendIndent();
      builderContext.append(("<p"));
      builderContext.append((" class=\"infoNote\""));
      builderContext.append((">"));
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getMessage()));
      builderContext.appendNewLine();
      // The anchor is written only for a non-null, non-empty download URL, so an empty URL from
      // the server produces no link.
      if (isNotEmpty_1fb56f_a0a0d0f0a0a0a5a1a0(((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDownloadUrl())) {
        builderContext.appendIndent();
        builderContext.append(("<a"));
        builderContext.append((" href=\""));
        builderContext.append(HtmlStringUtil.html(((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDownloadUrl()));
        builderContext.append(("\">"));
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusMessage.Download", builderContext);
        builderContext.append(("</a>"));
        builderContext.appendNewLine();
      }
      // The advice appears only when the release date was parsed and the license's free-update end
      // falls strictly before it, compared at millisOfSecond granularity. The date stays null when
      // the date string is empty or can't be parsed. For example, a free-update end of
      // Long.MAX_VALUE, which UpdateChecker treats as undefined, is never before a real release
      // date, so no advice is shown.
      if (DateTimeOperations.compare(((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDate(), CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(CharismaLicenseChecker.getLicenseFreeUpdateEnd(), CompareType.LT, ((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDate(), DateTimeFieldType.millisOfSecond())) {
        builderContext.appendIndent();
        builderContext.append(("<div"));
        builderContext.append((" class=\"info-advice\""));
        // Placeholder {0} gets the free-update end and {1} gets the release date. Both are
        // converted to the current user's time zone and printed with the "humanDate" formatter;
        // the first uses the localizer's locale and the second passes a null locale.
        builderContext.append((">"));
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusMessage.Your_license_allows_free_updates_till_{0}_and_new_build_was_released_at_{1}", builderContext, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(CharismaLicenseChecker.getLicenseFreeUpdateEnd(), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getDate(), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
        builderContext.append(("</div>"));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append(("</p>"));
      builderContext.appendNewLine();
    } else {
      // Every other result, including the shared not-available, nothing-found and failure results,
      // is written as bare text with no indent and no line break.
      builderContext.append(HtmlStringUtil.html(((UpdateCheckResult)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("result")).getMessage()));
    }
    // The progress note depends on live checker state and not on the result, so it can appear
    // after either branch above.
    if (((UpdateChecker)ServiceLocator.getBean("updateChecker")).isChecking()) {
      builderContext.appendIndent();
      builderContext.append(("<span"));
      builderContext.append((" class=\"progress-icon\""));
      builderContext.append(("></span>"));
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusMessage.Checking_for_update", builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append(("</div>"));
    builderContext.appendNewLine();
  }

  /**
   * Returns false for null and for the empty string; a string of only whitespace counts as
   * non-empty.
   */
  public static boolean isNotEmpty_1fb56f_a0a0d0f0a0a0a5a1a0(String str) {
    return str != null && str.length() > 0;
  }
}
