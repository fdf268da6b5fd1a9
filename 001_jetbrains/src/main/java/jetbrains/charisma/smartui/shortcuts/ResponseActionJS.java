/*
 * Serves the currently selected shortcut set as JavaScript that overrides entries in client-side
 * shortcut maps. doAction opens a transient session, returns an empty body when the current set is
 * the default one, and otherwise reads the stored JSON blob of the set's "data" file. writeJS then
 * parses that blob and emits one update function plus one update call per shortcut. The session is
 * committed or aborted only when doAction itself started it.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

public abstract class ResponseActionJS implements ResponseAction {

  public ResponseActionJS() {
  }

  public void doAction(final HttpServletResponse response) throws IOException {
    // Checked before beginning a session, so a call made inside an existing session never commits
    // or aborts that outer session in the finally block.
    boolean ownsTransaction = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession transientSession = DnqUtils.beginTransientSession();
    // Stays true unless the script is fully written; the early return for the default set also
    // leaves it true, so an owned session is aborted on that path.
    boolean exception = true;
    InputStream data = null;
    try {
      final Entity json = SuppliedShortcuts.getCurrentShortcutsJSON();
      boolean isDefault = EntityOperations.equals(json, SuppliedShortcuts.getDefaults());
      if (isDefault) {
        return;
      }
      data = PrimitiveAssociationSemantics.getBlob(AssociationSemantics.<Entity>getToOne(SuppliedShortcuts.getCurrentShortcutsJSON(), "data"), "content");
      // The blob is read while the session is still open.
      response.setContentType("text/javascript");
      response.setCharacterEncoding("UTF-8");
      writeJS(data, response.getWriter());
      exception = false;
    } finally {
      if (ownsTransaction && transientSession.isOpened()) {
        if (exception) {
          transientSession.abort();
        } else {
          transientSession.commit();
        }
      }
    }
  }

  protected abstract void process(PrintWriter out) throws IOException;

  /**
   * Parses the whole stream with Jackson and prints plain script text. Nothing is written to the
   * writer until parsing succeeds.
   */
  public static void writeJS(InputStream data, PrintWriter pw) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode root = mapper.readTree(data);

    // List of Shortcut maps that should be updated
    String[] maps = new String[]{
        "SmartUIShortCuts",
        "SprintShortcuts"
    };

    // Write update function
    pw.println("var update = function(name, variants) {");

    for (String map : maps) {
      // The assignment happens only when the global map exists and already has the name, so
      // unknown shortcut names are silently ignored.
      pw.println("if ((typeof " + map + " != \"undefined\") && (" + map + "[name] != undefined)) {");
      pw.println(map + "[name] = variants; }");
    }

    pw.println("}");

    // Write updates

    pw.println("var variants = undefined;");

    // path() yields a missing node when "shortcuts" is absent, so the loop runs zero times and
    // only the function and the variable declaration are emitted.
    for (JsonNode node : root.path("shortcuts")) {
      // Jackson output is a valid JavaScript literal, and an absent "variants" field is written as
      // null.
      pw.println("variants = " + mapper.writeValueAsString(node.get("variants")) + ";");
      // The name is written as an escaped JSON string literal
      pw.println("update(" + mapper.writeValueAsString(node.get("name").asText()) + ", variants);");
    }
  }
}
