/*
 * Renders a fixed HTML announcement block of several new-feature items into a TBuilderContext.
 * Each text item is fetched by key from the localizer bean and written straight into the same
 * builder. The companion factory creates it either standalone under the name "Feature41" or as a
 * child of a parent template. Nesting is tracked by the builder's indent level: each
 * increaseIndent is matched by a decreaseIndent before that element's closing tag, so the level
 * returns to its starting value once rendering ends. renderTemplate never reads rootMap.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class Feature41_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: passes a null action controller to the base class, so the parent is the only link;
   * the factory's three-argument create calls this constructor.
   */
  public Feature41_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Feature41_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form with an action controller and no parent, which goes to the base class as null.
   */
  public Feature41_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Feature41_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form that fixes the template name to "Feature41" and passes null for both
   * controller and parent.
   */
  public Feature41_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Feature41", templateParameters);
  }

  public Feature41_HtmlTemplateComponent() {
    super(null, null, "Feature41");
  }

  /**
   * Emits the outer new-feature div, a title div, a first column with two headed paragraphs, two
   * more headed paragraphs after that column, and a closing link block. Each
   * localizedMsgForTemplateContent call writes its message into builderContext at the current
   * position, so the literal tags appended before and after it wrap the translated text on the
   * same line.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"new-feature\" style=\"border: 0;clear: left;padding: 0\">");
      builderContext.appendNewLine();
      // Raised once here and lowered only after the link block, so every inner line indents one
      // level deeper than the outer div.
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // No newline is appended between the opening tag, the message and the closing tag, so the
        // title lands on one line.
        builderContext.append("<div class=\"new-feature-title\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.GitHub_integration_update_and_other_goodies", builderContext, new Object[0]);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"new-feature-col1\">");
        builderContext.appendNewLine();
        // The two column items indent one step further; the matching decrease follows right after
        // the column's content.
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<strong>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.In-place_configuration", builderContext, new Object[0]);
          builderContext.append("</strong>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<p>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.Configure_GitHub_integration_for_your_project_directly_in_YouTrack_in_the_GitHub_tab_of_your_project_s_administration_page", builderContext, new Object[0]);
          builderContext.append("</p>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // An indent, then an empty string, then a newline leaves a line holding only
          // indentation, which separates one headed item from the next; the same pattern recurs
          // before later items.
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<strong>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.GitHub_commit_hash", builderContext, new Object[0]);
          builderContext.append("</strong>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<p>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.Insert_commit_hash_in_issue_s_description_comment_or_in_a_field_and_YouTrack_will_automatically_convert_it_into_the_direct_link_to_the_commit_on_GitHub", builderContext, new Object[0]);
          builderContext.append("</p>");
          builderContext.appendNewLine();
        }
        // Column closed: the indent drops back to the title's level before the closing div, so the
        // tag lines up with its opening.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // This item and the next sit outside the column div, directly in the outer block.
        builderContext.append("<strong>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.Disk_space_warnings", builderContext, new Object[0]);
        builderContext.append("</strong>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.Now_YouTrack_will_warn_you_if_the_disk_space_of_your_server_is_running_low_helping_you_to_eliminate_server_s_outage", builderContext, new Object[0]);
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<strong>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.Silent_Command_shortcut", builderContext, new Object[0]);
        builderContext.append("</strong>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The message for this key receives one argument: a closure taking a builder, which writes
        // a mono-space span holding the localized shortcut text. The closure's own builderContext
        // parameter shadows the outer one, so the span goes into whichever builder the closure is
        // handed.
        builderContext.append("<p>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.We_added_the_{0}{1}_shortcut_to_use_in_Command_window_to_apply_the_command_without_notifying_users", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {public void invoke(TBuilderContext builderContext) {{
          builderContext.append("<span class=\"mono-space\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.Ctrl_Shift_Enter", builderContext, new Object[0]);
          builderContext.append("</span>");
        }
      }
      }});
      // The paragraph closes only after the whole message, including the inserted span, has been
      // written.
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"new-feature-more\">");
      builderContext.appendNewLine();
      // One extra level for the link inside the more block, undone right after it.
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a href=\"http://www.product.example/whatsnew/\" target=\"_blank\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Feature41.Learn_more", builderContext, new Object[0]);
        // The arrow entity follows the localized link text inside the anchor.
        builderContext.append("&rarr;</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
    // Matches the increase made after the outer div opened, so the closing div returns to the
    // starting indent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  }
}
