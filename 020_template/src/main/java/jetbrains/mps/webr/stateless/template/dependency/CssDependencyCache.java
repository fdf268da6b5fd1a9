/*
 * Supplies the CSS steps for DependencyCache. It reads each template's CSS dependency names and
 * drops any already loaded, keeping the collected order. It then maps each remaining name to a
 * deferred resource URL getter through UrlUtil.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;

import webr.framework.url.UrlUtil;

public class CssDependencyCache extends DependencyCache {
  public CssDependencyCache() {
  }

  protected Iterable<String> getImmediateDependecies(TemplateDependency templateDependency) {
    return templateDependency.getCssDependecies();
  }

  /**
   * No reordering happens here. With a null exclude the input comes back unchanged, so names
   * already loaded are not filtered out.
   */
  protected Iterable<String> sortDependencies(Iterable<String> dependencyNames, final Iterable<String> exclude) {
    if (exclude == null) return dependencyNames;

    // Sized to the input count, which is the most names that can be kept.
    final List<String> deps = ListSequence.fromList(new ArrayList<String>(Sequence.fromIterable(dependencyNames).count()));
    Sequence.fromIterable(dependencyNames).visitAll(new IVisitor<String>() {
      public void visit(String it) {
        if (!(Sequence.fromIterable(exclude).contains(it))) {
          ListSequence.fromList(deps).addElement(it);
        }
      }
    });
    return deps;
  }

  protected Iterable<UrlGetter> selectUrlGetters(Iterable<String> dependencyNames) {
    return Sequence.fromIterable(dependencyNames).select(new ISelector<String, UrlGetter>() {
      public UrlGetter select(String it) {
        return UrlUtil.getDeferredResourceUri(it);
      }
    });
  }
}
