/*
 * Serves an admin-only CSV download of saved searches under the action factory name
 * "savedsearchesstatistics". createAction returns the export action for "export", matched ignoring
 * case, and null for any other name. The export queries each SavedQuery entity whose watchRules
 * link is not null and writes one row per entity: quoted name, quoted query text, quoted owner
 * login and the number of watch rules. The rows are written inside a transient session, which this
 * code ends only when it opened that session itself.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.PrintWriter;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

public class SavedSearchesStatistics_Controller extends ActionFactory {
  public SavedSearchesStatistics_Controller() {
    super("savedsearchesstatistics");
  }

  public ActionController createAction(String actionName, String windowId) {
    if ("export".equalsIgnoreCase(actionName)) {
      return new SavedSearchesStatistics_Controller.ExportAction(windowId, this);
    }
    return null;
  }

  public static class ExportAction extends SimpleActionController {
    public ExportAction(String windowId, ActionFactory actionFactory) {
      super("export", windowId, actionFactory);
    }

    protected ResponseAction processSimpleAction() {
      return new CsvResponseBuilder().fileName("savedSearches.csv").build(new _FunctionTypes._void_P1_E0<PrintWriter>() {
        public void invoke(final PrintWriter pw) {
          // This is recorded before beginTransientSession so the finally block knows whether the
          // session belongs to this export. A session opened by an outer caller is left for that
          // caller to end.
          boolean newTx = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession tx = DnqUtils.beginTransientSession();
          boolean ok = false;
          try {
            for (Entity savedQuery : Sequence.fromIterable((Iterable<Entity>) QueryOperations.query(null, "SavedQuery", new LinkNotNull("watchRules")))) {
              // Missing values fall back to defaults rather than failing: the name to
              // IssueFolderImpl.getNullName() and the owner's login to "<no user>". A saved query
              // with two watch rules ends its row in ",2" and CRLF.
              StatisticsExportUtil.appendQuoted(pw, (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName())).append(',');
              StatisticsExportUtil.appendQuoted(pw, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery)).append(',');
              StatisticsExportUtil.appendQuoted(pw, (String) PrimitiveAssociationSemantics.get(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery), "login", String.class, "<no user>")).append(',');
              pw.append(String.valueOf(AssociationSemantics.getToManySize(savedQuery, "watchRules"))).append("\r\n");
              // A write error found by checkError stops the loop with a localized exception.
              // Because ok stays false, the finally block then aborts the session instead of
              // committing it.
              if (pw.checkError()) {
                throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedSearchesStatistics_Controller.Can_t_flush", new Object[]{}));
              }
            }
            ok = true;
          } finally {
            // The session is ended only if it is still open. Success commits it, while any
            // exception aborts it and then keeps propagating.
            if (newTx && tx.isOpened()) {
              if (!(ok)) {
                tx.abort();
              } else {
                tx.commit();
              }
            }
          }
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
