package jetbrains.youtrack.notifications.controller;

import java.io.IOException;

/**
 * Interface for loading content of templates
 *
 */
public interface ContentLoader {
  /**
   * Load the template.
   * @param id the id of the template to load.
   * @param encoding the charset encoding to use for this template. Can be null if the loader does
   * not know which encoding to use or that external encoding specification
   * does not make sense.
   * @return string with content of the template. Null if template can't be found in catalog
   */
  String loadContent(String id, String encoding)
    throws IOException;
}
