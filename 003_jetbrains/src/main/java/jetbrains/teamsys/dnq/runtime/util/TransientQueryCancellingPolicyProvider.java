/*
 * Supplies the query cancelling policy that DnqUtils attaches to every session it begins or
 * resumes.
 */
package jetbrains.teamsys.dnq.runtime.util;

import jetbrains.exodus.entitystore.QueryCancellingPolicy;

public interface TransientQueryCancellingPolicyProvider {

  QueryCancellingPolicy getQueryCancellingPolicy();

}
