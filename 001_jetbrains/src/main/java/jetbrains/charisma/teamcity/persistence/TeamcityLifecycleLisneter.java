/*
 * Application lifecycle hook for the TeamCity integration. init registers, inside a transaction,
 * an asynchronous listener on newly added TeamcityChange entities. start registers the
 * TeamcityBuild association and then touches the teamcityServerSettings bean inside a transaction.
 * The listener sends an error notification only when at least one of the change's command
 * executions reports an error.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityLifecycleLisneter implements AppLifecycleListener {
  public void init() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TeamcityLifecycleLisneter.registerEntityListener();
      }
    });
  }

  @Override
  public void start() {
    TeamcityBuild.registerAssociation();
    // The hashCode result is discarded; the call only makes the settings bean be looked up and
    // used while a transaction is open.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Entity) ServiceLocator.getBean("teamcityServerSettings")).hashCode();
      }
    });
  }

  @Override
  public void stop() {
  }

  /**
   * Each call adds one more listener, so calling this twice would make every added change be
   * checked and notified twice.
   */
  public static void registerEntityListener() {
    EventsMultiplexer.getInstance().addListener("TeamcityChange", new EntityAdapter<Entity>() {
      public void addedAsync(final Entity added) {
        // The command execution infos are filtered by getIsError. notifyOnError runs only if at
        // least one is an error, so a change with no infos sends nothing.
        if (Sequence.fromIterable(((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(added, "TeamcityChange")).getCommandExecutionInfos(added)).where(new IWhereFilter<CommandExecutionInfo>() {
          public boolean accept(CommandExecutionInfo it) {
            return it.getIsError();
          }
        }).isNotEmpty()) {
          ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(added, "TeamcityChange")).notifyOnError(added);
        }
      }
    });
  }
}
