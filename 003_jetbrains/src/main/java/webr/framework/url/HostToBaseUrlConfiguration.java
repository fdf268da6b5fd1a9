/*
 * Picks the base URL for the machine the code runs on and caches it. getBaseUrl resolves the local
 * host's canonical name, compares it with the canonical name of each configured host, and uses
 * that host's mapped URL on a match, or else the default. The result is kept until reset or
 * setDefaultBaseUrl clears it; a new mapping alone does not clear the cache. The mapping must be
 * set before the first getBaseUrl call.
 */
package webr.framework.url;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostToBaseUrlConfiguration {
  private static final Log log = LogFactory.getLog(HostToBaseUrlConfiguration.class);

  private Map<String, String> myHostToBaseUrlMapping;
  private String myDefaultBaseUrl;
  /**
   * Cached result of getBaseUrl; null means it has not been computed yet.
   */
  private transient String myBaseUrl;


  public void setHostToBaseUrlMapping(Map<String, String> hostToBaseUrlMapping) {
    myHostToBaseUrlMapping = hostToBaseUrlMapping;
  }

  public void setDefaultBaseUrl(String defaultBaseUrl) {
    reset();
    myDefaultBaseUrl = defaultBaseUrl;
  }

  public void reset() {
    myBaseUrl = null;
  }

  public String getBaseUrl() {
    if (myBaseUrl == null) {
      // The default is set first, so it stays the result when no host matches or the local address
      // cannot be resolved.
      myBaseUrl = myDefaultBaseUrl;
      try {
        InetAddress actualAddress = InetAddress.getLocalHost();
        String actualCanonicalHostName = actualAddress.getCanonicalHostName();
        log.info("actualCanonicalHostName: " + actualCanonicalHostName);
        // The loop does not stop at a match, so when several hosts resolve to the local name, the
        // last one iterated wins.
        for (String host : myHostToBaseUrlMapping.keySet()) {
          try {
            InetAddress hostAddress = InetAddress.getByName(host);
            if (actualCanonicalHostName.equals(hostAddress.getCanonicalHostName())) {
              myBaseUrl = myHostToBaseUrlMapping.get(host);
            }
          } catch (UnknownHostException e) {
            // A host that cannot be resolved is skipped, and the remaining hosts are still
            // checked.
            log.error("Unknown host " + host);
          }
        }
      } catch (UnknownHostException e) {
        log.error("Can't get local address", e);
      }
    }
    return myBaseUrl;
  } 
}
