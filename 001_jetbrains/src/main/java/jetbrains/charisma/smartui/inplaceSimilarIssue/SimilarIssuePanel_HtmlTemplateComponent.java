/*
 * Renders a collapsible panel of issues similar to a sample issue, and keeps it in step with a
 * per-user profile flag, hideSimilarIssues. Before each render, the flag is copied into hide and
 * init runs; when the panel is expanded, init may start a search through a
 * SimilarIssuesCalculator. The expanded markup holds a hidden ticker span and a child list
 * component registered as "ip". When a search finishes, the results go to that child, and queued
 * JavaScript stops the ticker and hides the child's waiting indicator. Clicking the toggler flips
 * the profile flag and refreshes the panel, so the next render is collapsed or expanded.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SimilarIssuePanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Created lazily by init, only while the panel is expanded, and then reused for later searches.
   * requestSearch calls it without a null check, so init must have run with hide false first.
   */
  private SimilarIssuesCalculator calculator;
  /**
   * Copy of the profile's hideSimilarIssues flag, refreshed before every render. It decides the
   * caret icon, whether the ticker and child list exist, and whether init and requestSearch do
   * anything.
   */
  private boolean hide;

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> parameters) {
    super(null, parent, refName, parameters);
  }

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> parameters) {
    super(controller, null, refName, parameters);
  }

  public SimilarIssuePanel_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> parameters) {
    super(controller, parent, refName, parameters);
  }

  /**
   * With no parent or controller, the component takes the fixed template name "SimilarIssuePanel"
   * instead of a caller-supplied ref name.
   */
  public SimilarIssuePanel_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "SimilarIssuePanel", parameters);
  }

  public SimilarIssuePanel_HtmlTemplateComponent() {
    super(null, null, "SimilarIssuePanel");
  }

  protected void initEventHandlers() {
    // The flag must be read before init() is called, because init skips creating the calculator
    // and searching when hide is true.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        hide = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "hideSimilarIssues", Boolean.class, null);
        SimilarIssuePanel_HtmlTemplateComponent.this.init();
      }
    };
    // The tick event has an empty server-side body.
    addEventHandler(new TemplateEventHandler(getWidget("similarTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }));
    // Toggles the stored flag and re-renders the panel. For example, false becomes true, the
    // refresh runs beforeRenderHandler again, and the panel comes back with a right caret and no
    // child list.
    addEventHandler(new TemplateEventHandler(getWidget("toggler").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity profile = AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile");
        PrimitiveAssociationSemantics.set(profile, "hideSimilarIssues", Boolean.valueOf(!((Boolean) PrimitiveAssociationSemantics.get(profile, "hideSimilarIssues", Boolean.class, null)).booleanValue()), Boolean.class);
        Widget.addCommandResponseSafe(SimilarIssuePanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SimilarIssuePanel_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> parameters, TBuilderContext b) {
    // The id is built from the stub's full labeled input name, the same input the outer div's id
    // uses below. The refresh set here therefore targets that div.
    String refreshElementId = ParameterUtil.getParameterString("id", new Object[]{b.getCurrentTemplateComponent().getFullLabeledInputName("stub")});
    setRefreshElementId(refreshElementId);
    // When tryRenderHidden reports it has handled the output, nothing else is written for this
    // pass.
    if (tryRenderHidden(parameters, b, refreshElementId)) {
      return;
    }
    b.appendIndent();
    b.append("<div");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("stub"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", new Object[]{b.getCurrentTemplateComponent().getFullLabeledInputName("stub")})));
    b.append("\"");
    b.append(">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("toggler"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", new Object[]{b.getCurrentTemplateComponent().getFullLabeledInputName("toggler")})));
    b.append("\"");
    b.append(" class=\"edit-issue-form__i__label yt-link edit-issue-form__i__toggler similar-issues__toggler\"");
    b.append(">");
    b.appendNewLine();
    b.increaseIndent();
    // A right caret marks the collapsed state and a down caret the expanded one.
    if (((SimilarIssuePanel_HtmlTemplateComponent) b.getCurrentTemplateComponent()).hide) {
      b.appendIndent();
      b.append("<span class=\"ring-font-icon ring-font-icon_caret-right\"></span>");
      b.appendNewLine();
    } else {
      b.appendIndent();
      b.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      b.appendNewLine();
    }
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimilarIssuePanel.Similar_issues", b, new Object[0]);
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    // The ticker, the startup script and the child list are emitted only when the panel is
    // expanded.
    if (!(((SimilarIssuePanel_HtmlTemplateComponent) b.getCurrentTemplateComponent()).hide)) {
      b.appendIndent();
      b.append("<span");
      b.append(" cn=\"");
      b.append(b.getCurrentTemplateComponent().getRefPath("similarTicker"));
      b.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(b);
      b.append(" id=\"");
      b.append(HtmlStringUtil.html(b.checkId("id", new Object[]{b.getCurrentTemplateComponent().getFullLabeledInputName("similarTicker")})));
      b.append("\"");
      // The span is never visible; it exists only as the ticker widget that the scripts start and
      // stop by its widget id.
      b.append(" class=\"hidden\"");
      b.append("></span>");
      b.appendNewLine();
      if (((SimilarIssuePanel_HtmlTemplateComponent) b.getCurrentTemplateComponent()).isRequestSearchOnInit()) {
        // show the waiting indicator and start polling for search results
        b.appendIndent();
        b.appendNewLine();
        // The script goes into the JavaScript content block rather than inline into the markup. It
        // looks up the child's waitForSimilar widget through the child registered as "ip".
        b.startContentBlock("__JAVASCRIPT_CONTENT__");
        b.appendIndent();
        b.append("$(cr.findGlobal(\"");
        b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(b.getCurrentTemplateComponent(), "ip"), "waitForSimilar"))));
        b.append("\", [])).show();");
        b.appendNewLine();
        b.appendIndent();
        b.append("cr.findGlobal(\"");
        b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "similarTicker"))));
        b.append("\", []).start(1000);");
        b.appendNewLine();
        b.endContentBlock();
      }
      // The child gets an empty parameter map. If the previous render left an "ip" child, that
      // same instance is kept and only its parameters are replaced, so the object that received
      // setIssues stays in place.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent parentTemplateComponent = b.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (parentTemplateComponent != null) {
        String childTemplateName = "ip";
        childTemplateComponent = b.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SimilarIssuesList_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }

      } else {
        // Without a current parent component, a standalone list is built with no controller,
        // parent or ref name.
        childTemplateComponent = new SimilarIssuesList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("ip");
      TemplateComponent parentTemplateComponent_11 = b.getCurrentTemplateComponent();
      if (parentTemplateComponent_11 != null) {
        parentTemplateComponent_11.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, b);
    }
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
  }

  /**
   * Builds the same "ip" child as renderTemplate, with the same reuse-or-create rule, but produces
   * no markup. When hide is true, no child is added.
   */
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext b) {
    if (!(((SimilarIssuePanel_HtmlTemplateComponent) b.getCurrentTemplateComponent()).hide)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent parentTemplateComponent = b.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (parentTemplateComponent != null) {
        String childTemplateName = "ip";
        childTemplateComponent = b.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SimilarIssuesList_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // This branch uses the parameters-only constructor, while renderTemplate's equivalent
        // branch passes explicit nulls.
        childTemplateComponent = new SimilarIssuesList_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, b);
    }
  }

  /**
   * Called from the before-render handler after hide is set. The search at init uses the template
   * parameter initialSample in NEW_ISSUE_SIMILAR mode and reports back through the shared finish
   * handler.
   */
  public void init() {
    if (!(hide)) {
      if (calculator == null) {
        calculator = new SimilarIssuesCalculator(CurrentUserResidence.getResident());
      }
      if (isRequestSearchOnInit()) {
        calculator.findSimilar(((Entity) getTemplateParameters().get("initialSample")), SimilarIssuesCalculator.NEW_ISSUE_SIMILAR, getOnSearchFinishHandler());
      }
    }
  }

  /**
   * True when the initialSample entity has a non-empty summary or a non-empty description blob.
   * For example, a summary of "" and a description of "x" give true, and both null give false.
   */
  public boolean isRequestSearchOnInit() {
    return isNotEmpty_9ajy2f_a0a0a4((String) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("initialSample")), "summary", String.class, null)) || isNotEmpty_9ajy2f_a0a0a4_0(PrimitiveAssociationSemantics.getBlobAsString(((Entity) getTemplateParameters().get("initialSample")), "description"));
  }

  /**
   * Starts a search on a new sample and then queues the same script the first render emits: show
   * the child's waiting indicator and start the ticker. While the panel is hidden, nothing runs
   * and nothing is queued.
   */
  public void requestSearch(Entity sample) {
    if (!(hide)) {
      calculator.findSimilar(sample, SimilarIssuesCalculator.NEW_ISSUE_SIMILAR, getOnSearchFinishHandler());
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext b) {
          b.appendIndent();
          b.appendIndent();
          b.append("$(cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(b.getCurrentTemplateComponent(), "ip"), "waitForSimilar"))));
          b.append("\", [])).show();");
          b.appendNewLine();
          b.appendIndent();
          b.append("cr.findGlobal(\"");
          b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "similarTicker"))));
          b.append("\", []).start(1000);");
          b.appendNewLine();
          b.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Called by the calculator with the found issues. The child is looked up by the key "ip" among
   * this panel's children, and if none is registered, the results are dropped and no script is
   * queued.
   */
  private _FunctionTypes._void_P1_E0<? super List<Entity>> getOnSearchFinishHandler() {
    return new _FunctionTypes._void_P1_E0<List<Entity>>() {
      public void invoke(List<Entity> similarIssues) {
        if (((SimilarIssuesList_HtmlTemplateComponent) getChildrenTemplateComponents(SimilarIssuePanel_HtmlTemplateComponent.this).get("ip")) != null) {
          (((SimilarIssuesList_HtmlTemplateComponent) getChildrenTemplateComponents(SimilarIssuePanel_HtmlTemplateComponent.this).get("ip"))).setIssues(similarIssues);
          // stop polling and hide the waiting indicator
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext b) {
              b.appendIndent();
              b.appendIndent();
              // Stopping the ticker is guarded by a check that the widget exists on the page;
              // hiding the waiting indicator below has no such guard.
              b.append("if (cr.findGlobal(\"");
              b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "similarTicker"))));
              b.append("\", [])) {");
              b.appendNewLine();
              b.increaseIndent();
              b.appendIndent();
              b.append("cr.findGlobal(\"");
              b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "similarTicker"))));
              b.append("\", []).stop();");
              b.appendNewLine();
              b.decreaseIndent();
              b.appendIndent();
              b.append("}");
              b.appendNewLine();
              b.appendNewLine();
              b.appendIndent();
              b.append("$(cr.findGlobal(\"");
              b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(b.getCurrentTemplateComponent(), "ip"), "waitForSimilar"))));
              b.append("\", [])).hide();");
              b.appendNewLine();
              b.appendNewLine();
            }
          }, false, SimilarIssuePanel_HtmlTemplateComponent.this)));

        }
      }
    };
  }

  /**
   * Null-or-empty test used for the sample's summary.
   */
  public static boolean isNotEmpty_9ajy2f_a0a0a4(String string) {
    return string != null && string.length() > 0;
  }

  /**
   * Same null-or-empty test as above, used for the description read as a string.
   */
  public static boolean isNotEmpty_9ajy2f_a0a0a4_0(String string) {
    return string != null && string.length() > 0;
  }
}
