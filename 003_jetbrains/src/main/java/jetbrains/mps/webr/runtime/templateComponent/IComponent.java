/*
 * Something that can collect JavaScript command responses to send back.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.runtime.response.JsCommandResponse;

public interface IComponent {
  void addCommandResponse(JsCommandResponse commandResponse);
}
