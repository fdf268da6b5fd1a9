/*
 * Serves an admin-only CSV download of prefix tree statistics under the action factory name
 * "prefixtreestatistics". The export reads the PrefixTrees bean's data through its read callback
 * and walks each traversable tree. It writes one row for every path holding at least one value:
 * tree name, quoted path and value count.
 */
package jetbrains.charisma.maintenance;

import java.io.PrintWriter;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.TraversablePrefixIterable;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

public class PrefixTreeStatistics_Controller extends ActionFactory {
  public PrefixTreeStatistics_Controller() {
    super("prefixtreestatistics");
  }

  public ActionController createAction(String actionName, String windowId) {
    // The action name is matched ignoring case, so "Export" also reaches the export action; any
    // other name gets null.
    if ("export".equalsIgnoreCase(actionName)) {
      return new PrefixTreeStatistics_Controller.ExportAction(windowId, this);
    }
    return null;
  }

  public static class ExportAction extends SimpleActionController {
    public ExportAction(String windowId, ActionFactory actionFactory) {
      super("export", windowId, actionFactory);
    }

    protected ResponseAction processSimpleAction() {
      return new CsvResponseBuilder().fileName("prefixTree.csv").build(new _FunctionTypes._void_P1_E0<PrintWriter>() {
        public void invoke(final PrintWriter pw) {
          ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).read(new _FunctionTypes._return_P1_E0<Integer, PrefixTrees.Data>() {
            public Integer invoke(PrefixTrees.Data data) {
              Map<String, PrefixIterable> prefixGarden = data.getPrefixGarden();
              // Trees whose iterable is not a TraversablePrefixIterable cannot be walked and are
              // left out of the file without any marker.
              for (final String treeName : SetSequence.fromSet(MapSequence.fromMap(prefixGarden).keySet())) {
                PrefixIterable prefixIterable = MapSequence.fromMap(prefixGarden).get(treeName);
                if (prefixIterable instanceof TraversablePrefixIterable) {
                  TraversablePrefixIterable traversablePrefixIterable = (TraversablePrefixIterable) prefixIterable;
                  traversablePrefixIterable.traverse(new _FunctionTypes._void_P2_E0<CharSequence, Iterable<Object>>() {
                    public void invoke(CharSequence path, Iterable<Object> values) {
                      int s = Sequence.fromIterable(values).count();
                      // Paths with no values add no row. In tree "t", a path "ab" with three
                      // values becomes t, the quoted ab, then 3, followed by CRLF. The tree name
                      // is written as is; only the path goes through appendQuoted.
                      if (s > 0) {
                        pw.append(treeName).append(',');
                        StatisticsExportUtil.appendQuoted(pw, path.toString()).append(',');
                        pw.append(String.valueOf(s)).append("\r\n");
                        // PrintWriter never throws on write errors, and checkError flushes and
                        // reports them. A broken output stream therefore ends the traversal with a
                        // localized exception instead of quietly leaving a truncated file.
                        if (pw.checkError()) {
                          throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrefixTreeStatistics_Controller.Can_t_flush", new Object[]{}));
                        }
                      }
                    }
                  });
                }
              }
              // The callback's type requires an Integer result; the export itself relies only on
              // the rows written above.
              return 1;
            }
          });
        }
      });
    }

    /**
     * Only a current user holding the ADMIN_APP permission may run the export.
     */
    public boolean hasAccess() {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
    }
  }
}
