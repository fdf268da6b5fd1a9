/*
 * Resolves script modules into a load order and then into URLs. sortDependencies walks the
 * configured dependency map depth-first, and toUrlGetters or toUrls map each module name to its
 * script resource. setDependencies replaces the whole map, and a module absent from the map has no
 * requirements.
 */
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import webr.framework.url.UrlUtil;

/**
 * Bean "jsDependencyManager". A script module is named like a class, e.g.
 * "jetbrains.mps.webr.jquery.jquery", and lives at the class path resource of that name with
 * ".js" (jetbrains/mps/webr/jquery/jquery.js). The modules each one requires are configured.
 */
public class JsDependencyManager {
  private Map<String, List<String>> dependencies = new HashMap<String, List<String>>();

  public void setDependencies(Map<String, List<String>> dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * The modules with everything they require, required ones first. Modules in except, and all they
   * require, are left out as already loaded.
   */
  public Set<String> sortDependencies(Iterable<String> names, Iterable<String> except) {
    Set<String> loaded = new HashSet<String>();
    if (except != null) {
      for (String name : except) {
        visit(name, loaded, new LinkedHashSet<String>());
      }
    }
    Set<String> result = new LinkedHashSet<String>();
    for (String name : names) {
      visit(name, loaded, result);
    }
    return result;
  }

  /**
   * Depth-first, and each module is added after its requirements; marking the name in skipped
   * before recursing stops cycles. With a->[b] and b->[c], visiting a yields c, b, a; with except
   * b it yields a alone.
   */
  private void visit(String name, Set<String> skipped, Set<String> result) {
    if (skipped.contains(name) || result.contains(name)) {
      return;
    }
    skipped.add(name);
    List<String> required = dependencies.get(name);
    if (required != null) {
      for (String r : required) {
        visit(r, skipped, result);
      }
    }
    result.add(name);
  }

  public Iterable<UrlGetter> toUrlGetters(Iterable<String> names) {
    List<UrlGetter> result = new ArrayList<UrlGetter>();
    for (String name : names) {
      result.add(UrlUtil.getDeferredResourceUri(name.replace('.', '/') + ".js"));
    }
    return result;
  }

  /**
   * One URL per name, in the order of names, each read from its getter straight away.
   */
  public Iterable<String> toUrls(Iterable<String> names) {
    List<String> result = new ArrayList<String>();
    for (UrlGetter getter : toUrlGetters(names)) {
      result.add(getter.getUrl());
    }
    return result;
  }
}
