/*
 * Keeps an editable in-memory copy of a user custom field's default settings and writes it back to
 * a persistent defaults entity. The constructor reads the attach policy, empty flag, empty-field
 * text, bundle and ordered default users from an existing entity, or calls initDefault when it
 * gets null. create builds a new defaults entity for a prototype, and getEditedDefaults writes
 * back into the loaded entity. Both go through populateDefaults.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiableDefaultsInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserCustomFieldDefaultsInfo extends ModifiableDefaultsInfo<Entity> {
    /**
     * Default user values; setDefaultValues and clearDefaultValues replace the whole iterable.
     */
    private Iterable<Entity> users;
    /**
     * May be null, in which case getEditedDefaults returns null without writing anything.
     */
    private Entity defaults;

    public UserCustomFieldDefaultsInfo(Entity defaults) {
        this.defaults = defaults;
        if (!EntityOperations.equals(defaults, null)) {
            initFrom(defaults);
        } else {
            initDefault();
        }
    }

    private void initFrom(Entity defaults) {
        // Missing stored values fall back to a policy of 0, a can-be-empty flag of true and empty
        // text of null.
        setAttachBundlePolicy(PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0)).byteValue());
        setCanBeEmpty(PrimitiveAssociationSemantics.get(defaults, "canHaveNullValue", Boolean.class, Boolean.valueOf(true)).booleanValue());
        setEmptyFieldText(PrimitiveAssociationSemantics.get(defaults, "nullValueText", String.class, null));
        this.bundle = AssociationSemantics.getToOne(defaults, "bundle");
        // Sorted ascending by the stored element order, so defaults come back in the order they
        // were saved.
        setDefaultValues(QueryOperations.query(AssociationSemantics.getToMany(defaults, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)));
    }

    @Override
    public Entity create(final Entity prototype) {
        final Wrappers._T<Entity> newDefaults = new Wrappers._T<Entity>();
        // The holder lets the anonymous callback pass the new entity out, because it cannot assign
        // a local variable; the value is read after run returns.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            @Override
            public void invoke() {
                Entity bundle = DnqUtils.cast(UserCustomFieldDefaultsInfo.this.getBundle(), "UsersBundle");
                newDefaults.value = UserCustomFieldDefaultsImpl.constructor(bundle);
                // Links the new defaults to the prototype before its fields are filled.
                AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", newDefaults.value);
                populateDefaults(newDefaults.value);
            }
        });
        return newDefaults.value;
    }

    @Override
    public Entity getEditedDefaults() {
        // Only a call that opened the session commits or aborts it; inside an existing session the
        // outer owner decides.
        boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession();
        try {
            // This return sits inside try, so finally still commits an owned session.
            if (EntityOperations.equals(defaults, null)) return null;
            Entity bundle = DnqUtils.cast(getBundle(), "UsersBundle");
            DirectedAssociationSemantics.setToOne(defaults, "bundle", bundle);
            populateDefaults(defaults);
        } catch (Throwable error) {
            if (ownsSession) {
                TransientStoreUtil.abort(error, session);
            }
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else {
                throw new RuntimeException(error);
            }
        } finally {
            if (ownsSession) {
                TransientStoreUtil.commit(session);
            }
        }
        return defaults;
    }

    private void populateDefaults(Entity defaults) {
        // All three primitive fields and the default users are copied, so create and
        // getEditedDefaults persist the same state.
        PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", getAttachBundlePolicy(), Byte.class);
        PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", getCanBeEmpty(), Boolean.class);
        PrimitiveAssociationSemantics.set(defaults, "nullValueText", getEmptyFieldText(), String.class);
        ((UserCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(defaults, "UserCustomFieldDefaults")).setDefaultValues(getDefaultValues(), defaults);
    }

    @Override
    public void clearDefaultValues() {
        // An empty User query rather than null, so getDefaultValues always yields something
        // iterable.
        this.users = QueryOperations.empty("User");
    }

    @Override
    public void setDefaultValues(Iterable<Entity> values) {
        this.users = values;
    }

    @Override
    public Iterable<Entity> getDefaultValues() {
        return this.users;
    }
}
