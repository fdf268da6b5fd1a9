/*
 * Renders one report as an HTML table and keeps a matching tree of child template components for
 * the framework's later requests. renderTemplate writes a caption with collapse, edit and delete
 * links and a ReportTitle child. It then writes a header row of x-parameter names and a body row
 * per y parameter, filled by Cell children, plus a final row of column totals.
 * doBuildComponentTree creates the same children in the same order without writing HTML, so that
 * both paths register identical children. The "odd" template variable is shared state:
 * doBeforeRender seeds it and each isOdd call flips it, which gives the rows their alternating
 * "odd" class.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "ReportReady" template, whose inputs are the "report" entity and the
 * "calculator" ReportCalculator held in its template parameters.
 */
public class ReportReady_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Child form: there is no action controller, and the parent supplies the context, with the
     * template name given by the caller.
     */
    public ReportReady_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public ReportReady_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    /**
     * Root form driven by an action controller, with no parent component.
     */
    public ReportReady_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public ReportReady_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Standalone form with the default template name "ReportReady" and no controller or parent.
     */
    public ReportReady_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "ReportReady", templateParameters);
    }

    public ReportReady_HtmlTemplateComponent() {
        super(null, null, "ReportReady");
    }

    /**
     * Registers a handler for the "methodCall_isOdd" event path, so that the framework can invoke
     * isOdd by event as well as from rendering.
     */
    @Override
    protected void initEventHandlers() {
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
            @Override
            public void handle() {
                isOdd();
            }
        });
    }

    /**
     * With this executor, isOdd joins the caller's store session when one is already open, and
     * only opens its own transaction otherwise.
     */
    @Override
    protected void createExecutor() {
        this.executor = new InheritTransactionExecutor();
    }

    /**
     * Seeds the row-parity flag before rendering. isOdd unboxes this value, so rendering depends
     * on this method having run first, or the cast of a missing value fails.
     */
    protected void doBeforeRender(TBuilderContext builderContext) {
        this.getTemplateVariables().put("odd", true);
    }

    /**
     * Writes the whole table into builderContext. Indentation is tracked by paired increaseIndent
     * and decreaseIndent calls, and each opened element closes at the same depth. The calculator
     * parameter must be present, because it is cast and dereferenced without a null check in every
     * section.
     */
    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // The refresh id is derived from the report entity, so a partial refresh of this component
        // replaces exactly this table.
        String id = ParameterUtil.getParameterString("reportReady", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report")});
        this.setRefreshElementId(id);
        // If the framework decides to render the component hidden, it emits its own placeholder
        // under the same id and nothing else is written.
        if (this.tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }

        // The table id goes through checkId with the same "reportReady" key and report as the
        // refresh id, and it is HTML-escaped before it is put inside the attribute.
        builderContext.appendIndent();
        builderContext.append("<table class=\"Report\" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("reportReady", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"))));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<caption>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Each of the three caption links follows the same pattern: cn holds the reference path of
        // a named action ("collapse", "edit", "delete"), followed by the template-parameter
        // attributes, an escaped id built from the labeled input name, a title and a CSS class.
        // The href does nothing, so any behaviour must come from script bound to these attributes.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
        builderContext.append("\"");
        // Template-parameter attributes are added to each clickable link, so the action it
        // triggers can be tied back to this component's parameters.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Collapse report"));
        builderContext.append("\"");
        // The "active" class marks the collapse toggler as being in its expanded state when the
        // table is first rendered.
        builderContext.append(" class=\"collapse-toggler active\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Edit report"));
        builderContext.append("\"");
        builderContext.append(" class=\"attach-edit\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // A visual divider sits between the edit link and the delete link.
        builderContext.append("<span");
        builderContext.append(" class=\"devider\"");
        builderContext.append(">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Delete report"));
        builderContext.append("\"");
        builderContext.append(" class=\"attach-delete\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();

        // Renders the report title as child "ttl". It receives only the report entity, and gets a
        // fresh parameter map on each render.
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ttl";
          // A child left from an earlier render under the same name is reused and only given the
          // new parameters, so its identity and state survive a re-render. A new child is built
          // only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component there is no parent to attach to, so a detached title
          // component is created and gets its parameters through the setter.
          childTemplateComponent = new ReportTitle_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name lets the framework address this child as "ttl" relative to this component.
        childTemplateComponent.setRefName("ttl");
        // Registering the child under its template name keeps the component tree in line with what
        // was rendered. doBuildComponentTree registers the same child in the same order.
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its own markup at the current indentation, inside the caption.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        // Closes the caption level opened after <caption>. The table level stays open until the
        // end of the method.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</caption>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<thead>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The empty first header cell sits above the column of y-axis labels.
        builderContext.append("<th class=\"first\"></th>");
        builderContext.appendNewLine();
        // With x parameters the header has one column per x parameter plus Total. For example, 3 x
        // parameters give first + 3 + Total = 5 header cells. Without any, a single "Nothing
        // found" cell spans two columns.
        if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).xParamsNotEmpty()) {
          for (ParamCountIndex xParam : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXParams()) {
            builderContext.appendIndent();
            builderContext.append("<th>");
            // Display names are HTML-escaped, because they go into the markup as text.
            builderContext.append(HtmlStringUtil.html(xParam.param().getDisplayName()));
            builderContext.append("</th>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<th>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<b>Total</b>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</th>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<th colspan=\"2\">Nothing found</th>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</thead>");
        builderContext.appendNewLine();

        // One body row is written per y parameter, followed by a totals row. If there are no y
        // parameters, a single "Nothing found" row is written instead, and no Cell children are
        // created at all.
        if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).yParamsNotEmpty()) {
          for (ParamCountIndex yParam : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYParams()) {
            builderContext.appendIndent();
            builderContext.append("<tr class=\"");
            // Each call to isOdd flips the shared flag and returns the new value. Starting from
            // true, the first row gets false (no class), the second gets "odd" and the third gets
            // none. The totals row below also consumes one flip, so with 2 y parameters the rows
            // come out plain, odd, plain.
            if (((ReportReady_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
              builderContext.append("odd");
            }
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The row starts with the y parameter's escaped display name as its axis label.
            builderContext.append("<td class=\"axis\">");
            builderContext.append(HtmlStringUtil.html(yParam.param().getDisplayName()));
            builderContext.append("</td>");
            builderContext.appendNewLine();
            // Writes one Cell child per x parameter for this y parameter. The cell at x index 2
            // and y index 5 receives xIndex 2 and yIndex 5, along with the calculator that
            // computes its value.
            for (ParamCountIndex xParam : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXParams()) {
              builderContext.appendIndent();
              builderContext.append("<td>");

              // Builds a new parameter map for each cell, so that cells rendered in turn never
              // share a map.
              Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
              childTemplateParameters1.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator"));
              childTemplateParameters1.put("xIndex", xParam.index());
              childTemplateParameters1.put("yIndex", yParam.index());
              // The tooltip title names both axes: the x filter-group presentation and tooltip,
              // then " | ", then the same pair for y, for example "Group A: tipX | Group B: tipY".
              childTemplateParameters1.put("title", xParam.param().getFilterGroup().getPresentation() + ": " + xParam.param().getTooltip() + " | " +
                                                    yParam.param().getFilterGroup().getPresentation() + ": " + yParam.param().getTooltip());
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              if (currentTemplateComponent2 != null) {
                String childTemplateName = "c";
                // Every cell child shares the name "c". Reuse therefore relies on
                // getOldChildTemplateComponent returning earlier children in render order, which
                // is why doBuildComponentTree must create cells in exactly this sequence.
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 == null) {
                  childTemplateComponent1 = new Cell_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
                } else {
                  childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
              } else {
                childTemplateComponent1 = new Cell_HtmlTemplateComponent();
                childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
              }
              childTemplateComponent1.setRefName("c");
              TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              }
              // The cell writes its content directly after the opening <td>, so the <td> and </td>
              // stay on the same output line as the cell's text.
              TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
            // After the x cells, the row ends with a total cell for this y parameter.
            builderContext.appendIndent();
            builderContext.append("<td class=\"total\">");

            Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
            childTemplateParameters1.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator"));
            // An xIndex of -1 asks the cell for the total of this y parameter across all x
            // parameters. The title names only the y side.
            childTemplateParameters1.put("xIndex", -1);
            childTemplateParameters1.put("yIndex", yParam.index());
            childTemplateParameters1.put("title", yParam.param().getFilterGroup().getPresentation() + ": " + yParam.param().getTooltip());
            TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent2 != null) {
              String childTemplateName = "c";
              childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent1 == null) {
                childTemplateComponent1 = new Cell_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
              } else {
                childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
              }
            } else {
              childTemplateComponent1 = new Cell_HtmlTemplateComponent();
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
            childTemplateComponent1.setRefName("c");
            TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
              currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
          // The totals row takes its parity from the same isOdd sequence, after the last body row.
          builderContext.appendIndent();
          builderContext.append("<tr class=\"");
          if (((ReportReady_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // With x parameters, the totals row holds a "Total" axis label, one column total per x
          // parameter and a blank last cell, which matches the 5-column example width for 3 x
          // parameters. No cell with both indices -1 is created, so no grand total is shown.
          if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).xParamsNotEmpty()) {
            builderContext.appendIndent();
            builderContext.append("<td class=\"axis total\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<b>Total</b>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
            for (ParamCountIndex xParam : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXParams()) {
              builderContext.appendIndent();
              builderContext.append("<td class=\"total\">");

              Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
              childTemplateParameters1.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator"));
              childTemplateParameters1.put("xIndex", xParam.index());
              // A yIndex of -1 asks the cell for the total of this x parameter across all y
              // parameters.
              childTemplateParameters1.put("yIndex", -1);
              childTemplateParameters1.put("title", xParam.param().getFilterGroup().getPresentation() + ": " + xParam.param().getTooltip());
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              if (currentTemplateComponent2 != null) {
                String childTemplateName = "c";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 == null) {
                  childTemplateComponent1 = new Cell_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
                } else {
                  childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
              } else {
                childTemplateComponent1 = new Cell_HtmlTemplateComponent();
                childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
              }
              childTemplateComponent1.setRefName("c");
              TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
            // The last column of the totals row stays blank, under the per-row totals.
            builderContext.appendIndent();
            builderContext.append("<td class=\"total\">&nbsp;</td>");
            builderContext.appendNewLine();
          } else {
            // With no x parameters, a blank two-column cell fills the totals row in place of
            // column totals.
            builderContext.appendIndent();
            builderContext.append("<td colspan=\"2\">&nbsp;</td>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          // This fallback row is written when there are no y parameters, so neither the body nor
          // the totals row appears.
          builderContext.append("<tr><td class=\"axis\">Nothing found</td><td colspan=\"3\">&nbsp;</td></tr>");
          builderContext.appendNewLine();
        }

        // Closes the table level opened after the <table> tag.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
    }

    /**
     * Rebuilds the child component tree without writing HTML. It must create the "ttl" child and
     * the "c" cells with the same parameters and in the same order as renderTemplate, because
     * name-based reuse pairs children by sequence. The order is title, then for each y parameter
     * every x cell followed by its row total, and then the column totals.
     */
    protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ttl";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here registration happens only when there is a parent. A detached title child is still
          // built below, but it is not attached to anything.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Detached case: this uses the constructor that takes a parameter map, where
          // renderTemplate uses the no-argument constructor and a setter. Either way the title
          // ends up with the same parameters.
          childTemplateComponent = new ReportTitle_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so that the title child can build its own subtree.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        // Cells exist only when there are y parameters, just as in renderTemplate, so an empty
        // report leaves only the title child.
        if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).yParamsNotEmpty()) {
          for (ParamCountIndex yParam : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getYParams()) {
            // Creates the inner per-(x, y) cells with the same indices and title text as the
            // rendered body cells.
            for (ParamCountIndex xParam : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXParams()) {
              Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
              childTemplateParameters1.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator"));
              childTemplateParameters1.put("xIndex", xParam.index());
              childTemplateParameters1.put("yIndex", yParam.index());
              childTemplateParameters1.put("title", xParam.param().getFilterGroup().getPresentation() + ": " + xParam.param().getTooltip() + " | " +
                                                    yParam.param().getFilterGroup().getPresentation() + ": " + yParam.param().getTooltip());
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              if (currentTemplateComponent1 != null) {
                String childTemplateName = "c";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 != null) {
                  childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                } else {
                  childTemplateComponent1 = new Cell_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
                }
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              } else {
                childTemplateComponent1 = new Cell_HtmlTemplateComponent(childTemplateParameters1);
              }
              TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
            }
            // Creates the row total for this y parameter (xIndex -1), matching the last cell of
            // each rendered body row.
            Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
            childTemplateParameters1.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator"));
            childTemplateParameters1.put("xIndex", -1);
            childTemplateParameters1.put("yIndex", yParam.index());
            childTemplateParameters1.put("title", yParam.param().getFilterGroup().getPresentation() + ": " + yParam.param().getTooltip());
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent1;
            if (currentTemplateComponent1 != null) {
              String childTemplateName = "c";
              childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent1 != null) {
                childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
              } else {
                childTemplateComponent1 = new Cell_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
              }
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
            } else {
              childTemplateComponent1 = new Cell_HtmlTemplateComponent(childTemplateParameters1);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
          }
          // Creates the column totals (yIndex -1) only when there are x parameters, matching the
          // rendered totals row.
          if (((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).xParamsNotEmpty()) {
            for (ParamCountIndex xParam : ((ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator")).getXParams()) {
              Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
              childTemplateParameters1.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("calculator"));
              childTemplateParameters1.put("xIndex", xParam.index());
              childTemplateParameters1.put("yIndex", -1);
              childTemplateParameters1.put("title", xParam.param().getFilterGroup().getPresentation() + ": " + xParam.param().getTooltip());
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              if (currentTemplateComponent1 != null) {
                String childTemplateName = "c";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 != null) {
                  childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                } else {
                  childTemplateComponent1 = new Cell_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
                }
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              } else {
                childTemplateComponent1 = new Cell_HtmlTemplateComponent(childTemplateParameters1);
              }
              TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
            }
          }
        }
    }

    /**
     * This template binds no request values back into the model, so there is nothing to populate.
     */
    @Override
    protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
    }

    /**
     * Flips the "odd" template variable and returns its new value, so successive calls alternate
     * true, false, true… starting from whatever doBeforeRender seeded. The toggle runs inside the
     * executor's transaction scope.
     */
    public boolean isOdd() {
        ITransactionExecutor exec = executor;
        // If the thread already holds this executor's session, the call joins it. If there is no
        // thread session, or it belongs to another session, a new one is opened with prolog and
        // must be closed with epilog.
        TransientStoreSession tran = exec.getThreadSession();
        boolean useExec;
        if (tran == null || tran != exec.getSession()) {
            tran = exec.prolog();
            useExec = true;
        } else {
            useExec = false;
        }
        try {
            // start runs only for a transaction this call opened itself. A joined session is
            // already running.
            if (useExec) {
                exec.start();
            }

            // Unboxing the stored value requires the flag to be a non-null Boolean, which
            // doBeforeRender guarantees for a normal render.
            this.getTemplateVariables().put("odd", !((Boolean) this.getTemplateVariables().get("odd")));
            return (Boolean) this.getTemplateVariables().get("odd");
        } catch (Throwable ex) {
            // In its own transaction, the executor handles the failure and DoNothingException is
            // raised in its place, so the caller does not get the original exception.
            if (useExec) {
                exec.handleException(ex);
                throw new DoNothingException();
            } else {
                // In a joined session the failure reaches the caller unchanged if it is a
                // RuntimeException. Checked throwables are wrapped, so the method signature stays
                // free of checked exceptions.
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException(ex);
            }
        } finally {
            // Only a transaction opened here is closed here. It is closed on success and on
            // failure alike, and a joined session is left for its owner to close.
            if (useExec) {
                exec.epilog(tran);
            }
        }
    }

    /**
     * Factory that returns the component for templateName under the current component, reusing an
     * existing child of that name when there is one. Otherwise it creates a child, or a standalone
     * "ReportReady" component when no component is current.
     */
    public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if (currentTemplateComponent != null) {
          templateComponent = builderContext.getOldChildTemplateComponent(templateName);
          if (templateComponent == null) {
            // The new child gets no parameters through its constructor. They are set below, on the
            // same path as a reused child.
            templateComponent = new ReportReady_HtmlTemplateComponent(currentTemplateComponent, templateName);
          }
        } else {
          templateComponent = new ReportReady_HtmlTemplateComponent();
        }
        // Parameters are always replaced, so a reused component renders with the caller's latest
        // report and calculator.
        templateComponent.setTemplateParameters(templateParameters);
        return templateComponent;
    }
}
