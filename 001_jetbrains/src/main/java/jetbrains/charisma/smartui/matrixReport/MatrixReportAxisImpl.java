/*
 * Defines a persistent axis of a matrix report, created plain, with a predefined field
 * presentation string, or with a custom field prototype. Each axis must belong to a report through
 * asXReport or asYReport. A before-flush trigger rejects axes with neither link. For axes that
 * already exist in the store, the trigger also calls reset on the owning report.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MatrixReportAxisImpl extends AbstractReportAxisImpl {

  private static String __ENTITY_TYPE__ = "MatrixReportAxis";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity e = super._constructor(_entityType_);
    return e;
  }

  protected Entity _constructor(String predefinedFieldPresentation, String _entityType_) {
    Entity e = super._constructor(_entityType_);
    // set predefinedFieldPresentation
    PrimitiveAssociationSemantics.set(e, "predefindFieldPresentation", predefinedFieldPresentation, String.class);
    return e;
  }

  protected Entity _constructor(Entity customFieldPrototype, String _entityType_) {
    Entity e = super._constructor(_entityType_);
    // set customFieldPrototype
    DirectedAssociationSemantics.setToOne(e, "customFieldPrototype", customFieldPrototype);
    return e;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity e) {
    super.executeBeforeFlushTrigger(e);
    // An axis linked to neither report fails validation with a localized message.
    if (EntityOperations.equals(AssociationSemantics.getToOne(e, "asXReport"), null) && EntityOperations.equals(AssociationSemantics.getToOne(e, "asYReport"), null)) {
      // A removed axis gets an exception without the entity attached; otherwise the entity is
      // passed along.
      throw EntityOperations.isRemoved(e) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MatrixReportAxis.No_containing_report_set_for_the_axis", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MatrixReportAxis.No_containing_report_set_for_the_axis", new Object[0]), ((TransientEntity) e)));
    }
    // New axes skip the reset, so creating a report together with its two axes does not reset it.
    if (!(EntityOperations.isNew(e))) {
      // Uses asXReport when set, otherwise asYReport; the check above guarantees that one of them
      // is present.
      Entity report = (EntityOperations.equals(AssociationSemantics.getToOne(e, "asXReport"), null) ? AssociationSemantics.getToOne(e, "asYReport") : AssociationSemantics.getToOne(e, "asXReport"));
      ((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).reset(report);
    }
  }

  /**
   * All three factories resolve the instance registered by run, so run must execute first.
   */
  public static Entity constructor() {
    return ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
  public static Entity constructor(String predefinedFieldPresentation) {
    return ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(predefinedFieldPresentation, __ENTITY_TYPE__);
  }
  public static Entity constructor(Entity customFieldPrototype) {
    return ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(customFieldPrototype, __ENTITY_TYPE__);
  }
}
