/*
 * Abstract HTTP servlet that sends GET, POST, PUT, DELETE and OPTIONS requests through one
 * handler. The handler decodes the request URI as UTF-8, strips the context path and wraps the
 * rest in a RequestUri. It then asks the central manager's request processors, in order, for a
 * ResponseAction and runs that action on the response. Each request is bracketed by
 * BaseApplication.startRequestProcessing and finishRequestProcessing, the second in a finally
 * block. Subclasses call startInit/endInit and startDestory/endDestroy around their lifecycle and
 * may override getIndexUri to redirect the root path.
 */
package jetbrains.mps.webr.runtime.servlet;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.mps.webr.runtime.util.ApplicationManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ServletListener;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public abstract class MainServlet extends HttpServlet {
    /**
     * Static, so shared by every instance loaded with this class; it is incremented once per
     * dispatched request before URI decoding, so malformed requests are counted too.
     */
    private static AtomicLong REQUESTS_COUNT = new AtomicLong(0);
    /**
     * Class-load time in milliseconds, the baseline that getRequestsPerSecond measures elapsed
     * time from.
     */
    private static long START = System.currentTimeMillis();
    private static final Log log = LogFactory.getLog(MainServlet.class);

    /**
     * Listeners are visited by notifyListeners in the order they were added.
     */
    private List<ServletListener> listeners = new ArrayList<ServletListener>();

    public CentralManager getCentralManager() {
        return ApplicationManager.getManager();
    }

    public static long getRequestsCount() {
        return REQUESTS_COUNT.longValue();
    }

    public static double getRequestsPerSecond() {
        // Count divided by elapsed milliseconds, then scaled to seconds: 5000 requests after 10000
        // ms gives 0.5 * 1000 = 500 per second.
        return ((double) getRequestsCount() / (System.currentTimeMillis() - START)) * 1000;
    }

    public void addListener(ServletListener l) {
        listeners.add(l);
    }

    public void removeListener(ServletListener l) {
        listeners.remove(l);
    }

    /**
     * Passes each registered listener to v.visit in insertion order; an exception thrown from
     * visit stops the remaining listeners from being visited.
     */
    public void notifyListeners(BaseApplication.ListenerVisitor<ServletListener> v) {
        for (ServletListener l : listeners) {
            v.visit(l);
        }
    }

    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        REQUESTS_COUNT.incrementAndGet();

        // Set before any parameter is read, including getParameter("event_") below, because a
        // servlet container applies the character encoding only to parameters not yet parsed.
        request.setCharacterEncoding("UTF-8");

        String uri = null;
        try {
            // getRequestURI returns the raw percent-encoded path, so "/app/a%20b" decodes to
            // "/app/a b"; any exception leaves uri null, a 400 is sent and the method returns.
            uri = UrlUtil.decode(request.getRequestURI(), "UTF-8");
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Requested uri is malformed");
        }
        if (uri == null) {
            return;
        }

        String contextPath = request.getContextPath();
        // A decoded path that does not begin with the context path throws a bare RuntimeException
        // to the container; otherwise "/app/users" with context "/app" becomes "/users", and a
        // root context "" leaves it unchanged.
        if (!uri.startsWith(contextPath)) {
            throw new RuntimeException();
        }
        uri = uri.substring(contextPath.length());
        RequestUri requestUri = new RequestUri(contextPath, uri);

        try {
            String debugUri = null;
            // Cached so the debug string is built and the thread renamed only when info logging is
            // on.
            boolean infoEnabled = log.isInfoEnabled();
            if (infoEnabled) {
                // For a POST to "/users?page=2" with event_=save this yields "/users?page=2
                // [save]", and the thread is named after it so thread dumps show the request.
                debugUri = uri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
                if ("POST".equals(request.getMethod())) {
                    String eventName = request.getParameter("event_");
                    if (eventName != null) {
                        debugUri += " [" + eventName + "]";
                    }
                }
                Thread.currentThread().setName("http request: "+debugUri);
            }
            // Opens the per-request context; the matching finishRequestProcessing sits in the
            // finally block so it runs even when processing throws.
            BaseApplication.startRequestProcessing(request, response, this);
            if (infoEnabled) {
                log.info("Start processing request " + debugUri);
            }
            // Used only for the elapsed time in the finish log; the Long is unboxed in that
            // subtraction.
            Long startRequestProcessingTime = BaseApplication.getStartRequestProcessingTime();

            ResponseAction responseAction = processRequest(requestUri);
            // When no processor produced an action, a not-found response carrying the URI is used
            // instead, and the case is logged as an error.
            if (responseAction == null) {
                String message = String.format("No response action for uri: %s", uri);
                responseAction = ResponseFactory.getInstance().getNotFoundResponse(message);
                log.error(message);
            }
            if (log.isTraceEnabled()) {
                log.trace("Response type: " + responseAction.getClass().getName());
            }

            // Failures inside the action itself are handled in executeResponseAction; a
            // RuntimeException rethrown by processRequest skips this and leaves through the
            // finally block.
            executeResponseAction(response, responseAction);

            if (log.isInfoEnabled()) {
                log.info(String.format("Finish processing request %s in %dms", debugUri, System.currentTimeMillis() - startRequestProcessingTime));
            }
        } finally {
            BaseApplication.finishRequestProcessing(this);
            if (log.isInfoEnabled()) {
                // The "last " prefix marks the thread as done with its request in thread dumps;
                // the next request with info logging renames it afresh.
                Thread.currentThread().setName("last " + Thread.currentThread().getName());
            }
        }
    }

    /**
     * Catches every Throwable from doAction. An EOFException, direct or as the cause, is only
     * traced. Anything else is logged, stored in the session field POSTPONED_EXCEPTION, and
     * answered with a redirect to the internal error action on the same response.
     */
    private void executeResponseAction(HttpServletResponse response, ResponseAction responseAction) throws IOException {
        try {
            responseAction.doAction(response);
        } catch (Throwable e) {
            if (e instanceof EOFException || e.getCause() instanceof EOFException) {
                log.trace(e, e);
            } else {
                log.error(e, e);
                BaseApplication.setSessionField("POSTPONED_EXCEPTION", e);
                getInternalErrorResponse().doAction(response);
            }
        }
    }

    private ResponseAction getInternalErrorResponse() {
        // Redirects to the "_InternalErrorThrow" action URL; callers store the exception under
        // POSTPONED_EXCEPTION before returning this.
        return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getActionUrl("_InternalErrorThrow"));
    }

    /**
     * POST, PUT, DELETE and OPTIONS all reuse doGet, so handlers can tell them apart only through
     * request.getMethod().
     */
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Null means the root path is not redirected and goes to the request processors like any other
     * URI.
     */
    protected String getIndexUri() {
        return null;
    }

    /**
     * A further Spring configuration location for this servlet; null adds none.
     */
    public String additionalConfig(MainServlet servlet) {
        return null;
    }

    private ResponseAction processRequest(RequestUri requestUri) {
        ResponseAction responseAction = null;
        // A short URI of "/" or "" is redirected to the index URI when the subclass supplies one;
        // otherwise responseAction stays null and the processor loop runs.
        if ("/".equals(requestUri.getShortUri()) || "".equals(requestUri.getShortUri())) {
            String indexUri = getIndexUri();
            if (indexUri != null) {
                responseAction = ResponseFactory.getInstance().getRedirectResponse(indexUri);
            }
        }
        if (responseAction == null) {
            // The first applicable processor that returns a non-null action wins and ends the
            // loop; applicable processors returning null let the search continue, and if none
            // answers the result is null, which doGet turns into a not-found response.
            for (RequestProcessor requestProcessor : BaseApplication.getCentralManager().getRequestProcessors()) {
                if (requestProcessor.isApplicable(requestUri)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Processing with " + requestProcessor);
                    }
                    try {
                        responseAction = requestProcessor.processRequest(requestUri);
                    } catch (RuntimeException e) {
                        // A RuntimeException from a processor during an XMLHttpRequest is logged,
                        // stored in the session and answered with the internal error redirect; for
                        // any other request it is rethrown out of doGet.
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
                        break;
                    }
                }
            }
        }
        return responseAction;
    }

    protected final void startInit() {
        // helps to analyze threads while shutdown
        Thread.currentThread().setName("init servlet");
        // The thread is renamed first so the init work shows under that name in thread dumps.
        BaseApplication.startServletInit(this);
    }

    protected final void endInit() {
        BaseApplication.finishServletInit(this);
    }

    protected final void startDestory() {
        // helps to analyze threads while shutdown
        Thread.currentThread().setName("destroy servlet");
        BaseApplication.startServletDestroy(this);
    }

    protected final void endDestroy() {
        BaseApplication.finishServletDestroy();
    }

}
