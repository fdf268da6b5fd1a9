/*
 * Handles editing a custom field prototype when only some of the projects that use it should
 * change. It builds a new prototype from the edited settings, then queues a background job that
 * moves the chosen projects from the original prototype to the new one and converts their values.
 * Name checks run against every CustomFieldPrototype entity, because the clone will exist
 * alongside the original. applyFor creates the clone before it queues the job, so the job always
 * has a target entity.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CloneStrategy extends EditStrategy {
  /**
   * Projects to move to the clone, set once by the constructor and read only by applyFor.
   */
  private Iterable<Entity> affected;

  public CloneStrategy(Entity prototype, Iterable<Entity> affected) {
    super(prototype);
    this.affected = affected;
  }

  @Override
  public boolean isValidName(String name) {
    // A name is valid only if no prototype has it as either its name or its localized name. For
    // example, "Priority" is rejected when any prototype has the localized name "Priority".
    return QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new Or(new PropertyEqual("name", name), new PropertyEqual("localizedName", name))));
  }

  @Override
  public boolean isValidLocalizedName(String localizedName) {
    // The localized name is optional, so a null or empty value passes without a query.
    if (localizedName == null || localizedName.length() == 0) {
      return true;
    }
    return QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new Or(new PropertyEqual("localizedName", localizedName), new PropertyEqual("name", localizedName))));
  }

  @Override
  public String getWrongNameErrorMessage() {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CloneStrategy.This_field_will_be_cloned_for_selected_projects_and_should_have_the_unique_name", new Object[0]);
  }

  @Override
  public String getWrongLocalizedNameErrorMessage() {
    return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CloneStrategy.This_field_will_be_cloned_for_selected_projects_and_should_have_the_unique_localized_name", new Object[0]);
  }

  @Override
  public boolean isFinishEnable(int step) {
    // Finishing is allowed only from step 2 onward, while creating a field allows it from step 1.
    return step > 1;
  }

  @Override
  public String getLastWarning() {
    // withTypeConversion is inherited from EditStrategy. It selects the warning that also mentions
    // the irreversible type conversion.
    return withTypeConversion ? ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CloneStrategy.The_field_will_be_changed_in_selected_projects_and_field_type_will_be_converted_Once_made_these_changes_cannot_be_reverted_Do_you_want_to_continue", new Object[0]) : ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("CloneStrategy.The_field_will_be_changed_in_selected_projects_Once_made_this_change_cannot_be_reverted_Do_you_want_to_continue", new Object[0]);
  }

  @Override
  public void applyFor(final ModifiablePrototypeInfo pInfo) throws MasterException {
    // The values are copied into final locals so the anonymous Runnable and closure below can
    // capture them.
    final Entity from = prototype;
    final Entity to = createClone(pInfo);
    final Iterable<Entity> affectedProjects = affected;
    // The job's description is built now from the current names of both prototypes, and both
    // entities are passed along with it. The Runnable opens its own transaction when the job runs.
    final UserActionJob job = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // The value converter comes from the selected field type, so project values can be
            // adapted to the clone's type while they move.
            CustomFieldPrototypeImpl.moveProjects(affectedProjects, from, to, pInfo.getFieldTypeInfo().getValuesConverter());
          }
        });
      }
    }, "Move some projects from " + PrimitiveAssociationSemantics.get(from, "name", String.class, null) + " custom field to " + PrimitiveAssociationSemantics.get(to, "name", String.class, null), from, to);
    job.registerJobFinishedHandler(new JobHandler() {
      public void handle(Job job) {
      }
    });
  }

  private Entity createClone(ModifiablePrototypeInfo pInfo) throws MasterException {
    // Auto-attach constraints are checked before any entity is built, so a failure here stops
    // before the clone exists.
    pInfo.getDefaultsInfo().checkAutoAttachedConstraints();
    Entity clone = CustomFieldPrototypeImpl.constructor(pInfo.getPrototypeName(), pInfo.getType());
    PrimitiveAssociationSemantics.set(clone, "aliases", pInfo.getAliases(), String.class);
    PrimitiveAssociationSemantics.set(clone, "localizedName", pInfo.getPrototypeLocalizedName(), String.class);
    PrimitiveAssociationSemantics.set(clone, "defaultVisibility", pInfo.getVisibility(), Boolean.class);
    PrimitiveAssociationSemantics.set(clone, "autoAttached", pInfo.getDefaultsInfo().getAutoAttached(), Boolean.class);
    pInfo.setPrivacy(clone);
    // The defaults entity is built for the clone and linked one-to-one, with "prototype" as the
    // back-reference.
    AggregationAssociationSemantics.setOneToOne(clone, "defaults", "prototype", pInfo.getDefaultsInfo().create(clone));
    // The session is flushed so the clone is saved before applyFor queues the move job.
    DnqUtils.getCurrentTransientSession().flush();
    return clone;
  }
}
