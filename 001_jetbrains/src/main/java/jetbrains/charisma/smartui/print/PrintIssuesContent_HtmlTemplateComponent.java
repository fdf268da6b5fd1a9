/*
 * Renders one issue of a printable issue list as an HTML block and builds the matching tree of
 * child template components. A before-render handler reads the request-wide IssueRequestDataHolder
 * and caches the priority field, the "by" visibility, a time zone and a property-visibility entity
 * in fields. Both renderTemplate and doBuildComponentTree read those fields. The template
 * parameters compactMode and fsi decide which children appear. Compact mode adds an updated date
 * and an attachment icon; non-compact or fsi mode adds tags, properties and attachment, vote and
 * comment info; fsi alone adds a Comments/History tab panel, whose history list a tab-activation
 * handler reloads.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentsTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.HierarchyUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.fullScreenIssue.ByProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.EventsList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.issueDetailLevel.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel.OneLineIssuePriority_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Overrides four TemplateComponent hooks: initEventHandlers, onEnter, renderTemplate and
 * doBuildComponentTree. The last two must agree on which children exist, under which names and
 * under which conditions, because children are found again by name through the builder context.
 */
public class PrintIssuesContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Priority field of the issue's project, kept only when the search request shows it and null
   * otherwise. Both passes forward it as the "field" parameter of the "olip" child, which
   * therefore may receive null.
   */
  private Entity priorityField;
  /**
   * Property-visibility entity for the search request. It is never passed on raw; both passes turn
   * it into a DTO through PropertyVisibilityImpl.asDTO before handing it to
   * PrintAttachVoteCommentInfo.
   */
  private Entity propertyVisibility;
  /**
   * Holder fetched from IssueRequestDataHolder.get() at the start of each before-render run; only
   * that handler reads it.
   */
  private IssueRequestDataHolder dto;
  /**
   * Whether the "by" properties are shown for the search request. Together with fsi it decides
   * whether the two ByProperties children ("ByProperties" and "u") are built; it is false until
   * the handler first runs.
   */
  private boolean byVisible;
  /**
   * Zone into which the issue's "updated" timestamp is converted before it is formatted for the
   * compact-mode updated date and its tooltip.
   */
  private DateTimeZone userTimeZone;

  /**
   * Each constructor passes a controller, parent, name and parameter map to TemplateComponent in
   * that order, using null for whatever it does not take.
   */
  public PrintIssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssuesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssuesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form: no controller, no parent, and the fixed template name "PrintIssuesContent".
   */
  public PrintIssuesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssuesContent", templateParameters);
  }

  /**
   * Same as above but without a parameter map; the superclass form without a map is used.
   */
  public PrintIssuesContent_HtmlTemplateComponent() {
    super(null, null, "PrintIssuesContent");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before rendering and overwrites every cached field each time, so values from an earlier
    // render never leak into the next one. It reads the template parameters "issue" and
    // "searchRequest"; a hidden or missing priority field resets priorityField to null rather than
    // leaving the old value.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        dto = IssueRequestDataHolder.get();
        // The field is looked up for the project the issue belongs to, so issues from different
        // projects on one printed page can use different priority fields.
        Entity field = dto.getPriority(AssociationSemantics.<Entity>getToOne((Entity) getTemplateParameters().get("issue"), "project"));
        // Both conditions must hold. Example: the project has a priority field but
        // isPriorityVisible returns false for this search request, so priorityField becomes null
        // and the "olip" child gets a null "field".
        if (!(EntityOperations.equals(field, null)) && dto.isPriorityVisible((Entity) getTemplateParameters().get("searchRequest"), field)) {
          priorityField = field;
        } else {
          priorityField = null;
        }
        // This value and the two below come from the holder and the search request alone, not from
        // the issue itself.
        byVisible = dto.isByVisible((Entity) getTemplateParameters().get("searchRequest"));
        // Used only by the compact-mode updated date; the render code converts the timestamp with
        // whatever zone this leaves behind.
        userTimeZone = dto.getMyTimeZone();
        // Both passes dereference this entity through DnqUtils.getPersistentClassInstance when
        // building PrintAttachVoteCommentInfo.
        propertyVisibility = dto.getPropertyVisibility((Entity) getTemplateParameters().get("searchRequest"));
      }
    };
    // the history tab (index 1) sends its events list on activation
    this.addEventHandler(new TemplateEventHandler(getWidget("tabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "index" event parameter is unboxed directly. The child "e" is registered only in the
        // fsi branch, the same branch that writes the tab panel. The tab order there, Comments
        // first and History second, fixes which index this handler reacts to; any other index does
        // nothing.
        if (((Integer) ControllerOperations.getEventParameter("index", Integer.class)).intValue() == 1) {
          // The same "e" child is looked up twice from this component's children map: once as the
          // target of the command response and once for HtmlTemplate.load, which supplies the
          // content sent back.
          Widget.addCommandResponseSafe(((EventsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(PrintIssuesContent_HtmlTemplateComponent.this).get("e")), HtmlTemplate.load(((EventsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(PrintIssuesContent_HtmlTemplateComponent.this).get("e"))));
        }
      }
    }));
  }

  @Override
  protected void onEnter() {
    // The render and build code cast these three parameters to boolean. An absent entry would
    // unbox null and throw a NullPointerException. Only null entries are replaced, so an explicit
    // true or false from the caller is kept.
    if (getTemplateParameters().get("unrelated") == null) {
      getTemplateParameters().put("unrelated", false);
    }
    // compactMode is tested in both passes and in several places of renderTemplate, so all of them
    // see the same default.
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
    // fsi is likewise read many times. Defaulting it here means a caller that passes only "issue"
    // and "searchRequest" gets the plain, non-fsi layout.
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap_, final TBuilderContext builderContext_) {
    {
      // Opens the issue container. It stays open across the compact blocks, the content div and
      // the property blocks, and is closed before the fsi tab panel, which therefore follows the
      // container as a sibling, not inside it.
      builderContext_.appendIndent();
      builderContext_.append("<div");
      builderContext_.append(" title=\"");
      // The title attribute is always written. For related issues it is the empty string, giving
      // title="". For unrelated ones the message comes from the "localizer" bean with the builder
      // context as its only argument, then HTML-escaped.
      builderContext_.append(HtmlStringUtil.html(((Boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("unrelated")).booleanValue() ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueItem.This_issue_does_not_match_a_search_criteria", new Object[]{builderContext_}) : ""));
      builderContext_.append("\"");
      // The class list is built from optional tokens joined by fixed single spaces, so absent
      // tokens leave extra spaces. Example: not unrelated, compactMode true, fsi false, unresolved
      // gives "issueContainer" plus five spaces plus the level style. Non-compact, fsi and
      // resolved gives "issueContainer  print_non-compact print_fsi resolved " plus the level
      // style.
      builderContext_.append(" class=\"issueContainer ");
      if ((boolean) (boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("unrelated")) {
        builderContext_.append("issue-unrelated");
      }
      builderContext_.append(" ");
      // The token marks the non-compact layout. It is independent of fsi, so fsi with compactMode
      // true carries print_fsi but not print_non-compact.
      if (!((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"))) {
        builderContext_.append("print_non-compact");
      }
      builderContext_.append(" ");
      if ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
        builderContext_.append("print_fsi");
      }
      builderContext_.append(" ");
      // Resolution is asked of the persistent class instance registered for "Issue", with the
      // issue entity passed in; a resolved issue gets the "resolved" token.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builderContext_.append("resolved");
      }
      builderContext_.append(" ");
      // The level style comes from HierarchyUtil for the "issueLevel" parameter. onEnter gives
      // that parameter no default, and the same value is forwarded to PrintWatch below.
      builderContext_.append(HierarchyUtil.getLevelStyle((Integer) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
      builderContext_.append("\"");
      builderContext_.append(">");
      builderContext_.appendNewLine();
      // Matched by the decreaseIndent just before the container's closing tag, so the output
      // indentation follows the nesting of the div.
      builderContext_.increaseIndent();
      // Compact-only blocks: the updated date and the attachment icon. They depend on compactMode
      // alone, so with fsi also true they appear together with the fuller blocks gated further
      // down.
      if ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")) {
        builderContext_.appendIndent();
        builderContext_.append("<div title=\"");
        // The tooltip uses the message "ViewIssue.Updated_by_{0}_at_{1}". It is filled with the
        // updater's full name and the "updated" timestamp, converted into userTimeZone and printed
        // with the "humanDateTime" formatter in the localizer's locale.
        builderContext_.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ViewIssue.Updated_by_{0}_at_{1}", new Object[]{builderContext_, HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))})));
        builderContext_.append("\" class=\"print__updated-date\">");
        // The visible text prints the same converted instant with the shorter "gmailLike"
        // formatter. Tooltip and text therefore show one moment in two formats.
        builderContext_.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
        builderContext_.append("</div>");
        builderContext_.appendNewLine();

        builderContext_.appendIndent();
        // Inside this compact-only branch the test below always finds compactMode true, so the
        // icon wrapper always carries print-details__icons_compact.
        builderContext_.append("<div class=\"print-details__icons ");
        if ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")) {
          builderContext_.append("print-details__icons_compact");
        }
        builderContext_.append("\">");
        // Every child in this method follows one pattern. A fresh parameter map is built, and the
        // child is looked up by name in the builder context. A child that is found gets the new
        // map; otherwise a new one is made under this component. The child is then registered and
        // built into the output.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "PrintAttachmentIcon";
          // The lookup name is fixed here. If it differed from the name used in
          // doBuildComponentTree, the two passes would not share this child.
          childTemplateComponent = builderContext_.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the child is made with no controller, parent or name, and
          // the registration step below is skipped.
          childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters);
        }
        // The ref name matches the child name for fixed-name children. For IssueId and IssueTitle
        // the child name is computed per issue while the ref name stays constant.
        childTemplateComponent.setRefName("PrintAttachmentIcon");
        TemplateComponent currentTemplateComponent_1237245210 = builderContext_.getCurrentTemplateComponent();
        if (currentTemplateComponent_1237245210 != null) {
          // Registers under getTemplateName(), which is the lookup name for children built with a
          // parent and null for the parentless form.
          currentTemplateComponent_1237245210.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Writes the child's markup at the current position in the output, inside the compact icon
        // wrapper.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext_);
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
      }

      builderContext_.appendIndent();
      // The content div holds watch, priority, id, the optional "by" and tags blocks, the title
      // and the description, in that order.
      builderContext_.append("<div class=\"print__issue-content\">");
      builderContext_.appendNewLine();
      builderContext_.increaseIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // PrintWatch is the only child here that also receives "issueLevel", the value used for the
      // container's level style.
      childTemplateParameters.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("issueLevel", (Integer) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel"));
      TemplateComponent currentTemplateComponent = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintWatch";
        childTemplateComponent = builderContext_.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintWatch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PrintWatch_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("PrintWatch");
      TemplateComponent currentTemplateComponent_1078055254 = builderContext_.getCurrentTemplateComponent();
      if (currentTemplateComponent_1078055254 != null) {
        currentTemplateComponent_1078055254.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // PrintWatch is built in every mode; only the blocks below are gated by compactMode, fsi and
      // byVisible.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext_);

      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // priorityField is whatever the before-render handler left behind, so with a hidden or
      // missing priority field the child receives null.
      childTemplateParameters_1.put("field", priorityField);
      TemplateComponent currentTemplateComponent_1 = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1 = null;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "olip";
        childTemplateComponent_1 = builderContext_.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new OneLineIssuePriority_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("olip");
      TemplateComponent currentTemplateComponent_921715288 = builderContext_.getCurrentTemplateComponent();
      if (currentTemplateComponent_921715288 != null) {
        currentTemplateComponent_921715288.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext_);

      Map<String, Object> childTemplateParameters_2 = new StringHashMap();
      childTemplateParameters_2.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_2 = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_2 = null;
      if (currentTemplateComponent_2 != null) {
        // Unlike most children, this name is computed by ParameterUtil from the prefix "IssueId"
        // and the issue. doBuildComponentTree computes it the same way, and both must match for
        // the child to be found again.
        String childTemplateName_2 = ParameterUtil.<String>getParameterString("IssueId", new Object[]{(Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
        childTemplateComponent_2 = builderContext_.getOldChildTemplateComponent(childTemplateName_2);
        if (childTemplateComponent_2 == null) {
          childTemplateComponent_2 = new IssueId_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_2, childTemplateParameters_2);
        } else {
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        }
      } else {
        childTemplateComponent_2 = new IssueId_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_2);
      }
      childTemplateComponent_2.setRefName("IssueId");
      // Besides the map, the issue is set as the child's call parameter.
      childTemplateComponent_2.setCallParam((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_1351477854 = builderContext_.getCurrentTemplateComponent();
      if (currentTemplateComponent_1351477854 != null) {
        currentTemplateComponent_1351477854.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext_);

      // Truth table: compactMode false shows the block; compactMode true with fsi true shows it;
      // compactMode true with fsi false skips it. The same condition gates the properties section
      // after the content div.
      if (!((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")) || (boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
        // With fsi true, ByProperties is shown even when the search request hides "by"; otherwise
        // it follows byVisible.
        if (byVisible || (boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
          Map<String, Object> childTemplateParameters_3 = new StringHashMap();
          childTemplateParameters_3.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent_3 = builderContext_.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent_3 = null;
          if (currentTemplateComponent_3 != null) {
            String childTemplateName_3 = "ByProperties";
            childTemplateComponent_3 = builderContext_.getOldChildTemplateComponent(childTemplateName_3);
            if (childTemplateComponent_3 == null) {
              childTemplateComponent_3 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
            } else {
              childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
            }
          } else {
            childTemplateComponent_3 = new ByProperties_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_3);
          }
          childTemplateComponent_3.setRefName("ByProperties");
          TemplateComponent currentTemplateComponent_1655580396 = builderContext_.getCurrentTemplateComponent();
          if (currentTemplateComponent_1655580396 != null) {
            currentTemplateComponent_1655580396.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent_3, builderContext_);
        }

        // PrintTags is not gated by byVisible. The map name childTemplateParameters_3 is declared
        // again because the earlier declaration lives in the closed inner block.
        Map<String, Object> childTemplateParameters_3 = new StringHashMap();
        childTemplateParameters_3.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent_3 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_3 = null;
        if (currentTemplateComponent_3 != null) {
          String childTemplateName_3 = "PrintTags";
          childTemplateComponent_3 = builderContext_.getOldChildTemplateComponent(childTemplateName_3);
          if (childTemplateComponent_3 == null) {
            childTemplateComponent_3 = new PrintTags_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
          } else {
            childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
          }
        } else {
          childTemplateComponent_3 = new PrintTags_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_3);
        }
        childTemplateComponent_3.setRefName("PrintTags");
        TemplateComponent currentTemplateComponent_1655580396 = builderContext_.getCurrentTemplateComponent();
        if (currentTemplateComponent_1655580396 != null) {
          currentTemplateComponent_1655580396.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_3, builderContext_);
      }

      // The title child is built in every mode. This third declaration of the _3 names is legal
      // because both earlier ones sit in blocks that have ended.
      Map<String, Object> childTemplateParameters_3 = new StringHashMap();
      childTemplateParameters_3.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_3 = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_3 = null;
      if (currentTemplateComponent_3 != null) {
        // The name is computed from "it" and the issue, like IssueId, while the ref name set below
        // stays "it".
        String childTemplateName_3 = ParameterUtil.<String>getParameterString("it", new Object[]{(Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
        childTemplateComponent_3 = builderContext_.getOldChildTemplateComponent(childTemplateName_3);
        if (childTemplateComponent_3 == null) {
          childTemplateComponent_3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
        } else {
          childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
        }
      } else {
        childTemplateComponent_3 = new IssueTitle_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_3);
      }
      childTemplateComponent_3.setRefName("it");
      childTemplateComponent_3.setCallParam((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_814081290 = builderContext_.getCurrentTemplateComponent();
      if (currentTemplateComponent_814081290 != null) {
        currentTemplateComponent_814081290.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_3, builderContext_);

      // The description appears only when the issue's description blob is non-empty, and outside
      // "fsi" mode only when the search request's detail level is DESCRIPTION. A null or empty
      // description writes nothing in either mode.
      if (isNotEmpty_lrsbsl_a0a0a5a4a5a1a2(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))) {
        // fsi takes precedence: with fsi true the detail level of the search request is not
        // consulted at all.
        if ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
          builderContext_.appendIndent();
          builderContext_.append("<div class=\"description\">");
          builderContext_.appendNewLine();
          builderContext_.increaseIndent();
          builderContext_.appendIndent();
          // The description blob is read again and run through the wiki processor. Exception
          // blocks are expanded unless the current user's profile has exceptionsCollapsed set.
          // Issue links resolve against this issue, and attributes are filtered by
          // AttrManufactures.forIssue. The profile flag is unboxed with booleanValue, so the
          // current user needs a profile carrying that value.
          builderContext_.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))).setCharismaWikiProcessor_exceptionsExpanded(!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null)).booleanValue()).setIssueLinkissue(((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue")))).processSafe(builderContext_));
          builderContext_.appendNewLine();
          builderContext_.decreaseIndent();
          builderContext_.appendIndent();
          builderContext_.append("</div>");
          builderContext_.appendNewLine();
        } else if ((EntityOperations.equals(AssociationSemantics.<Entity>getToOne((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "detailLevel"), DetailLevelImpl.DESCRIPTION.get()))) {
          builderContext_.appendIndent();
          builderContext_.append("<div class=\"description\">");
          // The decorator is called with null as its second argument, and its result goes inside a
          // one-line div, without the indented layout of the fsi branch.
          builderContext_.append(IssueFieldsDecorator.getDescription((Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null));
          builderContext_.append("</div>");
          builderContext_.appendNewLine();
        }
      }
      // Closes the content div, matching its increaseIndent.
      builderContext_.decreaseIndent();
      builderContext_.appendIndent();
      builderContext_.append("</div>");
      builderContext_.appendNewLine();
      // Same gate as the tags block. What follows sits after the content div but still inside the
      // container.
      if (!((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")) || (boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
        Map<String, Object> childTemplateParameters_4 = new StringHashMap();
        childTemplateParameters_4.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // PrintIssueProperties is always given fsi false, whatever this component's own fsi value
        // is.
        childTemplateParameters_4.put("fsi", false);
        TemplateComponent currentTemplateComponent_4 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_4 = null;
        if (currentTemplateComponent_4 != null) {
          String childTemplateName_4 = "PrintIssueProperties";
          childTemplateComponent_4 = builderContext_.getOldChildTemplateComponent(childTemplateName_4);
          if (childTemplateComponent_4 == null) {
            childTemplateComponent_4 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_4, childTemplateParameters_4);
          } else {
            childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
          }
        } else {
          childTemplateComponent_4 = new PrintIssueProperties_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_4);
        }
        childTemplateComponent_4.setRefName("PrintIssueProperties");
        TemplateComponent currentTemplateComponent_1752351718 = builderContext_.getCurrentTemplateComponent();
        if (currentTemplateComponent_1752351718 != null) {
          currentTemplateComponent_1752351718.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_4, builderContext_);
        builderContext_.appendIndent();
        // Wrapper div around the attachment, vote and comment info; it is opened and closed on the
        // same output line as the child.
        builderContext_.append("<div class=\"print-details__updated-and-icons\">");
        Map<String, Object> childTemplateParameters_5 = new StringHashMap();
        childTemplateParameters_5.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // The DTO is made from the cached propertyVisibility entity through its persistent class
        // "PropertyVisibility", so this line depends on the before-render handler having set that
        // field.
        childTemplateParameters_5.put("propertyVisibility", ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).asDTO(propertyVisibility));
        TemplateComponent currentTemplateComponent_5 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_5 = null;
        if (currentTemplateComponent_5 != null) {
          String childTemplateName_5 = "PrintAttachVoteCommentInfo";
          childTemplateComponent_5 = builderContext_.getOldChildTemplateComponent(childTemplateName_5);
          if (childTemplateComponent_5 == null) {
            childTemplateComponent_5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(currentTemplateComponent_5, childTemplateName_5, childTemplateParameters_5);
          } else {
            childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
          }
        } else {
          childTemplateComponent_5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_5);
        }
        childTemplateComponent_5.setRefName("PrintAttachVoteCommentInfo");
        TemplateComponent currentTemplateComponent_1725911080 = builderContext_.getCurrentTemplateComponent();
        if (currentTemplateComponent_1725911080 != null) {
          currentTemplateComponent_1725911080.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_5, builderContext_);
        // Closes print-details__updated-and-icons; the "u" block below falls outside it.
        builderContext_.append("</div>");
        builderContext_.appendNewLine();

        // A second ByProperties instance with its own name "u". The distinct name keeps it apart
        // from the "ByProperties" child above. It has the same byVisible-or-fsi gate.
        if (byVisible || (boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
          Map<String, Object> childTemplateParameters_6 = new StringHashMap();
          childTemplateParameters_6.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          // showUpdatedOnly true is the only parameter that sets this instance apart from the
          // first one.
          childTemplateParameters_6.put("showUpdatedOnly", true);
          TemplateComponent currentTemplateComponent_6 = builderContext_.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent_6 = null;
          if (currentTemplateComponent_6 != null) {
            String childTemplateName_6 = "u";
            childTemplateComponent_6 = builderContext_.getOldChildTemplateComponent(childTemplateName_6);
            if (childTemplateComponent_6 == null) {
              childTemplateComponent_6 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent_6, childTemplateName_6, childTemplateParameters_6);
            } else {
              childTemplateComponent_6.setTemplateParameters(childTemplateParameters_6);
            }
          } else {
            childTemplateComponent_6 = new ByProperties_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_6);
          }
          childTemplateComponent_6.setRefName("u");
          TemplateComponent currentTemplateComponent_1248554922 = builderContext_.getCurrentTemplateComponent();
          if (currentTemplateComponent_1248554922 != null) {
            currentTemplateComponent_1248554922.addChildTemplateComponent(childTemplateComponent_6.getTemplateName(), childTemplateComponent_6);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent_6, builderContext_);
        }
      }
      // Closes the issue container opened at the top, matching the increaseIndent after its
      // opening tag.
      builderContext_.decreaseIndent();
      builderContext_.appendIndent();
      builderContext_.append("</div>");
      builderContext_.appendNewLine();
      // fsi only: a tab panel placed after the container, with Comments and History tabs and a
      // content area that receives their bodies.
      if ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
        builderContext_.appendIndent();
        builderContext_.append("<div");
        {
          // The cn attribute carries the ref path of "tabs". The tabactivate handler from
          // initEventHandlers is bound to the widget of that same name.
          builderContext_.append(" cn=\"");
          builderContext_.append(builderContext_.getCurrentTemplateComponent().getRefPath("tabs"));
          builderContext_.append("\"");
        }
        // HtmlComponentUtil adds attributes derived from the template parameters to the panel div
        // before its id is written.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext_);
        builderContext_.append(" id=\"");
        // The id is the full labeled input name of "tabs", passed through checkId on the builder
        // context and then HTML-escaped.
        builderContext_.append(HtmlStringUtil.html(builderContext_.checkId("id", new Object[]{builderContext_.getCurrentTemplateComponent().getFullLabeledInputName("tabs")})));
        builderContext_.append("\"");
        builderContext_.append(" class=\"jt-panel\"");
        builderContext_.append(">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        // From here the markup is a fixed jt-tabpanel skeleton: body, navigation, two nested
        // tables, and one row whose cells are the tabs and separators.
        builderContext_.append("<div class=\"jt-tabpanel-body\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<div class=\"jt-tabpanel-navigation\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        // Every table, tbody, tr and td opened here is closed in reverse order further down, each
        // with a matching decreaseIndent.
        builderContext_.append("<table cellspacing=\"0\" cellpadding=\"0\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<tbody>");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<tr>");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<td align=\"left\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<table cellspacing=\"0\" cellpadding=\"0\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<tbody>");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<tr>");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        // First tab cell, tabid "Comments", escaped like any attribute value.
        builderContext_.append("<td class=\"jt-tabpanel-item\" tabid=\"");
        builderContext_.append(HtmlStringUtil.html("Comments"));
        builderContext_.append("\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<div class=\"jt-panel-title\">");
        // The tab title is the CommentsTitle child, given isAttribute false.
        Map<String, Object> childTemplateParameters_7 = new StringHashMap();
        childTemplateParameters_7.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // isAttribute false is fixed here and in doBuildComponentTree alike.
        childTemplateParameters_7.put("isAttribute", false);
        TemplateComponent currentTemplateComponent_7 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_7 = null;
        if (currentTemplateComponent_7 != null) {
          String childTemplateName_7 = "CommentsTitle";
          childTemplateComponent_7 = builderContext_.getOldChildTemplateComponent(childTemplateName_7);
          if (childTemplateComponent_7 == null) {
            childTemplateComponent_7 = new CommentsTitle_HtmlTemplateComponent(currentTemplateComponent_7, childTemplateName_7, childTemplateParameters_7);
          } else {
            childTemplateComponent_7.setTemplateParameters(childTemplateParameters_7);
          }
        } else {
          childTemplateComponent_7 = new CommentsTitle_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_7);
        }
        childTemplateComponent_7.setRefName("CommentsTitle");
        TemplateComponent currentTemplateComponent_1059975320 = builderContext_.getCurrentTemplateComponent();
        if (currentTemplateComponent_1059975320 != null) {
          currentTemplateComponent_1059975320.addChildTemplateComponent(childTemplateComponent_7.getTemplateName(), childTemplateComponent_7);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_7, builderContext_);
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</td>");
        builderContext_.appendNewLine();
        // Markup between startContentBlock and endContentBlock is gathered under the key
        // "__TAB_PANEL_ITEM_BODY_tabs". addContentPlaceholder names the same key later, inside the
        // jt-tabpanel-content div.
        builderContext_.startContentBlock("__TAB_PANEL_ITEM_BODY_tabs");
        builderContext_.appendIndent();
        // Each tab body starts inside a jt-panel-inactive div.
        builderContext_.append("<div class=\"jt-panel-inactive\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        Map<String, Object> childTemplateParameters_8 = new StringHashMap();
        childTemplateParameters_8.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // The comments list is built non-scrollable and in print view.
        childTemplateParameters_8.put("scrollable", false);
        childTemplateParameters_8.put("printView", true);
        TemplateComponent currentTemplateComponent_8 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_8 = null;
        if (currentTemplateComponent_8 != null) {
          String childTemplateName_8 = "c";
          childTemplateComponent_8 = builderContext_.getOldChildTemplateComponent(childTemplateName_8);
          if (childTemplateComponent_8 == null) {
            childTemplateComponent_8 = new Comments_HtmlTemplateComponent(currentTemplateComponent_8, childTemplateName_8, childTemplateParameters_8);
          } else {
            childTemplateComponent_8.setTemplateParameters(childTemplateParameters_8);
          }
        } else {
          childTemplateComponent_8 = new Comments_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_8);
        }
        childTemplateComponent_8.setRefName("c");
        TemplateComponent currentTemplateComponent_63935105 = builderContext_.getCurrentTemplateComponent();
        if (currentTemplateComponent_63935105 != null) {
          currentTemplateComponent_63935105.addChildTemplateComponent(childTemplateComponent_8.getTemplateName(), childTemplateComponent_8);
        }

        // Wraps the comments child with a wrapper that answers true to shouldRenderUnWrapped. The
        // history list below gets one that answers false.
        new AbstractWrapper(childTemplateComponent_8) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return true;
          }
        };

        // Built after its wrapper exists, so the wrapper is in place when the child writes its
        // markup.
        TemplateComponent.buildTemplateComponent(childTemplateComponent_8, builderContext_);
        // Appends an indented empty line after the child before the body div closes.
        builderContext_.appendIndent();
        builderContext_.append("");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        builderContext_.endContentBlock();
        builderContext_.appendIndent();
        // Separator cell between the Comments and History tabs.
        builderContext_.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
        builderContext_.appendNewLine();
        builderContext_.appendIndent();
        // Second tab cell, tabid "History"; this position is the one the activation handler tests
        // for.
        builderContext_.append("<td class=\"jt-tabpanel-item\" tabid=\"");
        builderContext_.append(HtmlStringUtil.html("History"));
        builderContext_.append("\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<div class=\"jt-panel-title\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("<div>");
        // The History title is a plain localized message with no arguments, unlike the Comments
        // tab, which uses a child component.
        builderContext_.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTabs.History", new Object[]{})));
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</td>");
        builderContext_.appendNewLine();
        // Same key as the Comments body, so both bodies are gathered for the single placeholder
        // below.
        builderContext_.startContentBlock("__TAB_PANEL_ITEM_BODY_tabs");
        builderContext_.appendIndent();
        builderContext_.append("<div class=\"jt-panel-inactive\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        Map<String, Object> childTemplateParameters_9 = new StringHashMap();
        childTemplateParameters_9.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent_9 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_9 = null;
        if (currentTemplateComponent_9 != null) {
          String childTemplateName_9 = "e";
          childTemplateComponent_9 = builderContext_.getOldChildTemplateComponent(childTemplateName_9);
          if (childTemplateComponent_9 == null) {
            childTemplateComponent_9 = new EventsList_HtmlTemplateComponent(currentTemplateComponent_9, childTemplateName_9, childTemplateParameters_9);
          } else {
            childTemplateComponent_9.setTemplateParameters(childTemplateParameters_9);
          }
        } else {
          childTemplateComponent_9 = new EventsList_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters_9);
        }
        childTemplateComponent_9.setRefName("e");
        TemplateComponent currentTemplateComponent_2027164396 = builderContext_.getCurrentTemplateComponent();
        if (currentTemplateComponent_2027164396 != null) {
          currentTemplateComponent_2027164396.addChildTemplateComponent(childTemplateComponent_9.getTemplateName(), childTemplateComponent_9);
        }

        // Wrapper for the history list; its shouldRenderUnWrapped answers false.
        new AbstractWrapper(childTemplateComponent_9) {
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };

        // "e" is built in the initial render too, not only through the activation handler's
        // reload.
        TemplateComponent.buildTemplateComponent(childTemplateComponent_9, builderContext_);
        builderContext_.appendIndent();
        builderContext_.append("");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        // Ends the History body block; the separator cell below goes back into the navigation row.
        builderContext_.endContentBlock();
        builderContext_.appendIndent();
        builderContext_.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</tr>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</tbody>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</table>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</td>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</tr>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</tbody>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</table>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        builderContext_.appendIndent();
        // Content area of the panel: the tab bodies are emitted here rather than in the navigation
        // row.
        builderContext_.append("<div class=\"jt-tabpanel-content\">");
        builderContext_.appendNewLine();
        builderContext_.increaseIndent();
        // Emits what the two content blocks gathered under "__TAB_PANEL_ITEM_BODY_tabs".
        builderContext_.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_tabs");
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
        builderContext_.decreaseIndent();
        builderContext_.appendIndent();
        builderContext_.append("</div>");
        builderContext_.appendNewLine();
      }
    }
  }

  /**
   * Builds the same children as renderTemplate, with the same names, parameters and conditions,
   * but writes no markup, sets no ref names or call parameters, and makes no wrappers. The
   * description produces no child, so it has no counterpart here.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap_, final TBuilderContext builderContext_) {
    {
      // Gated by compactMode alone, as in renderTemplate.
      if ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")) {
        Map<String, Object> childTemplateParameters =
            new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext_.getCurrentTemplateComponent()
            .getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "PrintAttachmentIcon";
          childTemplateComponent = builderContext_.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new PrintAttachmentIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration is done directly on the current component, which is known to be non-null
          // in this branch.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component the child's map-only constructor is used and nothing is
          // registered.
          childTemplateComponent =
              new PrintAttachmentIcon_HtmlTemplateComponent(
                  childTemplateParameters);
        }
        // buildComponentTree recurses into the child, so its own children are built in the same
        // pass.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext_);
      }

      // PrintWatch and the children up to IssueTitle are built in every mode, mirroring the
      // content div of renderTemplate.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("issueLevel", (Integer) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel"));
      TemplateComponent currentTemplateComponent = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "PrintWatch";
        childTemplateComponent = builderContext_.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PrintWatch_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PrintWatch_HtmlTemplateComponent(childTemplateParameters);
      }
      // Each child is built in the same order as renderTemplate writes it.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext_);

      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // As in renderTemplate, the value is what the last before-render run left, and it may be
      // null.
      childTemplateParameters_1.put("field", priorityField);
      TemplateComponent currentTemplateComponent_1 = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1 = null;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "olip";
        childTemplateComponent_1 = builderContext_.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 =
              new OneLineIssuePriority_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new OneLineIssuePriority_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext_);

      Map<String, Object> childTemplateParameters_2 = new StringHashMap();
      childTemplateParameters_2.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_2 = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_2 = null;
      if (currentTemplateComponent_2 != null) {
        // Same name computation as renderTemplate, so both passes look up one IssueId child per
        // issue name.
        String childTemplateName_2 = ParameterUtil.<String>getParameterString("IssueId", new Object[]{(Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
        childTemplateComponent_2 = builderContext_.getOldChildTemplateComponent(childTemplateName_2);
        if (childTemplateComponent_2 != null) {
          childTemplateComponent_2.setTemplateParameters(childTemplateParameters_2);
        } else {
          childTemplateComponent_2 =
              new IssueId_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_2, childTemplateParameters_2);
        }
        currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
      } else {
        childTemplateComponent_2 = new IssueId_HtmlTemplateComponent(childTemplateParameters_2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_2, builderContext_);

      // Same !compactMode-or-fsi gate as renderTemplate. If one side changes and the other does
      // not, the two passes disagree on which children exist.
      if (!((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")) || ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        if (byVisible || (boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
          Map<String, Object> childTemplateParameters_3 = new StringHashMap();
          childTemplateParameters_3.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent_3 = builderContext_.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent_3 = null;
          if (currentTemplateComponent_3 != null) {
            String childTemplateName_3 = "ByProperties";
            childTemplateComponent_3 = builderContext_.getOldChildTemplateComponent(childTemplateName_3);
            if (childTemplateComponent_3 != null) {
              childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
            } else {
              childTemplateComponent_3 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
            }
            currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
          } else {
            childTemplateComponent_3 = new ByProperties_HtmlTemplateComponent(childTemplateParameters_3);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext_);
        }

        // PrintTags, gated only by the outer condition.
        Map<String, Object> childTemplateParameters_3 = new StringHashMap();
        childTemplateParameters_3.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent_3 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_3 = null;
        if (currentTemplateComponent_3 != null) {
          String childTemplateName_3 = "PrintTags";
          childTemplateComponent_3 = builderContext_.getOldChildTemplateComponent(childTemplateName_3);
          if (childTemplateComponent_3 != null) {
            childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
          } else {
            childTemplateComponent_3 = new PrintTags_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
          }
          currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
        } else {
          childTemplateComponent_3 = new PrintTags_HtmlTemplateComponent(childTemplateParameters_3);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext_);
      }

      // IssueTitle, built in every mode with the name computed from "it" and the issue.
      Map<String, Object> childTemplateParameters_3 = new StringHashMap();
      childTemplateParameters_3.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent_3 = builderContext_.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_3 = null;
      if (currentTemplateComponent_3 != null) {
        String childTemplateName_3 = ParameterUtil.<String>getParameterString("it", new Object[]{(Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
        childTemplateComponent_3 = builderContext_.getOldChildTemplateComponent(childTemplateName_3);
        if (childTemplateComponent_3 != null) {
          childTemplateComponent_3.setTemplateParameters(childTemplateParameters_3);
        } else {
          childTemplateComponent_3 = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName_3, childTemplateParameters_3);
        }
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
      } else {
        childTemplateComponent_3 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters_3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext_);

      // Properties section, with the same gate as in renderTemplate.
      if (!((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("compactMode")) || ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        Map<String, Object> childTemplateParameters_4 = new StringHashMap();
        childTemplateParameters_4.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // fsi false again, matching the map renderTemplate passes.
        childTemplateParameters_4.put("fsi", false);
        TemplateComponent currentTemplateComponent_4 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_4 = null;
        if (currentTemplateComponent_4 != null) {
          String childTemplateName_4 = "PrintIssueProperties";
          childTemplateComponent_4 = builderContext_.getOldChildTemplateComponent(childTemplateName_4);
          if (childTemplateComponent_4 != null) {
            childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
          } else {
            childTemplateComponent_4 = new PrintIssueProperties_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_4, childTemplateParameters_4);
          }
          currentTemplateComponent_4.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
        } else {
          childTemplateComponent_4 = new PrintIssueProperties_HtmlTemplateComponent(childTemplateParameters_4);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_4, builderContext_);

        Map<String, Object> childTemplateParameters_5 = new StringHashMap();
        childTemplateParameters_5.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // Converts the cached entity to a DTO again; it relies on the before-render handler just
        // as the render pass does.
        childTemplateParameters_5.put("propertyVisibility", ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).asDTO(propertyVisibility));
        TemplateComponent currentTemplateComponent_5 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_5 = null;
        if (currentTemplateComponent_5 != null) {
          String childTemplateName_5 = "PrintAttachVoteCommentInfo";
          childTemplateComponent_5 = builderContext_.getOldChildTemplateComponent(childTemplateName_5);
          if (childTemplateComponent_5 != null) {
            childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
          } else {
            childTemplateComponent_5 =
                new PrintAttachVoteCommentInfo_HtmlTemplateComponent(currentTemplateComponent_5, childTemplateName_5, childTemplateParameters_5);
          }
          currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
        } else {
          childTemplateComponent_5 = new PrintAttachVoteCommentInfo_HtmlTemplateComponent(childTemplateParameters_5);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_5, builderContext_);

        // Second ByProperties instance "u", with showUpdatedOnly true and the byVisible-or-fsi
        // gate.
        if (byVisible || (boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
          Map<String, Object> childTemplateParameters_6 = new StringHashMap();
          childTemplateParameters_6.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          // Only this parameter sets "u" apart from "ByProperties" in this pass too.
          childTemplateParameters_6.put("showUpdatedOnly", true);
          TemplateComponent currentTemplateComponent_6 = builderContext_.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent_6 = null;
          if (currentTemplateComponent_6 != null) {
            String childTemplateName_6 = "u";
            childTemplateComponent_6 = builderContext_.getOldChildTemplateComponent(childTemplateName_6);
            if (childTemplateComponent_6 != null) {
              childTemplateComponent_6.setTemplateParameters(childTemplateParameters_6);
            } else {
              childTemplateComponent_6 = new ByProperties_HtmlTemplateComponent(currentTemplateComponent_6, childTemplateName_6, childTemplateParameters_6);
            }
            currentTemplateComponent_6.addChildTemplateComponent(childTemplateComponent_6.getTemplateName(), childTemplateComponent_6);
          } else {
            childTemplateComponent_6 = new ByProperties_HtmlTemplateComponent(childTemplateParameters_6);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent_6, builderContext_);
        }
      }
      // fsi only: the three children that live in the tab panel, namely CommentsTitle, Comments
      // and the events list "e" that the activation handler looks up.
      if ((boolean) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) {
        // Reuses the _4, _5 and _6 local names; their earlier declarations sit in the properties
        // block, which has already closed.
        Map<String, Object> childTemplateParameters_4 = new StringHashMap();
        childTemplateParameters_4.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters_4.put("isAttribute", false);
        TemplateComponent currentTemplateComponent_4 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_4 = null;
        if (currentTemplateComponent_4 != null) {
          String childTemplateName_4 = "CommentsTitle";
          childTemplateComponent_4 = builderContext_.getOldChildTemplateComponent(childTemplateName_4);
          if (childTemplateComponent_4 != null) {
            childTemplateComponent_4.setTemplateParameters(childTemplateParameters_4);
          } else {
            childTemplateComponent_4 = new CommentsTitle_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_4, childTemplateParameters_4);
          }
          currentTemplateComponent_4.addChildTemplateComponent(childTemplateComponent_4.getTemplateName(), childTemplateComponent_4);
        } else {
          childTemplateComponent_4 = new CommentsTitle_HtmlTemplateComponent(childTemplateParameters_4);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_4, builderContext_);

        Map<String, Object> childTemplateParameters_5 = new StringHashMap();
        childTemplateParameters_5.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters_5.put("scrollable", false);
        childTemplateParameters_5.put("printView", true);
        TemplateComponent currentTemplateComponent_5 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_5 = null;
        if (currentTemplateComponent_5 != null) {
          String childTemplateName_5 = "c";
          childTemplateComponent_5 = builderContext_.getOldChildTemplateComponent(childTemplateName_5);
          if (childTemplateComponent_5 != null) {
            childTemplateComponent_5.setTemplateParameters(childTemplateParameters_5);
          } else {
            childTemplateComponent_5 =
                new Comments_HtmlTemplateComponent(currentTemplateComponent_5, childTemplateName_5, childTemplateParameters_5);
          }
          currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
        } else {
          childTemplateComponent_5 = new Comments_HtmlTemplateComponent(childTemplateParameters_5);
        }
        // Built with the same scrollable false and printView true as in renderTemplate.
        TemplateComponent.buildComponentTree(childTemplateComponent_5, builderContext_);

        Map<String, Object> childTemplateParameters_6 = new StringHashMap();
        childTemplateParameters_6.put("issue", (Entity) builderContext_.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent_6 = builderContext_.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_6 = null;
        if (currentTemplateComponent_6 != null) {
          // The name "e" must stay in step with the handler in initEventHandlers, which fetches
          // the child by this key.
          String childTemplateName_6 = "e";
          childTemplateComponent_6 = builderContext_.getOldChildTemplateComponent(childTemplateName_6);
          if (childTemplateComponent_6 != null) {
            childTemplateComponent_6.setTemplateParameters(childTemplateParameters_6);
          } else {
            childTemplateComponent_6 = new EventsList_HtmlTemplateComponent(currentTemplateComponent_6, childTemplateName_6, childTemplateParameters_6);
          }
          currentTemplateComponent_6.addChildTemplateComponent(childTemplateComponent_6.getTemplateName(), childTemplateComponent_6);
        } else {
          childTemplateComponent_6 = new EventsList_HtmlTemplateComponent(childTemplateParameters_6);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent_6, builderContext_);
      }
    }
  }

  /**
   * True only for a non-null string with at least one character. Examples: null gives false, ""
   * gives false, and " " gives true, since whitespace is not trimmed.
   */
  public static boolean isNotEmpty_lrsbsl_a0a0a5a4a5a1a2(String value) {
    return value != null && value.length() > 0;
  }

}
