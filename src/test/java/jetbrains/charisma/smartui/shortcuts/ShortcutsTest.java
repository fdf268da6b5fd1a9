/*
 * Checks the server-wide custom shortcut set against a server started once for the class. A JSON
 * set is written to a temp file and registered as a stored set. It is then chosen by writing its
 * id into the application metadata's serverShortcuts property and applied, and the key container's
 * strokes are read back. The same set is exported, serialized, read and applied again, rendered as
 * the patching script and served over HTTP. Choosing an id with no stored set brings the defaults
 * back, and the last test installs uploaded sets directly and reads which id is current.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Collections;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.standalone.ProgramServer;
import org.apache.commons.fileupload.disk.DiskFileItem;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStroke;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A custom shortcut set stored as the server's choice is applied the way the program does it
 * at start when the custom shortcuts flag is on (applyCurrent), is exported back, falls back to the
 * keys' defaults when the choice is cleared, and a bad shortcuts text is refused.
 */
public class ShortcutsTest {
  /**
   * A set titled Mine with one shortcut, EditIssue, in two variants: one for the MacIntosh OS with
   * ctrl and shift held, and one with an empty OS list, a browser named nosuch and no key stroke.
   * The assertions below expect only the first to take effect: Windows gets no presentation and
   * the export keeps a single variant.
   */
  private static final String SET = "{\"title\":\"Mine\",\"shortcuts\":[{\"name\":\"EditIssue\",\"variants\":["
      + "{\"os\":[\"MacIntosh\"],\"browser\":[],\"keyStroke\":{\"ctrl\":true,\"shift\":true,\"keyCode\":75}},"
      + "{\"os\":[],\"browser\":[\"nosuch\"]}]}]}";

  /**
   * Runs once before any test; the helpers below fetch the keyContainer and applicationMetaData
   * beans from the ServiceLocator, so the server with its beans must be up first.
   */
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  /**
   * Reads the stroke for a named key from the keyContainer bean, whose presentations applyCurrent
   * and apply change; the tests call it anew after each change.
   */
  private static IKeyStroke key(String name) {
    return ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke(name);
  }

  /**
   * Makes id the server's chosen set and applies it inside one transaction, so applyCurrent runs
   * after the property write and within the same transaction. An id with no stored set, such as
   * gone.json, leaves the keys at their defaults.
   */
  private static void choose(final String id) throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
      public void invoke() throws Exception {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", id, String.class);
        ShortcutsUtil.applyCurrent();
      }
    });
  }

  /**
   * Writes text as UTF-8 to a new temp file and registers it in a transaction through
   * ShortcutsJSONImpl.constructor under the id name with the title "Mine " plus name, which is why
   * the export's title reads "Mine mine.json". It returns the id, so calls nest as
   * choose(store(...)).
   */
  private static String store(final String name, String text) throws Exception {
    final File file = File.createTempFile("shortcuts", ".json");
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    // Closed before the transaction so the whole text is on disk when the set is registered.
    out.close();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ShortcutsJSONImpl.constructor(file, name, "Mine " + name);
      }
    });
    return name;
  }

  @Test
  public void customSetIsAppliedExportedAndReset() throws Exception {
    // Taken before any set is chosen, to compare with after the unknown id at the end restores the
    // defaults.
    String defaultPresentation = key("EditIssue").getPresentation(UserOS.MACINTOSH, UserBrowser.FIREFOX);
    // The export lists every key the container knows, not only those the set names, so the
    // exported and re-imported sizes are checked against this count.
    int keys = ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStrokes().size();
    choose(store("mine.json", SET));
    // The Mac presentation of the set's ctrl and shift variant; it replaces the default kept
    // above.
    Assert.assertEquals("\u2303 \u21e7 K", key("EditIssue").getPresentation(UserOS.MACINTOSH, UserBrowser.FIREFOX));
    // No variant covers Windows: the only other one in SET names an unknown browser and has no key
    // stroke, and it is also absent from the export.
    Assert.assertNull(key("EditIssue").getPresentation(UserOS.WINDOWS, UserBrowser.FIREFOX));

    // Turns the applied keys back into a Shortcuts object under the chosen set's stored title.
    Shortcuts exported = ShortcutsUtil.exportCurrent();
    Assert.assertEquals("Mine mine.json", exported.getTitle());
    Assert.assertEquals(keys, exported.getShortcuts().size());
    // Only EditIssue is looked at in detail; its OS comes back lower-cased as macintosh, and alt
    // stays off because SET never sets it.
    for (Shortcuts.Shortcut shortcut : exported.getShortcuts()) {
      if (shortcut.getName().equals("EditIssue")) {
        Assert.assertEquals(1, shortcut.getVariants().size());
        Shortcuts.Variant variant = shortcut.getVariants().get(0);
        Assert.assertEquals(Collections.singletonList("macintosh"), variant.getOs());
        Assert.assertEquals("K", variant.getKeyStroke().getName());
        Assert.assertTrue(variant.getKeyStroke().getCtrl() && variant.getKeyStroke().getShift() && !variant.getKeyStroke().getAlt());
      }
    }

    // the exported file imports back; the page script patches the stored set's keys
    StringWriter file = new StringWriter();
    // Written as the export action writes the file, then read back and applied like an uploaded
    // file; two streams are built because each call reads its input to the end.
    ResponseActionJSON.writeJSON(file, exported);
    Shortcuts imported = ShortcutsUtil.readShortcuts(new ByteArrayInputStream(file.toString().getBytes("UTF-8")));
    Assert.assertEquals("Mine mine.json", imported.getTitle());
    Assert.assertEquals(keys, imported.getShortcuts().size());
    ShortcutsUtil.apply(new ByteArrayInputStream(file.toString().getBytes("UTF-8")));
    Assert.assertEquals("\u2303 \u21e7 K", key("EditIssue").getPresentation(UserOS.MACINTOSH, UserBrowser.FIREFOX));
    StringWriter script = new StringWriter();
    // writeJS takes the raw set, not the export, and emits one update call per named shortcut with
    // its variants.
    ResponseActionJS.writeJS(new ByteArrayInputStream(SET.getBytes("UTF-8")), new PrintWriter(script));
    Assert.assertTrue(script.toString().contains("update(\"EditIssue\", variants);"));

    // a stale choice falls back to the defaults
    choose("gone.json");
    Assert.assertEquals(defaultPresentation, key("EditIssue").getPresentation(UserOS.MACINTOSH, UserBrowser.FIREFOX));
  }

  @Test
  public void badShortcutsTextIsRefused() throws Exception {
    // Truncated JSON must raise IOException; Assert.fail throws an AssertionError, which this
    // catch does not take, so a missing exception still fails the test.
    try {
      ShortcutsUtil.readShortcuts(new ByteArrayInputStream("{\"title\": [".getBytes("UTF-8")));
      Assert.fail();
    } catch (IOException expected) {
    }
    try {
      // A stored file whose text is not JSON makes storing or choosing it throw IOException.
      choose(store("bad.json", "not json"));
      Assert.fail();
    } catch (IOException expected) {
    }
  }

  /**
   * Over HTTP: the set chosen as the server's is served as the script that patches the pages'
   * shortcut maps and exported as a file, by the actions the shortcuts page and agile dialog call.
   */
  @Test
  public void chosenSetIsServedAndExportedOverHttp() throws Exception {
    // A distinct id, so that the attachment name and title below can only come from this set.
    choose(store("served.json", SET));
    // The apply action answers, for the root user, the script that patches the pages' shortcut
    // maps with the chosen set.
    HttpURLConnection apply = ProgramServer.get("/customShortcuts/apply/xml", ProgramServer.ROOT);
    Assert.assertEquals(200, apply.getResponseCode());
    Assert.assertTrue(IOUtils.toString(apply.getInputStream(), "UTF-8").contains("update(\"EditIssue\", variants);"));
    HttpURLConnection export = ProgramServer.get("/customShortcuts/export/xml", ProgramServer.ROOT);
    // The export names the attachment after the chosen set's id.
    Assert.assertEquals("attachment;filename=\"served.json\"", export.getHeaderField("Content-Disposition"));
    // The body holds the stored title, written with a space on each side of the colon.
    Assert.assertTrue(IOUtils.toString(export.getInputStream(), "UTF-8").contains("\"title\" : \"Mine served.json\""));
    // An unknown id, so the keys go back to their defaults when this test is done.
    choose("gone.json");
  }

  /**
   * Builds the file item a multipart upload would give: field uploadedFile, JSON content type,
   * name as the file name, size threshold 1024 and no repository. The text is written through the
   * item's output stream, which is closed so the item holds all of it.
   */
  private static DiskFileItem upload(String name, String text) throws IOException {
    DiskFileItem item = new DiskFileItem("uploadedFile", "application/json", false, name, 1024, null);
    OutputStream out = item.getOutputStream();
    out.write(text.getBytes("UTF-8"));
    out.close();
    return item;
  }

  /**
   * Gives the current set id, then " :", then every available id, each after a space. With
   * keys.json chosen the string starts with "keys.json ", which is what the asserts test; contains
   * checks whether an id is current or available.
   */
  private static String current() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        String ids = SuppliedShortcuts.getCurrentShortcutsId() + " :";
        for (String id : SuppliedShortcuts.getAvailableShortcutsList()) {
          ids += " " + id;
        }
        return ids;
      }
    });
  }

  /**
   * The import dialog's install: a set imported under the title of the chosen one replaces it and
   * stays chosen; a file imported again under its name is updated in place; deleting the chosen set
   * goes back to the defaults, which cannot be deleted.
   */
  @Test
  public void importedSetsReplaceAndDelete() throws Exception {
    // Two uploads with the same content but different file names, which become the stored sets'
    // ids.
    final DiskFileItem keys = upload("keys.json", SET);
    final DiskFileItem other = upload("other.json", SET);
    _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
      public void invoke() throws Exception {
        // Installs under title Keys and chooses it by writing the installed entity's id straight
        // into serverShortcuts; unlike choose, this does not apply the keys.
        Entity installed = SuppliedShortcuts.manuallyInstall(keys, "Keys");
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "serverShortcuts", PrimitiveAssociationSemantics.get(installed, "id", String.class, null), String.class);
      }
    });
    Assert.assertTrue(current().startsWith("keys.json "));
    _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
      public void invoke() throws Exception {
        // A second file under the same title Keys replaces the chosen set: the current id moves to
        // other.json and keys.json is no longer available at all.
        SuppliedShortcuts.manuallyInstall(other, "Keys");
      }
    });
    Assert.assertTrue(current().startsWith("other.json "));
    Assert.assertFalse(current().contains("keys.json"));
    _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
      public void invoke() throws Exception {
        // The same file name again with a new title updates that stored set in place; the delete
        // calls that follow run in this same transaction.
        SuppliedShortcuts.manuallyInstall(upload("other.json", SET), "Keys 2");
        Assert.assertEquals("Keys 2", ShortcutsJSONImpl.getTitleById("other.json"));
        // Deleting the chosen set, then trying to delete DEFAULT_ID, which must leave the defaults
        // entity with the same id.
        SuppliedShortcuts.delete("other.json");
        Object defaults = SuppliedShortcuts.getDefaults().getId();
        SuppliedShortcuts.delete(ShortcutsJSONImpl.DEFAULT_ID);
        Assert.assertEquals(defaults, SuppliedShortcuts.getDefaults().getId());
      }
    });
    // With the chosen set deleted, the current id falls back to DEFAULT_ID and the deleted id is
    // gone from the list.
    Assert.assertTrue(current().startsWith(ShortcutsJSONImpl.DEFAULT_ID + " "));
    Assert.assertFalse(current().contains("other.json"));
  }
}
