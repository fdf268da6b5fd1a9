/*
 * GithubException whose localized message names the repository, its owner and the problem; the
 * arguments go in as repo, owner, problem, not in constructor order.
 */
package jetbrains.youtrack.integration.github.rest;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class BadRepoSettingsException extends GithubException {
  public BadRepoSettingsException(String owner, String repo, String problemMsg) {
    super(new LocalizationObject("BadRepoSettingsException.Problem_for_repo_{0}_owned_by_{1}_{2}", new Object[]{repo, owner, problemMsg}));
  }
}
