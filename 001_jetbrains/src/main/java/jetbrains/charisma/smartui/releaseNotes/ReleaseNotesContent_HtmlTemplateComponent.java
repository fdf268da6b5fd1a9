/*
 * Renders a release-notes HTML fragment from an issue search. onEnter builds the query from the
 * "query" and "folder" parameters for the current user, reads the export limit and decides whether
 * issues can be grouped by issue type; renderTemplate relies on the fields it sets. renderTemplate
 * writes an outer div holding a hidden limit notice and a dl list with one child issue view per
 * issue, adding a dt heading whenever the type's displayed name changes, then shows the notice if
 * the limit was passed. doBuildComponentTree walks the same issue source to register the child
 * components without writing any markup.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReleaseNotesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Number of issues the render loop has stepped over, including the one that passes the limit;
   * reset in onEnter and read after the loop to choose between the empty message and the limit
   * notice.
   */
  private int count;
  private RequestBuilder requestBuilder;
  /**
   * Export limit from the application metadata property maxExportItems; also printed inside both
   * copies of the limit message.
   */
  private int limit;
  private Entity typePrototype;
  private CategorizedCustomField typeField;
  private FieldValueRenderer typeRenderer;
  /**
   * Raw type value of the issue that last started a group; compared with each issue's value to
   * skip recomputing the heading when consecutive issues share a value.
   */
  private Object groupValue;
  /**
   * Trimmed, lowercased heading text of the current group; only a change in this key writes a new
   * dt element.
   */
  private String groupId;
  private String groupPresentation;
  private Object currentValue;
  private boolean canGroupByType;
  /**
   * Set per value change to whether the heading key also changed, which gates both updating
   * groupId and emitting the dt.
   */
  private boolean groupChanged;

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public ReleaseNotesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotesContent", templateParameters);
  }
  public ReleaseNotesContent_HtmlTemplateComponent() {
    super(null, null, "ReleaseNotesContent");
  }

  @Override
  protected void onEnter() {
    // Defaulting both flags to false means the child views always receive a Boolean, even when the
    // caller omitted them.
    if (getTemplateParameters().get("showDescription") == null) {
      getTemplateParameters().put("showDescription", false);
    }
    if (getTemplateParameters().get("showComments") == null) {
      getTemplateParameters().put("showComments", false);
    }
    final Entity user = CurrentUserResidence.getResident();
    final FilterData filterData = FilterData.create((String) getTemplateParameters().get("query"), (Entity) getTemplateParameters().get("folder"), user, Integer.MAX_VALUE);
    final ParseResult parseResult = filterData.getFilter();
    // Kept for getGroupedIssues and getSortedIssues, which run the query later during rendering
    // and tree building.
    requestBuilder = new RequestBuilder(parseResult, filterData.getContext()).me(user).secure();

    // Reset on every entry so a re-rendered component starts counting and grouping from scratch
    // instead of continuing from the previous render.
    count = 0;
    groupValue = null;
    groupId = null;
    IssueTypeSuppliedField type = (IssueTypeSuppliedField) ServiceLocator.getBean("issueType");
    typePrototype = type.getPrototype();
    typeField = type.getParserField();
    // Grouping needs a single-bundle type field, and because getGroupedIssues sorts by type name
    // it is used only when neither the query nor the folder sets an explicit sort.
    canGroupByType = typeField instanceof ParserSingleBundleField && !SortPropertiesUtil.hasExplicitSort(parseResult.getAST(), (Entity) getTemplateParameters().get("folder"), true);
    // The renderer is needed only for group headings, so it is left null when grouping is off; it
    // is given the field's empty-value text for issues without a type.
    typeRenderer = canGroupByType ? ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(typePrototype, "AbstractCustomFieldPrototype")).getValueRenderer(ProjectCustomFieldImpl.generateEmptyFieldText(typePrototype), typePrototype) : null;
    // Cast to Integer and auto-unboxed into the int field.
    limit = (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null);
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter wins; otherwise the labeled input name of releaseNotesContent becomes the
    // element id used for refreshes.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"));
    setRefreshElementId(id);
    // When the hidden variant is rendered, none of the list markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("releaseNotesContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This notice starts hidden with display: none; the script written near the end shows it only
    // when count exceeds limit.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitExceedMsg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitExceedMsg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Only_first_{0}_issues_are_exported_due_to_the_Export_Limit_setting_{Read_details}_1", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit));
        builderContext.append("</span>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Basic+Settings"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Read_details_1", builderContext);
        builderContext.append("&raquo;</a>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Grouped path: issues arrive ordered by type name, so one pass can write each heading before
    // its issues.
    if (canGroupByType) {
      builderContext.appendIndent();
      builderContext.append("<dl>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupedIssues()) {
        // Pre-increment means that with limit 3 the first three issues render, and the fourth
        // makes count 4 and breaks, leaving count at limit + 1; with fewer matches count ends at
        // the number of issues.
        if (++count > limit) {
          break;
        }
        // Reads this issue's value of the issue type field through the type prototype.
        currentValue = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getPrototype(), "CustomFieldPrototype")).getValue(issue, ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getPrototype());
        // A null-safe comparison, so a run of issues with no type, both values null, stays in one
        // group.
        if (valuesDiffer(currentValue, groupValue)) {
          ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groupValue = currentValue;
          ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groupPresentation = typeRenderer.getPresentation(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).currentValue);
          // Headings are keyed by displayed text, not by value: values presented as "Bug" and "
          // bug " both give the key "bug", so only one dt is written for them.
          final String groupKey = trimValue(groupPresentation).toLowerCase();
          ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groupChanged = idsDiffer(groupId, groupKey);
          if (groupChanged) {
            ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).groupId = groupKey;
          }
          if (groupChanged) {
            builderContext.appendIndent();
            builderContext.append("<dt class=\"rn-type\">");
            builderContext.append(webr.framework.function.HtmlStringUtil.html(groupPresentation));
            builderContext.append("</dt>");
            builderContext.appendNewLine();
          }
        }
        builderContext.appendIndent();
        builderContext.append("<dd class=\"rn-list-item\">");
        // Each child view gets the issue plus the two display flags copied from this component's
        // parameters.
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("showDescription", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription"));
        childTemplateParameters.put("showComments", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "CustomReleaseNotesIssueView";
          // A child component left over from the previous render under this name is reused with
          // new parameters; a new one is created only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // Registering the child under the current component keeps it in the component tree for
        // later refreshes.
        childTemplateComponent.setRefName("CustomReleaseNotesIssueView");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its own markup into the same context, between the dd tags.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</dd>");
        builderContext.appendNewLine();
        builderContext.flush();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</dl>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<dl>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The query here already stops at limit + 1 issues, so the break below fires only on that
      // extra issue.
      for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortedIssues()) {
        if (++count > limit) {
          break;
        }
        builderContext.appendIndent();
        builderContext.append("<dd class=\"rn-list-item\">");
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("showDescription", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription"));
        childTemplateParameters.put("showComments", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "CustomReleaseNotesIssueView";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("CustomReleaseNotesIssueView");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</dd>");
        builderContext.appendNewLine();
        builderContext.flush();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</dl>");
      builderContext.appendNewLine();
    }
    // count stays 0 only when the query matched no issues, so the empty-result heading is written
    // instead of a list.
    if (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).count == 0) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"nothing\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.No_issues_found", builderContext);
      builderContext.append("</h1>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // True only when the loop broke on the issue after the limit, never when exactly limit issues
    // matched.
    if (((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).count > ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the JavaScript content block and reveals the notice div at the top by
      // its widget id.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      // The widget id is escaped as a JavaScript string literal before it is placed inside the
      // quotes.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "limitExceedMsg"))));
      builderContext.append("\", [])).show();");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendIndent();
      // After a rule, a second copy of the limit message is written at the bottom of the list.
      builderContext.append("<hr/>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Only_first_{0}_issues_are_exported_due_to_the_Export_Limit_setting_{Read_details}_2", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).limit));
          builderContext.append("</span>");
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" target=\"_blank\" href=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Basic+Settings"));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Read_details_2", builderContext);
          builderContext.appendIndent();
          builderContext.append("&raquo;");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      });
    }
    // Closes the outer releaseNotesContent div opened at the start.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the two branches of renderTemplate, creating or reusing one child view per issue, but
   * has no count check, so in the grouped branch it walks every matched issue.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (canGroupByType) {
      for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupedIssues()) {
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("showDescription", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription"));
        childTemplateParameters.put("showComments", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "CustomReleaseNotesIssueView";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is registered here only when a parent exists, since
          // this branch already checked for it.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component the child is built from its parameters alone and not
          // attached to any parent.
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortedIssues()) {
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("showDescription", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription"));
        childTemplateParameters.put("showComments", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "CustomReleaseNotesIssueView";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Finds the type field's id, then takes the entity type on the other end of Issue's association
   * with that name, and applies a sort by that entity's "name" on top of the issues sorted by key.
   */
  private Iterable<Entity> getGroupedIssues() {
    final String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(typeField.getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(typeField.getCustomFieldPrototype());
    final String issueClass = "Issue";
    final String enumClass = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue").getAssociationEndMetaData(propertyName).getOppositeEntityMetaData().getType();
    return QueryOperations.query(IssueService.getIssuesSortedByKey(requestBuilder.issues(), true), "Issue", new SortByLinkProperty(null, enumClass, "name", propertyName, true));
  }

  // takes one issue more than the limit so that exceeding it can be detected
  private Iterable<Entity> getSortedIssues() {
    // With limit 100 this yields at most 101 issues: the render loop writes 100 and stops on the
    // 101st, leaving count at 101.
    return QueryOperations.take(requestBuilder.sort().issues(), limit + 1);
  }

  /**
   * Null-safe inequality: two nulls are equal, null against a non-null differs, otherwise equals
   * decides.
   */
  private static boolean valuesDiffer(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  /**
   * Null passes through unchanged; any other text loses leading and trailing whitespace.
   */
  public static String trimValue(String text) {
    return text == null ? null : text.trim();
  }

  /**
   * Same null-safe inequality as valuesDiffer, applied to heading keys.
   */
  private static boolean idsDiffer(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }
}
