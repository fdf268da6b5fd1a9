/*
 * Renders one cell of a report table as a link showing an issue count. It reads the template
 * parameters "calculator" (a ReportCalculator), "xIndex", "yIndex" and "title". The link opens the
 * Issues template with the cell's checked query, adding the project's shortName as projectKey when
 * the calculator has a project filter. getCellClass picks the cell's CSS class from the same
 * count, running inside the executor's transaction. It is called during rendering and also
 * registered as an event handler. getTemplateComponent reuses the previous child component with
 * the same name when a parent is rendering.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Cell_HtmlTemplateComponent extends TemplateComponent {
  public Cell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Cell_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Cell_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Cell_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Cell_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without a template name, the component uses "Cell".
    super(null, null, "Cell", templateParameters);
  }

  public Cell_HtmlTemplateComponent() {
    super(null, null, "Cell");
  }

  protected void initEventHandlers() {
    // A client event on the "methodCall_getCellClass" path calls getCellClass; its return value is
    // thrown away.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCellClass")) {
      public void handle() {
        getCellClass();
      }
    });
  }

  protected void createExecutor() {
    // getCellClass gets its session and runs its prolog and epilog through this executor.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    // The title parameter is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // Only "empty-cell" or "ordinary-cell" can come back, so the value is written without
    // escaping.
    builderContext.append(((Cell_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCellClass());
    builderContext.append("\"");
    builderContext.append(" href=\"");
    // Both branches ask getCheckedQuery(xIndex, yIndex) for the query. With no project filter, the
    // URL carries only q; otherwise projectKey is added from the project's shortName. The whole
    // URL is HTML-escaped for the attribute.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getProjectFilter(), null) ? UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((ReportCalculator) ((Cell_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("calculator")).getCheckedQuery(((Integer) ((Cell_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("xIndex")).intValue(), ((Integer) ((Cell_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("yIndex")).intValue()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))) : UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((ReportCalculator) ((Cell_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("calculator")).getCheckedQuery(((Integer) ((Cell_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("xIndex")).intValue(), ((Integer) ((Cell_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("yIndex")).intValue()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getProjectFilter(), "shortName", String.class, null), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))))));
    builderContext.append("\">");
    // The link text is the same count that getCellClass tests, for example 0 shown next to the
    // class "empty-cell".
    builderContext.append(Long.valueOf(((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getCounts(((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("xIndex")).intValue(), ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("yIndex")).intValue())));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public String getCellClass() {
    ITransactionExecutor tmExecutor0 = (executor);
    TransientStoreSession tran0;
    boolean _tmp0;
    TransientStoreSession tmThreadSession0 = tmExecutor0.getThreadSession();
    // When the thread already runs in the executor's own session, that session is reused and not
    // started or ended here. Otherwise prolog opens one and _tmp0 records that this method owns
    // it.
    if (tmThreadSession0 != null && tmThreadSession0 == tmExecutor0.getSession()) {
      _tmp0 = false;
      tran0 = tmThreadSession0;
    } else {
      tran0 = tmExecutor0.prolog();
      _tmp0 = true;
    }
    try {
      if (_tmp0) {
        tmExecutor0.start();
      }
      // The Integer parameters are unboxed, so a missing index throws NullPointerException, which
      // the catch below handles.
      int xIndex = (Integer) getTemplateParameters().get("xIndex");
      int yIndex = (Integer) getTemplateParameters().get("yIndex");
      long count = ((ReportCalculator) this.getTemplateParameters().get("calculator")).getCounts(xIndex, yIndex);
      // For example, a count of 0 at (2, 3) gives "empty-cell", and any other count gives
      // "ordinary-cell".
      return (count == 0) ? "empty-cell" : "ordinary-cell";
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and
      // DoNothingException is thrown. A failure in an inherited session goes up unchecked so that
      // the outer owner can deal with it.
      if (_tmp0) {
        tmExecutor0.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (_tmp0) {
        // The epilog runs only for a session opened here, on success and on failure alike.
        tmExecutor0.epilog(tran0);
      }
    }
  }

  /**
   * Gets the component that renders one cell for the current builder context, so that the same
   * component survives re-renders where possible.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    if (currentTemplateComponent != null) {
      // A child with this name from the previous render is reused; a new child under the current
      // parent is created only when none exists.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Cell_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a parent, a root component named "Cell" is created and templateName is ignored.
      templateComponent = new Cell_HtmlTemplateComponent();
    }
    // The parameters are replaced on every call, so a reused component always renders the current
    // cell's values.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
