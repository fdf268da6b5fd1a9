/*
 * Renders the toolbar shown above an issue's links as an HTML fragment written into a
 * TBuilderContext. The fragment has a link to the Issues list, filtered by a query built from the
 * links of the "issue" template parameter, and one anchor per detail level. The anchor for the
 * detail level of the "searchRequest" parameter is marked active. After the markup, a JavaScript
 * content block hands three detail-level link lookups to the client application.
 * getTemplateComponent either reuses a child component already held by the context or creates a
 * new one, then sets its parameters before rendering.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueLinksTopToolbar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent component they receive;
   * the one not given is passed to the base class as null.
   */
  public IssueLinksTopToolbar_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level instance with no controller or parent; the template name is fixed to
   * "IssueLinksTopToolbar".
   */
  public IssueLinksTopToolbar_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueLinksTopToolbar", templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent() {
    super(null, null, "IssueLinksTopToolbar");
  }

  @Override
  public void createExecutor() {
    // Replaces the base class executor with an InheritTransactionExecutor.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the full labeled input name of "topToolbar", and it is registered
    // as the refresh element id before anything is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the rendering, nothing else is emitted,
    // including the JavaScript block.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of the topToolbar widget, so the same label is used
    // here as for the id.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped because it is placed inside a quoted attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here is matched by a decreaseIndent below, so the indentation follows
    // the nesting of the div tags.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"toolbarLink\"");
    builderContext.append(" href=\"");
    // The issue entity's links are turned into a search string by QueryBuilder, passed as the q
    // query parameter of the Issues template URI, and the whole URL is HTML-escaped for the href.
    // The "issue" parameter is cast to Entity, so any other type fails here with a
    // ClassCastException.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", (new QueryBuilder()).appendLinks((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).toQuery(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">Show in Issues list</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d viewOption\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // One anchor is written per detail level, in the order getSorted returns them.
    for (Entity dl : DetailLevelImpl.getSorted())  {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the level's string form produced by the typeConvertManager bean, HTML-escaped.
      builderContext.append(HtmlStringUtil.html((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(dl))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Unlike the toolbar id, checkId also receives the detail level entity along with the
      // labeled name.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelLink"), dl)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title shown on hover is the level's "title" property, with null as the fallback.
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(dl, "title", String.class, null))));
      builderContext.append("\"");
      // The class value is built as "view", the level's styleClass, a space, then "active" for the
      // current level; a level with styleClass "summary" that matches the request yields
      // class="view summary active".
      builderContext.append(" class=\"view ");
      builderContext.append(((String)PrimitiveAssociationSemantics.get(dl, "styleClass", String.class, null)));
      builderContext.append(" ");
      // The "searchRequest" entity is wrapped as its SearchRequestImpl persistent class, and its
      // detail level is compared with dl. This lookup runs again on every iteration of the loop.
      if (EntityOperations.equals((((SearchRequestImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "SearchRequest")).getDetailLevel((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))), dl)) {
        builderContext.append("active");
      }
      builderContext.append("\"");
      // The href does nothing when clicked, so any click behaviour has to come from the script
      // registered below.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span>&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything appended until endContentBlock goes into the named "__JAVASCRIPT_CONTENT__" block
    // instead of the markup, so the two calls must stay paired.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Emits one call to setDetailLevelLinks with an array of three cr.findGlobal lookups. Each
    // lookup uses the detailLevelLink widget id and one level string, in the order SUMMARY,
    // PROPERTIES, DESCRIPTION. Both values go through stringLiteral because they sit inside
    // JavaScript string literals. Only these three levels are passed, whatever getSorted returned.
    builderContext.append("charisma.smartui.App.APP.setDetailLevelLinks([cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("detailLevelLink").getWidgetId()));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.SUMMARY))));
    builderContext.append("\"]), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("detailLevelLink").getWidgetId()));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.PROPERTIES))));
    builderContext.append("\"]), cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("detailLevelLink").getWidgetId()));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral((((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(DetailLevelImpl.DESCRIPTION))));
    builderContext.append("\"])]);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * The template has no input bindings, so there is nothing to populate.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * With a current component in the context, an old child stored under templateName is reused, or
   * a new child is made under that name. With no current component, a root instance is created and
   * templateName is ignored. Either way, templateParameters replaces whatever parameters a reused
   * component held.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
