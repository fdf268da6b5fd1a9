package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingAux;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Renders a "get changes from TeamCity now" link with a hidden ticker span and a hidden loader
 * image. Expects the template parameter "issue" to be an Entity with a "project" link; both event
 * handlers and sync() read it.
 */
public class ForcedUpdater_HtmlTemplateComponent extends TemplateComponent {

  public ForcedUpdater_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ForcedUpdater_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent) null, templateName, templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ForcedUpdater", templateParameters);
  }

  public ForcedUpdater_HtmlTemplateComponent() {
    super(null, (TemplateComponent) null, "ForcedUpdater");
  }

  protected void initEventHandlers() {
    // On click, the ticker is started and the loader image is shown before sync() runs.
    // processAsync returns without waiting, so the ticker, not this handler, finds out when the
    // work ends.
    addEventHandler(new TemplateEventHandler(getWidget("syncNow").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The ticker fires a "tick" event every 3 seconds until it is stopped.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("syncNowTicker", new Object[0])), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("syncNowTicker", new Object[0])).getWidgetId(), Period.seconds(3)));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "syncNowIndicator"))));
            builderContext.append("\", [])).show();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ForcedUpdater_HtmlTemplateComponent.this)));
        sync();
      }
    }));
    // Each tick polls the build configuration mappings of the project. It stops the ticker
    // and hides the loader only when none of them is running. While any mapping still runs,
    // nothing is sent and ticking goes on. A project with no mappings stops on the first tick.
    addEventHandler(new TemplateEventHandler(getWidget("syncNowTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // isRunning is evaluated for every mapping on every tick, so the cost of a tick grows with
        // the number of mappings in the project.
        if (QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project")))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).isRunning(it);
          }
        }))) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("syncNowTicker", new Object[0])), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("syncNowTicker", new Object[0])).getWidgetId()));
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "syncNowIndicator"))));
              builderContext.append("\", [])).hide();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, ForcedUpdater_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  /**
   * The outer span's id is used as the refresh element id. When tryRenderHidden handles the
   * render, none of the inner markup is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowSpan")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNowSpan"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowSpan")})));
    builderContext.append("\"");
    builderContext.append(" class=\"tc-updater\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNowTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowTicker")})));
    builderContext.append("\"");
    // The ticker span carries no content. It only gives the tick events a widget to belong to.
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNowIndicator"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNowIndicator")})));
    builderContext.append("\"");
    builderContext.append(" class=\"floatLeft\"");
    // The loader starts hidden. Only the click handler shows it, and only the tick handler hides
    // it again.
    builderContext.append(" style=\"display: none\"");
    builderContext.append("/><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncNow"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncNow")})));
    builderContext.append("\"");
    // javascript:void(0) keeps the link from navigating, so the click is handled only by the
    // "syncNow" event handler.
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ForcedUpdater.Get_changes_from_TeamCity_now", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Queues processing for the server of each mapping in the project. processAsync is
   * called once per mapping, not once per server, so two mappings on one server queue that server
   * twice. With no mappings, nothing is queued.
   */
  private void sync() {
    Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project")))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "server"), "TeamcityServer")).processAsync(AssociationSemantics.getToOne(it, "server"));
      }
    });
  }
}
