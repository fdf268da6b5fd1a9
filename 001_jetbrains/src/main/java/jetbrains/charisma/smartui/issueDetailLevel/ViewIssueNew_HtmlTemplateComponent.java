/*
 * Renders one issue as an HTML table into a TBuilderContext and keeps a matching tree of child
 * template components. Before each render, the handler from initEventHandlers caches per-request
 * values in fields: priority field, detail level, property visibility, description, command access
 * and guest status. onEnter fills five absent boolean parameters with false, so the casts that
 * unbox them later find a value. renderTemplate writes the markup and builds the children in
 * place, while doBuildComponentTree creates or reuses the same children under the same conditions
 * without writing markup. Children are registered under names such as "w", "olip", "atchs" and
 * "cs", and the callbacks handed to other children use those names to find and refresh them.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each instance holds the cached state of one rendered issue. The fields are written by the
 * before-render handler and read by renderTemplate and doBuildComponentTree, so those two see the
 * values from the latest handler run. Callbacks created here look children up through this
 * instance, so they always act on this issue's own children.
 */
public class ViewIssueNew_HtmlTemplateComponent extends TemplateComponent  {
  /**
   * Priority field of the issue's project. It is kept only in summary mode, and only when the
   * field exists and is visible for the search request; it is null in every other case. A non-null
   * value is what makes renderTemplate and doBuildComponentTree add the "olip" child, and what
   * lets priorityChanged queue a refresh.
   */
  private Entity priorityField;
  /**
   * Time zone of the current user as reported by the request data holder; it is overwritten on
   * every before-render pass.
   */
  private DateTimeZone userTimeZone;
  /**
   * Entity reached through the search request's to-one "detailLevel" link. It is compared with
   * DetailLevelImpl.DESCRIPTION to decide the compactMode parameter handed to
   * IssueCreateUpdateInfo.
   */
  private Entity detailLevel;
  /**
   * Property-visibility entity for the search request, obtained from the data holder.
   * IssueTagsInTitle receives it as is, while IssuePropertiesNew receives the DTO built from it by
   * PropertyVisibilityImpl.asDTO.
   */
  private Entity propertyVisibility;
  /**
   * Raw text read from the issue's "description" blob, loaded only when the description is
   * expanded or the view is not in summary mode. In the collapsed branch of renderTemplate it
   * serves only as the emptiness test, because the displayed text there comes from
   * getIssueDescription. The expanded branch feeds this string itself to the wiki processor.
   */
  private String description;
  /**
   * Whether the current user may run commands. It gates the IssueCheckbox child and, together with
   * notGuest, the whole controls cell.
   */
  private boolean commandsAvailable;
  /**
   * Negation of the data holder's guest flag. When false, the Watches child "w" is omitted and the
   * details cell gets the issue-details_nostar modifier class.
   */
  private boolean notGuest;
  /**
   * Request data holder fetched in the before-render handler. renderTemplate and
   * doBuildComponentTree call it for the reporter-visibility and description-mode checks, so they
   * use the holder captured by the latest handler run.
   */
  private IssueRequestDataHolder dto;

  /**
   * Child constructor: attaches to a parent component under the given template name with an
   * explicit parameter map and no action controller.
   */
  public ViewIssueNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Like the constructor above but without a parameter map, leaving the parameters to the
   * superclass.
   */
  public ViewIssueNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructor driven by an action controller, with no parent component.
   */
  public ViewIssueNew_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form taking both controller and parent; the other constructors pass null to the
   * superclass for whichever of the two they omit.
   */
  public ViewIssueNew_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with the fixed template name "ViewIssueNew" and no controller or parent.
   */
  public ViewIssueNew_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewIssueNew", templateParameters);
  }

  /**
   * Standalone instance with the fixed name "ViewIssueNew", no controller, no parent and no
   * parameter map.
   */
  public ViewIssueNew_HtmlTemplateComponent() {
    super(null, null, "ViewIssueNew");
  }

  /**
   * Installs the before-render handler that recomputes the cached fields from the template
   * parameters and the request data holder. Every field is assigned on each run except
   * description, which is assigned only when its condition holds.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
      // The holder is fetched first because most of the following steps call it.
      dto = IssueRequestDataHolder.get();
      userTimeZone = dto.getMyTimeZone();
      // This step and the next both read the "searchRequest" parameter, which onEnter does not
      // default.
      detailLevel = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("searchRequest"), "detailLevel");
      propertyVisibility = dto.getPropertyVisibility((Entity) getTemplateParameters().get("searchRequest"));
      // The Boolean cast unboxes directly, so a missing "summaryMode" would throw
      // NullPointerException; onEnter stores false when it is absent. Outside summary mode the
      // priority child is never built, so the field is cleared.
      if (!(((Boolean) getTemplateParameters().get("summaryMode")))) {
        priorityField = null;
      } else {
        // Looks up the priority field through the issue's to-one "project" link before the
        // existence and visibility checks below.
        Entity field = dto.getPriority(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"));
        // The field must both exist and be visible for this search request; otherwise
        // priorityField is cleared.
        if (!(EntityOperations.equals(field, null)) && dto.isPriorityVisible((Entity) getTemplateParameters().get("searchRequest"), field)) {
          priorityField = field;
        } else {
          priorityField = null;
        }
      }
      // Example: summaryMode false loads the text whatever descriptionExpanded is. summaryMode
      // true with descriptionExpanded false skips the blob read, so the field is not assigned on
      // that pass. Because || short-circuits, summaryMode is read only when descriptionExpanded is
      // false.
      if (((Boolean) getTemplateParameters().get("descriptionExpanded")) || !(((Boolean) getTemplateParameters().get("summaryMode")))) {
        description = PrimitiveAssociationSemantics.getBlobAsString((Entity) getTemplateParameters().get("issue"), "description");
      }
      // Cached so that renderTemplate and doBuildComponentTree decide the checkbox and the
      // controls cell from the same value.
      commandsAvailable = dto.getHasAccessToCommands();
      notGuest = !(dto.getIsGuest());
      }
    };
  }

  /**
   * Stores false for each of five boolean parameters that are missing, so the unboxing casts
   * elsewhere always find a value. Only null entries are replaced; an explicit true or false
   * passed by the caller is kept. Parameters such as "issue", "searchRequest", "filterData",
   * "issueChange" and "attachmentActions" get no default.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if (getTemplateParameters().get("draggable") == null) {
      getTemplateParameters().put("draggable", false);
    }
    if (getTemplateParameters().get("summaryMode") == null) {
      getTemplateParameters().put("summaryMode", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the issue markup: a table with one row holding an optional controls cell and a details
   * cell, then, after the table, the properties panel and the comments. Every increaseIndent is
   * paired with a decreaseIndent before the matching closing tag, so a change to the nesting must
   * keep those pairs balanced. Children are built inline, so each child's output lands exactly
   * where its build call sits in this sequence.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"issue-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The controls cell exists only for users who can run commands or are not guests. A guest
    // without command access gets a row holding only the details cell.
    if (commandsAvailable || notGuest) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"issue-controls-wrp\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"issue-controls\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Drag handle appears only when the caller sets "draggable"; onEnter defaults it to false.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"drag-control\"></div>");
        builderContext.appendNewLine();
      }
      if (commandsAvailable) {
        // Child pattern used for every child below. The child left from the previous build under
        // the same name is reused and given the fresh parameter map; otherwise a new child is
        // created attached to this component. Reuse keeps the child's own state across re-renders.
        // With no current component, the child is created detached with a null controller, parent
        // and name. It is then registered on the current component under its template name and
        // rendered into the stream at this point.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "IssueCheckbox";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
        childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("IssueCheckbox");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The checkbox is rendered inside the controls div, after the optional drag handle.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // The controls div closes after the checkbox, so the Watches child below sits in the cell
      // but outside that div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Watches child registered as "w", the name voteChanged looks up. listView is true on every
      // build.
      if (notGuest) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("listView", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // "w" serves both as the lookup key for a reused child and as the registration key that
          // the callbacks use.
          String childTemplateName = "w";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
        childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("w");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // Closes the controls cell opened above; the row's details cell follows whether or not this
      // cell was written.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The class attribute is written in pieces: the base class and a trailing space, an optional
    // modifier, then the closing quote. Example: a guest gets class="issue-details
    // issue-details_nostar", while a signed-in user gets "issue-details " with the space left in.
    builderContext.append("<td class=\"issue-details ");
    if (!(notGuest)) {
      builderContext.append("issue-details_nostar");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"issue-last-update ");
    // summaryMode adds the one-line modifier to the last-update block, using the same piecewise
    // class pattern.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) {
      builderContext.append("issue-last-update_oneline");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The attachment marker and the permitted-group icon appear only in the collapsed summary
    // view. This is the exact complement of the condition that later shows the properties panel.
    // Example: summaryMode true with descriptionExpanded false builds both; flipping either flag
    // skips both.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssueAttachment";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
      childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("IssueAttachment");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // Second child of the same block; its output follows the attachment marker in the stream.
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
      childTemplateComponent1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("IssuePermittedGroupIcon");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    // Expand/collapse toggle. The cn attribute carries the component's ref path for "collapse",
    // and the id comes from checkId with the labeled input name for the same key, HTML-escaped.
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip follows the current state: when expanded it shows the localized
    // "ViewIssue.Collapse" message, and when collapsed it shows "ViewIssue.Expand". The localizer
    // bean is fetched from the service locator on each render, and the message is HTML-escaped
    // before insertion.
    builderContext.append(HtmlStringUtil.html((((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Collapse", new Object[]{builderContext}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Expand", new Object[]{builderContext})));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-toggler toggleDescrAnchor\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"issue-toggler-ico\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string between the indent and the newline emits a blank, indented line.
    builderContext.append("");
    builderContext.appendNewLine();
    // Creation/update info child. Its descriptionExpanded is copied from this component, and two
    // flags are derived below.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("descriptionExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
    // The reporter is shown only in full mode or when expanded, and only if the search request
    // makes it visible. Example: summaryMode true with descriptionExpanded false gives false
    // without calling isByVisible, because && stops at the first false. With summaryMode false,
    // isByVisible decides.
    childTemplateParameters.put("reporterIsVisible", ((!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) && dto.isByVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))));
    // Compact unless the detail level is DESCRIPTION or the description is expanded. Example:
    // detail level DESCRIPTION gives false; any other level with descriptionExpanded false gives
    // true; expanding always gives false.
    childTemplateParameters.put("compactMode", !(EntityOperations.equals(detailLevel, DetailLevelImpl.DESCRIPTION.get())) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueCreateUpdateInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
    childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("IssueCreateUpdateInfo");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The info child is the last output inside the last-update block.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Closes the last-update block opened before the toggle.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Main info block, given the one-line modifier in summary mode; it holds the priority, id,
    // tags, summary and description parts.
    builderContext.append("<div");
    builderContext.append(" class=\"issue-info ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) {
      builderContext.append("issue-info_oneline");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // priorityField is read through the current component cast to this class. The builder
    // context's current component must therefore be a ViewIssueNew_HtmlTemplateComponent here, or
    // the cast throws ClassCastException. The child is named "olip", the key that priorityChanged
    // looks up.
    if (!(EntityOperations.equals(((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField, null))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters1.put("field", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField);
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "olip";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
      childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("olip");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    // The issue id child receives the search request as well as the issue.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters1.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "IssueId";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new IssueId_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
    childTemplateComponent1 = new IssueId_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("IssueId");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // This child expects the issue under the key "i" rather than "issue", and it gets the raw
    // property-visibility entity cached by the handler.
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("i", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters2.put("propertyVisibility", propertyVisibility);
    childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "IssueTagsInTitle";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new IssueTagsInTitle_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
    childTemplateComponent2 = new IssueTagsInTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("IssueTagsInTitle");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // Both branches build IssueSummary with identical parameters and the same name, so switching
    // summaryMode does not change what this child receives.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) {
      Map<String, Object> childTemplateParameters3 = new StringHashMap();
      childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters3.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "IssueSummary";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new IssueSummary_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
      childTemplateComponent3 = new IssueSummary_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("IssueSummary");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    } else {
      Map<String, Object> childTemplateParameters4 = new StringHashMap();
      childTemplateParameters4.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters4.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent9;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "IssueSummary";
        childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent9 == null) {
          childTemplateComponent9 = new IssueSummary_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
        } else {
          childTemplateComponent9.setTemplateParameters(childTemplateParameters4);
        }
      } else {
      childTemplateComponent9 = new IssueSummary_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
      }
      childTemplateComponent9.setRefName("IssueSummary");
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent9 != null) {
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
    }
    // Collapsed branch: the description is shown inline only when the search request is in
    // description mode and the cached description is non-empty. The emptiness check uses the
    // cached raw text, but the markup comes from getIssueDescription, which goes through
    // IssueFieldsDecorator with the filter data.
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")))) {
      if (dto.isDescriptionMode((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))) {
        if (isNotEmptyText(description)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"description\"");
          builderContext.append(" tcd=\"true\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The decorated description is appended as returned, inside the description div.
          builderContext.append(((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueDescription());
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    } else {
      // Expanded branch: the link panel, then the wiki-rendered description, then the attachment
      // panel, in that order in the output.
      Map<String, Object> childTemplateParameters5 = new StringHashMap();
      childTemplateParameters5.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent10;
      if (currentTemplateComponent10 != null) {
        String childTemplateName = "LinkPanel";
        childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent10 == null) {
          childTemplateComponent10 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
        } else {
          childTemplateComponent10.setTemplateParameters(childTemplateParameters5);
        }
      } else {
      childTemplateComponent10 = new LinkPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
      }
      childTemplateComponent10.setRefName("LinkPanel");
      TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent11 != null) {
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent10, builderContext);
      // isNotEmptyWikiText applies the same null-or-zero-length test as isNotEmptyText.
      if (isNotEmptyWikiText(description)) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"description\"");
        builderContext.append(" tcd=\"true\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The raw description goes through the wiki processor configured with three settings: this
        // issue for issue links, exceptions expanded unless the user's data holder marks them
        // collapsed, and an attribute filter from AttrManufactures.forIssue. The data holder is
        // fetched again here rather than read from the cached dto.
        builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(description)).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).setCharismaWikiProcessor_exceptionsExpanded(!(IssueRequestDataHolder.get().getMyExceptionCollapsed())).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).processSafe(builderContext));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Attachment panel "atchs", built with fullList false. Its callbacks refresh the comments
      // child "cs" when an attachment is updated or deleted. The attachment actions come from this
      // component's "attachmentActions" parameter but are passed under the key "attachActions".
      Map<String, Object> childTemplateParameters6 = new StringHashMap();
      childTemplateParameters6.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters6.put("fullList", false);
      childTemplateParameters6.put("attachmentUpdated", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshComments());
      childTemplateParameters6.put("attachmentDeleted", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAfterAttchmentDeleted());
      childTemplateParameters6.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions")));
      TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent11;
      if (currentTemplateComponent12 != null) {
        // "atchs" is the key that refreshIssueAttachments and
        // refreshIssueAttachmentsAfterAttachmentInCommentDeleted look up.
        String childTemplateName = "atchs";
        childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent11 == null) {
          childTemplateComponent11 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
        } else {
          childTemplateComponent11.setTemplateParameters(childTemplateParameters6);
        }
      } else {
      childTemplateComponent11 = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters6);
      }
      childTemplateComponent11.setRefName("atchs");
      TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent13 != null) {
        currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
    }
    // The shader span appears only in the collapsed summary view and is placed last inside the
    // info block.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")))) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.appendNewLine();
    }
    // Closes, in order, the info block, the details cell, the row and the table; each
    // decreaseIndent undoes one earlier increaseIndent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Properties panel "ip", placed after the table, appears in full mode or when expanded. Its
    // property visibility is converted to a DTO through the persistent class registered for
    // "PropertyVisibility". It also receives voteChanged, which refreshes the Watches child.
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      Map<String, Object> childTemplateParameters7 = new StringHashMap();
      childTemplateParameters7.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // issueChange is passed through as given; onEnter gives it no default.
      childTemplateParameters7.put("issueChange", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
      childTemplateParameters7.put("propertyVisibility", ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).asDTO(propertyVisibility));
      childTemplateParameters7.put("voteChanged", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      childTemplateParameters7.put("commentsExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
      TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent12;
      if (currentTemplateComponent14 != null) {
        String childTemplateName = "ip";
        childTemplateComponent12 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent12 == null) {
          childTemplateComponent12 = new IssuePropertiesNew_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);
        } else {
          childTemplateComponent12.setTemplateParameters(childTemplateParameters7);
        }
      } else {
      childTemplateComponent12 = new IssuePropertiesNew_HtmlTemplateComponent(null, null, null, childTemplateParameters7);
      }
      childTemplateComponent12.setRefName("ip");
      TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent15 != null) {
        currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent12.getTemplateName(), childTemplateComponent12);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent12, builderContext);
    }
    // Comments "cs" are shown only when commentsExpanded is true. Their attachment callbacks
    // refresh "atchs", which is built only when descriptionExpanded is true. The null checks in
    // the static helpers cover the case where it was not built.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"))) {
      Map<String, Object> childTemplateParameters8 = new StringHashMap();
      childTemplateParameters8.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters8.put("scrollable", true);
      childTemplateParameters8.put("attachmentUpdated", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      childTemplateParameters8.put("listView", true);
      childTemplateParameters8.put("attachmentDeleted", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachmentsAfterAttachmentInCommentDeleted());
      childTemplateParameters8.put("attachmentActions", ((AttachActions_HtmlTemplateComponent) ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("attachmentActions")));
      // allowRegularUiUpdate is forwarded as given; onEnter defaults it to false.
      childTemplateParameters8.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent13;
      if (currentTemplateComponent16 != null) {
        // "cs" is the key that refreshComments and refreshCommentsAfterAttchmentDeleted look up.
        String childTemplateName = "cs";
        childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent13 == null) {
          childTemplateComponent13 = new Comments_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);
        } else {
          childTemplateComponent13.setTemplateParameters(childTemplateParameters8);
        }
      } else {
      childTemplateComponent13 = new Comments_HtmlTemplateComponent(null, null, null, childTemplateParameters8);
      }
      childTemplateComponent13.setRefName("cs");
      TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent17 != null) {
        currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent13, builderContext);
    }
    // Trailing blank line after the comments, or after the table when no comments are shown.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup, using the same conditions as
   * renderTemplate so that both produce the same set of children. It differs in form: an existing
   * child is checked first, the child is added straight to the current component, no ref name is
   * set, and detached children use the one-argument constructor. A condition changed in one method
   * needs the same change in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same outer gate as the controls cell in renderTemplate, even though no markup is written
    // here.
    if (commandsAvailable || notGuest) {
      if (commandsAvailable) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "IssueCheckbox";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only in the attached branch; a detached child is not added to any
          // parent.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      if (notGuest) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("listView", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "w";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Watches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Watches_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the collapsed-summary condition that adds the attachment marker and the
    // permitted-group icon in renderTemplate.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode")) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "IssueAttachment";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueAttachment_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    // reporterIsVisible and compactMode are recomputed with the same expressions as in
    // renderTemplate, so the child receives the same values on either path.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("descriptionExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")));
    childTemplateParameters.put("reporterIsVisible", ((!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) && dto.isByVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))));
    childTemplateParameters.put("compactMode", !(EntityOperations.equals(detailLevel, DetailLevelImpl.DESCRIPTION.get())) && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "IssueCreateUpdateInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new IssueCreateUpdateInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Casts to this class again to read priorityField; the same non-null rule as in renderTemplate
    // decides whether "olip" exists.
    if (!(EntityOperations.equals(((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField, null))) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters1.put("field", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "olip";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new OneLineIssuePriority_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters1.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "IssueId";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new IssueId_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new IssueId_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    // As in renderTemplate, the tags child takes the issue under the key "i".
    childTemplateParameters2.put("i", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters2.put("propertyVisibility", propertyVisibility);
    childTemplateParameters2.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "IssueTagsInTitle";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new IssueTagsInTitle_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new IssueTagsInTitle_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    // Both branches are identical, matching the two identical IssueSummary branches in
    // renderTemplate.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) {
      Map<String, Object> childTemplateParameters3 = new StringHashMap();
      childTemplateParameters3.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters3.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent3 != null) {
        String childTemplateName = "IssueSummary";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new IssueSummary_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new IssueSummary_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    } else {
      Map<String, Object> childTemplateParameters4 = new StringHashMap();
      childTemplateParameters4.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters4.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "IssueSummary";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new IssueSummary_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
        }
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new IssueSummary_HtmlTemplateComponent(childTemplateParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    }
    // Tests descriptionExpanded directly, which matches the else branch of renderTemplate's
    // negated test. The description itself has no child component, so only LinkPanel and "atchs"
    // appear here.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      Map<String, Object> childTemplateParameters5 = new StringHashMap();
      childTemplateParameters5.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent5 != null) {
        String childTemplateName = "LinkPanel";
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
        } else {
          childTemplateComponent5 = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);
        }
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      } else {
        childTemplateComponent5 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters5);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
      Map<String, Object> childTemplateParameters6 = new StringHashMap();
      childTemplateParameters6.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters6.put("fullList", false);
      childTemplateParameters6.put("attachmentUpdated", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshComments());
      childTemplateParameters6.put("attachmentDeleted", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAfterAttchmentDeleted());
      childTemplateParameters6.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions")));
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent6;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "atchs";
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent6 != null) {
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
        } else {
          childTemplateComponent6 = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters6);
        }
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      } else {
        childTemplateComponent6 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters6);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
    }
    // Same full-mode-or-expanded rule as the properties panel in renderTemplate; asDTO is called
    // again on each tree build.
    if (!(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("summaryMode"))) || ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      Map<String, Object> childTemplateParameters7 = new StringHashMap();
      childTemplateParameters7.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters7.put("issueChange", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange")));
      childTemplateParameters7.put("propertyVisibility", ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).asDTO(propertyVisibility));
      childTemplateParameters7.put("voteChanged", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      childTemplateParameters7.put("commentsExpanded", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")));
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent7;
      if (currentTemplateComponent7 != null) {
        String childTemplateName = "ip";
        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent7 != null) {
          childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
        } else {
          childTemplateComponent7 = new IssuePropertiesNew_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters7);
        }
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
      } else {
        childTemplateComponent7 = new IssuePropertiesNew_HtmlTemplateComponent(childTemplateParameters7);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
    }
    // Same commentsExpanded gate and the same callbacks as the comments child in renderTemplate.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"))) {
      Map<String, Object> childTemplateParameters8 = new StringHashMap();
      childTemplateParameters8.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters8.put("scrollable", true);
      childTemplateParameters8.put("attachmentUpdated", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      childTemplateParameters8.put("listView", true);
      childTemplateParameters8.put("attachmentDeleted", ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachmentsAfterAttachmentInCommentDeleted());
      childTemplateParameters8.put("attachmentActions", ((AttachActions_HtmlTemplateComponent) ((ViewIssueNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("attachmentActions")));
      childTemplateParameters8.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent8;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "cs";
        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent8 != null) {
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
        } else {
          childTemplateComponent8 = new Comments_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters8);
        }
        currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
      } else {
        childTemplateComponent8 = new Comments_HtmlTemplateComponent(childTemplateParameters8);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
    }
  }

  /**
   * Returns the description produced by IssueFieldsDecorator for this component's "issue" and
   * "filterData" parameters; renderTemplate appends the result without further processing.
   */
  public String getIssueDescription() {
    return IssueFieldsDecorator.getDescription((Entity) getTemplateParameters().get("issue"), (FilterData) getTemplateParameters().get("filterData"));
  }

  /**
   * Returns a callback that, when run, finds this instance's "w" child and queues a refresh of it
   * through Widget.addCommandResponseSafe with HtmlTemplate.refresh. The lookup happens at call
   * time, so the callback sees the children registered when it runs, not when it was created.
   */
  public _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("w")), HtmlTemplate.refresh(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("w"))));
      }
    };
  }

  /**
   * Like voteChanged but for "olip", and only when priorityField is non-null, the same condition
   * under which that child is built. priorityField is read at call time, so the result follows the
   * latest before-render pass.
   */
  public _FunctionTypes._void_P0_E0 priorityChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(EntityOperations.equals(priorityField, null))) {
          Widget.addCommandResponseSafe(((OneLineIssuePriority_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("olip")), HtmlTemplate.refresh(((OneLineIssuePriority_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("olip"))));
        }
      }
    };
  }

  /**
   * Update callback handed to the attachment panel. It passes the attachment to the comments child
   * "cs" through checkCommentsWithAttachment, which skips a missing child, and always returns
   * false.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> refreshComments() {
    return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity attachment) {
        checkCommentsWithAttachment(((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("cs")), attachment);
        return false;
      }
    };
  }

  /**
   * Deletion callback handed to the attachment panel; it queues a full refresh of "cs" if that
   * child exists.
   */
  private _FunctionTypes._void_P0_E0 refreshCommentsAfterAttchmentDeleted() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshCommentsSafe(((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("cs")));
      }
    };
  }

  /**
   * Update callback handed to the comments child. The attachment argument is not used; the whole
   * "atchs" panel is refreshed if it is present.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> refreshIssueAttachments() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity attachment) {
        refreshAttachmentPanelSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("atchs")));
      }
    };
  }

  /**
   * Deletion callback handed to the comments child; it refreshes "atchs" if it is present.
   */
  private _FunctionTypes._void_P0_E0 refreshIssueAttachmentsAfterAttachmentInCommentDeleted() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        refreshAttachmentPanelAfterCommentDeletedSafe(((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssueNew_HtmlTemplateComponent.this).get("atchs")));
      }
    };
  }

  /**
   * The null check matters because "cs" is built only when commentsExpanded is true. Without it,
   * an attachment event in a view with collapsed comments would throw NullPointerException.
   */
  private static void checkCommentsWithAttachment(Comments_HtmlTemplateComponent component, Entity attachment) {
    if (null != component) {
      component.refreshCommentsWithAttachment(attachment);
    }
  }

  /**
   * Queues a refresh command for the comments component. A null component, meaning no comments
   * child was built, does nothing.
   */
  private static void refreshCommentsSafe(Comments_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Queues a refresh of the attachment panel. A null component, which occurs when the description
   * was not expanded, does nothing.
   */
  private static void refreshAttachmentPanelSafe(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Identical in effect to refreshAttachmentPanelSafe; used by the callback for attachments
   * deleted from comments.
   */
  private static void refreshAttachmentPanelAfterCommentDeletedSafe(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * True for any non-null string with at least one character. Null or a zero-length string gives
   * false, while a single space gives true because nothing is trimmed.
   */
  public static boolean isNotEmptyText(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same test as isNotEmptyText; used for the wiki-rendered description in the expanded branch.
   */
  public static boolean isNotEmptyWikiText(String str) {
    return str != null && str.length() > 0;
  }
}
