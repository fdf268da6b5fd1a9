/*
 * Renders an HTML block explaining why a user entity cannot be removed, built from a
 * CantRemoveEntityException. The exception must be supplied through append$Exception or
 * set$Exception before renderTemplate runs, because rendering reads it without a null check.
 * renderTemplate writes an outer div holding the entity presentation as a heading and then the
 * causes. It then writes a footer whose localized note embeds a help link written by a callback.
 * Each id, text and URL is passed through HtmlStringUtil.html before output.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Collection;
import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CantRemoveUserMessage_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Source of the heading and cause lists; stays null until append$Exception or set$Exception
   * assigns it.
   */
  private CantRemoveEntityException exception;

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no name use the template name CantRemoveUserMessage, and any
   * missing controller or parent is passed to TemplateComponent as null.
   */
  public CantRemoveUserMessage_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CantRemoveUserMessage", templateParameters);
  }

  public CantRemoveUserMessage_HtmlTemplateComponent() {
    super(null, null, "CantRemoveUserMessage");
  }

  /**
   * Returns this so the setter can be chained directly after construction.
   */
  public CantRemoveUserMessage_HtmlTemplateComponent append$Exception(CantRemoveEntityException exception) {
    this.exception = exception;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // The "id" parameter is read with the full labeled input name of "message" as the second
      // argument, and the result also becomes the refresh element id.
      final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("message"));
      setRefreshElementId(id);
      // When tryRenderHidden reports true, nothing further is written for this component.
      if (tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("message"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("message"))));
      builderContext.append("\"");
      builderContext.append(" class=\"entity-exception\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // Each increaseIndent here is matched by a decreaseIndent before its closing tag, so nested
      // tags line up.
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<h4");
        builderContext.append(" class=\"title\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(exception.getEntityPresentation()));
        builderContext.append("</h4>");
        builderContext.appendNewLine();
        // Exactly one cause gives a flat div, and any other count gives an ordered list, so zero
        // causes produce an empty ol. For example, [[a, b]] renders a and b on separate lines,
        // while [[a], [b, c]] renders two li items.
        if (exception.getCauses().size() == 1) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"single-cause\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // Only the single cause is iterated, and each of its strings goes on its own indented
            // line.
            for (String reason : exception.getCauses().iterator().next()) {
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html(reason));
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<ol");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // Each cause becomes one li, and its reason strings are listed inside it in iteration
            // order.
            for (Collection<String> cause : exception.getCauses()) {
              builderContext.appendIndent();
              builderContext.append("<li");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                for (String reason : cause) {
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html(reason));
                  builderContext.appendNewLine();
                }
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</ol>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("footer"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The footer gets its own id from the labeled input name "footer", apart from the outer
        // message id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("footer"))));
        builderContext.append("\"");
        builderContext.append(" class=\"note-in-error\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CantRemoveUserMessage.If_you_want_to_delete_this_user_account_anyway_you_can_merge_it_with_another_account_Please_refer_to_the_{documentation}_for_more_details_about_merging_users", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {


          // This callback is handed to the localizer along with the footer message key. It writes
          // the help anchor, whose visible text is the localized documentation key.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("help"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("help"))));
            builderContext.append("\"");
            builderContext.append(" target=\"_blank\" href=\"");
            // The link target is YouTrackInit.helpBaseUrl with the page name appended directly,
            // with no separator added.
            builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Merging+User+Accounts"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CantRemoveUserMessage.documentation", builderContext);
            builderContext.append("</a>");
          }
        });
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Undoes the indent added after the outer div opened, so the closing tag aligns with its
      // opening tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Static read access that returns null for a null instance instead of throwing.
   */
  public static CantRemoveEntityException get$Exception(CantRemoveUserMessage_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.exception;
    }
    return null;
  }

  /**
   * Assigns the value and returns it, or returns null and assigns nothing when the instance is
   * null.
   */
  public static CantRemoveEntityException set$Exception(CantRemoveUserMessage_HtmlTemplateComponent instance, CantRemoveEntityException value) {
    if (instance != null) {
      instance.exception = value;
      return value;
    }
    return null;
  }
}
