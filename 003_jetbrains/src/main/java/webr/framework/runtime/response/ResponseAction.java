/*
 * Writes one result to a servlet response, such as an error or script text.
 */
package webr.framework.runtime.response;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface ResponseAction {
  void doAction(HttpServletResponse response) throws IOException;
}
