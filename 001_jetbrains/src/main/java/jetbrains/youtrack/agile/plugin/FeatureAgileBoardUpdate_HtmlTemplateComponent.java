/*
 * Renders a fixed HTML panel that announces agile board features into a text builder. The
 * constructors only pass the action controller, parent component, action id and parameters on to
 * TemplateComponent; the two without an id use FeatureAgileBoardUpdate. renderTemplate ignores the
 * template map and writes the same markup on each call. Each increaseIndent is paired with a
 * decreaseIndent, so closing tags line up with their opening tags.
 */
package jetbrains.youtrack.agile.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class FeatureAgileBoardUpdate_HtmlTemplateComponent extends TemplateComponent {
  public FeatureAgileBoardUpdate_HtmlTemplateComponent(TemplateComponent _parentComponent, String _actionId, Map<String, Object> _actionParameters) {
    // Nested use: this component has no action controller of its own, only the parent component.
    super(null, _parentComponent, _actionId, _actionParameters);
  }

  public FeatureAgileBoardUpdate_HtmlTemplateComponent(TemplateComponent _parentComponent, String _actionId) {
    super(null, _parentComponent, _actionId);
  }

  public FeatureAgileBoardUpdate_HtmlTemplateComponent(TemplateActionController _actionController, String _actionId, Map<String, Object> _actionParameters) {
    // Top-level use: the component is bound to a controller and has no parent component.
    super(_actionController, null, _actionId, _actionParameters);
  }

  public FeatureAgileBoardUpdate_HtmlTemplateComponent(TemplateActionController _actionController, TemplateComponent _parentComponent, String _actionId, Map<String, Object> _actionParameters) {
    super(_actionController, _parentComponent, _actionId, _actionParameters);
  }

  public FeatureAgileBoardUpdate_HtmlTemplateComponent(Map<String, Object> _actionParameters) {
    // Uses the default action id with the caller's parameters and no controller or parent; the
    // factory's no-argument create uses the next constructor, which also leaves out parameters.
    super(null, null, "FeatureAgileBoardUpdate", _actionParameters);
  }

  public FeatureAgileBoardUpdate_HtmlTemplateComponent() {
    super(null, null, "FeatureAgileBoardUpdate");
  }

  @Override
  protected void renderTemplate(Map<String, Object> _templateMap, TBuilderContext _builderContext) {
             _builderContext.appendIndent();
             // The inline style removes the border and padding and clears left floats, so the
             // panel starts below any floated content on its left.
             _builderContext.append("<div class=\"new-feature\" style=\"border: 0;clear: left;padding: 0\">");
             _builderContext.appendNewLine();
             // Raises the indent by one level for the outer div's children; the final closing tag
             // undoes it.
             _builderContext.increaseIndent();

                _builderContext.appendIndent();
                _builderContext.append("<div class=\"new-feature-title\">Agile Board Enhancements</div>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<div class=\"new-feature-col1\">");
                _builderContext.appendNewLine();
                // Adds a second indent level for the first column, so nesting is now two levels
                // deep.
                _builderContext.increaseIndent();

                _builderContext.appendIndent();
                // Each feature is a strong heading line followed by a paragraph line that
                // describes it.
                _builderContext.append("<strong>Expand/Collapse swimlanes</strong>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<p>Expand/collapse a swimlane on the Board to show/hide all its tasks.</p>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                // Appending an empty string still produces an indented blank line, which serves as
                // spacing between feature entries.
                _builderContext.append("");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<strong>Batch operations</strong>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<p>Select several tasks using <span class=\"mono-space\">Space</span> key and apply command to all of them to reassign, tag, move to another sprint.</p>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<strong>New shortcut</strong>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                // Text is appended as is, so HTML entities such as &nbsp;, &#39; and &quot; must
                // already be escaped in the literals.
                _builderContext.append("<p>On the Board, press <span class=\"mono-space\">Ctrl+C</span>&nbsp; twice to select and copy to clipboard ID of the current task.</p>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("");
                _builderContext.appendNewLine();

                // Drops back one level before closing the column, so the closing tag matches the
                // column's opening tag.
                _builderContext.decreaseIndent();
                _builderContext.appendIndent();
                _builderContext.append("</div>");
                _builderContext.appendNewLine();

                // The next two entries come after the column div but stay inside the outer
                // new-feature div.
                _builderContext.appendIndent();
                _builderContext.append("<strong>New Estimation field types</strong>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<p>We&#39;ve added two new field types: &quot;float&quot; and &quot;period&quot;. Now you can use them as Estimation, along with the previously available &quot;integer&quot; field. All three types are mutually convertible.</p>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<strong>Several issue types for swimlane</strong>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("<p>Define a swimlane by multiple field values. For example, let both features and tasks form swimlanes on the Board.</p>");
                _builderContext.appendNewLine();
                
                _builderContext.appendIndent();
                _builderContext.append("");
                _builderContext.appendNewLine();
                

             // Returns to the starting indent level, so the builder's indent is the same as before
             // rendering began.
             _builderContext.decreaseIndent();
             _builderContext.appendIndent();
             _builderContext.append("</div>");
             _builderContext.appendNewLine();
  }
}
