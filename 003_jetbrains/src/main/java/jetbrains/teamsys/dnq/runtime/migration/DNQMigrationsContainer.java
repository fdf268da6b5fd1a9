/*
 * Runs the registered migrations in ascending number order inside a transient session and keeps a
 * persistent registry of those that have been applied. setMigrations must be called first to store
 * the sorted list. applyMigrations then opens or joins a session, and the internal loop runs each
 * bean. It skips a migration when the registry already holds its number with the same signature.
 * When the signature differs, it removes that entry and every entry above it so those migrations
 * run again. It commits after each step so earlier work is kept even if a later migration fails.
 */
package jetbrains.teamsys.dnq.runtime.migration;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.text.DecimalFormat;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DNQMigrationsContainer {

  protected static Log log = LogFactory.getLog(DNQMigrationsContainer.class);

  /**
   * Sorted copy of the registered migrations, in ascending number order.
   */
  private List<AbstractMigration> migrationBeans;

  public DNQMigrationsContainer(){
  }

  public void setMigrations(List<AbstractMigration> migrations){
    if (log.isInfoEnabled()) {
      log.info("Register DNQ migrations (" + ListSequence.fromList(migrations).count() + ")");
    }
    // The sort key is the number zero-padded to ten digits followed by the signature, so text
    // order matches numeric order for non-negative numbers: 7 with "abc" gives "0000000007abc",
    // which sorts before "0000000012...".
    this.migrationBeans = ListSequence.fromList(migrations).sort(new ISelector<AbstractMigration, Comparable<?>>() {
      public Comparable<?> select(AbstractMigration it) {
        return new DecimalFormat("0000000000").format(it.getNumber()) + it.getSignature();
      }
    }, true).toListSequence();
    ListSequence.fromList(migrationBeans).visitAll(new IVisitor<AbstractMigration>() {
      public void visit(AbstractMigration it) {
        if (log.isInfoEnabled()) {
          log.info("    " + it);
        }
      }
    });
  }

  public void applyMigrations() {
    // With nothing registered, no session is opened at all.
    if (ListSequence.fromList(migrationBeans).isEmpty()) {
      return;
    }
    if (log.isInfoEnabled()) {
      log.info("Applying DNQ migrations");
    }
    try {
      // Checked before beginning a session: only when no session existed does this method abort or
      // commit; otherwise the caller's session is left to the caller.
      final boolean isNewSession = DnqUtils.getCurrentTransientSession() ==null;
      final TransientStoreSession session = DnqUtils.beginTransientSession("applyMigrations_0");
      try {
        applyMigrations_intern();
      } catch (final Throwable ex) {
        if (isNewSession) {
          TransientStoreUtil.abort(ex, session);
        }
        // Runtime exceptions pass through unchanged, MigrationFailedError reaches the outer catch,
        // and any other throwable is wrapped in a RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        if (ex instanceof MigrationFailedError) {
          throw (MigrationFailedError)ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (isNewSession) {
          TransientStoreUtil.commit(session);
        }
      }
    } catch (MigrationFailedError e) {
    }
  }

  private void applyMigrations_intern() {
    int currMigrationNumber = 0;
    for(AbstractMigration migrationBean: ListSequence.fromList(migrationBeans)){
      // Because currMigrationNumber starts at 0, numbers of zero or below are ignored, and a
      // second bean with an already-run number is ignored too.
      if (migrationBean.getNumber() <= currMigrationNumber) {
        if (log.isErrorEnabled()) {
          log.error("" + migrationBean + " is ignored: bean # must be grater than " + currMigrationNumber);
        }
        continue;
      }
      // A disabled bean does not advance currMigrationNumber, so a later bean with the same number
      // can still run.
      if (!migrationBean.isEnabled()) {
        if (log.isInfoEnabled()) {
          log.info("" + migrationBean + " skip: disabled");
        }
        continue;
      }
      currMigrationNumber = migrationBean.getNumber();
      // The registry is looked up by number alone; a matching signature means the migration was
      // already applied.
      Entity registryItem = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "DNQMigrationRegistryItem", new QueryTree.PropertyEqual("migration_number", currMigrationNumber)));
      if (!EntityOperations.equals(registryItem, null)) {
        if (PrimitiveAssociationSemantics.get(registryItem, "migration_signature", String.class, null).equals(migrationBean.getSignature())) {
          if (log.isInfoEnabled()) {
            log.info("" + migrationBean + " skip: already in registry");
          }
          continue;
        } else {
          if (log.isWarnEnabled()) {
            log.warn("" + migrationBean + " re-apply: conflicts with registry item " + ((DNQMigrationRegistryItemImpl) DnqUtils.getPersistentClassInstance(registryItem, "DNQMigrationRegistryItem")).getDubugText(registryItem));
          }
        }
      }

      final int fcurrMigrationNumber = currMigrationNumber;
      // Used only to test whether any entry has a number at or above the current one. For example,
      // with entries 3, 5 and 7 and a bean 5 whose signature changed, entries 5 and 7 are deleted.
      Entity isRegistryUpToDate = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "DNQMigrationRegistryItem", new QueryTree.PropertyRange("migration_number", currMigrationNumber, PrimitiveAssociationSemantics.positiveInfinity(Integer.class))));
      // registry items at or above the current number are stale and get removed before re-applying
      if (!EntityOperations.equals(isRegistryUpToDate, null)) {
        if (log.isWarnEnabled()) {
          log.warn("Cleaning-up registry");
        }
        Sequence.fromIterable(new TreeKeepingEntityIterable(null, "DNQMigrationRegistryItem", new QueryTree.PropertyRange("migration_number", fcurrMigrationNumber, PrimitiveAssociationSemantics.positiveInfinity(Integer.class)))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            if (log.isWarnEnabled()) {
              log.warn("delete " + it);
            }
            EntityOperations.remove(it);
          }
        });
        // Persists the deletions before the migration runs.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        if (log.isWarnEnabled()) {
          log.warn("-------------------");
        }
      }

      if (log.isInfoEnabled()) {
        log.info("" + migrationBean + " applying!");
      }
      try {
        // Any throwable from the migration is logged and turned into MigrationFailedError, which
        // stops the remaining migrations.
        migrationBean.execute();
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      } catch (Throwable t) {
        if (log.isErrorEnabled()) {
          log.error("" + migrationBean + " has failed - cancel migrations", t);
        }
        throw new MigrationFailedError();
      }

      // The registry entry is written only after the migration and its commit have succeeded.
      DNQMigrationRegistryItemImpl.constructor(migrationBean, null);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

  }


}
