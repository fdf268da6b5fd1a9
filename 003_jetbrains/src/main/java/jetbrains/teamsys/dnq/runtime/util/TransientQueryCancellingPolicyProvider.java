package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.database.QueryCancellingPolicy;

public interface TransientQueryCancellingPolicyProvider {

  QueryCancellingPolicy getQueryCancellingPolicy();

}
