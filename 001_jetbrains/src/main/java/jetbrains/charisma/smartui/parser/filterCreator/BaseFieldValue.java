/*
 * Abstract base for keyword values of a field. It holds the value entity, a display name, a
 * description, the offset where matching starts in the name, and a flag saying whether to suggest
 * it. Subclasses override the project, command and suggestion hooks. Equality is by runtime class
 * plus field value. The static findKeyWord looks a typed key up in a prefix tree and picks the
 * first value of a given class that carries a given field value.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

public abstract class BaseFieldValue<T> implements IFieldValue<T>, ProjectContextual {
  private T entity;
  protected String name;
  protected String description;
  protected int matchingStart;
  private boolean shouldSuggest;

  /**
   * Leaves every field at its default: null entity and strings, matchingStart 0, and shouldSuggest
   * false.
   */
  protected BaseFieldValue() {

  }

  protected BaseFieldValue(T entity, String name, String description, int matchingStart) {
    // Values built through this constructor are suggested.
    this(entity, name, description, matchingStart, true);
  }

  protected BaseFieldValue(T entity, String name, String description, int matchingStart, boolean shouldSuggest) {
    this.entity = entity;
    this.name = name;
    this.description = description;
    this.matchingStart = matchingStart;
    this.shouldSuggest = shouldSuggest;
  }

  public void addToIssuesPropertiesFilter(FieldNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<IFieldValue<T>> keyWordProviderNode, IssueFieldsFilter f) {
    f.ensureFilterExistsAndAdd(categoryNode, commaNode, keyWordProviderNode, this);
  }

  public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
    // The highlight starts at matchingStart and spans the typed text. For example, matchingStart 2
    // with "ab" typed highlights 2 to 4.
    final Suggestion suggestion = new Suggestion(getName(), getDescription(), completionStart, completionEnd, matchingStart, matchingStart + matching.length(), getSuggestionType());
    suggestion.setMultiValueDescription(getMultiValueDescription());
    return suggestion;
  }

  @Nullable
  protected BaseField getCommandField(final BaseField field) {
    // Falls back to the value's own standalone field when no field is given.
    return field != null ? field : getAloneField();
  }

  protected SuggestionType getSuggestionType() {
    return SuggestionType.CATEGORY_VALUE;
  }

  protected boolean containMatchingProject(Iterable<Entity> contextProjects) {
    // True when the context has no projects, or when it contains this value's project. The base
    // getMatchingProject returns null.
    return QueryOperations.isEmpty(contextProjects)
      || QueryOperations.contains(contextProjects, getMatchingProject());
  }

  protected boolean containProjects(Iterable<Entity> contextProjects, Iterable<Entity> projects) {
    // True when either collection is empty, or when they share at least one project.
    return QueryOperations.isEmpty(contextProjects)
      || QueryOperations.isEmpty(projects)
      || !QueryOperations.isEmpty(QueryOperations.intersect(contextProjects, projects));
  }

  public boolean matchesContext(Context context) {
    return true;
  }

  public String getName() {
    return name;
  }

  public String getRangeEndName() {
    return null;
  }

  public String getDisplayName(BaseField filterGroup) {
    return getName();
  }

  public String getTooltip(BaseField filterGroup) {
    return getName();
  }

  public String getDescription() {
    return description;
  }

  public String getMultiValueDescription() {
    return null;
  }

  public boolean isPrimary() {
    // A value counts as primary when matching starts at the beginning of its name.
    return matchingStart == 0;
  }

  public T getFieldValue() {
    return entity;
  }

  public Entity getMatchingProject() {
    return null;
  }

  protected boolean compareCommandTypes(PredefinedCommandType existed, PredefinedCommandType created) {
    // A null command type counts as add. For example, null against add gives true, while null
    // against any other type gives false.
    if (created == null && existed == null) {
      return true;
    }
    if (existed == null) {
      return PredefinedCommandType.add.equals(created);
    }
    if (created == null) {
      return PredefinedCommandType.add.equals(existed);
    }
    return existed.equals(created);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Values of different runtime classes are never equal, even when they hold the same entity.
    if (!getClass().equals(o.getClass())) {
      return false;
    }
    BaseFieldValue that = (BaseFieldValue) o;
    // The field values are compared null-safely: two nulls are equal.
    return getFieldValue() == that.getFieldValue() || (getFieldValue() != null && getFieldValue().equals(that.getFieldValue()));
  }

  @Override
  public int hashCode() {
    // Combines the field value's hash (0 when null) with the class hash, matching the
    // class-plus-value test in equals.
    int result = getFieldValue() != null ? getFieldValue().hashCode() : 0;
    result = 31 * result + getClass().hashCode();
    return result;
  }

  public boolean shouldSuggest() {
    return shouldSuggest;
  }

  public BaseFieldValue getCategorizedSynonym() {
    return this;
  }

  protected static _FunctionTypes._return_P1_E0<? extends Class, ? super FieldNode> createPlainCategoryToClass(final Class categoryFilterClass) {
    // The returned function ignores its node and always yields the given class.
    return new _FunctionTypes._return_P1_E0<Class, FieldNode>() {
      public Class invoke(FieldNode categoryNode) {
        return categoryFilterClass;
      }
    };
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, final Class<? extends IFieldValue> clazz, final String key, String treeKey, final Object value) {
    IFieldValue filterField = null;
    // A null key skips the lookup and returns null.
    if (key != null) {
      IPredicate<IFieldValue> predicate = new IPredicate<IFieldValue>() {
        public boolean matches(IFieldValue v) {
          boolean result = false;
          // A candidate qualifies only if it is an instance of clazz and its field value equals
          // the requested value null-safely.
          if (clazz.isInstance(v)) {
            result = BaseFieldValue.nullSafeEquals(value, v.getFieldValue());
          }
          return result;
        }
      };

      // Reads the prefix tree stored under treeKey. The result stays null when the tree is absent
      // or when the trimmed key is not a path in it.
      filterField = (IFieldValue) keyWordBundle.<IFieldValue>read(treeKey, new _FunctionTypes._return_P1_E0<IFieldValue, PrefixIterable>() {
        /**
         * @param prefixTree with type {@link PrefixIterable}
         * @return {@link IFieldValue}
         */
        public IFieldValue invoke(PrefixIterable prefixTree) {
          IFieldValue result = null;
          if (prefixTree != null) {
            PrefixIterator<IFieldValue> iterator = prefixTree.prefixIterator();
            if (iterator.move(new CharSequenceIterable(key == null ? null : key.trim()))) {
              result = Sequence.fromIterable(iterator.getValues(predicate)).first();
            }
          }
          return result;
        }
      });
    }
    return filterField;
  }

  private static boolean nullSafeEquals(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
