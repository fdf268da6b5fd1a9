/*
 * Serves admin REST statistics, which consist of a telemetry snapshot and per-browser usage. Each
 * method runs the root security check and then works inside a transient store session. It opens
 * and commits that session itself only when none is already current. Browser usage sums the raw
 * counts into a total and pairs every map entry with that total.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/statistics")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminStatisticsResource implements RestResource {
  @GET
  @Path("/telemetry")
  public Telemetry get_Telemetry() {
    // Telemetry is constructed inside the session.
    MustBeRootSecurityConstraint.check();

    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("get_Telemetry_0");
    try {
      return new Telemetry();
    } catch (Throwable $ex) {
      if (ownTransientSession) {
        TransientStoreUtil.abort($ex, $session);
      }
      if ($ex instanceof RuntimeException) {
        throw (RuntimeException) $ex;
      }
      throw new RuntimeException($ex);
    } finally {
      if (ownTransientSession) {
        TransientStoreUtil.commit($session);
      }
    }
  }

  @GET
  @Path("/browserUsage")
  public List<BrowserUsage> get_BrowserUsage() {
    MustBeRootSecurityConstraint.check();

    // Records whether this call owns the session, so that abort and commit are left to an outer
    // caller when a session was already open.
    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("get_BrowserUsage_0");
    try {
      Map<String, Integer> browserUsage = RestAdminUtil.calculateBrowserUsage();
      // A mutable wrapper is used because Java lets an anonymous class read only effectively final
      // locals, so a plain int could not be incremented inside the visitor.
      final Wrappers._int total = new Wrappers._int(0);
      Sequence.fromIterable(MapSequence.fromMap(browserUsage).values()).visitAll(new IVisitor<Integer>() {
        public void visit(Integer it) {
          total.value += it;
        }
      });
      // When there are no counts at all, the method returns an empty list, so BrowserUsage is
      // never constructed with a zero total.
      if (total.value == 0) {
        return ListSequence.fromList(new ArrayList<BrowserUsage>());
      }

      // Each entry is given the shared total; for example, counts of 3 and 1 give a total of 4,
      // and both BrowserUsage objects receive 4.
      return ListSequence.fromListWithValues(new ArrayList<BrowserUsage>(), MapSequence.fromMap(browserUsage).select(new ISelector<IMapping<String, Integer>, BrowserUsage>() {
        public BrowserUsage select(IMapping<String, Integer> it) {
          return new BrowserUsage(it, total.value);
        }
      }));
    } catch (Throwable $ex) {
      // Aborts only a session this method began; runtime exceptions are then rethrown unchanged
      // and checked ones are wrapped.
      if (ownTransientSession) {
        TransientStoreUtil.abort($ex, $session);
      }
      if ($ex instanceof RuntimeException) {
        throw (RuntimeException) $ex;
      }
      throw new RuntimeException($ex);
    } finally {
      if (ownTransientSession) {
        TransientStoreUtil.commit($session);
      }
    }
  }
}
