/*
 * Renders a list of records as an XML response: a <rsp> element holding a <totalCount> with the
 * number of records, then one <result> element per record whose children are that record's
 * entries. The records come from the "items" template parameter of the current template component.
 * Each record is a map from element name to value, and every value passes through
 * HtmlStringUtil.html before it is written.
 */
package jetbrains.mps.webr.runtime.xml;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.Sequence;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class XmlResponse_XmlTemplate extends TextBuilder {
  @Override
  public void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<rsp>");
    builderContext.appendIndent();
    builderContext.append("<totalCount>");
    // The sequence is walked here to count it and again by the loop below, so "items" must be
    // iterable more than once; two records give <totalCount>2</totalCount>.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(Sequence.fromIterable((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("items")).count())));
    builderContext.append("</totalCount>");
    builderContext.appendNewLine();
    for (Map<String, Object> item : (Iterable<Map<String, Object>>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("items")) {
      builderContext.appendIndent();
      builderContext.append("<result>");
      // Child order follows the record map's entry order; for example {id=1} writes <id>1</id>,
      // with the key used unchanged as both tag names.
      for (Map.Entry<String, Object> entry : item.entrySet()) {
        builderContext.appendIndent();
        builderContext.append("<");
        builderContext.append(entry.getKey());
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(entry.getValue()));
        builderContext.append("</");
        builderContext.append(entry.getKey());
        builderContext.append(">");
        builderContext.appendNewLine();
      }
      builderContext.append("</result>");
      builderContext.appendNewLine();
    }
    builderContext.append("</rsp>");
    builderContext.appendNewLine();
  }

}
