/*
 * Defines the predefined issue state field, whose values live in a shared bundle named "States"
 * holding twelve states, each marked resolved or not. getFieldBundle finds that bundle by name and
 * creates it with all its states in a new transaction the first time it is missing. getStates
 * collects the state values an issue holds across every state-typed field of its project. New
 * values, the default value name and bundle handling are supplied to the base class through the
 * overrides at the end.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.complex.state.StateImpl;
import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import java.util.Locale;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.youtrack.localization.main.TranslatableEnum;

public class IssueStateSuppliedField extends BaseBundleSuppliedField {

  /**
   * The default values as translatable names; in the default locale the presentation is the stored
   * name.
   */
  public enum States implements TranslatableEnum {
    /**
     * Constants are declared in the same order as the ordinals 0 to 11 that getFieldBundle gives
     * the stored states.
     */
    SUBMITTED(IssueStateSuppliedField.SUBMITTED),
    OPEN(IssueStateSuppliedField.OPEN),
    IN_PROGERESS(IssueStateSuppliedField.IN_PROGRESS),
    TO_BE_DISCUSSED(IssueStateSuppliedField.TO_BE_DISCUSSED),
    REOPENED(IssueStateSuppliedField.REOPENED),
    CANT_REPRODUCE(IssueStateSuppliedField.CANT_REPRODUCE),
    DUPLICATE(IssueStateSuppliedField.DUPLICATE),
    FIXED(IssueStateSuppliedField.FIXED),
    WONT_FIX(IssueStateSuppliedField.WONT_FIX),
    INCOMPLETE(IssueStateSuppliedField.INCOMPLETE),
    OBSOLETE(IssueStateSuppliedField.OBSOLETE),
    VERIFIED(IssueStateSuppliedField.VERIFIED);

    private final String name;

    States(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public String presentation() {
      return presentation(((Localizer) ServiceLocator.getBean("localizer")).getLocale());
    }

    public String presentation(Locale l) {
      // A null locale or the default locale returns the stored name; any other locale uses a key
      // built from the constant's name, for example "IssueState.OPEN".
      return (l == null || LocaleUtil.DEFAULT_LOCALE.equals(l) ? name : ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("IssueState." + name(), l));
    }
  }
  private static final String BUNDLE_NAME = "States";

  public static final String SUBMITTED = "Submitted";
  public static final String OPEN = "Open";
  public static final String IN_PROGRESS = "In Progress";
  public static final String CANT_REPRODUCE = "Can't Reproduce";
  public static final String DUPLICATE = "Duplicate";
  public static final String FIXED = "Fixed";
  public static final String WONT_FIX = "Won't fix";
  public static final String TO_BE_DISCUSSED = "To be discussed";
  public static final String REOPENED = "Reopened";
  public static final String INCOMPLETE = "Incomplete";
  public static final String OBSOLETE = "Obsolete";
  public static final String VERIFIED = "Verified";

  @Override
  @NotNull
  public Entity getFieldBundle() {
    // The wrapper lets the anonymous transaction body assign the bundle, which this method then
    // returns.
    final Wrappers._T<Entity> bundle = new Wrappers._T<>(QueryOperations.getFirst(QueryOperations.query(null, "StatesBundle", new PropertyEqual("name", BUNDLE_NAME))));
    if (EntityOperations.equals(bundle.value, null)) {
      // The repeated lookup under this instance's lock and inside the new transaction keeps a
      // waiting caller from creating the bundle again after another caller has built it.
      synchronized (this) {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            bundle.value = QueryOperations.getFirst(QueryOperations.query(null, "StatesBundle", new PropertyEqual("name", BUNDLE_NAME)));
            if (EntityOperations.equals(bundle.value, null)) {
              bundle.value = StatesBundleImpl.constructor(BUNDLE_NAME);
              // Ordinals 0 to 4 are unresolved states; Can't Reproduce at 5 and every state after
              // it are created as resolved.
              createState(bundle.value, 0, SUBMITTED, false, null);
              createState(bundle.value, 1, OPEN, false, null);
              createState(bundle.value, 2, IN_PROGRESS, false, null);
              createState(bundle.value, 3, TO_BE_DISCUSSED, false, null);
              createState(bundle.value, 4, REOPENED, false, null);
              createState(bundle.value, 5, CANT_REPRODUCE, true, null);
              createState(bundle.value, 6, DUPLICATE, true, null);
              createState(bundle.value, 7, FIXED, true, null);
              createState(bundle.value, 8, WONT_FIX, true, null);
              // Only Incomplete and Verified get a description; all other states store null.
              createState(bundle.value, 9, INCOMPLETE, true, "Issue description is incomplete");
              createState(bundle.value, 10, OBSOLETE, true, null);
              createState(bundle.value, 11, VERIFIED, true, "Issue fix is verified");
            }
          }
        });
      }
    }
    return bundle.value;
  }

  /**
   * Returns the non-null values the issue holds in every single-state field of its project. With
   * no such field the result is an empty State query, with exactly one field it is that one value
   * or empty, and with several fields it is each field's value with nulls dropped.
   */
  public Iterable<Entity> getStates(final Entity issue) {
    Iterable<Entity> prototypes = CustomFieldPrototypeImpl.getFieldsByTypeForProject(AssociationSemantics.getToOne(issue, "project"), (SingleStateFieldType) ServiceLocator.getBean("stateFieldType"));
    Iterator<Entity> cfpIt = Sequence.<Entity>fromIterable(prototypes).iterator();
    if (!(cfpIt.hasNext())) {
      return QueryOperations.empty("State");
    }
    // Peeking at the first two prototypes picks the zero, one or many case without building a
    // sequence for the common single-field case.
    final Entity prototype = cfpIt.next();
    if (!(cfpIt.hasNext())) {
      Entity state = ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).getValue(issue, prototype);
      return (EntityOperations.equals(state, null) ? QueryOperations.empty("State") : ListSequence.fromListAndArray(new ArrayList<>(), new Entity[]{state}));
    }
    // This branch starts again from the full prototype list, so the first prototype, already taken
    // by the iterator above, is still included.
    return Sequence.<Entity>fromIterable(prototypes).select(new ISelector<Entity, Entity>() {
      @Override
      public Entity select(Entity it) {
        return ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).getValue(issue, it);
      }
    }).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity that) {
        return !(EntityOperations.equals(that, null));
      }
    });
  }

  /**
   * Builds a state in the given bundle at the given ordinal and sets its resolved flag and
   * description, which may be null.
   */
  protected Entity createState(Entity bundle, int ordinal, String name, boolean resolved, String description) {
    Entity state = StateImpl.constructor(bundle, name, ordinal);
    PrimitiveAssociationSemantics.set(state, "isResolved", Boolean.valueOf(resolved), Boolean.class);
    PrimitiveAssociationSemantics.set(state, "description", description, String.class);
    return state;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (SingleStateFieldType) ServiceLocator.getBean("stateFieldType");
  }

  @Override
  protected Entity createValue(String valueName, Entity bundle) {
    // States added later are unresolved, have no description and take the ordinal after the
    // current highest, so with the default twelve states the next one gets 12.
    return createState(DnqUtils.cast(bundle, "StatesBundle"), ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1, valueName, false, null);
  }

  @Override
  public String getDefaultValueName() {
    // New values default to Submitted, the state at ordinal 0.
    return SUBMITTED;
  }

  @Override
  protected Entity createBundle(String bundleName) {
    return StatesBundleImpl.constructor(bundleName);
  }

  @Override
  protected boolean bundleMatchesType(Entity bundle) {
    // Only states bundles can be used for this field.
    return DnqUtils._instanceOf(bundle, "StatesBundle");
  }
}
