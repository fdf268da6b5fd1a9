/*
 * Gathers named template arguments into a map, then asks the ResponseFactory singleton for an XML
 * render action that pairs the given text builder with that map.
 */
package jetbrains.mps.webr.runtime.xml;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TextBuilder;

public class XmlTemplateCallHandler {

  private TextBuilder textBuilder;
  private Map<String, Object> rootMap = new HashMap<String, Object>();

  public XmlTemplateCallHandler(final TextBuilder textBuilder) {
    this.textBuilder = textBuilder;
  }

  /**
   * A repeated name replaces the earlier value, since arguments are kept in a HashMap keyed by
   * name.
   */
  public void putTemplateArgument(String name, Object actualArgument) {
    rootMap.put(name, actualArgument);
  }

  public ResponseAction getResponseAction() {
    return ResponseFactory.getInstance().getXmlRenderResponseAction(textBuilder, rootMap);
  }

}
