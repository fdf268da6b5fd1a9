/*
 * Renders a panel of workflow problems grouped by project: an outer div with a refresh id, an
 * inner content div, and one ProjectProblems child component for each entity in the "projects"
 * template parameter. Each child receives the "rules" association of the "workflow" parameter
 * together with its project. renderTemplate writes the markup and builds the children in place.
 * doBuildComponentTree builds the same children without writing markup. Both paths look up a
 * previously built child by a name derived from "pp" and the project, and reuse it with fresh
 * parameters so it keeps its state across rerenders. update swaps in a new project list and queues
 * refresh and load responses for this component.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkflowProblems_HtmlTemplateComponent extends TemplateComponent {

  public WorkflowProblems_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkflowProblems_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkflowProblems_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkflowProblems_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use: no controller and no parent, with the fixed template name "WorkflowProblems".
   */
  public WorkflowProblems_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkflowProblems", templateParameters);
  }

  public WorkflowProblems_HtmlTemplateComponent() {
    super(null, null, "WorkflowProblems");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the full labeled input name of "workflowProblems", and it is
    // registered as the refresh element id so later refreshes target this outer div.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workflowProblems")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already handled the output, so the panel markup and
    // the children are skipped entirely.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      {
        builderContext.append("<div");

        builderContext.append(" cn=\"");
        // The cn attribute carries this component's reference path for "workflowProblems".
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("workflowProblems"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        {
          builderContext.append(" id=\"");
          // The id is computed from the same inputs as the refresh id and is HTML-escaped before
          // being written into the attribute.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("workflowProblems")})));
          builderContext.append("\"");
        }

        {
          builderContext.append(" class=\"jt-panel\"");
        }

        builderContext.append(">");
        builderContext.appendNewLine();
        // Each increaseIndent is matched by a decreaseIndent before the corresponding closing div,
        // which keeps the nesting of the output balanced.
        builderContext.increaseIndent();
        builderContext.appendIndent();

        // <div>
        {
          builderContext.append("<div class=\"jt-panel-content\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          // The "projects" parameter must be set. A null value makes this loop throw a
          // NullPointerException, and an empty iterable leaves the content div empty.
          for (Entity project : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")) {
            {// <For Each>
              builderContext.appendIndent();

              // <Template Call>
              {
                Map<String, Object> childTemplateParameters = new StringHashMap();

                // The rules are read from the workflow again on every iteration, so every child
                // receives the same rules association and only its project differs.
                childTemplateParameters.put("rules", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "rules"));
                childTemplateParameters.put("project", project);

                TemplateComponent childTemplateComponent;
                {
                  TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                  if ((currentTemplateComponent != null)) {
                    // Deriving the child name from "pp" and the project gives each project its own
                    // child, so the old child built for that project can be found and reused.
                    String childTemplateName = ParameterUtil.getParameterString("pp", new Object[]{project});
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent == null) {
                      childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    } else {
                      // A reused child keeps its component state but gets this new parameter map,
                      // so it renders the current rules and project.
                      childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    }
                  } else {
                    // Without a current component there is no parent to attach to, so the child is
                    // created with no controller, parent or name.
                    childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                  }
                }

                childTemplateComponent.setRefName("pp");
                childTemplateComponent.setCallParam(project);

                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent != null) {
                  // The child is registered with the current component under its template name,
                  // whether it was reused or newly created.
                  currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }

                // The child is built immediately, so its output is appended inside the content div
                // at the current indent.
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }// </Template Call>

              builderContext.appendNewLine();
            }// </For Each>
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }// </div> 

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }// </div> 
    }
  }

  /**
   * Mirrors the loop in renderTemplate without writing markup, so the component tree holds the
   * same project children the render would create.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // <For Each>
    for (Entity project : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")) {
      // <Template Call>
      Map<String, Object> childTemplateParameters = new StringHashMap();

      childTemplateParameters.put("rules", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workflow")), "rules"));
      childTemplateParameters.put("project", project);

      {
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("pp", new Object[]{project});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is created through the parameters-only
          // constructor and is not registered anywhere.
          childTemplateComponent = new ProjectProblems_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so the child can build its own subtree.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      // </Template Call>
    }
    // </For Each>
  }

  /**
   * Replaces the "projects" entry in this component's own parameter map, so the next render
   * iterates over the new list. It then queues a refresh response followed by a load response.
   */
  public void update(Iterable<Entity> projects) {
    getTemplateParameters().put("projects", projects);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
  }
}
