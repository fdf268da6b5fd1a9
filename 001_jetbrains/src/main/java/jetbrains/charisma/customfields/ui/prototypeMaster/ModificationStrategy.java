/*
 * Defines one kind of prototype change for the master: which types to offer, how names and
 * localized names are checked and reported, the start step, when finishing is allowed, the labels,
 * and how the edited info is applied.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.ui.master.MasterException;

public interface ModificationStrategy {

  Iterable<FieldTypeInfo> getTypesToShow();

  String getAliases();

  boolean isValidName(String name);

  boolean isValidLocalizedName(String localizedName);

  String getWrongNameErrorMessage();

  String getWrongLocalizedNameErrorMessage();

  int getStartStep();

  boolean isFinishEnable(int step);

  String getLastWarning();

  String getActionName();

  String getActionTitle();

  void applyFor(ModifiablePrototypeInfo prototypeInfo) throws MasterException;
}
