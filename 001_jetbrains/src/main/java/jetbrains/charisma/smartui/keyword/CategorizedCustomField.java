/*
 * Wraps a persisted custom field prototype entity as a query-language field: it registers the
 * field's aliases, tells whether issues have a value, reads an issue's values as keyword values
 * and writes one back. The constructor builds the alias list from the base's aliases, the
 * prototype's own aliases and, in a non-default locale, the untranslated name. The stored
 * prototype entity is then passed to the persistence calls below. Subclasses supply the field type
 * and map raw values to keywords, which getValues does lazily. Static helpers walk the shared
 * "CATEGORY" prefix tree to list custom fields a user can reach.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unchecked", "ConstantConditions"})
public abstract class CategorizedCustomField extends BaseCustomField {

    // Prototype entity this field wraps; set once in the constructor and passed to the persistence
    // calls below.
    private Entity customFieldPrototype;
    // Position read from the prototype's "ordinal" property; getOrdinal adds the custom field
    // offset to it.
    private int ordinal;

    // Turns the given flags into one bit mask, so this field's aliases serve only those uses.
    public CategorizedCustomField(Entity field, AliasFlag... flags) {
        this(field, AliasFlag.toMask(flags));
    }

    // Uses FieldAlias.ALL, so the field's aliases serve every flagged use.
    public CategorizedCustomField(Entity field) {
        this(field, FieldAlias.ALL);
    }

    private CategorizedCustomField(Entity field, int mask) {
        // The base gets the prototype's display name and the mask; the alias list it builds is
        // extended below.
        super(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getNamePresentation(field), mask);
        // Appends the prototype's own aliases after those the base constructor built, keeping the
        // base ones first.
        this.aliases = Sequence.<FieldAlias>fromIterable((aliases)).concat(Sequence.<FieldAlias>fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getAliases(1, field)));
        this.customFieldPrototype = field;
        // The stored name is added as a further alias only in a non-default locale, when a
        // localized name is set and differs from the stored name other than in letter case. For
        // example a name "Priority" with a localized name "Priorität" adds "Priority", while a
        // localized "priority" adds nothing.
        if (!LocalizationController.isDefaultLocale() && isNotEmpty_5s26n3_a0a0e0c((String) PrimitiveAssociationSemantics.get(customFieldPrototype, "localizedName", String.class, null)) && !((String) PrimitiveAssociationSemantics.get(customFieldPrototype, "localizedName", String.class, null)).equalsIgnoreCase(((String) PrimitiveAssociationSemantics.get(customFieldPrototype, "name", String.class, null)))) {
            // The extra alias carries the flags of the mask but has shouldSuggest false, so it is
            // accepted when typed without being offered as a suggestion.
            FieldAlias defaultdNameAlias = new FieldAlias(ordinal, (String) PrimitiveAssociationSemantics.get(customFieldPrototype, "name", String.class, null), false, AliasFlag.decodeFromMask(mask));
            this.aliases = Sequence.<FieldAlias>fromIterable((aliases)).concat(Sequence.<FieldAlias>fromIterable((Sequence.<FieldAlias>singleton(defaultdNameAlias))));
        }
        // The prototype must have an ordinal; unboxing a missing value into int throws
        // NullPointerException.
        this.ordinal = (Integer) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null);
    }

    // Never returns null: if no prototype is held, an IllegalStateException is thrown instead.
    @NotNull
    public Entity getCustomFieldPrototype() {
        Entity customFieldPrototype = this.customFieldPrototype;
        if (customFieldPrototype == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/keyword/CategorizedCustomField", "getCustomFieldPrototype"));
        }
        return customFieldPrototype;
    }

    // The stored ordinal is offset by PredefinedField.CUSTOM_FIELD_ORDINAL, so after setOrdinal(3)
    // this returns that offset plus 3.
    public int getOrdinal() {
        return PredefinedField.CUSTOM_FIELD_ORDINAL + ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    // Builds the set of issues with a value as all issues minus those where filterEmptyField finds
    // this field empty; matchesHasField gives the same answer for a single issue.
    @Override
    public Iterable<Entity> filterHasField(Context context, Entity me) {
        return QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), filterEmptyField(QueryOperations.<Entity>queryGetAll("Issue"), customFieldPrototype));
    }

    public Boolean matchesHasField(Entity issue, Context context, Entity me) {
        return !matchesEmptyField(issue, customFieldPrototype);
    }

    // Visibility is kept on the given visibility entity per prototype; this method and setVisible
    // pass this field's prototype to it.
    public boolean isVisible(Entity visibility) {
        return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).isVisible(customFieldPrototype, visibility);
    }

    public void setVisible(Entity visibility, boolean value) {
        ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).setVisible(customFieldPrototype, value, visibility);
    }

    // Returning false keeps these fields out of getAccessibleFilterFields unless the caller asks
    // for non-filter fields or a subclass overrides this.
    protected boolean supportVisualFiltering() {
        return false;
    }

    public String getUniqueId() {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).getId(customFieldPrototype);
    }

    protected abstract CustomFieldType getCustomFieldType();

    // Maps one raw value from the field type to a keyword value; the result must not be null,
    // since getValues treats a null next value as the end of iteration.
    @NotNull
    public abstract IFieldValue findKeyWord(Object customFieldValue, DateGrouping term);

    // Returns null, not an empty sequence, when the subclass has no field type. Otherwise the raw
    // values are fetched here, while keyword mapping happens lazily as the returned sequence is
    // iterated; each call of iterator() asks the source for a new iterator.
    public Iterable<IFieldValue> getValues(Entity issue, Entity me, DateGrouping term) {
        CustomFieldType customFieldType = getCustomFieldType();
        if (customFieldType == null) {
            return null;
        }
        final Entity prototype = getCustomFieldPrototype();
        final Iterable<Object> source = customFieldType.getValues(issue, prototype);
        return new Iterable<IFieldValue>() {
            public Iterator<IFieldValue> iterator() {
                return new Iterator<IFieldValue>() {
                    // sourceIterated records that a value or the empty fallback has been produced;
                    // getNextValid records that next already holds the answer for the current
                    // position, so hasNext can be called repeatedly without consuming values.
                    private final Iterator<Object> sourceIterator = source.iterator();
                    private boolean sourceIterated = false;
                    private boolean getNextValid = false;
                    private IFieldValue next = null;

                    public boolean hasNext() {
                        return getNext();
                    }

                    // Clears getNextValid after handing out the cached value so the following
                    // hasNext or next moves on to the next source value.
                    public IFieldValue next() {
                        if (getNext()) {
                            getNextValid = false;
                            return next;
                        } else {
                            throw new NoSuchElementException();
                        }
                    }

                    public boolean getNext() {
                        if (!getNextValid) {
                            getNextValid = true;
                            // Three cases: a source value is mapped through findKeyWord; an
                            // exhausted source after at least one value ends iteration; an empty
                            // source on the first call yields one fallback value. For example an
                            // issue with no value gives exactly one element, the project's empty
                            // value, and then hasNext is false.
                            boolean hasNext = sourceIterator.hasNext();
                            if (hasNext) {
                                sourceIterated = true;
                                next = findKeyWord(sourceIterator.next(), term);
                                return true;
                            } else if (sourceIterated) {
                                next = null;
                                return false;
                            } else {
                                // no values at all: fall back to the project's "empty" value of this field
                                Entity projectCF = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype);
                                next = EmptyCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), projectCF);
                                // Marking the source as iterated sends the following call to the
                                // end branch, so the fallback is produced only once.
                                sourceIterated = true;
                            }
                        }
                        // If the project has no empty keyword for the field, next is null here and
                        // the sequence is empty.
                        return next != null;
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    // An empty value goes to the base implementation; any other value replaces the issue's values
    // for this field with that single value, and true is returned.
    public Boolean setIssueValue(Entity issue, IFieldValue filterField, Context context, Entity me) {
        if ((filterField instanceof EmptyCustomFieldValue)) {
            return super.setIssueValue(issue, filterField, context, me);
        } else {
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).setValues(issue, Sequence.singleton(filterField.getFieldValue()), customFieldPrototype);
            return true;
        }
    }

    // Base keys come first, followed by the extra keys the editor manager gives for this field.
    public Iterable<String> getCommandTreeKeys() {
        return Sequence.<String>fromIterable((super.getCommandTreeKeys()))
                .concat(Sequence.<String>fromIterable((((CustomFieldEditorManager) ServiceLocator.getBean("customFieldEditorManager")).getAdditionalTreeKeys(this))));
    }

    // An empty value is accepted only if its prototype still exists, is this field's prototype,
    // and the project check passes; other values go to the base check.
    public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
        if ((value instanceof EmptyCustomFieldValue)) {
            EmptyCustomFieldValue creator = (EmptyCustomFieldValue) value;
            Entity fieldValue = creator.getFieldValue();
            if (EntityOperations.isRemoved(((Entity) AssociationSemantics.getToOne(fieldValue, "prototype"))) || !(EntityOperations.equals(customFieldPrototype, AssociationSemantics.<Entity>getToOne(fieldValue, "prototype")))) {
                return false;
            }
            return acceptsFieldValue(projects, fieldValue);
        }
        return super.acceptsFieldValue(activity, projects, value);
    }

    // Starts from projects where the current user holds the field's read permission, narrows them
    // to the context projects when any are given, and requires the value's projects to overlap the
    // result. For example readable {A, B} and context {B, C} give {B}; a value used in {B, D} is
    // accepted, one used only in {A} is not.
    protected final boolean acceptsFieldValue(Iterable<Entity> contextProjects, Iterable<Entity> projectsUsingValueForPrototype) {
        Iterable<Entity> accessibleProjects = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.valueOf((String) PrimitiveAssociationSemantics.get(customFieldPrototype, "readPermissionName", String.class, null)), CurrentUserResidence.getResident());
        Iterable<Entity> accessibleContextProjects = accessibleProjects;
        if (!(QueryOperations.isEmpty(contextProjects))) {
            accessibleContextProjects = QueryOperations.intersect(accessibleProjects, contextProjects);
        }
        // No readable project in context means nothing is accepted, whatever the value's projects.
        if (QueryOperations.isEmpty(accessibleContextProjects)) {
            return false;
        }
        return !(QueryOperations.isEmpty((QueryOperations.intersect(projectsUsingValueForPrototype, accessibleContextProjects))));
    }

    // Only the issue priority field's parser field is returned.
    public static Iterable<BaseField> getOneLineVisibleFields() {
        return Sequence.singleton(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getParserField());
    }

    // Collects fields from the "CATEGORY" prefix tree whose alias carries aliasFlag, is not blank,
    // and belongs to a field the user can access in at least one project, narrowed to
    // filterProjects when that is not empty. Each matching alias node contributes its field,
    // without the distinct step that getAccessibleFilterFields applies.
    public static Iterable<BaseField> getFeaturedFields(final Entity user, final Iterable<Entity> filterProjects, final AliasFlag aliasFlag) {
        IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
            public boolean matches(BaseFieldNode v) {
                boolean result = false;
                // Only custom field nodes can match; other node kinds are skipped.
                if ((v instanceof CustomFieldNode)) {
                    CustomFieldNode node = (CustomFieldNode) v;
                    if ((node.getFieldAlias().is(aliasFlag)) && (org.apache.commons.lang.StringUtils.isNotBlank((node.getFieldAlias().getAlias())))) {
                        Iterable<Entity> accessibleProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(node.getField().getCustomFieldPrototype(), "CustomFieldPrototype")).getAccessibleProjects(user, true, node.getField().getCustomFieldPrototype());
                        if (!(QueryOperations.isEmpty(filterProjects))) {
                            accessibleProjects = QueryOperations.intersect(accessibleProjects, filterProjects);
                        }
                        result = !(QueryOperations.isEmpty(accessibleProjects));
                    }
                }
                return result;
            }
        };
        // The tree is read through a callback, and the matched fields are copied into a new list
        // inside it.
        Iterable<BaseField> result = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).read("CATEGORY", new _FunctionTypes._return_P1_E0<List<BaseField>, PrefixIterable>() {
            public List<BaseField> invoke(PrefixIterable prefixTree) {
                PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
                List<BaseField> baseFields = ListSequence.<BaseField>fromListWithValues(new ArrayList<BaseField>(), Sequence.<BaseFieldNode>fromIterable((iterator.<BaseFieldNode>getDescendantValues(predicate))).select(new ISelector<BaseFieldNode, BaseField>() {
                    public BaseField select(BaseFieldNode it) {
                        return it.getField();
                    }
                }));
                return baseFields;
            }
        });
        return result;
    }

    // Lists custom fields the user can access in some project; with includeNonFilterFields false a
    // field must also support visual filtering. distinct keeps a field once even if several of its
    // alias nodes match.
    public static Iterable<BaseField> getAccessibleFilterFields(final Entity user, final boolean includeNonFilterFields) {
        IPredicate<BaseFieldNode> predicate = new IPredicate<BaseFieldNode>() {
            public boolean matches(BaseFieldNode v) {
                boolean result = false;
                if ((v instanceof CustomFieldNode)) {
                    CustomFieldNode node = (CustomFieldNode) v;
                    // Accessibility is checked against all projects, not a filtered subset.
                    result = ((includeNonFilterFields || node.getField().supportVisualFiltering()) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(node.getField().getCustomFieldPrototype(), "CustomFieldPrototype")).isAccessibleIn(QueryOperations.<Entity>queryGetAll("Project"), user, true, node.getField().getCustomFieldPrototype()));
                }
                return result;
            }
        };
        Iterable<BaseField> result = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).read("CATEGORY", new _FunctionTypes._return_P1_E0<List<BaseField>, PrefixIterable>() {
            public List<BaseField> invoke(PrefixIterable prefixTree) {
                PrefixIterator<BaseFieldNode> iterator = prefixTree.prefixIterator();
                List<BaseField> baseFields = ListSequence.<BaseField>fromListWithValues(new ArrayList<BaseField>(), Sequence.<BaseFieldNode>fromIterable((iterator.<BaseFieldNode>getDescendantValues(predicate))).select(new ISelector<BaseFieldNode, BaseField>() {
                    public BaseField select(BaseFieldNode it) {
                        return it.getField();
                    }
                }).distinct());
                return baseFields;
            }
        });
        return result;
    }

    // True for a non-null, non-empty string; whitespace counts as content.
    public static boolean isNotEmpty_5s26n3_a0a0e0c(String value) {
        return value != null && value.length() > 0;
    }

}
