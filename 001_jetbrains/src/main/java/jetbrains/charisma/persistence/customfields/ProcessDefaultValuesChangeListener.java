package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Applies project custom field default values to empty draft issues when a field is added or changed.
 */
public class ProcessDefaultValuesChangeListener implements AppLifecycleListener {
  private IEntityListener<Entity> listener = new EntityAdapter<Entity>() {

    @Override
    public void updatedAsync(Entity old, final Entity current) {
      final ProjectCustomFieldImpl oldField = (ProjectCustomFieldImpl) DnqUtils.<Entity>getPersistentClassInstance(old, "ProjectCustomField");
      if (oldField.shouldSetDefaultValuesForDrafts(old)) {
        processDefaultValues(current);
      }
    }

    @Override
    public void addedAsync(Entity added) {
      processDefaultValues(added);
    }

    private void processDefaultValues(final Entity current) {
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        @Override
        public void run() {
          try {
            ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
            ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
            _Txn.run(new _FunctionTypes._void_P0_E0() {
              @Override
              public void invoke() {
                Sequence.<Entity>fromIterable(IssueImpl.getDrafts(AssociationSemantics.<Entity>getToOne(current, "project"))).where(new IWhereFilter<Entity>() {
                  @Override
                  public boolean accept(Entity it) {
                    return !(EntityOperations.isRemoved(it));
                  }
                }).where(new IWhereFilter<Entity>() {
                  @Override
                  public boolean accept(Entity it) {
                    return ProcessDefaultValuesChangeListener.isEmptySummary((String) PrimitiveAssociationSemantics.get(it, "summary", String.class, null)) && ProcessDefaultValuesChangeListener.isEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString(it, "description"));
                  }
                }).visitAll(new IVisitor<Entity>() {
                  @Override
                  public void visit(Entity issue) {
                    ((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(current, "prototype"), "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.<Entity>getPersistentClassInstance(current, "ProjectCustomField")).getDefaultValues(current), AssociationSemantics.<Entity>getToOne(current, "prototype"));
                  }
                });
              }
            });

          } finally {
            ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
            ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
          }
        }
      }, "Set default values for field " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(current, "prototype"), "name", String.class, null) + " in project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(current, "project"), "shortName", String.class, null));
    }
  };

  @Override
  public void start() {
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", listener);
  }

  @Override
  public void stop() {
    EventsMultiplexer.removeListenerSafe("ProjectCustomField", listener);
  }

  public static boolean isEmptySummary(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptyDescription(String value) {
    return value == null || value.length() == 0;
  }

}
