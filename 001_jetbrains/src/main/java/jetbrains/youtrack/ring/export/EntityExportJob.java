/*
 * Exports entities of one type in packs. export pages through getAllItems, hands each pack to
 * send, maps the returned report back onto the pack and flushes the session. Subclasses supply the
 * items, the transport, how an external id is saved and the context used in log messages. The
 * shared stop flag is read only after each pack, so a stop request still lets the current pack
 * finish.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.importing.dto.json.ImportReportJSON;
import jetbrains.jetpass.importing.dto.json.ItemJSON;
import jetbrains.jetpass.importing.dto.json.MessageJSON;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class EntityExportJob<E extends Entity> extends ExportJob {
  private static final String ERROR_TYPE_NAME = "error";
  protected final String typeName;

  public EntityExportJob(String typeName, Entity settings, AtomicBoolean stopped) {
    super(settings, stopped);
    this.typeName = typeName;
  }

  @Override
  public void export() {
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info(this.typeName + " export started", log());
    // processed is both the running total that is logged and the skip offset for the next page.
    // With 650 items, for example, the packs hold 300, 300 and 50, and the fourth query returns
    // nothing and ends the loop.
    int processed = 0;
    while (true) {
      List<Entity> pack = Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.skip(getAllItems(), processed), PACK_SIZE)).toListSequence();
      int size = QueryOperations.getSize(pack);
      processed += size;
      if (size <= 0) {
        break;
      }

      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info("Sending " + this.typeName + " bundle...", log());
      // The cast is unchecked, so getAllItems must return only E instances.
      List<E> castedPack = (List<E>) (List) pack;
      ImportReportJSON report = send(castedPack);
      saveReport(report, castedPack);
      DnqUtils.getCurrentTransientSession().flush();
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info(PluralUtil.format("%d %s processed", processed, this.typeName), log());

      if (this.stopped.get()) {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).warn(this.typeName + " export interrupted", log());
        break;
      }
    }
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info(this.typeName + " export finished", log());
  }

  protected abstract Iterable<E> getAllItems();

  protected abstract ImportReportJSON send(List<E> pack);

  /**
   * Report items are matched to the pack by position, so the report must keep the pack's order and
   * hold no more items than the pack.
   */
  private void saveReport(ImportReportJSON report, List<E> items) {
    int index = 0;
    for (ItemJSON item : Sequence.fromIterable(((Iterable<ItemJSON>) report.getItems()))) {
      E entity = items.get(index++);
      MessageJSON message = item.getMessage();
      if (message != null) {
        MessageContext context = createContext(entity);
        if (equalsNullSafe(message.getType(), ERROR_TYPE_NAME)) {
          ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).error(String.format("Can't export %s %s. %s", typeName, context.getPlaceholder(), message.getValue()), context, log());
          // Nulling the entity on an error skips saveItem, while a warning still lets the id be
          // saved.
          entity = null;
        } else {
          ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).warn(String.format("Export %s %s problem. %s", this.typeName, context.getPlaceholder(), message.getValue()), context, log());
        }
      }
      if (!(EntityOperations.equals(entity, null)) && isNotEmpty(item.getId())) {
        saveItem(item.getId(), entity);
      }
    }
    int checksum = QueryOperations.getSize(items);
    // index counts report items, so a mismatch means the report listed fewer items than were sent.
    if (checksum != index) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).warn("Input and output sizes don't match: " + checksum + " instead of " + index, log());
    }
  }

  protected abstract void saveItem(String externalId, E entity);

  protected abstract MessageContext createContext(E entity);

  private static boolean equalsNullSafe(Object a, Object b) {
    // Two nulls count as equal, and a null type never equals the error name.
    return (a != null ? a.equals(b) : a == b);
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
