/*
 * Action of the updateBanner rule: each firing rereads the banner file through the shared
 * bannerHeader bean and ignores the facts and working memory it is given.
 */
package jetbrains.youtrack.banner;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class updateBanner_updateBanner_Then implements Then {
  Rule rule;

  public updateBanner_updateBanner_Then(Rule rule) {
    this.rule = rule;
  }

  /**
   * updateContent catches its own read failures and logs them, so a bad file does not make this
   * run throw.
   */
  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    BannerHeader bannerHeader = ((BannerHeader) ServiceLocator.getBean("bannerHeader"));
    bannerHeader.updateContent();
  }

  public Rule getRule() {
    return this.rule;
  }
}
