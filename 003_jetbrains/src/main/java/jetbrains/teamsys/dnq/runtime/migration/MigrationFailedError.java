/*
 * Error thrown to stop the migration run after a migration fails.
 */
package jetbrains.teamsys.dnq.runtime.migration;

public class MigrationFailedError extends Error {

}
