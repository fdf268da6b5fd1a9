/*
 * Renders a fixed HTML panel announcing text search options: a title, an introduction, three boxed
 * example queries each followed by a grey explanatory paragraph, and a footer link to the online
 * help. Every visible phrase is fetched from the Spring bean named localizer under a SearchByField
 * key and written straight into the shared TBuilderContext. The constructors only forward
 * controller, parent, name and parameters to TemplateComponent. renderTemplate reads none of them,
 * so only the localized texts can vary between renders. Markup is written strictly in document
 * order, and the indent level is raised and lowered in matched pairs so the nesting lines up.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SearchByField_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Default template name, used only by the two constructors that take neither a name nor a parent
   * or controller.
   */
  private final static String _templateName_91 = "SearchByField";

  /**
   * Child form: there is no action controller, so the component sits under templateParent with the
   * given name and parameters.
   */
  public SearchByField_HtmlTemplateComponent(TemplateComponent templateParent, String templateName, Map<String, Object> parameterMap) {
    super(null ,templateParent, templateName, parameterMap);
  }

  /**
   * Same as the child form but without a parameter map, so the three-argument super constructor is
   * used.
   */
  public SearchByField_HtmlTemplateComponent(TemplateComponent templateParent, String templateName) {
    super(null, templateParent, templateName);
  }

  /**
   * Top-level form driven by an action controller, so the parent is null.
   */
  public SearchByField_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> parameterMap) {
    super(controller, null, templateName, parameterMap);
  }

  /**
   * Most general form, with every argument forwarded unchanged to TemplateComponent.
   */
  public SearchByField_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent templateParent, String templateName, Map<String, Object> parameterMap) {
    super(controller, templateParent, templateName, parameterMap);
  }

  /**
   * Stand-alone form with neither controller nor parent, named by _templateName_91, giving the
   * name SearchByField together with the caller's parameters.
   */
  public SearchByField_HtmlTemplateComponent(Map<String, Object> parameterMap) {
    super(null, null, _templateName_91, parameterMap);
  }

  /**
   * Bare form used by SearchByField_HtmlTemplateFactory.create(): the name is SearchByField, and
   * there are no parameters, controller or parent.
   */
  public SearchByField_HtmlTemplateComponent() {
    super(null, null, _templateName_91);
  }

  /**
   * Writes the whole panel into _context_TBuilder_91 in one pass without consulting the parameter
   * map. Most output lines follow the same rhythm of appendIndent, the tag text and appendNewLine,
   * so each element lands on its own line at the current depth.
   */
  @Override
  protected void renderTemplate(Map<String, Object> _toplevelParametersMap, TBuilderContext _context_TBuilder_91) {
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("<div");
    _context_TBuilder_91.append(" class=\"new-feature\"");
    _context_TBuilder_91.append(">");
    _context_TBuilder_91.appendNewLine();
    // First of three increaseIndent calls. The three decreaseIndent calls near the end undo them
    // in reverse, so the depth returns to where it started and anything written after this
    // template is not shifted.
    _context_TBuilder_91.increaseIndent();
    _context_TBuilder_91.appendIndent();
    // The localizer writes the title into the same context, so the closing div must be appended
    // only after that call returns.
    _context_TBuilder_91.append("<div class=\"new-feature-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.New_text_search_options", _context_TBuilder_91, new Object[]{});
    _context_TBuilder_91.append("</div>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.Now_you_can_search_by_summary_description_attachments_or_comments_or_search_for_particular_text_within_{code}_tags_Text_search_supports_wildcards_and_symbols_For_example", _context_TBuilder_91, new Object[]{});
    _context_TBuilder_91.append("</p>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    // First example box. Its key names placeholders {0} through {5}, and exactly six closures
    // follow in that order, so the count and order must stay matched whenever the key or the array
    // is edited.
    _context_TBuilder_91.append("<div style=\"border-radius: 4px;margin: 0 3px;padding: 1px 0 5px 5px;border: 1px solid #4a88cf\">");
    // each closure renders one underlined part of the example query
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.example_1_{0}{1}{2}{3}{4}{5}", _context_TBuilder_91, new Object[]{
    new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        // Grey (#808080) underline. In this example the first, third and fifth parts are grey and
        // the second, fourth and sixth are black (#000).
        _context.append("<span style=\"border-bottom: 2px solid #808080\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.summary", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #000\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.scrum_board", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #808080\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.attachments", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #000\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.sketch", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #808080\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.comments", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #000\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.burndown", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    });
    // Closes the first box only after the localizer has finished writing all six parts into it.
    _context_TBuilder_91.append("</div>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    // Grey, indented caption explaining the box above it. Examples 2 and 3 repeat this
    // box-then-caption pair.
    _context_TBuilder_91.append("<p style=\"color: #777;margin-left: 5px\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.This_will_find_issues_with_the_words_scrum_and_board_in_the_summary_that_have_attachments_with_filename_starting_with_sketch_and_have_comments_containing_the_word_burndown", _context_TBuilder_91, new Object[]{});
    _context_TBuilder_91.append("</p>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    // Second example box, with five placeholders and five closures. Unlike the first box, it keeps
    // only a 3px bottom margin.
    _context_TBuilder_91.append("<div style=\"border-radius: 4px;margin-bottom: 3px;padding: 1px 0 5px 5px;border: 1px solid #4a88cf\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.example_2_{0}{1}{2}{3}{4}", _context_TBuilder_91, new Object[]{
    new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        // In examples 2 and 3 the first and fourth parts are grey and the rest are black.
        _context.append("<span style=\"border-bottom: 2px solid #808080\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.in_1", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        // The project code is appended as literal text rather than looked up by the localizer, so
        // it reads the same in every language.
        _context.append("<span style=\"border-bottom: 2px solid #000\">GR</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #000\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.unresolved_1", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #808080\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.description", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #000\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.{_groovy_lang_resolve_CollectClassMembersUtil_}", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    });
    _context_TBuilder_91.append("</div>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("<p style=\"color: #777;margin-left: 5px\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.In_project_GR_this_will_find_unresolved_issues_with_the_phrase_groovy_lang_resolve_CollectClassMembersUtil_in_description", _context_TBuilder_91, new Object[]{});
    _context_TBuilder_91.append("</p>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    // Third example box, with the same layout and five-part pattern as the second.
    _context_TBuilder_91.append("<div style=\"border-radius: 4px;margin-bottom: 3px;padding: 1px 0 5px 5px;border: 1px solid #4a88cf\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.example_3_{0}{1}{2}{3}{4}", _context_TBuilder_91, new Object[]{
    new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #808080\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.in_2", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        // Literal project code again, unlocalized, as in the second example.
        _context.append("<span style=\"border-bottom: 2px solid #000\">TC</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #000\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.unresolved_2", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #808080\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.code", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        _context.append("<span style=\"border-bottom: 2px solid #000\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.foo_bar", _context, new Object[]{});
        _context.append("</span>");
      }
    }
    });
    _context_TBuilder_91.append("</div>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("<p style=\"color: #777;margin-left: 5px\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.In_project_TC_this_will_find_unresolved_issues_with_foo_and_bar_within_the_{code}_tags_in_a_description_or_comment", _context_TBuilder_91, new Object[]{});
    _context_TBuilder_91.append("</p>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    // Footer holding the help link. The indent rises twice here, once for the div's contents and
    // once for the anchor's contents.
    _context_TBuilder_91.append("<div class=\"new-feature-more\">");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.increaseIndent();
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("<a");
    _context_TBuilder_91.append(" target=\"_blank\" href=\"");
    // The link target is YouTrackInit.helpBaseUrl followed by a fixed page path and anchor, passed
    // through HtmlStringUtil.html before it is placed inside the double-quoted href.
    _context_TBuilder_91.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Search+and+Command+Attributes#SearchandCommandAttributes-NewSearchAttributesinYouTrack3.3"));
    _context_TBuilder_91.append("\">");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.increaseIndent();
    _context_TBuilder_91.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchByField.Learn_more", _context_TBuilder_91, new Object[]{});
    // Arrow entity appended after the localized link text, on the same output line.
    _context_TBuilder_91.append(" &rarr;");
    _context_TBuilder_91.appendNewLine();
    // Drops the anchor-level indent. The next decrease drops the footer level.
    _context_TBuilder_91.decreaseIndent();
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("</a>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.decreaseIndent();
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("</div>");
    _context_TBuilder_91.appendNewLine();
    _context_TBuilder_91.appendIndent();
    // Appending an empty string before the newline emits an indented blank line ahead of the
    // closing tag.
    _context_TBuilder_91.append("");
    _context_TBuilder_91.appendNewLine();
    // Final decrease matching the increase after the outer opening div, so the indent ends where
    // it began.
    _context_TBuilder_91.decreaseIndent();
    _context_TBuilder_91.appendIndent();
    _context_TBuilder_91.append("</div>");
    _context_TBuilder_91.appendNewLine();
  }
}
