/*
 * Front servlet. GET, POST, PUT and DELETE all go through doGet, which decodes the URI, strips the
 * context path, registers the request with BaseApplication, chooses a response action and runs it.
 * A root URI can redirect to getIndexUri. Otherwise, the central manager's request processors are
 * tried in order, with a not-found response as the fallback. Exceptions thrown while running an
 * action are logged, stored in the session and answered with a redirect to the internal error
 * action. startInit and endInit expose the servlet to its own thread during initialization.
 */
package jetbrains.mps.webr.runtime.servlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public abstract class MainServlet extends HttpServlet {
    /**
     * Counts every request routed through doGet, across all instances, since class load.
     */
    private static AtomicLong REQUESTS_COUNT = new AtomicLong(0);
    /**
     * Class load time in milliseconds, which is the base for the request rate.
     */
    private static long START = System.currentTimeMillis();

    public abstract CentralManager getCentralManager();

    public static long getRequestsCount() {
        return REQUESTS_COUNT.longValue();
    }

    public static double getRequestsPerSecond() {
        // For example, 500 requests over 10000 ms gives 50.0. Within the first millisecond, the
        // double division yields Infinity, or NaN when no request has arrived yet.
        return (double) getRequestsCount() / (System.currentTimeMillis() - START) * 1000;
    }

    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Incremented before any validation, so malformed requests are counted too.
        REQUESTS_COUNT.incrementAndGet();
        // Set before any parameter is read, including event_ below, since the servlet API only
        // applies it to parameters read afterwards.
        request.setCharacterEncoding(ServletConstants.ENCODING);

        String uri = null;
        try {
            // A malformed percent escape makes decode throw. A 400 is then sent and uri stays
            // null, so the rest of the method is skipped.
            uri = URLDecoder.decode(request.getRequestURI(), ServletConstants.ENCODING);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Requested uri is malformed");
        }
        if (uri != null) {
            final String contextPath = request.getContextPath();
            // For example, context "/app" and URI "/app/rest2/x" give "/rest2/x". A URI outside
            // the context aborts with an unchecked exception.
            if (uri.startsWith(contextPath)) {
                uri = uri.substring(contextPath.length());
            } else {
                throw new RuntimeException();
            }

            RequestUri requestUri = new RequestUri(contextPath, uri);

            // Ensures finishRequestProcessing runs only if startRequestProcessing returned
            // normally.
            boolean requestProcessingStarted = false;
            try {
                String debugUri = null;
                // debugUri is built only when info logging is on; the finish message that uses it
                // is gated the same way.
                if (log.isInfoEnabled()) {
                    debugUri = uri + ((request.getQueryString() != null) ? ("?" + request.getQueryString()) : "");
                    if ("POST".equals(request.getMethod())) {
                        String eventName = request.getParameter("event_");
                        if (eventName != null) {
                            debugUri += " [" + eventName + "]";
                        }
                    }

                    // The thread is renamed for diagnostics, and the finally block later prefixes
                    // the name with "last ".
                    Thread.currentThread().setName("http request: " + debugUri);
                    log.info("Start processing request " + debugUri);
                }

                BaseApplication.startRequestProcessing(request, response, this);
                requestProcessingStarted = true;

                // Read after start so that the timing covers this request only.
                final Long startRequestProcessingTime = BaseApplication.getStartRequestProcessingTime();

                ResponseAction responseAction = processRequest(requestUri);

                // No processor produced an action, so a not-found response is sent and the URI is
                // logged.
                if (responseAction == null) {
                    String message = String.format("No response action for uri: %s", uri);
                    responseAction = ResponseFactory.getInstance().getNotFoundResponse(message);
                    log.error(message);
                }
                if (log.isTraceEnabled()) {
                    log.trace("Response type: " + responseAction.getClass().getName());
                }

                executeResponseAction(response, responseAction);

                if (log.isInfoEnabled()) {
                    log.info(String.format("Finish processing request %s in %dms", debugUri, System.currentTimeMillis() - startRequestProcessingTime));
                }
            } finally {
                if (requestProcessingStarted) {
                    BaseApplication.finishRequestProcessing();
                }
                if (log.isInfoEnabled()) {
                    Thread.currentThread().setName("last " + Thread.currentThread().getName());
                }

            }
        }
    }

    private void executeResponseAction(HttpServletResponse response, ResponseAction responseAction) throws IOException {
        try {
            // Any Throwable, Errors included, is caught. It is logged and stored under the same
            // session key that processRequest uses, and the client is redirected to the internal
            // error action.
            responseAction.doAction(response);
        } catch (Throwable e) {
            log.error(e, e);
            BaseApplication.setSessionField("POSTPONED_EXCEPTION", e);
            getInternalErrorResponse().doAction(response);
        }
    }

    private ResponseAction getInternalErrorResponse() {
        return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getActionUrl("_InternalErrorThrow"));
    }


    /**
     * POST is routed through doGet unchanged; PUT and DELETE do the same but remain overridable.
     */
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    protected String getIndexUri() {
        return null;
    }

    private ResponseAction processRequest(RequestUri requestUri) {
        ResponseAction responseAction = null;
        // Both "/" and "" count as the root. A redirect happens only when a subclass supplies an
        // index URI.
        if ("/".equals(requestUri.getShortUri()) || "".equals(requestUri.getShortUri())) {
            String indexUri = getIndexUri();
            if (indexUri != null) {
                responseAction = ResponseFactory.getInstance().getRedirectResponse(indexUri);
            }
        }

        if (responseAction == null) {
            // Processors are tried in the manager's order. One that applies but returns null lets
            // later processors try.
            for (RequestProcessor requestProcessor : BaseApplication.getCentralManager().getRequestProcessors()) {
                if (requestProcessor.isApplicable(requestUri)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Processing with " + requestProcessor);
                    }

                    try {
                        responseAction = requestProcessor.processRequest(requestUri);
                    } catch (RuntimeException e) {
                        // Only AJAX requests turn a processor's RuntimeException into the internal
                        // error redirect. For other requests, it propagates out of doGet.
                        if (ResponseFactory.isXMLHttpRequest()) {
                            log.error("Ajax error while processing request with [" + requestProcessor + "]. Redirect to blue screen.", e);
                            BaseApplication.setSessionField("POSTPONED_EXCEPTION", e);
                            return getInternalErrorResponse();
                        } else {
                            throw e;
                        }
                    }

                    if (responseAction != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("Got response from " + requestProcessor);
                        }
                        return responseAction;
                    }
                }
            }
        }

        // Null here means no processor answered, which doGet turns into a not-found response.
        return responseAction;
    }

    private static final Log log = LogFactory.getLog(MainServlet.class);


    /**
     * Subclasses wrap their initialization in startInit and endInit so that
     * InitThreadLocals.getServlet returns this servlet during that time.
     */
    protected final void startInit() {
        InitThreadLocals.start(this);
    }

    protected final void endInit() {
        InitThreadLocals.end();
    }
}
