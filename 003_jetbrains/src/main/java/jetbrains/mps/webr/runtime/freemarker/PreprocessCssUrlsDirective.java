/*
 * A FreeMarker directive that renders its body and rewrites every CSS url(...) in it. Relative
 * URLs become absolute paths under the request's context path and a _classpath prefix, based on
 * the directory of the required path parameter. URLs that start with a slash or a scheme are kept,
 * and in every case the result is re-emitted as url('...').
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webr.framework.controller.BaseApplication;

public class PreprocessCssUrlsDirective implements TemplateDirectiveModel {
    /**
     * Group 1 takes everything up to the first closing parenthesis, including any spaces before
     * it; getAbsoluteUrl trims those spaces.
     */
    public static Pattern CSS_URL = Pattern.compile("url\\s*\\(\\s*([^)]*)\\s*\\)");

    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        // The path parameter is required; if it is absent, get returns null and this line throws
        // NullPointerException.
        String path = params.get("path").toString();

        StringWriter sw = new StringWriter();
   	   	// The body is rendered into a buffer first, because the rewrite needs the complete text
   	   	// before anything is written out.
   	   	body.render(sw);
    	env.getOut().write(preprocessCssUrls(sw.toString(), path));
    }

    private String preprocessCssUrls(String input, String path) throws IOException {
        StringBuilder res = new StringBuilder();
        Matcher m = CSS_URL.matcher(input);
        int prev = 0;
        while (m.find()) {
            res.append(input.substring(prev, m.start()));
            // Text between matches is copied unchanged, while each match is replaced, so quoted
            // and unquoted forms both come out single-quoted.
            res.append("url('").append(getAbsoluteUrl(m.group(1), path)).append("')");
            prev = m.end();
        }
        res.append(input.substring(prev));
        return res.toString();
    }

    private String getAbsoluteUrl(String cssUrl, String path) {
        cssUrl = cssUrl.trim();

        if (cssUrl.startsWith("'") || cssUrl.startsWith("\"")) {
            // The first and last characters are dropped whenever the URL opens with a quote, so
            // 'img/a.png' and "img/a.png" both become img/a.png.
            cssUrl = cssUrl.substring(1, cssUrl.length() - 1).trim();
        }

        // Root-relative URLs and URLs with a scheme (including data URIs) are kept as they are.
        if (cssUrl.startsWith("/") || cssUrl.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return cssUrl;
        }
        String baseUrl = BaseApplication.getRequest().getContextPath();
        String cp = "_classpath";
        // Example: with context path /app, path /css/site/main.css and url( img/a.png ), the
        // result is /app/_classpath/css/site/img/a.png.
        return baseUrl + "/" + cp + getResourceDirectory(path) + "/" + cssUrl;
    }

    public String getResourceDirectory(String path) {
        // The path must contain a slash; otherwise lastIndexOf gives -1 and substring throws. For
        // /css/site/main.css the result is /css/site.
        return path.substring(0, path.lastIndexOf("/"));
    }
}
