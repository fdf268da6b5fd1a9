package jetbrains.mps.webr.runtime.staticHtml;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.servlet.ServletUtil;

/**
 * Renders the layout template default_layout.html with FreeMarker from the HTML server data
 * directory, feeding it per-request parameters merged with process-wide entries from ROOT_MAP. The
 * template directory is fixed when the class initialises; an IOException there becomes a
 * RuntimeException and class initialisation fails.
 */
public final class StaticFtlUtil {
  public static final boolean USE_STATIC_HTML = false;

  private static final Configuration CONFIGURATION;
  /**
   * Copied into every render's parameters after them, so a key here overrides a request parameter
   * of the same name.
   */
  private static final Map<String, Object> ROOT_MAP = new HashMap<String, Object>();

  static {
    CONFIGURATION = new Configuration();
    String htmlServerDataDir = ServletUtil.getHtmlServerDataDir();
    try {
      CONFIGURATION.setDirectoryForTemplateLoading(new File(htmlServerDataDir));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private StaticFtlUtil() {
  }

  public static void putToRootMap(String key, Object object) {
    ROOT_MAP.put(key, object);
  }

  /**
   * Passes the request path under "nested" with no nested text.
   */
  public static String getText(String path) {
    Map<String, Object> rootMap = new HashMap<String, Object>();
    rootMap.put("nested", path);
    return getDefaultLayoutText(null, rootMap);
  }

  /**
   * Mutates templateParameters by adding nestedText and the ROOT_MAP entries; IO and template
   * errors are rethrown unchecked.
   */
  public static String getDefaultLayoutText(String text, Map<String, Object> templateParameters) {
    if (text != null) {
      templateParameters.put("nestedText", text);
    }
    try {
      Template template = CONFIGURATION.getTemplate("default_layout.html");
      StringWriter stringWriter = new StringWriter();
      templateParameters.putAll(StaticFtlUtil.ROOT_MAP);
      template.process(templateParameters, stringWriter);
      return stringWriter.toString();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (TemplateException e) {
      throw new RuntimeException(e);
    }
  }
}
