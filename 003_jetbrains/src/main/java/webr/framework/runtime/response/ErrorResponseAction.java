/*
 * Response action that sends an HTTP error: doAction hands the stored status code and message to
 * sendError and writes nothing else.
 */
package webr.framework.runtime.response;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ErrorResponseAction implements ResponseAction {
  private int myCode;
  private String myMessage;

  public ErrorResponseAction(int code, String message) {
    myCode = code;
    myMessage = message;
  }

  public void doAction(HttpServletResponse response) throws IOException {
    response.sendError(myCode, myMessage);
  }
}
