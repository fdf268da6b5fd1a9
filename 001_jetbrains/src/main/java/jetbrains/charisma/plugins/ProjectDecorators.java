/*
 * Renders a project's heading by starting from its HTML-escaped name and passing the text through
 * each configured decorator in list order. Each decorator receives the previous decorator's output
 * and returns the new text.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectDecorators {
  public ProjectDecorators() {
  }
  
  public String decorate(final Entity project) {
    // The seed is the indented, escaped name followed by a newline. With an empty decorator list,
    // this seed is returned unchanged.
    return ListSequence.fromList(getDecorators()).<String>foldLeft(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        it.appendIndent();
        // A project without a name shows as "<noname>", and this text is escaped like any other
        // name.
        it.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(project, "name", String.class, "<noname>")));
        it.appendNewLine();
      }
    }, false), new ILeftCombinator<ProjectDecorator, String>() {
      // The text built so far is passed as the tab argument, and the return value becomes the
      // input for the next decorator.
      public String combine(String s, ProjectDecorator it) {
        return it.decorate(project, s);
      }
    });
  }
  
  private List<ProjectDecorator> myDecorators;
  
  private List<ProjectDecorator> getDecorators() {
    return myDecorators;
  }
  
  public void setDecorators(List<ProjectDecorator> value) {
    myDecorators = value;
  }
}
