/*
 * Represents one selectable value within a filter group: the group field, the field values it
 * stands for, the parse result of the current search and the owning user. getIssuesFilter unions
 * the issues matched by each value, and getIntersectedIssues narrows the search result to that
 * union and to what the owner may see; both are computed once and then cached. Identity rests on a
 * generated id built from the group's first alias and the first value's hash. That id also names
 * the HTML counter span that getFilterCountString renders and evalUpdateCountJs rewrites through a
 * script response.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FilterParam {
  private BaseField filterGroup;
  private boolean queried;
  private boolean found;
  private Iterable<IFieldValue> filterFields;
  private Entity owner;
  private ParseResult parseResult;

  private Iterable<Entity> issuesFilter;
  private Iterable<Entity> intersectedIssues;
  private String id;

  public FilterParam(BaseField group, boolean queried, boolean found, Iterable<IFieldValue> fields, ParseResult parseResult, Entity owner) {
    this.filterGroup = group;
    this.queried = queried;
    this.found = found;
    this.filterFields = fields;
    this.parseResult = parseResult;
    this.owner = owner;
  }

  public BaseField getFilterGroup() {
    return filterGroup;
  }

  public String getGroupName() {
    // The group name is the text of the group field's first alias.
    return ((FieldAlias) Sequence.fromIterable(filterGroup.getAliases()).first()).getAlias();
  }

  public ParseResult getParseResult() {
    return parseResult;
  }

  public Entity getOwner() {
    return owner;
  }

  public Iterable<Entity> getIssuesFilter() {
    // Built once: each value's filter result is unioned into the running result, and the first
    // union starts from null. With no values, the field stays null and the loop runs again on
    // every call.
    if (issuesFilter == null) {
      for (IFieldValue field : Sequence.fromIterable(filterFields)) {
        issuesFilter = QueryOperations.union(issuesFilter, filterGroup.filter(field, new Context(), owner));
      }
    }
    return issuesFilter;
  }

  public String getId() {
    if (id == null) {
      // The group name followed by the hash code with any minus sign replaced by '$'; for alias
      // Priority and hash -42 this gives Priority$42, a string with no '-' that also forms the
      // span id.
      id = getGroupName() + String.valueOf(hashCode()).replace('-', '$');
    }
    return id;
  }

  @Override
  public boolean equals(Object p) {
    // Two params are equal when their generated ids match, that is, when they share a group name
    // and the hash of their first value.
    return isEqual(getId(), ((FilterParam) p).getId());
  }

  @Override
  public int hashCode() {
    // The hash comes from the first field value alone, or is 0 when there is none.
    if (getFilterField() == null) {
      return 0;
    }
    return getFilterField().hashCode();
  }

  public String getDisplayName() {
    // A BaseFieldValue renders its own label for this group; any other value falls back to its
    // name.
    BaseFieldValue baseIssueFilterCreator = castIfInstance(Sequence.fromIterable(filterFields).first(), BaseFieldValue.class);
    return (baseIssueFilterCreator != null ? baseIssueFilterCreator.getDisplayName(getFilterGroup()) : getFilterField().getName());
  }

  public String getTooltip() {
    BaseFieldValue baseIssueFilterCreator = castIfInstanceAlt(Sequence.fromIterable(filterFields).first(), BaseFieldValue.class);
    return (baseIssueFilterCreator != null ? baseIssueFilterCreator.getTooltip(getFilterGroup()) : getFilterField().getName());
  }

  public IFieldValue getFilterField() {
    return Sequence.fromIterable(filterFields).first();
  }

  public Iterable<Entity> getIntersectedIssues() {
    if (intersectedIssues == null) {
      // The search result is intersected with this filter first, then the owner's permissions
      // narrow it, and the result is kept for later calls.
      intersectedIssues = QueryOperations.intersect(parseResult.getIssues(new Context(), owner), getIssuesFilter());
      intersectedIssues = ((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).applyPermissions(intersectedIssues, owner);
    }
    return intersectedIssues;
  }

  public String getCountSpanId() {
    return "countSpan" + getId();
  }

  public String getFilterCountString(final int count, final boolean isHighlighted) {
    // A non-negative count is printed as a number; a negative count renders a '?' placeholder in
    // the same span.
    if (count >= 0) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext _builder) {
          _builder.appendIndent();
          _builder.append("<span id=\"");
          _builder.append(HtmlStringUtil.html(FilterParam.this.getCountSpanId()));
          _builder.append("\" class=\"vert-list-item-counter ");
          // The highlight class is added inside the class attribute only when requested.
          if (isHighlighted) {
            _builder.append("vert-item_highlight");
          }
          _builder.append("\">");
          _builder.append(HtmlStringUtil.html(Integer.valueOf(count)));
          _builder.append("</span>");
          _builder.appendNewLine();
        }
      }, false);
    } else {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext _builder) {
          _builder.appendIndent();
          _builder.append("<span id=\"");
          _builder.append(HtmlStringUtil.html(FilterParam.this.getCountSpanId()));
          _builder.append("\" class=\"vert-list-item-counter ");
          if (isHighlighted) {
            _builder.append("vert-item_highlight");
          }
          _builder.append("\">?</span>");
          _builder.appendNewLine();
        }
      }, false);
    }
  }

  public void evalUpdateCountJs(FiltersSideBar_HtmlTemplateComponent templateComponent, final int newCount) {
    templateComponent.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _builder) {
        // The list passed is empty, so no extra script dependencies are declared.
        LinkUtil.addScriptDependencies(_builder, ListSequence.<String>fromList(new ArrayList<String>()));
        _builder.appendIndent();
        // The emitted script finds the counter span by id, resets its class to the plain counter,
        // dropping any highlight, and writes the new count; both strings pass through JS
        // string-literal escaping.
        _builder.append("var l = document.getElementById(\"");
        _builder.append(JsStringUtil.stringLiteral(FilterParam.this.getCountSpanId()));
        _builder.append("\");");
        _builder.appendNewLine();
        _builder.appendIndent();
        _builder.append("l.className = \"vert-list-item-counter\";");
        _builder.appendNewLine();
        _builder.appendIndent();
        _builder.append("l.innerHTML = \"");
        _builder.append(JsStringUtil.stringLiteral(String.valueOf(newCount)));
        _builder.append("\";");
        _builder.appendNewLine();
      }
    }, false, templateComponent)));
  }

  public boolean isFound() {
    return found;
  }

  public boolean isQueried() {
    return queried;
  }

  private static boolean isEqual(Object a, Object b) {
    // Null-safe equality in which two nulls are equal.
    return (a != null ? a.equals(b) : a == b);
  }

  private static <T> T castIfInstance(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }

  private static <T> T castIfInstanceAlt(Object o, Class<T> clazz) {
    return (clazz.isInstance(o) ? (T) o : null);
  }
}
