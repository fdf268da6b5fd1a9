/*
 * Holds per-render state shared by the template runtime: the response writer, the current template
 * and layout names, the current template component, a stack of earlier child components, a
 * stylesheet path, a window id and a registry of element ids. start must run before getWriter or
 * flushInternal have a writer. The post-process pair saveBuffer and restoreBuffer captures output
 * into a temporary content block and writes it back escaped. checkId reports any id used twice
 * within one context.
 */
package webr.framework.textBuilder;

import jetbrains.exodus.core.dataStructures.decorators.HashMapDecorator;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletResponse;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;
import jetbrains.mps.gtext.runtime.TContent;
import jetbrains.mps.webr.runtime.debug.DebugFileUtil;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;

public abstract class WebrBuilderContext extends TBaseBuilderContext {

  protected final static Log log = LogFactory.getLog(WebrBuilderContext.class);

  protected String myCurrentTemplateName;
  protected String myCurrentLayoutName;

  protected String myTemplateStylesheetPath;
  protected TemplateComponent myCurrentTemplateComponent;

  protected String myWindowId;

  protected LinkedList<Map<String, TemplateComponent>> myOldChildrenTemplateComponentsStack;

  protected boolean mySkipScriptIncludes = false;

  /**
   * Maps each id already handed out to the name of the template that first used it.
   */
  protected Map<String, String> myIds = new HashMapDecorator<String, String>();
  
  protected PrintWriter out;
  
  /**
   * Template names recorded by addDynamicallyIncludedTemplate; being a Set, it counts each name
   * once.
   */
  protected Set<String> dynamicallyIncludedTemplates = new HashSetDecorator<String>();
  
  /**
   * Takes the writer from the servlet response; an IOException there is rethrown unchecked.
   */
  public void start(ServletResponse response) {
    try {
      out = response.getWriter();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * PrintWriter does not throw on write failures, so checkError, which also flushes, is the only
   * way to see them; a failure is raised here as an IOException.
   */
  protected void flushInternal() throws IOException {
    if (out.checkError()) {
      throw new IOException("Error during flush.");
    }
  }
  
  public void end() {
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return myCurrentTemplateComponent;
  }

  /**
   * Only one component is stored; popCurrentTemplateComponent steps back through
   * getParentTemplateComponent rather than through a saved stack.
   */
  public void pushCurrentTemplateComponent(TemplateComponent currentTemplateComponent) {
    myCurrentTemplateComponent = currentTemplateComponent;
  }

  /**
   * Returns the component being left, or null if there is none; the current component becomes its
   * parent.
   */
  public TemplateComponent popCurrentTemplateComponent() {
    TemplateComponent oldTemplateComponent = myCurrentTemplateComponent;

    if (myCurrentTemplateComponent != null) {
      myCurrentTemplateComponent = myCurrentTemplateComponent.getParentTemplateComponent();
    }

    return oldTemplateComponent;
  }

  public String getCurrentTemplateName() {
    return myCurrentTemplateName;
  }

  public void setCurrentTemplateName(String currentTemplateName) {
    myCurrentTemplateName = currentTemplateName;
  }

  public String getCurrentLayoutName() {
    return myCurrentLayoutName;
  }

  public void setCurrentLayoutName(String currentLayoutName) {
    myCurrentLayoutName = currentLayoutName;
  }

  public void pushOldChildrenTemplateComponents(Map<String, TemplateComponent> oldChildrenTemplateComponents) {
    if (myOldChildrenTemplateComponentsStack == null) {
      myOldChildrenTemplateComponentsStack = new LinkedList<Map<String, TemplateComponent>>();
    }

    myOldChildrenTemplateComponentsStack.addLast(oldChildrenTemplateComponents);
  }

  /**
   * Returns null if nothing was ever pushed; once pushes exist, popping more times than pushing
   * makes removeLast throw NoSuchElementException.
   */
  public Map<String, TemplateComponent> popOldChildrenTemplateComponents() {
    Map<String, TemplateComponent> last = null;

    if (myOldChildrenTemplateComponentsStack != null) {
      last = myOldChildrenTemplateComponentsStack.removeLast();
    }

    return last;
  }

  /**
   * Reads the top map without removing it and gives null when the stack is empty or the map has no
   * entry for the key. Because the cast is unchecked, a wrong T fails only at the caller.
   */
  public <T extends TemplateComponent> T getOldChildTemplateComponent(String templateComponentKey) {
    T templateComponent = null;

    if (myOldChildrenTemplateComponentsStack != null && myOldChildrenTemplateComponentsStack.size() > 0) {
      templateComponent = (T) myOldChildrenTemplateComponentsStack.getLast().get(templateComponentKey);
    }

    return templateComponent;
  }

  /**
   * If the root is a LayoutComponent, returns the template nested in the layout; otherwise returns
   * the root itself, or null when no component is current.
   */
  public TemplateComponent getNonLayoutRootTemplateComponent() {
    TemplateComponent nestedTemplateComponent = null;

    if (myCurrentTemplateComponent != null) {
      TemplateComponent rootTemplateComponent = myCurrentTemplateComponent.getRootTemplateComponent();

      if (rootTemplateComponent instanceof LayoutComponent) {
        nestedTemplateComponent = rootTemplateComponent.getNestedTemplateComponent();
      } else {
        nestedTemplateComponent = rootTemplateComponent;
      }
    }

    return nestedTemplateComponent;
  }

  public void setTemplateStylesheetPath(String templateStylesheetPath) {
    myTemplateStylesheetPath = templateStylesheetPath;
  }

  public boolean hasTemplateStylesheet() {
    return myTemplateStylesheetPath != null;
  }

  public String getTemplateStylesheetPath() {
    return myTemplateStylesheetPath;
  }

  public boolean isSkipScriptIncludes() {
    return mySkipScriptIncludes;
  }

  public void setSkipScriptIncludes(boolean skipScriptIncludes) {
    mySkipScriptIncludes = skipScriptIncludes;
  }

  public String getWindowId() {
    return myWindowId;
  }

  public void setWindowId(String windowId) {
    myWindowId = windowId;
  }

  /////////////////////////// post process _start_

  private static String TMP_PLACEHOLDER = "__TMP_PLACEHOLDER__";
  private int tmp = 0;

  /**
   * Opens a temporary content block with a name unique within this context, so output written
   * until restoreBuffer goes there.
   */
  public void saveBuffer() {
    startContentBlock(TMP_PLACEHOLDER + tmp++);
  }

  /**
   * Reads the top block's text and escapes it by escapeKind, closes and discards that block, then
   * appends the result to the enclosing block; the default branch passes the text through
   * unchanged.
   */
  public void restoreBuffer(HtmlStringUtil.EscapeKind escapeKind) {
    TContent content = (TContent) getContentsStack().peek();
    String text = content.getBuf().getText();
    String escapedText;
    switch (escapeKind) {
      case ESCAPE_HTML:
        escapedText = HtmlStringUtil.html(text);
        break;
      case ESCAPE_STRING_LITERAL:
        escapedText = HtmlStringUtil.stringLiteral(text);
        break;
      case SINGLE_LINE:
        escapedText = HtmlStringUtil.singleLine(text);
        break;
      case DOUBLE_TO_SINGLE_QUOTES:
        escapedText = HtmlStringUtil.doubleToSingleQuotes(text);
        break;
      case SINGLE_LINE_AND_DOUBLE_TO_SINGLE_QUOTES:
        escapedText = HtmlStringUtil.singleLineAnddoubleToSingleQuotes(text);
        break;
      default:
        escapedText = text;
        break;
    }
    endContentBlock();
    getContents().remove(content.getName());
    append(escapedText);
  }

  /////////////////////////// post process _end_

  public String checkId(String id, Object... parameters) {
    // With parameters, ParameterUtil builds the id; with none, the id is used as given.
    String resultId;
    if (parameters.length > 0) {
      resultId = ParameterUtil.getParameterString(id, parameters);
    }
    else {
      resultId = id;
    }

    TemplateComponent templateComponent = getCurrentTemplateComponent();

    final String templateName = templateComponent != null ? templateComponent.getTemplateName() : "<unknown template>";

    // A repeated id keeps its first owner. For example, "save" recorded for template A and checked
    // again from B gives a message naming A and B, thrown in debug mode and logged otherwise, and
    // the id is still returned.
    if (myIds.containsKey(resultId)) {
      String message = "duplicate ids: \"" + resultId + "\" in templates [" + myIds.get(resultId) + "] and [" + templateName + "]";
      if (DebugFileUtil.isDebug()) {
        // fail fast in debug
        throw new RuntimeException(message);
      }
      else {
        // log real error in production
        log.error(message);
      }
    }
    else {
      myIds.put(resultId, templateName);
    }

    return resultId;
  }
  
  public Writer getWriter() {
    return out;
  }
  
  /**
   * True only the first time a name is added.
   */
  public boolean addDynamicallyIncludedTemplate(String name) {
    return dynamicallyIncludedTemplates.add(name);
  }
}
