/*
 * Sends the current shortcut configuration as a downloadable, indented JSON file. The filename is
 * "default.json" unless the selected set is not the default one; in that case a transaction reads
 * the name of the set's stored "data" file. The body comes from ShortcutsUtil.exportCurrent, so it
 * reflects the live key container rather than the stored blob.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import webr.framework.runtime.response.ResponseAction;

public abstract class ResponseActionJSON implements ResponseAction {
  public ResponseActionJSON() {
  }

  public void doAction(final HttpServletResponse response) throws IOException {
    response.setContentType("text/json");
    // A mutable holder is needed because the anonymous transaction body can only assign through a
    // final reference.
    final Wrappers._T<String> filename = new Wrappers._T<String>("default.json");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity json = SuppliedShortcuts.getCurrentShortcutsJSON();
        boolean isDefault = EntityOperations.equals(json, SuppliedShortcuts.getDefaults());
        if (!isDefault) {
          filename.value = PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(json, "data"), "name", String.class, null);
        }
      }
    });
    response.setCharacterEncoding("UTF-8");
    // The stored file name is placed inside the quotes without escaping.
    response.setHeader("Content-Disposition", "attachment;filename=\"" + filename.value + "\"");
    writeJSON(response.getWriter(), ShortcutsUtil.exportCurrent());
  }

  protected abstract void process(PrintWriter out) throws IOException;

  /**
   * Unlike ResponseActionJS.writeJS, this serializes the Shortcuts object model directly instead
   * of copying raw JSON nodes.
   */
  public static void writeJSON(Writer data, Shortcuts shortcuts) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    // NON_EMPTY drops null values and empty strings or lists, so a variant with no OS restriction
    // has no "os" field in the output.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    mapper.enable(SerializationFeature.INDENT_OUTPUT);
    mapper.writeValue(data, shortcuts);
  }
}
