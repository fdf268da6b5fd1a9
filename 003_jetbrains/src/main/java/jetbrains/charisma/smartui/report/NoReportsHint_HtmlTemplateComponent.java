/*
 * Renders a fixed help fragment for when there are no reports. The output is one HTML table row.
 * Its left cell explains, as a three-step list, how to build a matrix report from a search, and
 * its right cell shows a demo image. The constructors only forward to TemplateComponent, passing
 * null for a controller or parent that is not given, and the template name defaults to
 * NoReportsHint. getTemplateComponent is how an enclosing template gets this component, and
 * nothing is bound back from requests, so doPopulateBindings stays empty.
 */
package jetbrains.charisma.smartui.report;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NoReportsHint_HtmlTemplateComponent extends TemplateComponent {

  public NoReportsHint_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NoReportsHint_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NoReportsHint_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NoReportsHint_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NoReportsHint_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NoReportsHint", templateParameters);
  }

  public NoReportsHint_HtmlTemplateComponent() {
    super(null, null, "NoReportsHint");
  }

  /**
   * Puts an InheritTransactionExecutor into the inherited executor field; the other two template
   * components in this package do the same.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> context, TBuilderContext tBuilder) {
    // Each opening tag is followed by increaseIndent and each closing tag is preceded by
    // decreaseIndent. These calls must stay paired, or every later line of the page is indented
    // wrongly. The fragment starts at tr, so it is only valid markup inside a table that the
    // caller supplies.
    tBuilder.appendIndent();
    tBuilder.append("<tr>");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("<td>");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("<h2>Creating new reports</h2>");
    tBuilder.appendNewLine();
    tBuilder.appendIndent();
    tBuilder.append("To create a new report (a matrix with two filter axes showing the number of issues covered by a pair of filters)");
    tBuilder.appendNewLine();
    tBuilder.appendIndent();
    tBuilder.append("<ul>");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("<li>");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("<a");
    tBuilder.append(" class=\"reference\"");
    tBuilder.append(" target=\"_blank\" href=\"");
    // The help page name is appended to YouTrackInit.helpBaseUrl and the whole URL is
    // HTML-escaped, so characters such as & cannot break out of the href attribute.
    tBuilder.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Contextual+Help.+Search+for+Issues"));
    tBuilder.append("\">Search</a> for issues (for example, <a");
    tBuilder.append(" cn=\"");
    // The link carries its ref path in cn. Its id comes from checkId applied to the full labeled
    // input name of searchExample1, and is HTML-escaped like every attribute value built here.
    tBuilder.append(tBuilder.getCurrentTemplateComponent().getRefPath("searchExample1"));
    tBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tBuilder);
    tBuilder.append(" id=\"");
    tBuilder.append(HtmlStringUtil.html(tBuilder.checkId("id", tBuilder.getCurrentTemplateComponent().getFullLabeledInputName("searchExample1"))));
    tBuilder.append("\"");
    tBuilder.append(" href=\"");
    // Links to the Issues template with one query parameter, q set to #unresolved. The value is
    // converted by the typeConvertManager bean, which is looked up from ServiceLocator on every
    // render.
    tBuilder.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", "#unresolved", (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    tBuilder.append("\">unresolved</a>).");
    tBuilder.appendNewLine();
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</li>");
    tBuilder.appendNewLine();
    tBuilder.appendIndent();
    // &#39; is the HTML entity for an apostrophe, so the button name shows in single quotes.
    tBuilder.append("<li>Click &#39;Create matrix report&#39; under the search box.</li>");
    tBuilder.appendNewLine();
    tBuilder.appendIndent();
    tBuilder.append("<li>Select two axes, and you will be redirected to this page with ready report for your search.</li>");
    tBuilder.appendNewLine();
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</ul>");
    tBuilder.appendNewLine();
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</td>");
    tBuilder.appendNewLine();
    tBuilder.appendIndent();
    tBuilder.append("<td>");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    // The demo cell gets its own cn ref path and checked id under the name demo1, in the same way
    // as the search link above.
    tBuilder.append("<div");
    tBuilder.append(" cn=\"");
    tBuilder.append(tBuilder.getCurrentTemplateComponent().getRefPath("demo1"));
    tBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tBuilder);
    tBuilder.append(" id=\"");
    tBuilder.append(HtmlStringUtil.html(tBuilder.checkId("id", tBuilder.getCurrentTemplateComponent().getFullLabeledInputName("demo1"))));
    tBuilder.append("\"");
    tBuilder.append(" class=\"demo\"");
    tBuilder.append(">");
    tBuilder.appendNewLine();
    tBuilder.increaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("<img src=\"");
    // The image source is a classpath resource URL, HTML-escaped before it goes into src.
    tBuilder.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-reports-demo.png", true)));
    tBuilder.append("\" alt=\"Report creation\" title=\"Report creation\"/>");
    tBuilder.appendNewLine();
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</div>");
    tBuilder.appendNewLine();
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</td>");
    tBuilder.appendNewLine();
    tBuilder.decreaseIndent();
    tBuilder.appendIndent();
    tBuilder.append("</tr>");
    tBuilder.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> context, PopulateParameters params) {
  }

  /**
   * If tBuilder has a current component, a child left under templateName from an earlier build is
   * returned as it is, or else a new child of that parent is made. With no current component, a
   * parentless component named NoReportsHint is made. In every case the given parameters are set
   * on the result.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext tBuilder, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent nearParent = tBuilder.getCurrentTemplateComponent();
    TemplateComponent result;
    if (nearParent != null) {
      result = tBuilder.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new NoReportsHint_HtmlTemplateComponent(nearParent, templateName);
      }
    } else {
      result = new NoReportsHint_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);

    return result;
  }
}
