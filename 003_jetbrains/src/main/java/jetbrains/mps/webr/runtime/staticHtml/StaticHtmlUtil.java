package jetbrains.mps.webr.runtime.staticHtml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.servlet.ServletUtil;

import org.apache.commons.io.IOUtils;

/**
 * Reads static HTML files and wraps text in the default_layout.html found by ServletUtil, scanning
 * the layout with HtmlScanner on every call.
 */
public class StaticHtmlUtil {
  private StaticHtmlUtil() {
  }

  /**
   * Reads the whole file with FileReader, hence the platform default charset; IO errors are
   * rethrown unchecked.
   */
  static String getText(File file) {
    try (FileReader reader = new FileReader(file)) {
      return IOUtils.toString(reader);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  static StaticTemplate getDefaultLayout(Map<String, Object> rootMap) {
    StaticTemplate template = null;
    File file = ServletUtil.getHtmlFile("default_layout.html");
    if (file != null) {
      String text = getText(file);
      for (Map.Entry<String, Object> entry : SetSequence.fromSet(rootMap.entrySet())) {
        Object value = entry.getValue();
        // Booleans become "true" or "false" in place, because IfCommand casts values to String and
        // compares with "true".
        if (value instanceof Boolean) {
          entry.setValue(String.valueOf(value));
        }
      }
      template = HtmlScanner.scan(text, rootMap);
    }
    return template;
  }

  /**
   * Without a layout file the text is returned unchanged; otherwise it fills the layout's
   * INCLUDE_NESTED placeholders.
   */
  public static String getDefaultLayoutText(String text, Map<String, Object> rootMap) {
    StaticTemplate defaultLayout = getDefaultLayout(rootMap);
    if (defaultLayout != null) {
      text = defaultLayout.getText(text);
    }
    return text;
  }
}
