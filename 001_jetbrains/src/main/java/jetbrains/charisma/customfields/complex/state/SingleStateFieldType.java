/*
 * Registers the State custom field type with the query parser. install puts a CUSTOM_STATE prefix
 * tree, ordered by state ordinal and then by name, and fills it with every State entity through a
 * space-separated installer. It also puts a CUSTOM_STATE_GROUP tree holding the "Resolved" and
 * "Unresolved" group keywords, then runs the base install. The state installer is built as a field
 * and starts listening for State entity events in the constructor, before any install call.
 * installInLocale later swaps the two group keywords for their names in another locale.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SingleStateFieldType extends SingleBundleFieldType<Entity> {

    public static final String CUSTOM_STATE = "CUSTOM_STATE";
    private static final String CUSTOM_STATE_GROUP = "CUSTOM_STATE_GROUP";
    /**
     * Keys returned by getTreeKeys; EMPTY_CUSTOM_FIELD is listed alongside the two trees this
     * class puts itself.
     */
    private static final Iterable<String> CUSTOM_STATE_TREES = ListSequence.fromListAndArray(
            new ArrayList<String>(),
            "EMPTY_CUSTOM_FIELD",
            CUSTOM_STATE,
            CUSTOM_STATE_GROUP
    );

    /**
     * One installer holds the individual State keywords, the group keywords and the State event
     * listener, so install and installInLocale edit the same entries.
     */
    private final EntityKeyWordInstaller stateInstaller = createAdditionalInstaller();

    public SingleStateFieldType() {
        stateInstaller.listen();
    }

    @Override
    protected CustomFieldKeyWordInstaller createInstaller() {
        return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
            @Override
            protected ParserSingleStateField toField(Entity entity) {
                // Each State entity found by the base installer is wrapped as a state-specific
                // parser field bound to this field type.
                return new ParserSingleStateField(entity, SingleStateFieldType.this);
            }
        };
    }

    @Override
    protected AloneCustomField createAloneCustomField() {
        return new ParserAloneStateField(this);
    }

    @Override
    public void install() {
        ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(CUSTOM_STATE, new WildcardPrefixCollection<>(new PrefixTree<>()), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, createComparator());
        // Adds every State entity to the CUSTOM_STATE tree put just above, keyed by the name
        // getOption returns.
        stateInstaller.install(QueryOperations.queryGetAll("State"));


        ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(CUSTOM_STATE_GROUP, new PrefixTree<>(), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
        // The group values are built against the "stateFieldType" bean, not this instance. The
        // flag false means the resolved group and true the unresolved one, the same meaning
        // getGroupName gives it.
        stateInstaller.add(CUSTOM_STATE_GROUP, "Resolved", new GroupStateFieldValue(((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")), false, "Resolved", "Resolved"), false);
        stateInstaller.add(CUSTOM_STATE_GROUP, "Unresolved", new GroupStateFieldValue(((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")), true, "Unresolved", "Unresolved"), false);
        super.install();

    }

    /**
     * Swaps the "Resolved" and "Unresolved" keywords of the old locale for those of the new one.
     */
    public void installInLocale(Locale fromLocale, Locale toLocale) {
        // Limits the removals below to group values, so a State keyword that happens to share a
        // group name is not matched.
        IPredicate<Object> isGroup = new IPredicate<Object>() {
            public boolean matches(Object value) {
                return value instanceof GroupStateFieldValue;
            }
        };
        // Removes by the old locale's names, so fromLocale must be the locale the current group
        // keywords were added in.
        stateInstaller.remove(CUSTOM_STATE_GROUP, getGroupName(false, fromLocale), isGroup, false);
        stateInstaller.remove(CUSTOM_STATE_GROUP, getGroupName(true, fromLocale), isGroup, false);
        String resolved = getGroupName(false, toLocale);
        String unresolved = getGroupName(true, toLocale);
        stateInstaller.add(CUSTOM_STATE_GROUP, resolved, new GroupStateFieldValue(this, false, resolved, resolved), false);
        stateInstaller.add(CUSTOM_STATE_GROUP, unresolved, new GroupStateFieldValue(this, true, unresolved, unresolved), false);
    }

    // The default locale keeps the names install uses
    private static String getGroupName(boolean unresolved, Locale locale) {
        // A null locale is treated like the default one.
        if (locale == null || LocaleUtil.DEFAULT_LOCALE.equals(locale)) {
            return (unresolved ? "Unresolved" : "Resolved");
        }
        return (unresolved ? GroupStateFieldValue.getUnresolvedInLocale(locale) : GroupStateFieldValue.getResolvedInLocale(locale));
    }

    @Override
    public String getValueType() {
        return "State";
    }

    @Override
    public Iterable<String> getTreeKeys() {
        return CUSTOM_STATE_TREES;
    }

    @Override
    public String getKey() {
        return CUSTOM_STATE;
    }

    @Override
    public Entity createBundle(String name) {
        return StatesBundleImpl.constructor(name);
    }

    private static EntityKeyWordInstaller createAdditionalInstaller() {
        // Keyword entries go under the CUSTOM_STATE key, the tree that install puts.
        return new SpaceSeparatedInstaller<Entity>(CUSTOM_STATE, false) {
            @Override
            protected String getOption(Entity state) {
                // The keyword text for a state is its name; an unset name gives null.
                return PrimitiveAssociationSemantics.get(state, "name", String.class, null);
            }

            @Override
            protected BaseFieldValue<Entity> createFieldValue(Entity entity, int matchingStart) {
                return new StateFieldValue(entity, matchingStart);
            }

            @Override
            public void listen() {
                // Subscribes this installer to events for "State" entities.
                EventsMultiplexer.getInstance().addListener("State", this);
            }

        };
    }

    // Orders states by ordinal, then by name ignoring case
    private static Comparator createComparator() {
        return new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                // The same reference, or two nulls, compares equal without reading any property.
                if (first == second) {
                    return 0;
                }
                if (first instanceof BundleCustomFieldValue && second instanceof BundleCustomFieldValue) {
                    Entity aValue = ((Entity) (((BundleCustomFieldValue) first).getFieldValue()));
                    Entity bValue = ((Entity) (((BundleCustomFieldValue) second).getFieldValue()));
                    // Ordinal difference, e.g. ordinals 2 and 5 give -3, so the first state sorts
                    // earlier.
                    int cmp = PrimitiveAssociationSemantics.get(aValue, "ordinal", Integer.class, null).intValue()
                            - PrimitiveAssociationSemantics.get(bValue, "ordinal", Integer.class, null).intValue();
                    // Ties fall back to the names without case, e.g. "open" against "Fixed" is
                    // positive, so "Fixed" comes first.
                    if (cmp == 0) {
                        cmp = PrimitiveAssociationSemantics.get(aValue, "name", String.class, null)
                                .compareToIgnoreCase(PrimitiveAssociationSemantics.get(bValue, "name", String.class, null));
                    }
                    return cmp;
                }
                // Any pair that is not two BundleCustomFieldValue objects counts as equal.
                return 0;
            }
        };
    }
}
