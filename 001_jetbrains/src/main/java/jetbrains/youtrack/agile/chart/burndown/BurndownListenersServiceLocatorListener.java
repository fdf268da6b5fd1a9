/*
 * Registers entity-change listeners that keep sprint-based burndown reports current. When the host
 * service locator finishes initialising, onAfterInit subscribes one handler to Sprint updates and
 * one to Agile updates. Each handler queries the SprintBasedBurndownConfig entities tied to the
 * changed entity and calls invalidateData on every linked report.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BurndownListenersServiceLocatorListener extends ServiceLocatorAdapter {
  public BurndownListenersServiceLocatorListener() {
  }

  /**
   * Runs after the service locator has initialised, so the events multiplexer is available when
   * the listeners are added.
   */
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Sprint", new EntityAdapter<Entity>() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        // Overrides updatedSync. It matches configs whose "sprint" link equals the updated sprint.
        for (Entity config : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>query(null, "SprintBasedBurndownConfig", new LinkEqual("sprint", current))))) {
          ((ReportImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(config, "report"), "Report")).invalidateData(AssociationSemantics.getToOne(config, "report"));
        }
      }
    });
    // Overrides updatedAsync. An Agile change can affect every sprint in it.
    EventsMultiplexer.getInstance().addListener("Agile", new EntityAdapter<Entity>() {
      @Override
      public void updatedAsync(Entity old, Entity current) {
        // LinksEqualDecorator goes through the config's "sprint" link and keeps configs whose
        // Sprint has "agile" equal to the updated entity.
        for (Entity config : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>query(null, "SprintBasedBurndownConfig", new LinksEqualDecorator("sprint", new LinkEqual("agile", current), "Sprint"))))) {
          ((ReportImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(config, "report"), "Report")).invalidateData(AssociationSemantics.getToOne(config, "report"));
        }
      }
    });
  }
}
