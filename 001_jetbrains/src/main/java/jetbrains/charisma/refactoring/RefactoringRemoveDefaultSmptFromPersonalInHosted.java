/*
 * On a hosted installation only, clears the notification sender's personal name when both the name
 * and the sender address still hold fixed default values, then records the refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveDefaultSmptFromPersonalInHosted extends Refactoring {
  @Override
  public boolean shouldApply(Entity metaData) {
    // The hosted check comes first, so the base class check runs only on hosted installations.
    return ConfigurationUtil.isYoutrackHosted() && super.shouldApply(metaData);
  }

  @Override
  public void apply(Entity metaData) {
    Entity nc = ((Entity) ServiceLocator.getBean("notificationsConfig"));
    // Both fields must match their literals; a null field matches neither, so nothing changes
    // then.
    if (nullSafeEqualsOther(PrimitiveAssociationSemantics.get(nc, "smtpFromPersonal", String.class, null), "Server") && nullSafeEquals(PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null), "no_reply@company.example")) {
      PrimitiveAssociationSemantics.set(nc, "smtpFromPersonal", null, String.class);
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

  private static boolean nullSafeEqualsOther(Object o, Object v) {
    return o != null ?
        o.equals(v) :
        o == v;
  }

  private static boolean nullSafeEquals(Object o, Object v) {
    return o != null ?
        o.equals(v) :
        o == v;
  }
}
