/*
 * Outside test mode, reads the disk-space value from CharismaLicenseChecker. It then asks the
 * diskSpaceManagement bean to invalidate, unless that value is Integer.MAX_VALUE.
 */
package jetbrains.charisma.persistent;

import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class AdministrativeTasks_InvalidateStorageAndBackupSize_Then implements Then {
  Rule rule;

  public AdministrativeTasks_InvalidateStorageAndBackupSize_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    if (!(ConfigurationUtil.isTestMode())) {
      int diskSpace;
      // The read is synchronized on the charismaLicenseChecker bean, so it does not interleave
      // with other code that locks the same bean.
      synchronized ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")) {
        diskSpace = CharismaLicenseChecker.getDiskSpace();
      }
      // Integer.MAX_VALUE means no invalidation is done. Any other value, for example 1024,
      // triggers it.
      if (diskSpace != Integer.MAX_VALUE) {
        ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).invalidate();
      }
    }
  }

  public Rule getRule() {
    return rule;
  }
}
