/*
 * Represents one selectable value within a filter group, together with the issues it selects. The
 * issues matching the value alone are computed on first use and cached. So is their intersection
 * with the current parse result, restricted by the owner's permissions; FilterCounts sizes that
 * intersection. The id, built from the group alias and the field's hash, names the count span in
 * both the HTML from getFilterCountString and the script from evalUpdateCountJs, so a later update
 * finds the span rendered earlier. getSubsystemName supplies a label function that adds a project
 * short name when labels clash.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FilterParam {

  private BaseField filterGroup;
  private boolean queried;
  private boolean found;
  private IFilterField filterField;
  private Entity project;
  private Entity owner;
  /**
   * Supplies the issues the value is intersected with, and the query text that FilterCounts logs.
   */
  private ParseResult parseResult;
  /**
   * Both iterables stay null until first requested and are then reused for the object's life.
   */
  private Iterable<Entity> issuesFilter;
  private Iterable<Entity> intersectedIssues;
  private String id;

  public FilterParam(BaseField filterGroup, boolean queried, boolean found, IFilterField filterField, ParseResult parseResult, Entity project, Entity owner) {
    this.filterGroup = filterGroup;
    this.queried = queried;
    this.found = found;
    this.filterField = filterField;
    this.parseResult = parseResult;
    this.project = project;
    this.owner = owner;
  }

  public BaseField getFilterGroup() {
    return filterGroup;
  }

  public String getGroupName() {
    return ((FieldAlias) Sequence.fromIterable(filterGroup.getAliases()).first()).getAlias();
  }

  public ParseResult getParseResult() {
    return parseResult;
  }

  public Entity getOwner() {
    return owner;
  }

  public Iterable<Entity> getIssuesFilter() {
    if (issuesFilter == null) {
      final Context context = new Context();
      context.setProject(project);
      issuesFilter = filterGroup.filter(filterField, context, owner);
    }
    return issuesFilter;
  }

  public String getId() {
    if (id == null)
      id = getGroupName() + String.valueOf(hashCode()).replace('-', '$');

    return id;
  }

  public boolean equals(Object other) {
    // Two parameters are equal when their ids match, that is, the same group alias and the same
    // field hash.
    return ObjectUtils.equals(getId(), ((FilterParam)other).getId());
  }

  public int hashCode() {
    // Uses only the filter field, with 0 for a null field, so parameters that differ just in group
    // share a hash. equals still tells them apart by alias.
    return (filterField == null) ? 0 : filterField.hashCode();
  }

  public String getDisplayName() {
    String displayName;
    // Creator fields give a label per group; other fields fall back to their plain name.
    if (filterField instanceof BaseIssueFilterCreator) {
      displayName = ((BaseIssueFilterCreator) filterField).getDisplayName(getFilterGroup());
    } else {
      displayName = filterField.getName();
    }
    return displayName;
  }

  public String getTooltip() {
    String tooltip;
    if (filterField instanceof BaseIssueFilterCreator) {
      tooltip = ((BaseIssueFilterCreator) filterField).getTooltip(getFilterGroup());
    } else {
      tooltip = filterField.getName();
    }
    return tooltip;
  }

  public IFilterField getFilterField() {
    return filterField;
  }

  public Iterable<Entity> getIntersectedIssues() {
    if (intersectedIssues == null) {
      final Context context = new Context();
      context.setProject(project);
      // The parse result's issues for the owner are intersected with this value's own filter, then
      // narrowed by the owner's User permissions.
      intersectedIssues = QueryOperations.intersect(parseResult.getIssues(context, owner), this.getIssuesFilter());
      intersectedIssues= ((UserImpl)DnqUtils.getPersistentClassInstance(owner, "User")).applyPermissions(intersectedIssues, owner);
    }
    return intersectedIssues;
  }

  public String getCountSpanId() {
    return "countSpan" + getId();
  }

  public String getFilterCountString(final int count) {
    // A non-negative count prints the number. A negative one, such as -1 for a count not yet
    // known, prints a question mark in the same span.
    if (count >= 0) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span id=\"");
          builderContext.append(HtmlStringUtil.html(getCountSpanId()));
          builderContext.append("\" class=\"");
          builderContext.append(HtmlStringUtil.html(getCountStyle(count)));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(Integer.valueOf(count)));
          builderContext.append("</span>");
        }
      }, false);
    } else {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span id=\"");
          builderContext.append(HtmlStringUtil.html(getCountSpanId()));
          builderContext.append("\" class=\"");
          builderContext.append(HtmlStringUtil.html(getCountStyle(count)));
          builderContext.append("\">?</span>");
        }
      }, false);

    }
  }

  public void evalUpdateCountJs(final FiltersSideBar_HtmlTemplateComponent tpl, final int count) {
    // Sends a script through the template that finds the span by getCountSpanId and sets its class
    // and text. stringLiteral escapes each value for the JavaScript string.
    tpl.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        LinkUtil.addScriptDependencies(builderContext, ListSequence.fromList(new ArrayList<_FunctionTypes._return_P1_E0<? extends Boolean, ? super TBuilderContext>>()));
        builderContext.appendIndent();
        builderContext.append("var l = document.getElementById(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(getCountSpanId()));
        builderContext.append("\");");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("l.className = \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(getCountStyle(count)));
        builderContext.append("\";");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("l.innerHTML = \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(String.valueOf(count)));
        builderContext.append("\";");
        builderContext.appendNewLine();
      }
    }, false, tpl)));
  }

  /**
   * Every branch returns light, so the class is the same for any count.
   */
  public String getCountStyle(int count) {
    if (count == 0) {
      return "light";
    } else if (count > 0) {
      return "light";
    } else {
      return "light";
    }
  }

  public boolean isFound() {
    return found;
  }

  public boolean isQueried() {
    return queried;
  }

  /**
   * Returns a label function for subsystem parameters. It starts from the field's name and, if
   * another found parameter has the same name ignoring case, appends the owning project's short
   * name in parentheses: two subsystems named Core become Core (A) and Core (B).
   */
  public static _FunctionTypes._return_P1_E0<? extends String, ? super FilterParam> getSubsystemName(final FilterParams params) {
    return new _FunctionTypes._return_P1_E0<String, FilterParam>() {
      public String invoke(final FilterParam filterParam) {
        Entity subsystem = DnqUtils.<Entity>cast(filterParam.getFilterField().getFilterValue(), "ProjectSubsystem");
        // Wrapped so the anonymous filter below can read the name.
        final Wrappers._T<String> result = new Wrappers._T<String>(filterParam.filterField.getName());
        boolean ambiguous = SetSequence.fromSet(params.getFoundParams()).any(new IWhereFilter<FilterParam>() {
          public boolean accept(FilterParam it) {
            // Compared by reference, so the parameter never matches itself.
            return it != filterParam && result.value.equalsIgnoreCase(it.filterField.getName());
          }
        });
        if (ambiguous) {
          result.value += " (" + PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(subsystem, "project"), "shortName", String.class, null) + ")";
        }
        return result.value;
      }
    };
  }


}
