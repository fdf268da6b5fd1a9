/*
 * Serves the Ring export log as a plain-text download named ring-export.log. The factory registers
 * under the action name RingExportLog and creates one Action per request. The action returns a
 * ResponseAction that sets the download headers. Then, inside a database transaction, it reads the
 * export messages attached to the profile of the ringSettings bean, sorted by their ordinal
 * property, and prints one line per message to the response stream.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.InlineDateFormatter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import webr.framework.runtime.response.ResponseAction;

public class RingExportLog_DispatchAction extends ActionFactory {
  public RingExportLog_DispatchAction() {
    super("RingExportLog");
  }

  public ActionController createAction(String __id__, String __windowId__) {
    return new Action(__windowId__, this, __id__);
  }

  private static class Action extends ActionController {
    public Action(final String dispatchDispatchWidgetId, ActionFactory dispatchActionFactory, final String specifiedID) {
      super("dispatchAction", dispatchDispatchWidgetId, dispatchActionFactory);
      // No id parameter is set, so the specifiedID argument has no effect on this action.
      final IdParameter dispatchSpecifiedID = null;
      setIdParameter(dispatchSpecifiedID);
    }

    protected ResponseAction doEnterAction() {
      return new ResponseAction() {
        public void doAction(final HttpServletResponse response) throws IOException {
          // Headers are set before the transaction opens the output stream, because a servlet
          // response cannot change its headers once the body has been committed.
          response.setHeader("Content-Disposition", "attachment;filename=ring-export.log");
          response.setContentType("text/plain");

          // The query and the reads of each message's properties need an open transaction, so the
          // whole loop runs inside it.
          _Txn.run(new _FunctionTypes._void_P0_E1<IOException>() {
            public void invoke() throws IOException {
              PrintStream out = new PrintStream(response.getOutputStream());
              int i = 0;
              for (Entity message : Sequence.fromIterable((Iterable<Entity>) (QueryOperations.query(
                AssociationSemantics.getToMany(AssociationSemantics.getToOne((Entity) ServiceLocator.getBean("ringSettings"), "profile"), "messages"), "ExportMessage",
                  new SortByProperty(null, "ordinal", true))))) {
                // i counts the lines printed since the last flush. When it reaches 101, the stream
                // is flushed and the counter reset, just before the 102nd line is printed.
                if (i > 100) {
                  i = 0;
                  out.flush();
                }
                // Each line holds the time, the severity type right-aligned to seven characters,
                // and the message text. The stored timestamp is converted to the current user's
                // time zone, so a message at 14:03:09.042 with type INFO prints as "14:03:09.042
                // INFO " followed by the message.
                out.println(String.format(
                  "%s %7s %s",
                  DateTimeOperations.print(
                    DateTimeOperations.convert(
                      (Long) PrimitiveAssociationSemantics.get(message, "timestamp", null),
                      ((UserImpl) DnqUtils.getPersistentClassInstance(
                        CurrentUserResidence.getResident(),
                        "User")
                      ).getTimeZone(CurrentUserResidence.getResident())
                    ),
                    new InlineDateFormatter() {
                      @Override
                      public DateTimeFormatter createFormatter() {
                        // Builds an HH:mm:ss.SSS formatter, so only the time of day with
                        // milliseconds is printed and the date is left out.
                        DateTimeFormatterBuilder b = new DateTimeFormatterBuilder();
                        b.appendPattern("HH");
                        b.appendLiteral(":");
                        b.appendPattern("mm");
                        b.appendLiteral(":");
                        b.appendPattern("ss");
                        b.appendLiteral(".");
                        b.appendPattern("SSS");
                        return b.toFormatter();
                      }
                    }.createFormatter(),
                    null
                  ), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(message, "severity"), "type", String.class, null),
                  PrimitiveAssociationSemantics.get(message, "message", String.class, null)
                ));
                i++;
              }
            }
          });
        }
      };
    }
  }
}
