/*
 * Renders a FreeMarker template from the application's shared configuration directly into an HTTP
 * response. doAction loads the template, sets the content type from the servlet context's MIME
 * mapping, sets cache headers, and then processes the template against ROOT_MAP. ROOT_MAP is a
 * single map built when the class loads; it gives every template the same functions and the
 * preprocessCssUrls directive. A missing template becomes a 404, and template errors are rethrown
 * unchecked.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.mps.webr.runtime.uri.hash.HashFileNameUtil;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public final class FreemarkerResponse implements ResponseAction {
    /**
     * The map is built once and shared by every response and thread, so its functions fetch any
     * per-request data inside exec rather than holding it here.
     */
    public static final Object ROOT_MAP = getRootMap();

    private final String myResourcePath;

    public FreemarkerResponse(String resourcePath) {
        // The path is resolved once, here, and every later lookup, MIME query and error message
        // uses that result.
        myResourcePath = HashFileNameUtil.getPath(resourcePath);
    }

    public final void doAction(HttpServletResponse response) throws IOException {
        try {
            // The template is loaded before any header is set, so a missing template reaches the
            // 404 branch while the response is still untouched.
            Template template = BaseApplication.getCentralManager().getFreemarkerConfiguration().getTemplate(myResourcePath);

            response.setContentType(BaseApplication.getServlet().getServletContext().getMimeType(myResourcePath));
            CacheControlUtil.setHeaders(response, true);

            OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream());
            template.process(ROOT_MAP, writer);
            // Flushing pushes the buffered characters to the servlet stream before doAction
            // returns.
            writer.flush();
        }
        catch(FileNotFoundException e) {
            // Any FileNotFoundException thrown by lookup or processing becomes a 404 that names
            // the resolved path.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource [" + myResourcePath + "] was not found");
        }
        catch(TemplateException e) {
            // doAction declares only IOException, so template errors escape as unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    private static Object getRootMap() {
        Map rootMap = new HashMap();

        FreemarkerMethod[] freemarkerMethods = new FreemarkerMethod[] {
                new GetClasspathUriMethod(),
                new GetDeferredClasspathUriMethod(),
                new GetStylesheetUriMethod(),
                new GetDeferredStylesheetUriMethod(),
                new GetJsProgramUriMethod(),
                new ImportCssMethod(),
                new UseResouceBundleMethod(),
                new GetRequestParameter(),
                new GetBaseUrl(),
                new GetPrincipalCookie()
        };

        for(FreemarkerMethod freemarkerMethod : freemarkerMethods) {
            // Each function is keyed by its own getMethodName, so a template calls it as, for
            // example, getClasspathUri(path); if two names were equal, the later entry would
            // replace the earlier one.
            rootMap.put(freemarkerMethod.getMethodName(), freemarkerMethod);
        }
        // The directive is a TemplateDirectiveModel and not a FreemarkerMethod, so it goes in
        // under a fixed key.
        rootMap.put("preprocessCssUrls", new PreprocessCssUrlsDirective());

        return rootMap;
    }
}
