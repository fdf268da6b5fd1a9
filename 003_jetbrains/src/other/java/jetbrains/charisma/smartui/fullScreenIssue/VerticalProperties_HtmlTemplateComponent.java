/*
 * Renders one issue's attribute panel as a div that holds a table, with one label/value row per
 * attribute, and keeps a tree of child template components in step with that markup.
 * renderTemplate writes the HTML and creates or reuses each child inline, then lets the child
 * render its value cell into the same builder context. doBuildComponentTree builds the same
 * children under the same conditions but writes no markup, so both passes produce matching trees.
 * Every child receives the "issue" entity read from the current template component's parameters. A
 * child from an earlier build is found by its ref name and reused with fresh parameters rather
 * than rebuilt.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.charisma.smartui.issueProperties.AffectedVersions_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Assignee_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.FixBuild_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.FixVersions_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Priority_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.State_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Subsystem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Type_HtmlTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A template component with a fixed row order: priority, type, state, assignee, subsystem,
 * affected versions and fix versions; then a fixed-build row when the issue is resolved; then one
 * row per accessible custom field. Apart from the custom fields, each child has a two-letter ref
 * name ("pr", "ty", "st", "as", "su", "av", "fv", "fb") that both build methods use for lookup.
 */
public class VerticalProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments on to TemplateComponent, with null for a controller or
   * parent it does not receive. This one hangs the component under a parent with the given
   * template name and parameters, as getTemplateComponent and parent templates do.
   */
  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both parameterless-name constructors use the template name "VerticalProperties" and have no
   * controller or parent, which makes this a standalone root component.
   */
  public VerticalProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VerticalProperties", templateParameters);
  }

  public VerticalProperties_HtmlTemplateComponent() {
    super(null, null, "VerticalProperties");
  }

  /**
   * Assigns the executor field inherited from TemplateComponent. This class sets no other
   * executor.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Writes the panel markup for the issue held in the current template component's "issue"
   * parameter. Every child block re-reads that parameter from
   * builderContext.getCurrentTemplateComponent(), so that component must be this one, with an
   * Entity under "issue", while the method runs.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id also becomes the refresh element id. If tryRenderHidden reports that it handled the
    // render, nothing below is written. Otherwise the outer div gets the id that checkId derives
    // from the same "verticalProperties" name, HTML-escaped.
    String id = ParameterUtil.getParameterString("verticalProperties");
    this.setRefreshElementId(id);
    if (!this.tryRenderHidden(rootMap, builderContext, id)) {
      // Indentation is a counter kept on builderContext. Each increaseIndent below has a matching
      // decreaseIndent before its closing tag, so the output of later siblings and of the parent
      // template starts at the right depth.
      builderContext.appendIndent();
      builderContext.append("<div id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("verticalProperties")));
      builderContext.append("\" class=\"fsi-attributes\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-label\">Priority</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-v\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"priority\">");
      // Each fixed child is built in the same way. A fresh map with only "issue" goes in as
      // parameters, and the child is looked up among old children by ref name. A match keeps its
      // instance and state and only gets the new map; with no match a new component is made under
      // the current one. With no current component at all, a parentless instance is made and then
      // given the map. The child is then re-registered under its template name and built straight
      // into this context.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName = "pr";
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (oldChildTemplateComponent != null) {
          childTemplateComponent = oldChildTemplateComponent;
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Priority_HtmlTemplateComponent(currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Priority_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name is set again after the lookup, so a reused child and a new child both end
      // with "pr". The no-parent branch depends on this, because its constructor takes no ref
      // name.
      childTemplateComponent.setRefName("pr");
      TemplateComponent component = builderContext.getCurrentTemplateComponent();
      if (component != null) {
        component.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child's output lands inside the open div.priority. The closing tags that follow must
      // come after this call, or the priority markup would fall outside its cell.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-label\">Type</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-v\">");
      // Same pattern as the priority row under ref "ty", except that the value goes straight into
      // the td with no wrapping div and no extra indent level. That is why this row has one
      // decreaseIndent before </tr>, not two.
      Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
      childTemplateParameters1.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName1 = "ty";
      TemplateComponent childTemplateComponent1 = null;
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        TemplateComponent oldChildTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName1);
        if (oldChildTemplateComponent1 != null) {
          childTemplateComponent1 = oldChildTemplateComponent1;
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new Type_HtmlTemplateComponent(currentTemplateComponent1, childTemplateRefName1, childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new Type_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("ty");
      TemplateComponent component1 = builderContext.getCurrentTemplateComponent();
      if (component1 != null) {
        component1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-label\">State</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-v\">");
      // The state row under ref "st", written and indented exactly like the type row.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<String, Object>();
      childTemplateParameters2.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName2 = "st";
      TemplateComponent childTemplateComponent2 = null;
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        TemplateComponent oldChildTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName2);
        if (oldChildTemplateComponent2 != null) {
          childTemplateComponent2 = oldChildTemplateComponent2;
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new State_HtmlTemplateComponent(currentTemplateComponent2, childTemplateRefName2, childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new State_HtmlTemplateComponent();
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("st");
      TemplateComponent component2 = builderContext.getCurrentTemplateComponent();
      if (component2 != null) {
        component2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-label\">Assignee</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-v\">");
      // The assignee row under ref "as". Like every fixed child, it gets a new parameter map
      // holding only the issue, so nothing from an earlier map survives reuse.
      Map<String, Object> childTemplateParameters3 = new StringHashMap<String, Object>();
      childTemplateParameters3.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName3 = "as";
      TemplateComponent childTemplateComponent3 = null;
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        TemplateComponent oldChildTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateRefName3);
        if (oldChildTemplateComponent3 != null) {
          childTemplateComponent3 = oldChildTemplateComponent3;
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new Assignee_HtmlTemplateComponent(currentTemplateComponent3, childTemplateRefName3, childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new Assignee_HtmlTemplateComponent();
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("as");
      TemplateComponent component3 = builderContext.getCurrentTemplateComponent();
      if (component3 != null) {
        component3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-label\">Subsystem</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-v\">");
      // The subsystem row under ref "su", in the same layout as the rows before it.
      Map<String, Object> childTemplateParameters4 = new StringHashMap<String, Object>();
      childTemplateParameters4.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName4 = "su";
      TemplateComponent childTemplateComponent4 = null;
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent4 != null) {
        TemplateComponent oldChildTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateRefName4);
        if (oldChildTemplateComponent4 != null) {
          childTemplateComponent4 = oldChildTemplateComponent4;
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new Subsystem_HtmlTemplateComponent(currentTemplateComponent4, childTemplateRefName4, childTemplateParameters4);
        }
      } else {
        childTemplateComponent4 = new Subsystem_HtmlTemplateComponent();
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
      childTemplateComponent4.setRefName("su");
      TemplateComponent component4 = builderContext.getCurrentTemplateComponent();
      if (component4 != null) {
        component4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-label\">Affected versions</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-v\">");
      // The affected-versions row under ref "av". Its label is a fixed string, unlike the
      // fix-versions label that follows.
      Map<String, Object> childTemplateParameters5 = new StringHashMap<String, Object>();
      childTemplateParameters5.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName5 = "av";
      TemplateComponent childTemplateComponent5 = null;
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        TemplateComponent oldChildTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateRefName5);
        if (oldChildTemplateComponent5 != null) {
          childTemplateComponent5 = oldChildTemplateComponent5;
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new AffectedVersions_HtmlTemplateComponent(currentTemplateComponent5, childTemplateRefName5, childTemplateParameters5);
        }
      } else {
        childTemplateComponent5 = new AffectedVersions_HtmlTemplateComponent();
        childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
      }
      childTemplateComponent5.setRefName("av");
      TemplateComponent component5 = builderContext.getCurrentTemplateComponent();
      if (component5 != null) {
        component5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-label\">");
      // The fix-versions label comes from the issue's persistent class: the entity is resolved to
      // IssueImpl as "Issue" and getFixedVersionsTitle is called with the same entity. The result
      // is HTML-escaped before it is written.
      builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getFixedVersionsTitle((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"attribute-v\">");
      // The fix-versions value cell is a FixVersions child under ref "fv", built with the same
      // create-or-reuse steps as the fixed rows above.
      Map<String, Object> childTemplateParameters6 = new StringHashMap<String, Object>();
      childTemplateParameters6.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName6 = "fv";
      TemplateComponent childTemplateComponent6 = null;
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent6 != null) {
        TemplateComponent oldChildTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateRefName6);
        if (oldChildTemplateComponent6 != null) {
          childTemplateComponent6 = oldChildTemplateComponent6;
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        } else {
          childTemplateComponent6 = new FixVersions_HtmlTemplateComponent(currentTemplateComponent6, childTemplateRefName6, childTemplateParameters6);
        }
      } else {
        childTemplateComponent6 = new FixVersions_HtmlTemplateComponent();
        childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
      }
      childTemplateComponent6.setRefName("fv");
      TemplateComponent component6 = builderContext.getCurrentTemplateComponent();
      if (component6 != null) {
        component6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // The fixed-build row is written only when IssueImpl.isResolved is true for this issue. For
      // an unresolved issue the table goes straight from fix versions to the custom fields.
      if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"attribute-label\">");
        // As with fix versions, the row label is computed per issue by getFixedBuildTitle and
        // escaped. Inside this cell the indent goes up one level, matched by the decreaseIndent
        // after the if/else.
        builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getFixedBuildTitle((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"attribute-v\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The issue's "state" link is compared with IssueStateImpl.DUPLICATE through
        // EntityOperations.equals. When they match, the cell shows read-only text and no FixBuild
        // child is built. doBuildComponentTree leaves out the "fb" child under the same
        // resolved-and-duplicate condition.
        if (EntityOperations.equals(AssociationSemantics.getToOne((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), IssueStateImpl.DUPLICATE)) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"attribute\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"attribute-name\">");
          // The text is the "name" of the issue's "fixedInBuild" entity, read as a String and
          // escaped. "Next build" is passed as the call's last argument. The custom-field label
          // below passes null in that position.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "fixedInBuild"), "name", String.class, "Next build")));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        } else {
          // The indent is written before the child is built, and appendNewLine comes after it, so
          // the FixBuild output takes up one indented line of its own. This differs from the rows
          // above, where the child's markup follows the td tag on the same line.
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters7 = new StringHashMap<String, Object>();
          childTemplateParameters7.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          // The FixBuild child under ref "fb" follows the create-or-reuse pattern of the fixed
          // rows. It exists only for resolved issues that are not duplicates.
          String childTemplateRefName7 = "fb";
          TemplateComponent childTemplateComponent7 = null;
          TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent7 != null) {
            TemplateComponent oldChildTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateRefName7);
            if (oldChildTemplateComponent7 != null) {
              childTemplateComponent7 = oldChildTemplateComponent7;
              childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
            } else {
              childTemplateComponent7 = new FixBuild_HtmlTemplateComponent(currentTemplateComponent7, childTemplateRefName7, childTemplateParameters7);
            }
          } else {
            childTemplateComponent7 = new FixBuild_HtmlTemplateComponent();
            childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
          }
          childTemplateComponent7.setRefName("fb");
          TemplateComponent component7 = builderContext.getCurrentTemplateComponent();
          if (component7 != null) {
            component7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // Loops over the custom fields that IssueImpl.getAccessibleCustomFields returns for this
      // issue, in the order it returns them. No rows are added if it returns none.
      for (Entity cf : ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.appendIndent();
        builderContext.append("<!--TODO: Enable when done-->");
        builderContext.appendNewLine();
        // A field is skipped, with no row and no child, when its prototype's type is a
        // ReadOnlyFieldType and the prototype's getValue for this issue is null. Any other type
        // gets a row even when its value is null, and a read-only field with a value also gets a
        // row. doBuildComponentTree uses the same test, so skipped fields have no child in either
        // pass.
        if (((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype"))instanceof ReadOnlyFieldType && ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getValue((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(cf, "prototype")) == null) {
          continue;
        }
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"attribute-label\">");
        // The row label is the "name" of the field's "prototype" entity, escaped, with null passed
        // in the fallback position.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cf, "prototype"), "name", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"attribute-v\">");
        // Unlike the fixed rows, a custom-field child gets two parameters: the issue and the field
        // entity under "cf".
        Map<String, Object> childTemplateParameters8 = new StringHashMap<String, Object>();
        childTemplateParameters8.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters8.put("cf", (Entity)cf);
        TemplateComponent childTemplateComponent8 = null;
        TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
        // The child's template is picked at run time: getEditor on the prototype's field type
        // gives a template name, and TemplateComponent.create instantiates it. Fields of different
        // types can therefore render through different editor templates in one table.
        String templateName = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")).getEditor();
        if (currentTemplateComponent8 != null) {
          // The lookup ref name comes from "cfi" and the field entity, so every field looks for
          // its own old child. Several custom fields can then keep separate instances across
          // rebuilds, where a shared "cfi" key could hand one field's editor to another.
          String childTemplateRefName8 = ParameterUtil.getParameterString("cfi", new Object[]{cf});
          TemplateComponent oldChildTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateRefName8);
          if (oldChildTemplateComponent8 != null) {
            childTemplateComponent8 = oldChildTemplateComponent8;
            childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
          } else {
            childTemplateComponent8 = TemplateComponent.create(templateName, currentTemplateComponent8, childTemplateRefName8, childTemplateParameters8);
          }
        } else {
          childTemplateComponent8 = TemplateComponent.create(templateName);
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
        }
        // The editor template is known only at run time, so its script dependencies are added to
        // the builder context here. This step has no counterpart in doBuildComponentTree, which
        // writes no page output.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, templateName);
        // After lookup the ref name is set to the plain "cfi", and the field entity is attached as
        // the call parameter. The entity-based name is used only to find the old child.
        childTemplateComponent8.setRefName("cfi");
        childTemplateComponent8.setCallParam((Entity)cf);
        TemplateComponent component8 = builderContext.getCurrentTemplateComponent();
        if (component8 != null) {
          component8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // These two decreaseIndent calls undo the raises after the opening div and table tags, and
      // return the indent to its value before this panel.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Rebuilds the child tree with no markup. Its conditions must match renderTemplate: the seven
   * fixed children always, "fb" only for resolved non-duplicate issues, and custom fields filtered
   * by the same read-only/null test. If the two drift apart, a rebuild could reuse or drop the
   * wrong children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    String childTemplateRefName = "pr";
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Here the child is added to the current component inside the lookup branch. With no current
    // component, the child is built through its parameter-map constructor rather than the
    // no-argument one followed by setTemplateParameters.
    if (currentTemplateComponent != null) {
      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
      if (oldChildTemplateComponent != null) {
        childTemplateComponent = oldChildTemplateComponent;
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Priority_HtmlTemplateComponent(currentTemplateComponent, childTemplateRefName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Priority_HtmlTemplateComponent(childTemplateParameters);
    }
    // buildComponentTree goes down into the child so that its own children are made before the
    // next sibling is made.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
    childTemplateParameters1.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    String childTemplateRefName1 = "ty";
    TemplateComponent childTemplateComponent1 = null;
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      TemplateComponent oldChildTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName1);
      if (oldChildTemplateComponent1 != null) {
        childTemplateComponent1 = oldChildTemplateComponent1;
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new Type_HtmlTemplateComponent(currentTemplateComponent1, childTemplateRefName1, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new Type_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap<String, Object>();
    childTemplateParameters2.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    String childTemplateRefName2 = "st";
    TemplateComponent childTemplateComponent2 = null;
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      TemplateComponent oldChildTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName2);
      if (oldChildTemplateComponent2 != null) {
        childTemplateComponent2 = oldChildTemplateComponent2;
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new State_HtmlTemplateComponent(currentTemplateComponent2, childTemplateRefName2, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new State_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap<String, Object>();
    childTemplateParameters3.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    String childTemplateRefName3 = "as";
    TemplateComponent childTemplateComponent3 = null;
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      TemplateComponent oldChildTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateRefName3);
      if (oldChildTemplateComponent3 != null) {
        childTemplateComponent3 = oldChildTemplateComponent3;
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new Assignee_HtmlTemplateComponent(currentTemplateComponent3, childTemplateRefName3, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new Assignee_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    Map<String, Object> childTemplateParameters4 = new StringHashMap<String, Object>();
    childTemplateParameters4.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    String childTemplateRefName4 = "su";
    TemplateComponent childTemplateComponent4 = null;
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      TemplateComponent oldChildTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateRefName4);
      if (oldChildTemplateComponent4 != null) {
        childTemplateComponent4 = oldChildTemplateComponent4;
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      } else {
        childTemplateComponent4 = new Subsystem_HtmlTemplateComponent(currentTemplateComponent4, childTemplateRefName4, childTemplateParameters4);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new Subsystem_HtmlTemplateComponent(childTemplateParameters4);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    Map<String, Object> childTemplateParameters5 = new StringHashMap<String, Object>();
    childTemplateParameters5.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    String childTemplateRefName5 = "av";
    TemplateComponent childTemplateComponent5 = null;
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      TemplateComponent oldChildTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateRefName5);
      if (oldChildTemplateComponent5 != null) {
        childTemplateComponent5 = oldChildTemplateComponent5;
        childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
      } else {
        childTemplateComponent5 = new AffectedVersions_HtmlTemplateComponent(currentTemplateComponent5, childTemplateRefName5, childTemplateParameters5);
      }
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    } else {
      childTemplateComponent5 = new AffectedVersions_HtmlTemplateComponent(childTemplateParameters5);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
    Map<String, Object> childTemplateParameters6 = new StringHashMap<String, Object>();
    childTemplateParameters6.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    String childTemplateRefName6 = "fv";
    TemplateComponent childTemplateComponent6 = null;
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent6 != null) {
      TemplateComponent oldChildTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateRefName6);
      if (oldChildTemplateComponent6 != null) {
        childTemplateComponent6 = oldChildTemplateComponent6;
        childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
      } else {
        childTemplateComponent6 = new FixVersions_HtmlTemplateComponent(currentTemplateComponent6, childTemplateRefName6, childTemplateParameters6);
      }
      currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    } else {
      childTemplateComponent6 = new FixVersions_HtmlTemplateComponent(childTemplateParameters6);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
    // The resolved and non-duplicate tests are joined into one condition. It matches the else
    // branch in renderTemplate, the only place a FixBuild child is rendered.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && !(EntityOperations.equals(AssociationSemantics.getToOne((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), IssueStateImpl.DUPLICATE))) {
      Map<String, Object> childTemplateParameters7 = new StringHashMap<String, Object>();
      childTemplateParameters7.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      String childTemplateRefName7 = "fb";
      TemplateComponent childTemplateComponent7 = null;
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        TemplateComponent oldChildTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateRefName7);
        if (oldChildTemplateComponent7 != null) {
          childTemplateComponent7 = oldChildTemplateComponent7;
          childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
        } else {
          childTemplateComponent7 = new FixBuild_HtmlTemplateComponent(currentTemplateComponent7, childTemplateRefName7, childTemplateParameters7);
        }
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
      } else {
        childTemplateComponent7 = new FixBuild_HtmlTemplateComponent(childTemplateParameters7);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
    }
    // Same loop and skip rule as in renderTemplate, so each custom field gets a child here exactly
    // when it gets a row there.
    for (Entity cf : ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      if (((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype"))instanceof ReadOnlyFieldType && ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getValue((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(cf, "prototype")) == null) {
        continue;
      }
      Map<String, Object> childTemplateParameters8 = new StringHashMap<String, Object>();
      childTemplateParameters8.put("issue", (Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters8.put("cf", (Entity)cf);
      TemplateComponent childTemplateComponent8 = null;
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      // The editor template name is again read from the field type, so the child made here is of
      // the same template that renderTemplate would create for that field.
      String templateName = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")).getEditor();
      if (currentTemplateComponent8 != null) {
        String childTemplateRefName8 = ParameterUtil.getParameterString("cfi", new Object[]{cf});
        TemplateComponent oldChildTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateRefName8);
        if (oldChildTemplateComponent8 != null) {
          childTemplateComponent8 = oldChildTemplateComponent8;
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
        } else {
          childTemplateComponent8 = TemplateComponent.create(templateName, currentTemplateComponent8, childTemplateRefName8, childTemplateParameters8);
        }
        currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
      } else {
        childTemplateComponent8 = TemplateComponent.create(templateName);
        childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
      }
      // Ref name and call parameter are set as in renderTemplate. They are applied on every path,
      // whether the child was reused, newly made under a parent, or made without one.
      childTemplateComponent8.setRefName("cfi");
      childTemplateComponent8.setCallParam((Entity)cf);
      TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
    }
  }

  /**
   * This component copies no values back from the populate parameters, so the method does nothing.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the component a parent template uses for this panel. Under a current component it
   * first looks for an old child registered with templateName and reuses it. Otherwise it makes a
   * new instance under that parent, or a standalone one when there is no current component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent_VerticalProperties = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent_VerticalProperties = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent_VerticalProperties == null) {
        templateComponent_VerticalProperties = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent_VerticalProperties = new VerticalProperties_HtmlTemplateComponent();
    }
    // The parameters are set after all three paths, so a reused component always gets the caller's
    // map instead of the one from its earlier build.
    templateComponent_VerticalProperties.setTemplateParameters(templateParameters);
    return templateComponent_VerticalProperties;
  }

}
