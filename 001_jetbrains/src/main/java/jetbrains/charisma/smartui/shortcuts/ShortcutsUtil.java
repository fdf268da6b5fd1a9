/*
 * Applies stored shortcut sets to the shared "keyContainer" bean and exports the container's
 * state. applyCurrent picks the selected set's blob, or null for the default set. apply first
 * restores the defaults and then overlays the chosen set. The defaults are captured by
 * exportCurrent the first time applyDefault runs, so that first call must happen while the
 * container still holds its built-in keystrokes.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStroke;
import jetbrains.mps.webr.htmlComponent.runtime.KeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.jetbrains.annotations.Nullable;

public class ShortcutsUtil {

  /**
   * Snapshot filled once by applyDefault and never reset afterwards.
   */
  private static Shortcuts DEFAULT_SHORTCUTS = null;

  /**
   * Only the title read runs in a transaction; the keystrokes come straight from the container,
   * each cast to LocalizedKeyStroke.
   */
  public static Shortcuts exportCurrent() throws IOException {
    final Shortcuts shortcuts = new Shortcuts();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        shortcuts.setTitle(PrimitiveAssociationSemantics.<String>get(SuppliedShortcuts.getCurrentShortcutsJSON(), "title", String.class, null));
      }
    });
    shortcuts.setShortcuts(ListSequence.fromList(new ArrayList<Shortcuts.Shortcut>()));
    for (IKeyStroke lks : ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStrokes()) {
      shortcuts.getShortcuts().add(ShortcutsDecoderEncoder.getShortcut(ShortcutsUtil.<LocalizedKeyStroke>castToLocalizedKeyStroke(lks, LocalizedKeyStroke.class)));
    }
    return shortcuts;
  }

  public static Shortcuts readShortcuts(InputStream data) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(data, Shortcuts.class);
  }

  /**
   * For each shortcut, every same-named entry is removed and the updated keystroke is appended.
   * Overridden keystrokes therefore move to the end of the list before it is stored back into the
   * container.
   */
  private static void applyConcrete(Shortcuts shortcuts) {
    List<IKeyStroke> keys = ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStrokes();
    for (final Shortcuts.Shortcut shc : shortcuts.getShortcuts()) {
      final LocalizedKeyStroke ks = ShortcutsDecoderEncoder.getLocalizedKeyStroke(shc);
      ListSequence.<IKeyStroke>fromList(keys).removeWhere(new IWhereFilter<IKeyStroke>() {
        public boolean accept(IKeyStroke it) {
          return it.getName().equals(ks.getName());
        }
      }).addElement(ks);
    }
    ShortcutsUtil.<KeyContainer>castToKeyContainer((IKeyContainer) ServiceLocator.getBean("keyContainer"), KeyContainer.class).setKeyStrokes(keys);
  }

  /**
   * The first call only takes the snapshot and changes nothing; later calls restore it. For
   * example, a second apply(data) resets the effects of the first before overlaying new data.
   */
  public static void applyDefault() throws IOException {
    if (DEFAULT_SHORTCUTS == null) {
      DEFAULT_SHORTCUTS = exportCurrent();
    } else {
      applyConcrete(DEFAULT_SHORTCUTS);
    }
  }

  public static void apply(@Nullable InputStream data) throws IOException {
    applyDefault();
    if (data != null) {
      applyConcrete(readShortcuts(data));
    }
  }

  public static void applyCurrent() throws IOException {
    Entity json = SuppliedShortcuts.getCurrentShortcutsJSON();
    boolean isDefault = EntityOperations.equals(json, SuppliedShortcuts.getDefaults());
    if (!isDefault) {
      // The blob stream is parsed whole by readShortcuts before being applied.
      apply(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.<Entity>getToOne(json, "data"), "content"));
    } else {
      apply(null);
    }
  }

  private static <T> T castToLocalizedKeyStroke(Object o, Class<T> type) {
    return type.isInstance(o) ? type.cast(o) : null;
  }

  private static <T> T castToKeyContainer(Object o, Class<T> type) {
    return type.isInstance(o) ? type.cast(o) : null;
  }
}
