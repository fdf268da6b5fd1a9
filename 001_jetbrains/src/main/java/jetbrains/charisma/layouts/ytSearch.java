/*
 * Renders an OpenSearch description document that lets a browser register an issue search. It
 * writes an XML declaration, then a root element holding a short name, a description, a 16x16
 * icon, a search URL template and an input encoding. All output goes through the given builder
 * context, whose indent level is raised once for the child elements and lowered before the closing
 * tag.
 */
package jetbrains.charisma.layouts;

import jetbrains.mps.webr.openSearch.runtime.OpenSearchTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ytSearch extends OpenSearchTemplate {
  public void renderOpenSearch(TBuilderContext builderContext) {
    // The XML declaration is written before any indent, so it opens the output at column zero.
    builderContext.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    builderContext.appendIndent();
    builderContext.append("<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ShortName>YouTrack</ShortName>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<Description>Search issues in YouTrack</Description>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<Image width=\"");
    // Width and height are both 16, passed through the same HTML helper as the other attribute
    // values.
    builderContext.append(HtmlStringUtil.html(16));
    builderContext.append("\" height=\"");
    builderContext.append(HtmlStringUtil.html(16));
    builderContext.append("\" type=\"image/x-icon\">");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/favicon.ico", true)));
    builderContext.append("</Image>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<Url type=\"text/html\" template=\"");
    // {searchTerms} is the OpenSearch placeholder the browser replaces with the user's query; the
    // type converter is fetched from the service locator on each render.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", "{searchTerms}", (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<InputEncoding>UTF-8</InputEncoding>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</OpenSearchDescription>");
    builderContext.appendNewLine();
  }
}
