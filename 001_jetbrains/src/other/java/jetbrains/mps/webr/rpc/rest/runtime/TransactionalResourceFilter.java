/*
 * Wraps each REST resource call in a transient store session, with one instance serving as both
 * request and response filter. The request filter aborts any session already current, begins a new
 * one and stores it in the request properties under SESSION_KEY. The response filter reverts or
 * commits that session depending on the response entity. It then wraps the response writer so that
 * abortTransaction runs after the body is written. abortTransaction removes the key, so a second
 * call for the same request does nothing.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ContainerResponseWriter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.io.IOException;
import java.io.OutputStream;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionalResourceFilter implements ResourceFilter, ContainerRequestFilter, ContainerResponseFilter {

  /**
   * Prefixed with the class's canonical name so the property does not clash with other entries in
   * the request properties.
   */
  private static final String SESSION_KEY = TransactionalResourceFilter.class.getCanonicalName() + ".STORE_SESSION";
  protected static Log log = LogFactory.getLog(TransactionalResourceFilter.class);

  @Override
  public ContainerRequestFilter getRequestFilter() {
    return this;
  }

  @Override
  public ContainerResponseFilter getResponseFilter() {
    return this;
  }

  @Override
  public ContainerRequest filter(ContainerRequest request) {
    // A session left current from earlier work is aborted, so the resource always runs in a fresh
    // session.
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session != null) {
      TransientStoreUtil.abort(session);
    }
    session = DnqUtils.beginTransientSession();
    if (log.isDebugEnabled()) {
      log.debug("Begin rest transaction");
    }
    request.getProperties().put(SESSION_KEY, session);
    return request;
  }

  @Override
  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    TransientStoreSession session = (TransientStoreSession) request.getProperties().get(SESSION_KEY);
    if (session != null) {
      // Only the session stored by the request filter is handled. If abortTransaction already
      // removed it, this step is skipped.
      if (isRevertRequiered(request, response)) {
        session.intermediateAbort();
        if (log.isDebugEnabled()) {
          log.debug("Revert rest transaction");
        }
      } else {
        try {
          if (log.isDebugEnabled()) {
            log.debug("Flush rest transaction");
          }
          session.intermediateCommit();
        } catch (RuntimeException e) {
          if (log.isWarnEnabled()) {
            log.warn("Can't flush rest transaction", e);
          }
          // When the commit fails, the session is aborted and its key removed before rethrowing.
          // Because of the throw, the closing writer below is never installed for this response.
          abortTransaction(request);
          throw e;
        }
      }

    }
    // The wrapper is installed even when no session was found; its finish then finds no key and
    // only delegates.
    response.setContainerResponseWriter(new TransactionCloseContainerResponseWriter(response.getContainerResponseWriter(), request));
    return response;
  }

  /**
   * An error entity means the resource or an exception mapper reported failure, so its changes are
   * reverted instead of committed. Subclasses can override this to add other revert conditions.
   */
  protected boolean isRevertRequiered(ContainerRequest request, ContainerResponse response) {
    Object entity = response.getEntity();
    return (entity instanceof ErrorBean || entity instanceof ParamErrorBean);
  }


  public static void abortTransaction(ContainerRequest request) {
    TransientStoreSession session = (TransientStoreSession) request.getProperties().get(SESSION_KEY);
    if (session != null) {
      TransientStoreUtil.abort(session);
      if (log.isDebugEnabled()) {
        log.debug("Abort rest transaction");
      }
      request.getProperties().remove(SESSION_KEY);
    }
  }

  private static class TransactionCloseContainerResponseWriter implements ContainerResponseWriter {

    private ContainerRequest request;
    private ContainerResponseWriter writer;

    public TransactionCloseContainerResponseWriter(ContainerResponseWriter writer, ContainerRequest request) {
      this.writer = writer;
      this.request = request;
    }

    @Override
    public OutputStream writeStatusAndHeaders(long contentLength, ContainerResponse response) throws IOException {
      return writer.writeStatusAndHeaders(contentLength, response);
    }

    @Override
    public void finish() throws IOException {
      // Delegates first so the response is fully written before the session ends. The session is
      // closed on both the committed and the reverted paths.
      writer.finish();
      abortTransaction(request);
    }
  }
}
