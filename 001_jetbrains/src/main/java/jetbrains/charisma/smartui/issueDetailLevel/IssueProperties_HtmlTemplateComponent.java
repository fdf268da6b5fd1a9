/*
 * Renders an issue's property strip as HTML: an optional vote widget, one editor component for
 * each visible custom field, and an optional date cell built by
 * IssueAttachmentCommentsDate_HtmlTemplateComponent. The before-render handler reads the "issue"
 * and "propertyVisibility" parameters to fill the draft flag and the visible field list. onEnter
 * puts false into missing "descriptionExpanded" and "editMode" entries and records whether the
 * browser is Internet Explorer. renderTemplate and doBuildComponentTree then read that shared
 * state and make the same choices: a nested-div layout for most browsers, or a single table row
 * for Internet Explorer. Both reuse a child from the previous pass when the builder context still
 * holds one under the same name, so onEnter and the handler must run before either method.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.issueProperties.Votes2_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "IssueProperties" whose fields are filled per render and read by both
 * renderTemplate and doBuildComponentTree.
 */
public class IssueProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when the issue is a draft; set in the before-render handler. When true, neither the vote
   * widget nor the date cell is emitted or built.
   */
  private boolean draft;
  /**
   * Last entry of visibleCustomFields as returned by QueryOperations.getLast, reassigned on every
   * before-render pass.
   */
  private Entity lastAccessibleCustomField;
  /**
   * Custom fields to show for the issue under the current propertyVisibility. Each pass walks the
   * list in order and skips null entries, so the order of editors in the output follows this list.
   */
  private List<Entity> visibleCustomFields;
  /**
   * Chooses the layout, div cells when false and a table row when true. Both renderTemplate and
   * doBuildComponentTree branch on it, so both produce the same set of children.
   */
  private boolean isIE;

  /**
   * Child form without a controller. The null first argument leaves action handling to whatever
   * the parent supplies.
   */
  public IssueProperties_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueProperties_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form with a controller and no parent component.
   */
  public IssueProperties_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueProperties_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "IssueProperties" and no controller or parent. The no-argument
   * constructor below does the same without parameters.
   */
  public IssueProperties_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueProperties", templateParameters);
  }

  public IssueProperties_HtmlTemplateComponent() {
    super(null, null, "IssueProperties");
  }

  /**
   * Installs the hook that computes draft, visibleCustomFields and lastAccessibleCustomField
   * before each render, so the rendering code sees values for the current issue rather than stale
   * ones.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Gets the persistent class instance registered for "Issue" and asks it whether the
        // "issue" parameter is a draft. The entity is passed again as the argument.
        draft = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)getTemplateParameters().get("issue"));
        // Field visibility comes from the holder returned by IssueRequestDataHolder.get(),
        // filtered by the "propertyVisibility" parameter. The same holder later supplies editor
        // and field names for each field.
        visibleCustomFields = IssueRequestDataHolder.get().getVisibleFields((Entity)getTemplateParameters().get("issue"), (PropertyVisibilityDTO)getTemplateParameters().get("propertyVisibility"));
        lastAccessibleCustomField = QueryOperations.getLast(visibleCustomFields);
        // Sets the vertical-properties flag on the shared holder to false before any child
        // renders, so children that read the holder during this pass see false.
        IssueRequestDataHolder.get().setVerticalProperties(false);
      }
    };
  }

  /**
   * Runs before rendering and fills in defaults. Later code casts "editMode" to Boolean and
   * unboxes it in the vote condition, so a missing entry would fail there with a
   * NullPointerException.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    // Same defaulting for "editMode". An explicit true from the caller is kept, and it hides the
    // vote widget.
    if (getTemplateParameters().get("editMode") == null) {
      getTemplateParameters().put("editMode", false);
    }
    // Browser detection from the user agent. Computing it once here keeps renderTemplate and
    // doBuildComponentTree on the same branch within one pass.
    isIE = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER;
  }

  /**
   * Writes the markup and creates or reuses children in the same order as doBuildComponentTree,
   * using the same names and adding them to the current component as it goes.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is made from the "ip" prefix and the issue entity, so each issue's property
    // block has its own refreshable id.
    String id = ParameterUtil.getParameterString("ip", new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    // Registers the id as this component's refresh target before the hidden check below, so the id
    // is recorded even when no body is written.
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already handled output for this id, and the full
    // markup is skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // checkId takes the same prefix and issue as the refresh id above, and its result is
    // HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("ip", new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")})));
    builderContext.append("\"");

    builderContext.append(" class=\"dtbl\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Non-IE layout: an outer dtbl div holds a dtbl-cell div wrapping a properties div, and the
    // date cell follows as a sibling of dtbl-cell.
    if (!(isIE)) {
      builderContext.appendIndent();
      builderContext.append("<div");

      builderContext.append(" class=\"dtbl-cell\"");

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");

      builderContext.append(" class=\"properties\"");

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The vote widget appears only for a saved issue that is not being edited. For example,
      // draft false with editMode true gives no vote cell, and draft false with editMode false
      // gives one.
      if (!(draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"vote-wrapper dtbl-cell\">");
        // Fresh parameter map for the vote child, carrying the issue, the "voteChanged" callback
        // from this component's parameters, and isAttribute true.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("voteChanged", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
        childTemplateParameters.put("isAttribute", true);

        // If a "Votes2" child survives from the previous pass, only its parameters are swapped, so
        // any state it holds is kept. Otherwise a new one is built with this component as parent.
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Votes2";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component in the context, the child is built detached: no controller,
          // parent or name, only the parameters.
          childTemplateComponent = new Votes2_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("Votes2");

        // Adds the child under its template name so later passes can find it again through
        // getOldChildTemplateComponent.
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        // The child writes its markup into the same builder context, inside the vote-wrapper div
        // opened above.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

      // One editor per visible field. A null entry is skipped and writes nothing, so an all-null
      // list leaves the properties div empty.
      for (Entity field : visibleCustomFields) {
        if (!(EntityOperations.equals(field, null))) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("cf", field);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          // The value from getProjectCustomFieldEditor names the template that
          // TemplateComponent.create instantiates for this field, so different fields can use
          // different editor components.
          String projectCustomFieldName = IssueRequestDataHolder.get().getProjectCustomFieldEditor(field);
          if (currentTemplateComponent != null) {
            // The reuse key combines "cf" with the field's name, so each field keeps its own
            // editor across passes. Two fields that report the same name would share one key.
            String childTemplateRefName = ParameterUtil.getParameterString("cf", new Object[]{IssueRequestDataHolder.get().getProjectCustomFieldName(field)});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(projectCustomFieldName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Detached case: create takes only the editor template, so parameters are set
            // afterwards instead of through the constructor.
            childTemplateComponent = TemplateComponent.create(projectCustomFieldName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // Registers the editor template's script dependencies with the context so the page loads
          // them along with the markup.
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, projectCustomFieldName);
          // All field editors share the ref name "cf" and are told apart by the call parameter set
          // on the next line, which is the field's name.
          childTemplateComponent.setRefName("cf");
          childTemplateComponent.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(field));

          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }

          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      // Closes the properties div, then the dtbl-cell div. Each decreaseIndent matches an
      // increaseIndent above, which keeps the indentation balanced.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The date cell is left out only for drafts. Unlike the vote cell, it still appears in edit
      // mode.
      if (!(draft)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"date dtbl-cell\">");
        // The date child receives the issue, the descriptionExpanded flag, the visibility DTO and
        // the optional "issueChange" entity, all read from this component's parameters.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        childTemplateParameters.put("propertyVisibility", (PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          // In the div layout this child is stored and looked up as "ir", and the same name is
          // used in doBuildComponentTree's non-IE branch so the two passes find the same instance.
          String childTemplateName = "ir";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("ir");

        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // Internet Explorer layout: one table with a single row, where the vote, each field and the
      // date each take one cell.
      builderContext.appendIndent();
      builderContext.append("<table class=\"properties\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Same vote condition as the div layout, so both layouts show or hide the widget in the same
      // cases.
      if (!(draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"vote-wrapper\">");
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("voteChanged", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
        childTemplateParameters.put("isAttribute", true);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Votes2";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new Votes2_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("Votes2");

        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }

      // Each non-null field gets its own attributes cell with an attr-wrapper div. Null entries
      // add no cell, so the cell count equals the number of non-null fields plus the optional vote
      // and date cells.
      for (Entity field : visibleCustomFields) {
        if (!(EntityOperations.equals(field, null))) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"attributes\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div");

          builderContext.append(" class=\"attr-wrapper\"");

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Indentation is written before the child builds, so the editor's first line sits inside
          // attr-wrapper.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("cf", field);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          String projectCustomFieldName = IssueRequestDataHolder.get().getProjectCustomFieldEditor(field);
          if (currentTemplateComponent != null) {
            // Same per-field reuse key as in the div layout, so an editor's identity depends on
            // the field and not on the layout.
            String childTemplateRefName = ParameterUtil.getParameterString("cf", new Object[]{IssueRequestDataHolder.get().getProjectCustomFieldName(field)});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(projectCustomFieldName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(projectCustomFieldName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, projectCustomFieldName);
          childTemplateComponent.setRefName("cf");
          childTemplateComponent.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(field));

          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }

          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          // A newline is added after the editor's output so the closing div starts on its own
          // line.
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
      }
      if (!(draft)) {
        builderContext.appendIndent();
        // Date cell for the table layout, with the same four parameters as the div version.
        builderContext.append("<td class=\"date\">");
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        childTemplateParameters.put("propertyVisibility", (PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          // In the table layout the date child is stored as "iacd", matching the IE branch of
          // doBuildComponentTree. After a layout change, a lookup under one name does not find a
          // child stored under the other.
          String childTemplateName = "iacd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("iacd");

        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // Closes the row, the tbody and the table in reverse order of opening, undoing the three
      // indent levels.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Closes the outer dtbl div opened before the layout choice, with its indent, for both
    // layouts.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup, using the same
   * conditions, order and reuse names. Ref names, call parameters for the vote and date children,
   * and script dependencies are not set here.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(isIE)) {
      // Same vote condition as in rendering. If the two differ, the tree and the markup would
      // disagree about whether a vote child exists.
      if (!(draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("voteChanged", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
        childTemplateParameters.put("isAttribute", true);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Votes2";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // The reuse check is written the other way round from renderTemplate but gives the same
          // result: reuse with new parameters, or create under this parent.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here the child is added to the current component inside the non-null branch, where
          // renderTemplate fetches the current component again before adding it.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Detached vote child from the parameters-only constructor, rather than the
          // four-argument null form used during rendering.
          childTemplateComponent = new Votes2_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }

      // Walks the same field list with the same null check, so each editor built here matches one
      // rendered later.
      for (Entity field : visibleCustomFields) {
        if (!(EntityOperations.equals(field, null))) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("cf", field);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          // Editor template name and reuse key come from the holder, as in rendering. Repeated
          // lookups during one pass rely on the holder giving the same answers.
          String projectCustomFieldName = IssueRequestDataHolder.get().getProjectCustomFieldEditor(field);
          if (currentTemplateComponent != null) {
            String childTemplateRefName = ParameterUtil.getParameterString("cf", new Object[]{IssueRequestDataHolder.get().getProjectCustomFieldName(field)});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(projectCustomFieldName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(projectCustomFieldName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("cf");
          // The call parameter is the field's name, as in rendering, so an editor reused from the
          // tree pass keeps the same identity.
          childTemplateComponent.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(field));

          // Custom-field editors are added as children here too; renderTemplate adds their script
          // dependencies when it renders them.
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // The date child exists only for non-drafts. It is built under "ir" here to match the div
      // layout.
      if (!(draft)) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        childTemplateParameters.put("propertyVisibility", (PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ir";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Detached date child from the parameters-only constructor when there is no current
          // component.
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      // The IE branch builds the same children as the non-IE one. Only the date child's name
      // differs, "iacd", matching the table layout in renderTemplate.
      if (!(draft) && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"))) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("voteChanged", (_FunctionTypes._void_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("voteChanged"));
        childTemplateParameters.put("isAttribute", true);

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Votes2";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Votes2_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Votes2_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }

      // Same per-field editor construction as the other branch. The layout does not affect which
      // editors exist, only how they are wrapped when rendered.
      for (Entity field : visibleCustomFields) {
        if (!(EntityOperations.equals(field, null))) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("cf", field);

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;
          String projectCustomFieldName = IssueRequestDataHolder.get().getProjectCustomFieldEditor(field);
          if (currentTemplateComponent != null) {
            String childTemplateRefName = ParameterUtil.getParameterString("cf", new Object[]{IssueRequestDataHolder.get().getProjectCustomFieldName(field)});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(projectCustomFieldName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(projectCustomFieldName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("cf");
          childTemplateComponent.setCallParam(IssueRequestDataHolder.get().getProjectCustomFieldName(field));

          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // Date child under "iacd" for the table layout, again only when the issue is not a draft.
      if (!(draft)) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("descriptionExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
        childTemplateParameters.put("propertyVisibility", (PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"));
        childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));

        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "iacd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueAttachmentCommentsDate_HtmlTemplateComponent(childTemplateParameters);
        }
        // Builds the date child's own subtree last, matching its place as the final cell in the
        // rendered row.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

}
