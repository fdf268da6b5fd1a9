/*
 * Serves one REST call. It maps the HTTP method to a RestMethod, asks the RESTFactoryContainer
 * bean for a resource, then runs that resource's before, doAction and after hooks. When the DNQ
 * transient store is usable, this work runs inside a transient session that is committed or
 * aborted only if this action opened it. A RestException raised anywhere in that flow becomes an
 * XML error element carrying the exception's status code. The store-availability probe runs once,
 * and its result is shared by all instances.
 */
package jetbrains.mps.webr.runtime.rest;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jdom.Element;
import org.jdom.Text;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class ResourceResponseAction implements ResponseAction {
    /**
     * Null until isDnqSupported first runs, then holds that answer for the life of the class.
     */
    private static Boolean DNQ_ENABLED = null;

    private String uri;
    /**
     * Set by getResource from the request, and left null when the HTTP method is none of the four
     * handled ones.
     */
    private RestMethod restMethod;

    public ResourceResponseAction(String uri) {
        this.uri = uri;
    }

    public void doAction(final HttpServletResponse response) throws IOException {
        try {
            if (isDnqSupported()) {
                // True only when no transient session was current beforehand; only then does this
                // action abort or commit, leaving an outer session to its opener.
                boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
                final TransientStoreSession session = DnqUtils.beginTransientSession("doAction_0");
                try {
                    _doAction(response);

                } catch (Throwable e) {
                    // The exception is rethrown unchanged if unchecked, and wrapped in
                    // RuntimeException otherwise. Because RestException is unchecked, it reaches
                    // the outer catch as-is.
                    if (ownsSession) {
                        TransientStoreUtil.abort(e, session);
                    }
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    }
                    throw new RuntimeException(e);
                } finally {
                    if (ownsSession) {
                        TransientStoreUtil.commit(session);
                    }
                }
            } else {
                _doAction(response);
            }
        } catch (RestException e) {
            // Drops any partial body the resource already buffered, so the error element is not
            // appended to half-written output.
            response.resetBuffer();
            output(response, createError(e.getMessage()), e.getStatusCode());
        }
    }

    private void _doAction(HttpServletResponse response) throws IOException {
        Resource resource = getResource();
        // Null means no factory accepted this URI and method, so the caller gets a 404 with an XML
        // error body.
        if (resource == null) {
            output(response, createError("REST resource was not found."), HttpServletResponse.SC_NOT_FOUND);
        } else {
            // Fixed to XML here; nothing in the request selects JSON or TEXT.
            OutputType outputType = OutputType.XML;

            // The hooks run in a fixed order: before, then doAction, then after. If doAction
            // throws, after is skipped.
            resource.before();
            resource.doAction(response, outputType);
            resource.after();
        }
    }

    private Resource getResource() {
        HttpServletRequest request = BaseApplication.getRequest();
        String queryString = request.getQueryString();
        String method = request.getMethod();
        if ("GET".equals(method)) {
            restMethod = RestMethod.GET;
        } else if ("DELETE".equals(method) || ("POST".equals(method) && "method=DELETE".equals(queryString))) {
            restMethod = RestMethod.DEL;
        } else if ("PUT".equals(method) || ("POST".equals(method) && "method=PUT".equals(queryString))) {
            restMethod = RestMethod.PUT;
        } else if ("POST".equals(method)) {
            restMethod = RestMethod.POST;
        }

        // HEAD, OPTIONS and other methods leave restMethod null and end in a RestException with
        // status 404.
        if (restMethod != null) {
            final RESTFactoryContainer restFactoryContainer = (RESTFactoryContainer) ServiceLocator.getBean("RESTFactoryContainerBean");
            return restFactoryContainer.createResourceFor(uri, restMethod);
        } else {
            throw new RestException("Unknown method [" + method + "]", HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private Element createError(String message) {
        Element el = new Element("error");
        el.setContent(new Text(message));
        return el;
    }

    private void output(HttpServletResponse response, Element element, int status) throws IOException {
        // A null element writes nothing and leaves the status untouched.
        if (element == null) return;
        String responseString = RESTUtil.asString(element);

        // Errors are always sent as XML, whatever format the resource would have used.
        response.setContentType(OutputType.XML.contentType);

        response.setStatus(status);
        // Encoded as UTF-8 to match the charset declared in the content type.
        response.getOutputStream().write(responseString.getBytes("UTF-8"));
    }

    /**
     * Reads the request body as UTF-8 lines and appends a newline after each one. CRLF endings
     * become LF, and a body without a trailing newline gains one; for example, "a\r\nb" yields
     * "a\nb\n".
     */
    public String readContent(HttpServletRequest request) throws IOException {
        InputStreamReader isReader = new InputStreamReader(request.getInputStream(), "UTF-8");
        BufferedReader reader = new BufferedReader(isReader);
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            result.append(line + "\n");
        }
        return result.toString();
    }

    /**
     * The first call probes by opening a transient session and committing it if owned. Any
     * exception along the way marks the store as unavailable for all later calls.
     */
    public static boolean isDnqSupported() {
        if (DNQ_ENABLED == null) {
            synchronized (ResourceResponseAction.class) {
                if (DNQ_ENABLED == null) {
                    try {
                        boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
                        final TransientStoreSession session = DnqUtils.beginTransientSession("isDnqSupported_0");
                        try {
                            // The try body only sets the flag; the session is opened just to see
                            // whether that succeeds. A failure in the commit still reaches the
                            // outer catch and resets the flag to false.
                            DNQ_ENABLED = true;
                        } catch (Throwable e) {
                            if (ownsSession) {
                                TransientStoreUtil.abort(e, session);
                            }
                            if (e instanceof RuntimeException) {
                                throw (RuntimeException) e;
                            }
                            throw new RuntimeException(e);
                        } finally {
                            if (ownsSession) {
                                TransientStoreUtil.commit(session);
                            }
                        }
                    } catch (Exception e) {
                        DNQ_ENABLED = false;
                    }
                }
            }
        }
        return DNQ_ENABLED;
    }
}
