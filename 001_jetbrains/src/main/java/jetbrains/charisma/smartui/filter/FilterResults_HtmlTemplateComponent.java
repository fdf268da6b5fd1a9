/*
 * Renders a filter's result summary as a div. The div holds either a localized message with the
 * match count and a link to the Issues page for a project key and query, or a localized notice
 * that no filter is selected. The project key, count and query are set through the fluent append$
 * methods or the static accessors before rendering. renderTemplate registers the div's id as the
 * component's refresh element and stops early when tryRenderHidden returns true.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FilterResults_HtmlTemplateComponent extends TemplateComponent {

  private String projectKey;
  private int count;
  private String query;

  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both constructors without a template name use FilterResults as the name and pass no controller
   * or parent.
   */
  public FilterResults_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FilterResults", templateParameters);
  }

  public FilterResults_HtmlTemplateComponent() {
    super(null, null, "FilterResults");
  }

  public FilterResults_HtmlTemplateComponent append$ProjectKey(String projectKey) {
    this.projectKey = projectKey;
    return this;
  }

  public FilterResults_HtmlTemplateComponent append$Count(int count) {
    this.count = count;
    return this;
  }

  public FilterResults_HtmlTemplateComponent append$Query(String query) {
    this.query = query;
    return this;
  }

  protected void renderTemplate(Map<String, Object> __rootMap__, TBuilderContext _builder) {
    // The element id is resolved through ParameterUtil from the id parameter, given the
    // component's full labeled input name for result.
    String id = ParameterUtil.getParameterString("id", new Object[]{_builder.getCurrentTemplateComponent().getFullLabeledInputName("result")});
    // Registered before any output, so it applies whether the hidden path or the full markup is
    // rendered.
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, no markup is emitted here.
    if (tryRenderHidden(__rootMap__, _builder, id)) {
      return;
    }
    _builder.appendIndent();
    _builder.append("<div");
    _builder.append(" cn=\"");
    _builder.append(_builder.getCurrentTemplateComponent().getRefPath("result"));
    _builder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_builder);
    _builder.append(" id=\"");
    _builder.append(HtmlStringUtil.html(_builder.checkId("id", new Object[]{_builder.getCurrentTemplateComponent().getFullLabeledInputName("result")})));
    _builder.append("\"");
    _builder.append(">");
    _builder.appendNewLine();
    _builder.increaseIndent();
    // A negative count selects the no-filter message; zero or more shows the count with a link.
    if (count >= 0) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FilterResults.{Show}_{count}_matching_issues", _builder, new Object[]{
        new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builder) {
            // This closure fills the message's link argument, and the count is passed as the next
            // argument.
            builder.append("<a");
            builder.append(" href=\"");
            // The link targets the Issues template, with folderId set to the project key and q to
            // the query, each converted through the typeConvertManager bean; the whole URI is
            // HTML-escaped.
            builder.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{
              new QueryParameter("folderId", FilterResults_HtmlTemplateComponent.this.projectKey, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))),
              new QueryParameter("q", FilterResults_HtmlTemplateComponent.this.query, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))
            })));
            builder.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FilterResults.Show", builder, new Object[]{});
            builder.append("</a>");
          }
        }, count});
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FilterResults.No_filter_selected", _builder, new Object[]{});
    }
    _builder.decreaseIndent();
    _builder.appendIndent();
    _builder.append("</div>");
    _builder.appendNewLine();
  }

  public static String get$ProjectKey(FilterResults_HtmlTemplateComponent instance) {
    // The static accessors tolerate a null instance: getters then return null, and setters return
    // null without storing anything.
    if (instance != null) {
      return instance.projectKey;
    }
    return null;
  }

  public static String set$ProjectKey(FilterResults_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.projectKey = value;
      return value;
    }
    return null;
  }

  /**
   * For a null instance, the count accessors return 0, and the setter stores nothing; otherwise
   * the setter returns the value it stored.
   */
  public static int get$Count(FilterResults_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.count;
    }
    return 0;
  }

  public static int set$Count(FilterResults_HtmlTemplateComponent instance, int value) {
    if (instance != null) {
      instance.count = value;
      return value;
    }
    return 0;
  }

  public static String get$Query(FilterResults_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.query;
    }
    return null;
  }

  public static String set$Query(FilterResults_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.query = value;
      return value;
    }
    return null;
  }
}
