/*
 * Serves root-only statistics: a Telemetry object and a breakdown of browser usage.
 * calculateBrowserUsage counts stored UserAgent entities by the label that
 * getBrowserWithMajorVersion returns. get_BrowserUsage sums those counts and builds one
 * BrowserUsage per label, passing each label's count together with the overall total.
 */
package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.maintenance.UserAgentImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/statistics")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminStatisticsResource implements Resource {
  @GET
  @Path("/telemetry")
  public Telemetry get_Telemetry() {
    IsRootSecurityConstraint.check();
    // Telemetry is built with no arguments, so nothing from the request goes into it.
    return new Telemetry();
  }

  @GET
  @Path("/browserUsage")
  public List<BrowserUsage> get_BrowserUsage() {
    IsRootSecurityConstraint.check();
    final Map<String, Integer> usage = calculateBrowserUsage();
    // A mutable int wrapper lets the anonymous visitor add to the total, because a local variable
    // captured by an anonymous class must be final.
    final Wrappers._int total = new Wrappers._int(0);
    Sequence.fromIterable(MapSequence.fromMap(usage).values()).visitAll(new IVisitor<Integer>() {
      public void visit(Integer v) {
        total.value += v;
      }
    });

    // When no user agents were counted, an empty list is returned early, so BrowserUsage is never
    // built with a zero total.
    if (total.value == 0) {
      return ListSequence.fromList(new ArrayList<BrowserUsage>());
    }
    List<BrowserUsage> result = new ArrayList<BrowserUsage>();
    // One BrowserUsage is built per distinct label, in HashMap iteration order. For example,
    // counts {A: 3, B: 1} give two entries, and each receives total 4.
    return ListSequence.fromListWithValues(result, MapSequence.fromMap(usage).select(new ISelector<IMapping<String, Integer>, BrowserUsage>() {
      public BrowserUsage select(final IMapping<String, Integer> browserUsage) {
        return new BrowserUsage(browserUsage, total.value);
      }
    }));
  }

  private Map<String, Integer> calculateBrowserUsage() {
    Map<String, Integer> res = MapSequence.fromMap(new HashMap<String, Integer>());
    for (Entity userAgent : QueryOperations.queryGetAll("UserAgent")) {
      // The label comes from the UserAgentImpl persistent class instance for the entity.
      String browser = ((UserAgentImpl) DnqUtils.getPersistentClassInstance(userAgent, "UserAgent")).getBrowserWithMajorVersion(userAgent);
      // User agents whose label is null are left out of both the counts and the total.
      if (browser != null) {
        // The first sighting of a label stores 1, and each later one adds 1 to the stored count.
        if (MapSequence.fromMap(res).get(browser) == null) {
          MapSequence.fromMap(res).put(browser, 1);
        } else {
          MapSequence.fromMap(res).put(browser, MapSequence.fromMap(res).get(browser) + 1);
        }
      }
    }
    return res;
  }
}
