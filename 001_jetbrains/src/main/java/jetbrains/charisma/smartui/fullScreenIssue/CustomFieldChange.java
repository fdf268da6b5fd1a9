/*
 * Describes how one custom field differs between two snapshots of an issue, and renders that
 * difference as HTML. The constructor must finish first, because every method relies on the field
 * type, renderer and multi-value flag it sets. Values are read through the persistent class of the
 * field prototype. For multi-value fields the previous and next value lists are sorted and merged,
 * and each value goes out as a span marked removed, added or unchanged. For single-value fields
 * the output is the old value, then an arrow, then the new value.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.textBuilder.TBuilderContext;

public class CustomFieldChange extends AbstractFieldChange {

  private Entity prototype;
  private boolean isMultivalue;
  protected CustomFieldType cfType;
  private DefaultFieldValueRenderer valueRenderer;
  /**
   * Default placeholder, used when neither issue's project has a matching project field. The
   * renderer shows this text for a missing value.
   */
  private String nullValueText = "<lost change>";

  public CustomFieldChange(Entity previousIssue, Entity nextIssue, Entity fieldPrototype) {
    super(previousIssue, nextIssue);

    prototype = fieldPrototype;

    cfType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype,
        "AbstractCustomFieldPrototype")).getType(fieldPrototype);

    // project custom field of either issue's project that is bound to this prototype
    Entity field = QueryOperations.getFirst(QueryOperations.query(QueryOperations.selectManyDistinct(QueryOperations.union(
        QueryOperations.singleton(AssociationSemantics.getToOne(previousIssue, "project")),
        QueryOperations.singleton(AssociationSemantics.getToOne(nextIssue, "project"))), "fields"),
        "ProjectCustomField", new LinkEqual("prototype", fieldPrototype)));
    // The default is replaced only when some project of either issue has a field bound to this
    // prototype, and then by that field's stored text.
    if (!EntityOperations.equals(field, null)) {
      nullValueText = PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
    }
    // The renderer is built after the null text is settled, so empty values render with the
    // project-specific placeholder.
    valueRenderer = (DefaultFieldValueRenderer) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype,
        "AbstractCustomFieldPrototype")).getValueRenderer(nullValueText, prototype);
    isMultivalue = cfType.isMultiValue();
  }

  @Override
  @Nullable
  public String getNextValue() {
    // Returns null when the prototype reports no value collection at all. Otherwise the single
    // value is formatted with the full detail level.
    return isEmpty(nextIssue) ? null :
        getStringFromValue(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype,
            "AbstractCustomFieldPrototype")).getValue(nextIssue, prototype));
  }

  @Override
  public Iterable<String> getNextValues() {
    return getValuesAsStrings(nextIssue);
  }

  @Override
  @Nullable
  public String getPreviousValue() {
    return isEmpty(previousIssue) ? null :
        getStringFromValue(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype,
            "AbstractCustomFieldPrototype")).getValue(previousIssue, prototype));
  }

  @Override
  public Iterable<String> getPreviousValues() {
    return getValuesAsStrings(previousIssue);
  }

  /**
   * Empty means getValues returned null, not an empty iterable, so a field with zero values is not
   * treated as empty here.
   */
  protected boolean isEmpty(Entity issue) {
    return getValues(issue) == null;
  }

  protected Iterable<Object> getValues(Entity issue) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype,
        "AbstractCustomFieldPrototype")).getValues(issue, prototype);
  }

  /**
   * Maps each raw value lazily through the prototype's string conversion, not through the
   * renderer, so these strings can differ from the HTML presentation.
   */
  protected Iterable<String> getValuesAsStrings(Entity issue) {
    return Sequence.fromIterable(getValues(issue)).select(new ISelector<Object, String>() {
      @Override
      public String select(Object submitter) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(CustomFieldChange.this.prototype,
            "AbstractCustomFieldPrototype")).createStringFromValue(submitter, CustomFieldChange.this.prototype);
      }
    });
  }

  @Override
  @NotNull
  public String getFieldName() {
    return PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  @Override
  public boolean hasChanges() {
    // Compares the single values of both snapshots, so a multi-value change is detected only as
    // far as getValue reflects it.
    return !CustomFieldPrototypeImpl.equals(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype,
        "AbstractCustomFieldPrototype")).getValue(previousIssue, prototype),
        ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype,
        "AbstractCustomFieldPrototype")).getValue(nextIssue, prototype));
  }

  @Override
  public String getCustomFieldChangePresenation() {
    StringBuilder sb = new StringBuilder();
    Iterable<Object> prevValues = getValues(previousIssue);
    Iterable<Object> nextValues = getValues(nextIssue);
    if (isMultivalue) {
      prevValues = filterRemovedEntities(prevValues);
      nextValues = filterRemovedEntities(nextValues);
      // The renderer is shared, so multi-value mode is switched off while each element is rendered
      // alone, and switched back on below.
      valueRenderer.setMultiValue(false);
      String cssClass = null;
      Iterator<Object> prevIt = Sequence.fromIterable(cfType.sortValues(prevValues)).iterator();
      Iterator<Object> nextIt = Sequence.fromIterable(cfType.sortValues(nextValues)).iterator();
      Object prev = prevIt.hasNext() ? prevIt.next() : null;
      Object next = nextIt.hasNext() ? nextIt.next() : null;
      boolean first = true;

      // merge both sorted value lists, marking each value as removed, added or unchanged
      while (prev != null && next != null) {
        // For example, previous values A, C and next values B, C give: A less than B, so A is
        // removed; C greater than B, so B is added; C equals C, so C is unchanged. This relies on
        // sortValues ordering values the same way compare does.
        final int comparisonResult = cfType.compare(prev, next);
        final Object valueToAdd;
        if (comparisonResult < 0) {
          cssClass = "removed-value";
          valueToAdd = prev;
          prev = getNext(prevIt);
        } else if (comparisonResult > 0) {
          cssClass = "added-value";
          valueToAdd = next;
          next = getNext(nextIt);
        } else {
          cssClass = "unchaged-value";
          valueToAdd = prev;
          next = getNext(nextIt);
          prev = getNext(prevIt);
        }
        first = appendBuilder(sb, cssClass, valueToAdd, first);
      }

      Iterator<Object> tailIt = null;
      // At most one side can still hold values here. Its element was already pulled from the
      // iterator, so it is appended before the rest of that iterator is drained.
      if (prev == null && next != null) {
        cssClass = "added-value";
        tailIt = nextIt;
        first = appendBuilder(sb, cssClass, next, first);
      } else if (next == null && prev != null) {
        cssClass = "removed-value";
        tailIt = prevIt;
        first = appendBuilder(sb, cssClass, prev, first);
      }
      if (tailIt != null) {
        while (tailIt.hasNext()) {
          first = appendBuilder(sb, cssClass, tailIt.next(), first);
        }
      }
      valueRenderer.setMultiValue(true);
    } else {
      // Single-value mode: the previous value is written with first set, so the arrow follows it,
      // and then the next value.
      appendBuilder(sb, "", (Object) Sequence.fromIterable(prevValues).first(), true);
      appendBuilder(sb, "", (Object) Sequence.fromIterable(nextValues).first(), false);
    }
    return sb.toString();
  }

  private Iterable<Object> filterRemovedEntities(Iterable<Object> values) {
    DnqUtils.getCurrentPersistentSession();
    return Sequence.fromIterable(values).where(new IWhereFilter<Object>() {
      @Override
      public boolean accept(Object object) {
        // Every value in a multi-value list is cast to Entity, so such fields must hold entities.
        Entity e = (Entity) object;
        return !EntityOperations.isRemoved(e);
      }
    });

  }

  /**
   * Always returns false, so callers can store the result as the flag for the next call. In
   * multi-value mode the flag decides whether a comma goes in front. In single-value mode it puts
   * the arrow after the first value.
   */
  protected boolean appendBuilder(StringBuilder sb, String cssClass, Object valueToAdd, boolean first) {
    if (!first && isMultivalue) {
      sb.append(", ");
    }
    String presentation = getStringFromValue(valueToAdd);
    // Only a presentation equal to the literal placeholder is styled lightText. A project-specific
    // null text keeps the given CSS class.
    String style = equalsNullSafe(presentation, "<lost change>") ? "lightText" : cssClass;
    // The rendered text is HTML-escaped before it goes into the span.
    sb.append("<span class=\"").append(style).append("\">").append(BaseHtmlStringUtil.html(presentation)).append("</span>");
    if (first && !isMultivalue) {
      // arrow between the previous and the next single value
      sb.append("<span class=\"").append("value-delimiter").append("\">").append(ContentBuilder.toString(
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext p) {
              p.appendIndent();
              p.append("&rarr;");
              p.appendNewLine();
            }
          }, false)).append("</span>");
    }
    return false;
  }

  protected String getStringFromValue(Object value) {
    return valueRenderer.getPresentation(value, DetalizationLevel.FULL);
  }

  /**
   * Null marks an exhausted iterator, and the merge loop takes it as the end of that list.
   */
  private Object getNext(Iterator<Object> it) {
    if (it.hasNext()) {
      return it.next();
    } else {
      return null;
    }
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    // Two nulls are equal. A null and a non-null value are not.
    return a != null ? a.equals(b) : a == b;
  }

}
