/*
 * Sends every item of one entity type to a remote service in batches and records the outcome for
 * each item. export pages through getAllItems and hands each batch to the subclass's send.
 * saveReport then pairs the returned report items with the batch by position, logs errors and
 * warnings, and calls saveItem with the remote id for each item that was not rejected. Each batch
 * is committed before the next page is read.
 */
package jetbrains.youtrack.jetpass.export;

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
  private final static String ERROR_TYPE_NAME = "error";
  protected final String typeName;

  public EntityExportJob(String typeName, Entity log, AtomicBoolean stopped) {
    super(log, stopped);
    this.typeName = typeName;
  }

  public void export() {

    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info(typeName + " export started", log);
    // processed is both the running count and the skip offset of the next page. For example, 650
    // items give batches of 300, 300 and 50; the page read at offset 650 is then empty and ends
    // the loop.
    int processed = 0;
    List<Entity> pack;
    while (true) {
      pack = Sequence.fromIterable(
          QueryOperations.take(
              QueryOperations.skip((Iterable<Entity>)(Iterable)getAllItems(), processed), PACK_SIZE)
      ).toListSequence();
      int size = QueryOperations.getSize(pack);
      processed += size;
      if (size <= 0) break;
      ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Sending " + typeName + " bundle...", log);
      ImportReportJSON report = send((List<E>)(List)pack);
      saveReport(report, (List<E>)(List)pack);
      // Commits the ids saved for this batch before the next page is fetched.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info(PluralUtil.format("%d %s processed", processed, typeName), log);
      // The stop flag is read only after a whole batch has been sent and saved, so a stop never
      // cuts a batch short.
      if (stopped.get()) {
        ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn(typeName + " export interrupted", log);
        break;
      }
    }
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info(typeName + " export finished", log);
  }

  protected abstract Iterable<E> getAllItems();

  protected abstract ImportReportJSON send(List<E> pack);

  private void saveReport(final ImportReportJSON report, List<E> inputList) {
    int index = 0;
    E entity = null;
    // Report items are matched to input entities by position only, so the report has to list
    // results in the order the batch was sent.
    for (ItemJSON item : Sequence.fromIterable(report.getItems())) {
      entity = inputList.get(index++);
      MessageJSON msg = item.getMessage();
      if (msg != null) {
        MessageContext msgContext = createContext(entity);
        // Only a message type equal to "error" rejects the item: the entity is cleared, so no id
        // is saved. Any other type, including null, is logged as a warning and the item is still
        // saved.
        if (equalsNullSafe(msg.getType(), ERROR_TYPE_NAME)) {
          ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).error(String.format("Can't export %s %s. %s", typeName, msgContext.getPlaceholder(), msg.getValue()), msgContext, log);
          entity = null;
        } else {
          ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn(String.format("Export %s %s problem. %s", typeName, msgContext.getPlaceholder(), msg.getValue()), msgContext, log);
        }
      }
      if (!(EntityOperations.equals(entity, null)) && isNotEmpty(item.getId())) {
        saveItem(item.getId(), entity);
      }
    }
    // index now holds the number of report items. A report with fewer items than the batch leaves
    // the trailing entities without saved ids, and that shows up only as this warning.
    int checksum = QueryOperations.getSize((Iterable)inputList);
    if (checksum != index) {
      ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn("Input and output sizes don't match: " + checksum + " instead of " + index, log);
    }
  }

  protected abstract void saveItem(String id, E entity);

  protected abstract MessageContext createContext(E entity);

  private static boolean equalsNullSafe(Object thisObj, Object anotherObj) {
    return thisObj != null ? thisObj.equals(anotherObj) : thisObj == anotherObj;
  }
  public static boolean isNotEmpty(String value) {
    return null != value && value.length() > 0;
  }
}
