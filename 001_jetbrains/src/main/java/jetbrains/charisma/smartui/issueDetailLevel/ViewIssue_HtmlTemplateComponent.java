/*
 * Renders one issue as a three-cell HTML table row (controls, details, dates), followed by the
 * issue's property panel and its comment list when flags allow, and builds the child components
 * that fill those areas. Before each render a handler copies per-request data from
 * IssueRequestDataHolder and the "issue" and "searchRequest" template parameters into fields.
 * renderTemplate then writes markup and builds children from those fields, while
 * doBuildComponentTree builds the same children under the same names without writing markup.
 * onEnter must first default the three Boolean flags, because both builders unbox them. Callbacks
 * handed to children look up sibling children by name at call time to refresh them.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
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
 * Children are registered under fixed names: "IssueCheckbox", "w", "olip", "IssueId",
 * "IssueTagsInTitle", "IssueSummary", "LinkPanel", "atchs", "UserInfo", "IssueAttachmentAndDate",
 * "ip" and "cs". The callback methods look siblings up by these names, and renderTemplate and
 * doBuildComponentTree must create the same names under the same conditions. A renamed or newly
 * conditional child therefore needs the matching change in all three places.
 */
public class ViewIssue_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set by the before-render handler; non-null only in summary mode when the issue's project has a
   * priority field that the search request shows. Both builders add the "olip" badge child only
   * when it is non-null, and priorityChanged refreshes that child only then.
   */
  private Entity priorityField;
  /**
   * True when the request data holder reports summary mode for the current search request. It
   * selects the one-line CSS class, replaces the date block with the compact child and hides the
   * property panel while the description is collapsed, and keeps the description blob unread in
   * that state.
   */
  private boolean summaryMode;
  /**
   * The viewer's time zone from the request data holder; created and updated are converted into it
   * before each date is formatted.
   */
  private DateTimeZone userTimeZone;
  /**
   * The search request's "detailLevel" association, refreshed before each render.
   */
  private Entity detailLevel;

  /**
   * Visibility settings obtained for the current search request. IssueTagsInTitle receives the
   * entity itself, while IssueProperties receives it only after conversion to a DTO.
   */
  private Entity propertyVisibility;

  /**
   * Reporter and last updater of the issue. Their "fullName" values feed the tooltips, and when
   * the description is expanded an extra "upd" line appears only if the two entities differ by
   * EntityOperations.equals.
   */
  private Entity reporter;
  private Entity updatedBy;
  /**
   * Boxed timestamps read from the issue's "updated" and "created" properties with a null default;
   * they are only passed through DateTimeOperations.convert with userTimeZone and then formatted.
   */
  private Long updated;
  private Long created;
  /**
   * Raw description text read from the issue's blob. It decides whether either description block
   * is written, and when the description is expanded it is the input of the wiki processor.
   */
  private String description;
  /**
   * Taken from the request data holder before each render. If either is true the controls cell is
   * written; commandsAvailable then adds the checkbox child and notGuest the watches child, each
   * independently.
   */
  private boolean commandsAvailable;
  private boolean notGuest;

  /**
   * Uses the fixed template name "ViewIssue" with no controller and no parent; the next
   * constructor does the same but also takes initial template parameters.
   */
  public ViewIssue_HtmlTemplateComponent() {
    super(null, null, "ViewIssue");
  }

  public ViewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewIssue", templateParameters);
  }

  /**
   * Lets the caller choose the template name and an action controller while leaving the parent
   * null.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> templateParameters) {
    super(controller, null, templateName, templateParameters);
  }

  /**
   * Attaches the new component to a parent under the given template name, with no controller and
   * no initial parameters.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateComponent parentComponent, String templateName) {
    super(null, parentComponent, templateName);
  }

  public ViewIssue_HtmlTemplateComponent(TemplateComponent parentComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentComponent, templateName, templateParameters);
  }

  /**
   * Most general form; each other constructor passes null, or the name "ViewIssue", for the parts
   * it does not take.
   */
  public ViewIssue_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentComponent, String templateName, Map<String, Object> templateParameters) {
    super(controller, parentComponent, templateName, templateParameters);
  }

  /**
   * Installs the before-render handler. It recomputes every cached field from the request-scoped
   * data holder and the current template parameters, so values left from an earlier render of the
   * same component are replaced before renderTemplate and doBuildComponentTree read them.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // All per-user decisions below (time zone, summary mode, visibility, command access, guest
        // state) come from this one request-level holder.
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();

        userTimeZone = dto.getMyTimeZone();

        // The "searchRequest" template parameter is cast to Entity at each of these lookups, so a
        // value of another type fails here with ClassCastException.
        detailLevel = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("searchRequest"), "detailLevel");
        summaryMode = dto.isSummaryMode((Entity) getTemplateParameters().get("searchRequest"));
        propertyVisibility = dto.getPropertyVisibility((Entity) getTemplateParameters().get("searchRequest"));

        // The priority badge appears only in summary mode. In normal mode the field is cleared, so
        // neither renderTemplate nor doBuildComponentTree adds the "olip" child. In summary mode
        // the field is assigned only when the issue's project has a priority field and the search
        // request shows it; otherwise it is cleared here too.
        if (!(summaryMode)) {
          priorityField = null;
        } else {
          // Looks up the priority field configured for the issue's project; a null result means
          // the project has none, and the check below then clears priorityField.
          final Entity field = dto.getPriority(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"));
          // Both parts must hold: a field exists and the search request shows it. Example: in
          // summary mode, a project whose priority is hidden in this search leaves priorityField
          // null, so no badge child is built.
          if (!(EntityOperations.equals(field, null)) && dto.isPriorityVisible((Entity) getTemplateParameters().get("searchRequest"), field)) {
            priorityField = field;
          } else {
            priorityField = null;
          }
        }

        reporter = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "reporter");
        updatedBy = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "updatedBy");
        // Read with a null default, so an issue lacking either property yields null here rather
        // than failing.
        updated = (Long) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("issue"), "updated", null);
        created = (Long) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("issue"), "created", null);

        // The blob is read only when the description is expanded or the view is not in summary
        // mode; a collapsed summary row skips the read. The Boolean unboxing relies on onEnter
        // having stored a non-null value.
        if ((Boolean) getTemplateParameters().get("descriptionExpanded") || !(summaryMode)) {
          description = PrimitiveAssociationSemantics.getBlobAsString((Entity) getTemplateParameters().get("issue"), "description");
        }

        // notGuest is stored inverted so the render code can test it directly.
        commandsAvailable = dto.getHasAccessToCommands();
        notGuest = !dto.getIsGuest();
      }
    };
  }

  /**
   * Fills each of the three flags with false only when it is missing, leaving any caller-supplied
   * value alone. Both builders and the before-render handler cast these parameters to Boolean and
   * unbox them, so a missing entry would throw NullPointerException without these defaults.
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
  }

  /**
   * Writes the markup in document order: controls cell, details cell, date cell, the closing table
   * tags, then the optional property panel and comments list. Each child is built inline where its
   * markup belongs, from the fields the before-render handler set. Indentation rises after each
   * opening tag and falls before its closing tag, so every increaseIndent needs a matching
   * decreaseIndent on the same path.
   */
  protected void renderTemplate(Map<String, Object> templateData, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"fixed-layout\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The whole controls cell is omitted when the viewer has no command access and is a guest; the
    // row then starts with the details cell.
    if (commandsAvailable || notGuest) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"issue-controls-wrp\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"issue-controls\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The drag handle depends on the "draggable" flag, which onEnter defaults to false.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("draggable")) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"drag-control\"></div>");
        builderContext.appendNewLine();
      }
      if (commandsAvailable) {
        // This child-building pattern repeats below. It reuses the child built under the same name
        // on the previous pass, so that child's state survives; otherwise it creates a child
        // parented to this component. Without a current component, a detached child with null
        // controller, parent and name is made. The child is then named, registered with the parent
        // under its template name, and rendered into the same builder context.
        Map<String, Object> _params = new StringHashMap();
        _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent;
        if (_templateComponent != null) {
          // The name "IssueCheckbox" used for this lookup must match the one passed to setRefName
          // below and the one in doBuildComponentTree.
          _childTemplateComponent = builderContext.<IssueCheckbox_HtmlTemplateComponent>getOldChildTemplateComponent("IssueCheckbox");
          if (_childTemplateComponent == null) {
            _childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(_templateComponent, "IssueCheckbox", _params);
          } else {
            _childTemplateComponent.setTemplateParameters(_params);
          }
        } else {
          _childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(null, null, null, _params);
        }
        _childTemplateComponent.setRefName("IssueCheckbox");
        TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (_parentTemplateComponent != null) {
          _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(_childTemplateComponent, builderContext);
      }
      // The controls div closes before the watches child, so watches sits inside the cell but
      // outside that div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Watches is built whenever the viewer is not a guest, independent of command access.
      if (notGuest) {
        Map<String, Object> _params = new StringHashMap();
        _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent;
        if (_templateComponent != null) {
          _childTemplateComponent = builderContext.<Watches_HtmlTemplateComponent>getOldChildTemplateComponent("w");
          if (_childTemplateComponent == null) {
            _childTemplateComponent = new Watches_HtmlTemplateComponent(_templateComponent, "w", _params);
          } else {
            _childTemplateComponent.setTemplateParameters(_params);
          }
        } else {
          _childTemplateComponent = new Watches_HtmlTemplateComponent(null, null, null, _params);
        }
        _childTemplateComponent.setRefName("w");
        TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (_parentTemplateComponent != null) {
          _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(_childTemplateComponent, builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<td class=\"issue-details\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");

    // The class attribute is assembled in pieces: in summary mode it becomes "issue-info
    // issue-info_oneline", otherwise "issue-info " with a trailing space.
    builderContext.append(" class=\"issue-info ");
    if (summaryMode) {
      builderContext.append("issue-info_oneline");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // priorityField is read through the context's current component cast to this class, which
    // holds while this component is the one being rendered.
    if (!(EntityOperations.equals(((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField, null))) {
      Map<String, Object> _params = new StringHashMap();
      _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params.put("field", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField);
      TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent;
      if (_templateComponent != null) {
        _childTemplateComponent = builderContext.<OneLineIssuePriority_HtmlTemplateComponent>getOldChildTemplateComponent("olip");
        if (_childTemplateComponent == null) {
          _childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(_templateComponent, "olip", _params);
        } else {
          _childTemplateComponent.setTemplateParameters(_params);
        }
      } else {
        _childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(null, null, null, _params);
      }
      _childTemplateComponent.setRefName("olip");
      TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent != null) {
        _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent, builderContext);
    }
    // IssueId is built on every render and is the only child here that receives the search
    // request.
    Map<String, Object> _params = new StringHashMap();
    _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    _params.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent;
    if (_templateComponent != null) {
      _childTemplateComponent = builderContext.<IssueId_HtmlTemplateComponent>getOldChildTemplateComponent("IssueId");
      if (_childTemplateComponent == null) {
        _childTemplateComponent = new IssueId_HtmlTemplateComponent(_templateComponent, "IssueId", _params);
      } else {
        _childTemplateComponent.setTemplateParameters(_params);
      }
    } else {
      _childTemplateComponent = new IssueId_HtmlTemplateComponent(null, null, null, _params);
    }
    _childTemplateComponent.setRefName("IssueId");
    TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (_parentTemplateComponent != null) {
      _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(_childTemplateComponent, builderContext);
    Map<String, Object> _params1 = new StringHashMap();
    // The tag child takes the issue under the key "i", not "issue", together with the raw
    // propertyVisibility entity and the filter data.
    _params1.put("i", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    _params1.put("propertyVisibility", propertyVisibility);
    _params1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    TemplateComponent _templateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent1;
    if (_templateComponent1 != null) {
      _childTemplateComponent1 = builderContext.<IssueTagsInTitle_HtmlTemplateComponent>getOldChildTemplateComponent("IssueTagsInTitle");
      if (_childTemplateComponent1 == null) {
        _childTemplateComponent1 = new IssueTagsInTitle_HtmlTemplateComponent(_templateComponent1, "IssueTagsInTitle", _params1);
      } else {
        _childTemplateComponent1.setTemplateParameters(_params1);
      }
    } else {
      _childTemplateComponent1 = new IssueTagsInTitle_HtmlTemplateComponent(null, null, null, _params1);
    }
    _childTemplateComponent1.setRefName("IssueTagsInTitle");
    TemplateComponent _parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (_parentTemplateComponent1 != null) {
      _parentTemplateComponent1.addChildTemplateComponent(_childTemplateComponent1.getTemplateName(), _childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(_childTemplateComponent1, builderContext);
    // Both branches build IssueSummary with identical parameters and name, so summary mode does
    // not change what this child receives.
    if (summaryMode) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueSummary_HtmlTemplateComponent>getOldChildTemplateComponent("IssueSummary");
        if (_childTemplateComponent2 == null) {
          _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(_templateComponent2, "IssueSummary", _params2);
        } else {
          _childTemplateComponent2.setTemplateParameters(_params2);
        }
      } else {
        _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(null, null, null, _params2);
      }
      _childTemplateComponent2.setRefName("IssueSummary");
      TemplateComponent _parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent2 != null) {
        _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent2, builderContext);
    } else {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueSummary_HtmlTemplateComponent>getOldChildTemplateComponent("IssueSummary");
        if (_childTemplateComponent2 == null) {
          _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(_templateComponent2, "IssueSummary", _params2);
        } else {
          _childTemplateComponent2.setTemplateParameters(_params2);
        }
      } else {
        _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(null, null, null, _params2);
      }
      _childTemplateComponent2.setRefName("IssueSummary");
      TemplateComponent _parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent2 != null) {
        _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent2, builderContext);
    }
    // With the description collapsed, a decorated description is shown only when the search
    // request is in description mode and the raw text is non-empty. With it expanded, links,
    // attachments and the wiki-rendered description are shown instead.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      // The non-empty test runs on the raw blob, but the text written is the decorator output from
      // getIssueDescription, built from the issue and the filter data.
      if (IssueRequestDataHolder.get().isDescriptionMode((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")) && isNotEmptyDescription(description)) {
        builderContext.appendIndent();
        builderContext.append("<div");

        builderContext.append(" class=\"description\"");

        builderContext.append(" tcd=\"true\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueDescription());
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<LinkPanel_HtmlTemplateComponent>getOldChildTemplateComponent("LinkPanel");
        if (_childTemplateComponent2 == null) {
          _childTemplateComponent2 = new LinkPanel_HtmlTemplateComponent(_templateComponent2, "LinkPanel", _params2);
        } else {
          _childTemplateComponent2.setTemplateParameters(_params2);
        }
      } else {
        _childTemplateComponent2 = new LinkPanel_HtmlTemplateComponent(null, null, null, _params2);
      }
      _childTemplateComponent2.setRefName("LinkPanel");
      TemplateComponent _parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent2 != null) {
        _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent2, builderContext);
      Map<String, Object> _params3 = new StringHashMap();
      _params3.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The attachment panel is given fullList false and, as its attachmentUpdated callback,
      // refreshComments, which refreshes the comments child when one exists.
      _params3.put("fullList", false);
      _params3.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshComments());
      // The panel's parameter key is "attachActions", while the source template parameter is
      // "attachmentActions".
      _params3.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      TemplateComponent _templateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent3;
      if (_templateComponent3 != null) {
        _childTemplateComponent3 = builderContext.<AttachmentPanel_HtmlTemplateComponent>getOldChildTemplateComponent("atchs");
        if (_childTemplateComponent3 == null) {
          _childTemplateComponent3 = new AttachmentPanel_HtmlTemplateComponent(_templateComponent3, "atchs", _params3);
        } else {
          _childTemplateComponent3.setTemplateParameters(_params3);
        }
      } else {
        _childTemplateComponent3 = new AttachmentPanel_HtmlTemplateComponent(null, null, null, _params3);
      }
      _childTemplateComponent3.setRefName("atchs");
      TemplateComponent _parentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent3 != null) {
        _parentTemplateComponent3.addChildTemplateComponent(_childTemplateComponent3.getTemplateName(), _childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent3, builderContext);
      // Unlike the collapsed branch, this block does not consult description mode; any non-empty
      // raw text is rendered.
      if (isNotEmptyWikiDescription(description)) {
        builderContext.appendIndent();
        builderContext.append("<div");

        builderContext.append(" class=\"description\"");

        builderContext.append(" tcd=\"true\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The raw text goes through the wiki processor with the issue as link context, stack
        // traces expanded unless the viewer has collapsed them, and an attribute filter built for
        // this issue. processSafe receives the builder context, and its result is appended as is.
        builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(description)).
         setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).
         setCharismaWikiProcessor_exceptionsExpanded(!IssueRequestDataHolder.get().getMyExceptionCollapsed()).
         setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).
         processSafe(builderContext));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The shader span is written only for a collapsed summary row, the same case that skips the
    // property panel below.
    if (summaryMode && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"issue-date\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The expand/collapse anchor carries the component's ref path for "collapse" in its cn
    // attribute and an id derived from the full labeled input name, which ties the toggle back to
    // this component.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapse"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through builderContext.checkId under the key "id" and is HTML-escaped before
    // being written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapse")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip is the localized "Collapse" text when the description is expanded and "Expand"
    // otherwise; the whole string is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) ? ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Collapse_", new Object[]{builderContext}) : ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Expand_", new Object[]{builderContext})));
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
    // A collapsed summary row shows only the compact attachment-and-date child, which is passed
    // descriptionExpanded false explicitly; any other row gets the reporter and updater blocks.
    if (summaryMode && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("descriptionExpanded", false);
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueAttachmentAndDate_HtmlTemplateComponent>getOldChildTemplateComponent("IssueAttachmentAndDate");
        if (_childTemplateComponent2 == null) {
          _childTemplateComponent2 = new IssueAttachmentAndDate_HtmlTemplateComponent(_templateComponent2, "IssueAttachmentAndDate", _params2);
        } else {
          _childTemplateComponent2.setTemplateParameters(_params2);
        }
      } else {
        _childTemplateComponent2 = new IssueAttachmentAndDate_HtmlTemplateComponent(null, null, null, _params2);
      }
      _childTemplateComponent2.setRefName("IssueAttachmentAndDate");
      TemplateComponent _parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent2 != null) {
        _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent2, builderContext);
    } else {
      // The reporter block appears only when the search request allows it. Its tooltip combines
      // the reporter's full name with the creation time, formatted with humanDateTime in the
      // viewer's zone and locale.
      if (IssueRequestDataHolder.get().isByVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"reporter\" title=\"");
        builderContext.append(HtmlStringUtil.html(((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Reported_by_{0}_on_{1}_", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(reporter, "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(created, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).getLocale()))})));
        builderContext.append("\">");
        Map<String, Object> _params2 = new StringHashMap();
        _params2.put("user", reporter);
        TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent2;
        if (_templateComponent2 != null) {
          _childTemplateComponent2 = builderContext.<UserInfo_HtmlTemplateComponent>getOldChildTemplateComponent("UserInfo");
          if (_childTemplateComponent2 == null) {
            _childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(_templateComponent2, "UserInfo", _params2);
          } else {
            _childTemplateComponent2.setTemplateParameters(_params2);
          }
        } else {
          _childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(null, null, null, _params2);
        }
        _childTemplateComponent2.setRefName("UserInfo");
        TemplateComponent _parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (_parentTemplateComponent2 != null) {
          _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(_childTemplateComponent2, builderContext);
        // The closing tag follows the child's markup directly, with no indent before it.
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // In this branch the updater div is always written, but it holds only a tooltip with the
      // updater's name and the update time.
      builderContext.append("<div class=\"updater\" title=\"");
      builderContext.append(HtmlStringUtil.html(((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Updated_by_{0}_at_{1}_", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(updatedBy, "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(updated, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).getLocale()))})));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
      // Expanded rows show the full humanDateTime update time and, when the updater differs from
      // the reporter, an "upd" line. Collapsed rows show only the gmailLike form of the update
      // time.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
        if (!(EntityOperations.equals(reporter, updatedBy))) {
          builderContext.appendIndent();
          builderContext.append("<div");

          builderContext.append(">");
          ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewIssue.upd_{0}_", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              Map<String, Object> _params = new StringHashMap();
              _params.put("user", updatedBy);
              TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent _childTemplateComponent;
              if (_templateComponent != null) {
                // This child uses the same name "UserInfo" as the reporter child; when the
                // reporter block is also shown, both are registered under that one name in a
                // single pass.
                _childTemplateComponent = builderContext.<UserInfo_HtmlTemplateComponent>getOldChildTemplateComponent("UserInfo");
                if (_childTemplateComponent == null) {
                  _childTemplateComponent = new UserInfo_HtmlTemplateComponent(_templateComponent, "UserInfo", _params);
                } else {
                  _childTemplateComponent.setTemplateParameters(_params);
                }
              } else {
                _childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, _params);
              }
              _childTemplateComponent.setRefName("UserInfo");
              TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (_parentTemplateComponent != null) {
                _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(_childTemplateComponent, builderContext);
            }
          }});
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        // Prints the same update time as the tooltip above, in the humanDateTime format.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(updated, userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).getLocale())));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        // The gmailLike formatter gives the compact form used for collapsed rows.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(updated, userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).getLocale())));
        builderContext.appendNewLine();
      }
    }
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
    // Shown unless the row is a collapsed summary: outside summary mode it always appears, and in
    // summary mode only while the description is expanded. Example: summaryMode true with
    // descriptionExpanded false skips the panel.
    if (!(summaryMode) || (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      // The raw propertyVisibility entity is turned into a DTO through its persistent class
      // instance before being handed to the panel.
      _params2.put("propertyVisibility", ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).asDTO(propertyVisibility));
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      _params2.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      // voteChanged gives the property panel a way to have this component refresh the watches
      // child.
      _params2.put("voteChanged", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueProperties_HtmlTemplateComponent>getOldChildTemplateComponent("ip");
        if (_childTemplateComponent2 == null) {
          _childTemplateComponent2 = new IssueProperties_HtmlTemplateComponent(_templateComponent2, "ip", _params2);
        } else {
          _childTemplateComponent2.setTemplateParameters(_params2);
        }
      } else {
        _childTemplateComponent2 = new IssueProperties_HtmlTemplateComponent(null, null, null, _params2);
      }
      _childTemplateComponent2.setRefName("ip");
      TemplateComponent _parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent2 != null) {
        _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent2, builderContext);
    }
    // Comments appear only when the "commentsExpanded" flag is true; they are scrollable and
    // receive refreshIssueAttachments, so comment attachment changes refresh the "atchs" panel.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("scrollable", true);
      // The comments list gets the callback that refreshes "atchs", while the attachment panel
      // gets the one that refreshes "cs", so each can update the other after an attachment change.
      _params2.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      _params2.put("attachmentActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<Comments_HtmlTemplateComponent>getOldChildTemplateComponent("cs");
        if (_childTemplateComponent2 == null) {
          _childTemplateComponent2 = new Comments_HtmlTemplateComponent(_templateComponent2, "cs", _params2);
        } else {
          _childTemplateComponent2.setTemplateParameters(_params2);
        }
      } else {
        _childTemplateComponent2 = new Comments_HtmlTemplateComponent(null, null, null, _params2);
      }
      _childTemplateComponent2.setRefName("cs");
      TemplateComponent _parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplateComponent2 != null) {
        _parentTemplateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(_childTemplateComponent2, builderContext);
    }
    // An indented empty line closes the output after the last child.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup, using the same names, parameters and
   * conditions as renderTemplate; a condition changed there must be changed here too, or the two
   * trees diverge. Unlike renderTemplate, it sets no ref names, attaches each child directly to
   * the current component, and makes a detached child with the one-argument parameter constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> templateData, TBuilderContext builderContext) {
    if (commandsAvailable || notGuest) {
      if (commandsAvailable) {
        Map<String, Object> _params = new StringHashMap();
        _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent;
        if (_templateComponent != null) {
          _childTemplateComponent = builderContext.<IssueCheckbox_HtmlTemplateComponent>getOldChildTemplateComponent("IssueCheckbox");
          if (_childTemplateComponent != null) {
            _childTemplateComponent.setTemplateParameters(_params);
          } else {
            _childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(_templateComponent, "IssueCheckbox", _params);
          }
          // The child is registered on the current component before its own subtree is built.
          _templateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
        } else {
          _childTemplateComponent = new IssueCheckbox_HtmlTemplateComponent(_params);
        }
        TemplateComponent.buildComponentTree(_childTemplateComponent, builderContext);
      }
      if (notGuest) {
        Map<String, Object> _params = new StringHashMap();
        _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent;
        if (_templateComponent != null) {
          _childTemplateComponent = builderContext.<Watches_HtmlTemplateComponent>getOldChildTemplateComponent("w");
          if (_childTemplateComponent != null) {
            _childTemplateComponent.setTemplateParameters(_params);
          } else {
            _childTemplateComponent = new Watches_HtmlTemplateComponent(_templateComponent, "w", _params);
          }
          _templateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
        } else {
          _childTemplateComponent = new Watches_HtmlTemplateComponent(_params);
        }
        TemplateComponent.buildComponentTree(_childTemplateComponent, builderContext);
      }
    }
    // Same priority test as in renderTemplate, read through the current component.
    if (!(EntityOperations.equals(((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField, null))) {
      Map<String, Object> _params = new StringHashMap();
      _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params.put("field", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).priorityField);
      TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent;
      if (_templateComponent != null) {
        _childTemplateComponent = builderContext.<OneLineIssuePriority_HtmlTemplateComponent>getOldChildTemplateComponent("olip");
        if (_childTemplateComponent != null) {
          _childTemplateComponent.setTemplateParameters(_params);
        } else {
          _childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(_templateComponent, "olip", _params);
        }
        _templateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
      } else {
        _childTemplateComponent = new OneLineIssuePriority_HtmlTemplateComponent(_params);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent, builderContext);
    }
    Map<String, Object> _params = new StringHashMap();
    _params.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    _params.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    TemplateComponent _templateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent;
    if (_templateComponent != null) {
      _childTemplateComponent = builderContext.<IssueId_HtmlTemplateComponent>getOldChildTemplateComponent("IssueId");
      if (_childTemplateComponent != null) {
        _childTemplateComponent.setTemplateParameters(_params);
      } else {
        _childTemplateComponent = new IssueId_HtmlTemplateComponent(_templateComponent, "IssueId", _params);
      }
      _templateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
    } else {
      _childTemplateComponent = new IssueId_HtmlTemplateComponent(_params);
    }
    TemplateComponent.buildComponentTree(_childTemplateComponent, builderContext);
    Map<String, Object> _params1 = new StringHashMap();
    _params1.put("i", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    _params1.put("propertyVisibility", propertyVisibility);
    _params1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    TemplateComponent _templateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent _childTemplateComponent1;
    if (_templateComponent1 != null) {
      _childTemplateComponent1 = builderContext.<IssueTagsInTitle_HtmlTemplateComponent>getOldChildTemplateComponent("IssueTagsInTitle");
      if (_childTemplateComponent1 != null) {
        _childTemplateComponent1.setTemplateParameters(_params1);
      } else {
        _childTemplateComponent1 = new IssueTagsInTitle_HtmlTemplateComponent(_templateComponent1, "IssueTagsInTitle", _params1);
      }
      _templateComponent1.addChildTemplateComponent(_childTemplateComponent1.getTemplateName(), _childTemplateComponent1);
    } else {
      _childTemplateComponent1 = new IssueTagsInTitle_HtmlTemplateComponent(_params1);
    }
    TemplateComponent.buildComponentTree(_childTemplateComponent1, builderContext);
    if (summaryMode) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueSummary_HtmlTemplateComponent>getOldChildTemplateComponent("IssueSummary");
        if (_childTemplateComponent2 != null) {
          _childTemplateComponent2.setTemplateParameters(_params2);
        } else {
          _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(_templateComponent2, "IssueSummary", _params2);
        }
        _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      } else {
        _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(_params2);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
    } else {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueSummary_HtmlTemplateComponent>getOldChildTemplateComponent("IssueSummary");
        if (_childTemplateComponent2 != null) {
          _childTemplateComponent2.setTemplateParameters(_params2);
        } else {
          _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(_templateComponent2, "IssueSummary", _params2);
        }
        _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      } else {
        _childTemplateComponent2 = new IssueSummary_HtmlTemplateComponent(_params2);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
    }
    // Link and attachment children exist only while the description is expanded, matching the
    // expanded branch of renderTemplate; the description divs are plain markup and have no
    // counterpart here.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<LinkPanel_HtmlTemplateComponent>getOldChildTemplateComponent("LinkPanel");
        if (_childTemplateComponent2 != null) {
          _childTemplateComponent2.setTemplateParameters(_params2);
        } else {
          _childTemplateComponent2 = new LinkPanel_HtmlTemplateComponent(_templateComponent2, "LinkPanel", _params2);
        }
        _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      } else {
        _childTemplateComponent2 = new LinkPanel_HtmlTemplateComponent(_params2);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
      Map<String, Object> _params3 = new StringHashMap();
      _params3.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params3.put("fullList", false);
      _params3.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshComments());
      _params3.put("attachActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      TemplateComponent _templateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent3;
      if (_templateComponent3 != null) {
        _childTemplateComponent3 = builderContext.<AttachmentPanel_HtmlTemplateComponent>getOldChildTemplateComponent("atchs");
        if (_childTemplateComponent3 != null) {
          _childTemplateComponent3.setTemplateParameters(_params3);
        } else {
          _childTemplateComponent3 = new AttachmentPanel_HtmlTemplateComponent(_templateComponent3, "atchs", _params3);
        }
        _templateComponent3.addChildTemplateComponent(_childTemplateComponent3.getTemplateName(), _childTemplateComponent3);
      } else {
        _childTemplateComponent3 = new AttachmentPanel_HtmlTemplateComponent(_params3);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent3, builderContext);
    }
    // Mirrors the date cell: a collapsed summary row gets IssueAttachmentAndDate, and any other
    // row gets the reporter UserInfo when allowed and the updater UserInfo when expanded and
    // different from the reporter.
    if (summaryMode && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("descriptionExpanded", false);
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueAttachmentAndDate_HtmlTemplateComponent>getOldChildTemplateComponent("IssueAttachmentAndDate");
        if (_childTemplateComponent2 != null) {
          _childTemplateComponent2.setTemplateParameters(_params2);
        } else {
          _childTemplateComponent2 = new IssueAttachmentAndDate_HtmlTemplateComponent(_templateComponent2, "IssueAttachmentAndDate", _params2);
        }
        _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      } else {
        _childTemplateComponent2 = new IssueAttachmentAndDate_HtmlTemplateComponent(_params2);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
    } else {
      if (IssueRequestDataHolder.get().isByVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))) {
        Map<String, Object> _params2 = new StringHashMap();
        _params2.put("user", reporter);
        TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent2;
        if (_templateComponent2 != null) {
          _childTemplateComponent2 = builderContext.<UserInfo_HtmlTemplateComponent>getOldChildTemplateComponent("UserInfo");
          if (_childTemplateComponent2 != null) {
            _childTemplateComponent2.setTemplateParameters(_params2);
          } else {
            _childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(_templateComponent2, "UserInfo", _params2);
          }
          _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
        } else {
          _childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(_params2);
        }
        TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
      }
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
        if (!(EntityOperations.equals(reporter, updatedBy))) {
          Map<String, Object> _params2 = new StringHashMap();
          _params2.put("user", updatedBy);
          TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent _childTemplateComponent2;
          if (_templateComponent2 != null) {
            _childTemplateComponent2 = builderContext.<UserInfo_HtmlTemplateComponent>getOldChildTemplateComponent("UserInfo");
            if (_childTemplateComponent2 != null) {
              _childTemplateComponent2.setTemplateParameters(_params2);
            } else {
              _childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(_templateComponent2, "UserInfo", _params2);
            }
            _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
          } else {
            _childTemplateComponent2 = new UserInfo_HtmlTemplateComponent(_params2);
          }
          TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
        }
      }
    }
    // Same condition as the property panel in renderTemplate.
    if (!(summaryMode) || (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("issueChange", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      _params2.put("propertyVisibility", ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).asDTO(propertyVisibility));
      _params2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      _params2.put("descriptionExpanded", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"));
      _params2.put("voteChanged", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<IssueProperties_HtmlTemplateComponent>getOldChildTemplateComponent("ip");
        if (_childTemplateComponent2 != null) {
          _childTemplateComponent2.setTemplateParameters(_params2);
        } else {
          _childTemplateComponent2 = new IssueProperties_HtmlTemplateComponent(_templateComponent2, "ip", _params2);
        }
        _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      } else {
        _childTemplateComponent2 = new IssueProperties_HtmlTemplateComponent(_params2);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
    }
    // Same condition as the comments list in renderTemplate.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded")) {
      Map<String, Object> _params2 = new StringHashMap();
      _params2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      _params2.put("scrollable", true);
      _params2.put("attachmentUpdated", ((ViewIssue_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      _params2.put("attachmentActions", (AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      TemplateComponent _templateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent _childTemplateComponent2;
      if (_templateComponent2 != null) {
        _childTemplateComponent2 = builderContext.<Comments_HtmlTemplateComponent>getOldChildTemplateComponent("cs");
        if (_childTemplateComponent2 != null) {
          _childTemplateComponent2.setTemplateParameters(_params2);
        } else {
          _childTemplateComponent2 = new Comments_HtmlTemplateComponent(_templateComponent2, "cs", _params2);
        }
        _templateComponent2.addChildTemplateComponent(_childTemplateComponent2.getTemplateName(), _childTemplateComponent2);
      } else {
        _childTemplateComponent2 = new Comments_HtmlTemplateComponent(_params2);
      }
      TemplateComponent.buildComponentTree(_childTemplateComponent2, builderContext);
    }
  }

  /**
   * Returns the description text produced by IssueFieldsDecorator for the issue and the current
   * filter data; renderTemplate writes this in the collapsed description block.
   */
  public String getIssueDescription() {
    return IssueFieldsDecorator.getDescription((Entity) getTemplateParameters().get("issue"), (FilterData) getTemplateParameters().get("filterData"));
  }

  /**
   * Returns a callback that looks up the "w" child when invoked and queues a refresh of it as a
   * command response. Because the lookup happens at call time, the child built in the latest pass
   * is the one refreshed.
   */
  public _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("w")));
      }
    };
  }

  /**
   * Returns a callback that refreshes the "olip" badge child in the same way, but only when
   * priorityField is set, which matches the condition under which that child is built.
   */
  public _FunctionTypes._void_P0_E0 priorityChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(EntityOperations.equals(priorityField, null))) {
          Widget.addCommandResponseSafe((OneLineIssuePriority_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("olip"), HtmlTemplate.refresh((OneLineIssuePriority_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("olip")));
        }
      }
    };
  }

  /**
   * Returns the attachment panel's attachmentUpdated callback. It passes the changed comment to
   * the "cs" child if that child exists, and it returns false in every case.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> refreshComments() {
    return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity commentWithAttachments) {
        ViewIssue_HtmlTemplateComponent.refreshCommentsIfPresent((Comments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("cs"), commentWithAttachments);
        return false;
      }
    };
  }

  /**
   * Returns the comments list's attachmentUpdated callback; it ignores its argument and queues a
   * refresh of the "atchs" child found at call time.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> refreshIssueAttachments() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issueWithAttachments) {
        Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("atchs"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ViewIssue_HtmlTemplateComponent.this).get("atchs")));
      }
    };
  }

  /**
   * comments is null when no "cs" child was built, as happens when "commentsExpanded" is false; in
   * that case nothing is done.
   */
  private static void refreshCommentsIfPresent(Comments_HtmlTemplateComponent comments, Entity commentWithAttachments) {
    if (null != comments)
      comments.refreshCommentsWithAttachment(commentWithAttachments);
  }

  /**
   * True only for a non-null string with at least one character: null and "" give false, while a
   * single space gives true because no trimming is done.
   */
  public static boolean isNotEmptyDescription(final String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Applies the same test as isNotEmptyDescription; it gates the wiki-rendered block in the
   * expanded branch.
   */
  public static boolean isNotEmptyWikiDescription(final String value) {
    return value != null && value.length() > 0;
  }
}
