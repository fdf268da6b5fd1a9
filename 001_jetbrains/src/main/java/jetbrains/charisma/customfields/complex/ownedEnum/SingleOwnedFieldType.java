/*
 * A single-value bundle field type for owned fields. Besides the base installer, it keeps a second
 * keyword installer that puts OwnedField entity names into a "CUSTOM_OWNED_FIELD" prefix tree. The
 * constructor builds that installer and starts it listening for OwnedField events. install() then
 * registers the tree, fills it with every existing OwnedField, and calls the base install last.
 * Parsed entities are wrapped as ParserSingleBundleField bound to this type.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SingleOwnedFieldType extends SingleBundleFieldType {

    /**
     * Each instance has its own installer, created once in the constructor and used by install().
     */
    private EntityKeyWordInstaller additionalInstaller;

    public SingleOwnedFieldType() {
        additionalInstaller = createAdditionalInstaller();
        // Listening starts at construction, before install() is called, so OwnedField events reach
        // the installer from then on.
        additionalInstaller.listen();
    }

    @Override
    protected CustomFieldKeyWordInstaller createInstaller() {
        return new CustomFieldKeyWordInstaller<ParserSingleBundleField>(this) {
            @Override
            protected ParserSingleBundleField toField(Entity entity) {
                return new ParserSingleBundleField<>(entity, SingleOwnedFieldType.this);
            }
        };
    }

    @Override
    public void install() {
        PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
        // The tree has to be registered before additionalInstaller.install writes names into it
        // under the same key.
        prefixTrees.putTree("CUSTOM_OWNED_FIELD",
                (PrefixIterable) new WildcardPrefixCollection(new PrefixTree()),
                PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
        // Seeds the tree with all OwnedField entities that exist at install time.
        additionalInstaller.install(QueryOperations.queryGetAll("OwnedField"));

        // The base install runs only after the owned-field tree is set up.
        super.install();
    }

    @Override
    public Iterable<String> getTreeKeys() {
        return OwnedFieldValue.CUSTOM_OWNED_FIELD_TREES;
    }

    @Override
    public String getKey() {
        return "CUSTOM_OWNED_FIELD";
    }

    @Override
    public String getValueType() {
        return "OwnedField";
    }

    @Override
    public Entity createBundle(String name) {
        // Uses the same constructor as the bundle creator in the step container.
        return OwnedFieldBundleImpl.constructor(name);
    }

    /**
     * Static, so each call returns a new installer that is not yet listening; the caller must call
     * listen() itself.
     */
    public static EntityKeyWordInstaller createAdditionalInstaller() {
        return new SpaceSeparatedInstaller<Entity>("CUSTOM_OWNED_FIELD", false) {
            @Override
            protected String getOption(Entity value) {
                // The keyword option is the entity's "name" property read as a String, with null
                // as the default.
                return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null);
            }

            @Override
            protected BaseFieldValue<Entity> createFieldValue(Entity value, int startOffset) {
                // Each match becomes an OwnedFieldValue holding the entity and its start offset.
                return new OwnedFieldValue(value, startOffset);
            }

            @Override
            public void listen() {
                EventsMultiplexer.getInstance().addListener("OwnedField", this);
            }
        };
    }
}
