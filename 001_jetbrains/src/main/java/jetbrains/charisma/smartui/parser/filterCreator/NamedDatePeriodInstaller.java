/*
 * Fills the DATE_PERIOD prefix tree with one NamedDatePeriodFieldValue for each period from
 * NamedDatePeriod.getPeriods(), keyed by the period's name.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class NamedDatePeriodInstaller extends PrefixTreeInstaller implements IPrefixTreeInstaller {
  public NamedDatePeriodInstaller() {
    super("DATE_PERIOD", false);
  }

  public void install() {
    Sequence.fromIterable(NamedDatePeriod.getPeriods()).visitAll(new IVisitor<NamedDatePeriod>() {
      public void visit(NamedDatePeriod it) {
        // The trailing false means no plural forms are added; a null or empty name is dropped
        // inside add.
        add(treeKey, it.getName(null), new NamedDatePeriodFieldValue(it), false);
      }
    });
  }
}
