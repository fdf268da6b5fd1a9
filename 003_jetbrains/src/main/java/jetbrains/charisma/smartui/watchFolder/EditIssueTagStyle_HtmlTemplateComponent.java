/*
 * Builds the HTML for a panel holding a four-by-four table of tag style swatches, and marks the
 * cell whose style number equals the integer "cssClass" property of the "tag" template parameter.
 * renderTemplate walks rows 1 to 4 and columns 0 to 3 and calls num to turn each cell into a style
 * number from 0 to 15. That number drives the selected-class check, the p0 attribute, the element
 * id and the CSS class taken from IssueTagImpl.getCssClass. num can also be invoked as an event
 * through the handler set up in initEventHandlers, and it always runs through the component's
 * executor.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EditIssueTagStyle_HtmlTemplateComponent extends TemplateComponent {
  public EditIssueTagStyle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssueTagStyle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditIssueTagStyle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditIssueTagStyle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no name use the fixed template name "EditIssueTagStyle" and have no
   * controller or parent.
   */
  public EditIssueTagStyle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssueTagStyle", templateParameters);
  }

  public EditIssueTagStyle_HtmlTemplateComponent() {
    super(null, null, "EditIssueTagStyle");
  }

  protected void initEventHandlers() {
    // The handler reads the integer event parameters "__param__i" and "__param__j", unboxes them
    // and calls num. The returned style number is discarded, so the event only runs num inside its
    // transaction handling.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_num")) {
      public void handle() {
        EditIssueTagStyle_HtmlTemplateComponent.this.num(ControllerOperations.getEventParameter("__param__i", Integer.class).intValue(), ControllerOperations.getEventParameter("__param__j", Integer.class).intValue());
      }
    });
  }

  protected void createExecutor() {
    // num reads the executor field on every call, so it depends on this method having set it
    // first.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel id comes from the full labeled input name of "tagStylePanel". It is registered as
    // the refresh element before tryRenderHidden runs, and if tryRenderHidden returns true,
    // nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagStylePanel")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagStylePanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked through checkId and HTML-escaped before it is written. The same
    // "tagStylePanel" label also supplies the cn reference path written just above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagStylePanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"tagsTable\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Rows run from 1 to 4 and columns from 0 to 3, which gives 16 cells. For example, row 3 and
    // column 2 give num = (3-1)*4+2 = 10.
    for (int i : new int[]{1, 2, 3, 4}) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Appending an empty string between an indent and a newline writes a line that holds only
      // indentation.
      builderContext.append("");
      builderContext.appendNewLine();
      for (int j : new int[]{0, 1, 2, 3}) {
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"");
        // The current template component is cast to this class, so rendering must happen while
        // this component is current. The tag's cssClass value is unboxed with intValue, so the
        // "tag" parameter must carry a non-null cssClass. When the numbers differ, the cell is
        // still written with an empty class="" attribute.
        if (((EditIssueTagStyle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j) == ((Integer) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tag"), "cssClass", Integer.class, null)).intValue()) {
          builderContext.append("selectedTagStyle");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagStyle"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 carries the cell's style number, converted to a string by the "typeConvertManager"
        // bean and then HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(((EditIssueTagStyle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j)))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The style number is passed to checkId together with the "tagStyle" label, so each of the
        // 16 cells gets its own id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagStyle"), Integer.valueOf(((EditIssueTagStyle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j)))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(IssueTagImpl.getCssClass(((EditIssueTagStyle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).num(i, j)));
        builderContext.append("\"");
        // Each swatch shows the single letter "t", styled by the class written just above.
        builderContext.append(">t</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // This decrease undoes the increase made when the row opened. The per-cell increase is
      // undone inside the inner loop, so the indentation is back at table level for "</tr>".
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The three decreases that follow match the three increases made for the panel div, the
    // content div and the table.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the style number for row i and column j, for example i=1, j=0 gives 0 and i=4, j=3
   * gives 15. If the thread's session is the executor's own session, the call joins it. Otherwise
   * it opens a session with prolog and start and closes it in the finally block.
   */
  public int num(final int i, final int j) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A missing thread session, or one that belongs to another executor, makes this call open and
    // own its session.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // style index within the 4x4 grid: row i (1-based), column j (0-based)
      return (i - 1) * 4 + j;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        // In a session this call owns, the exception goes to the executor's handleException first,
        // and a DoNothingException is thrown in its place.
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          // In a joined session, unchecked exceptions pass through unchanged and checked ones are
          // wrapped in a RuntimeException.
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // epilog runs only for the session this call opened with prolog, on success and on failure
        // alike.
        exec.epilog(tran);
      }
    }
  }

  /**
   * While another component is being rendered, this returns that component's old child with the
   * same templateName if one exists, or else a new child. With no current component, it returns a
   * root component named "EditIssueTagStyle". In every case the given parameters replace the
   * component's template parameters before it is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditIssueTagStyle_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditIssueTagStyle_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
