/*
 * Runs each request to the resources it is attached to in its own transient store session. The
 * request filter opens the session, stores it in the request properties under SESSION_KEY and
 * registers a failsafe wrapper with Jersey's CloseableService. The response filter reads the
 * session back and either reverts or flushes it. One instance serves as both filters, and the
 * response step expects the request step to have run first on the same request.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.spi.CloseableService;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.io.Closeable;
import java.io.IOException;

import javax.ws.rs.core.Context;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionalResourceFilter implements ResourceFilter, ContainerRequestFilter, ContainerResponseFilter {
  /**
   * Prefixed with the class name so the key does not clash with other entries in the request
   * properties.
   */
  private static final String SESSION_KEY = TransactionalResourceFilter.class.getCanonicalName() + ".STORE_SESSION";
  protected static Log log = LogFactory.getLog(TransactionalResourceFilter.class);

  private final CloseableService closeableService;

  public TransactionalResourceFilter(@Context CloseableService closeableService) {
    this.closeableService = closeableService;
  }

  public ContainerRequestFilter getRequestFilter() {
    return this;
  }

  public ContainerResponseFilter getResponseFilter() {
    return this;
  }

  public ContainerRequest filter(ContainerRequest request) {
    // Any current session is aborted first, so the request never runs inside a session it did not
    // open.
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session != null) {
      TransientStoreUtil.abort(session);
    }
    session = DnqUtils.beginTransientSession();
    if (log.isDebugEnabled()) {
      log.debug("Begin rest transaction");
    }

    request.getProperties().put(SESSION_KEY, session);

    // CloseableService closes the wrapper when the request ends. That aborts the session if it is
    // still open then, for example when the response filter never ran.
    closeableService.add(new CloseableTransactionWrapper(session));
    return request;
  }

  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    TransientStoreSession session = (TransientStoreSession) request.getProperties().get(SESSION_KEY);

    // No stored session means the request filter did not run for this request, so the response
    // passes through untouched.
    if (session != null) {
      if (isRevertRequiered(request, response)) {
        session.revert();

        if (log.isDebugEnabled()) {
          log.debug("Revert rest transaction");
        }
      } else {
        try {
          if (log.isDebugEnabled()) {
            log.debug("Flush rest transaction");
          }
          session.flush();
        } catch (RuntimeException e) {
          if (log.isWarnEnabled()) {
            log.warn("Can't flush rest transaction", e);
          }
          // Rethrown after logging, so a failed flush fails the request instead of returning the
          // original response.
          throw e;
        }
      }
    }
    return response;
  }

  protected boolean isRevertRequiered(ContainerRequest request, ContainerResponse response) {
    // Any 4xx or 5xx status reverts: 404 or 500 reverts, while 200 or 302 flushes. Subclasses can
    // override this rule.
    return response.getStatusType().getStatusCode() >= 400;
  }

  public static class CloseableTransactionWrapper implements Closeable {
    private final TransientStoreSession transaction;

    public CloseableTransactionWrapper(TransientStoreSession transaction) {
      this.transaction = transaction;
    }

    @Override
    public void close() throws IOException {
      // Only a session that is still open is aborted; otherwise closing the wrapper does nothing.
      if (transaction.isOpened()) {
        if (log.isDebugEnabled()) {
          log.debug("Abort rest transaction from failsafe wrapper");
        }

        transaction.abort();
      }
    }
  }

}
