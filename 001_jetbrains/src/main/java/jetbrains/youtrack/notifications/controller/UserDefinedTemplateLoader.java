/*
 * Serves notification templates stored as CustomNotificationTemplate database entities, matched on
 * their freemarkerId property. Each public lookup runs inside its own transaction through
 * _Txn.eval. The entity returned by findTemplateSource is the object FreeMarker later passes back
 * when it asks for the modification time and reader. Template text comes from the entity's content
 * blob.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserDefinedTemplateLoader implements TemplateLoader, ContentLoader {

  public Entity findCustomNotificationTemplate(final String id) {
    // Takes only the first match, and null comes back when nothing matches. It opens no
    // transaction itself, so callers must already be inside one.
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomNotificationTemplate", new PropertyEqual("freemarkerId", id)));
  }


  public Object findTemplateSource(final String id) throws IOException {
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity custom = findCustomNotificationTemplate(id);
        // Removed entities count as absent, so they are never returned as a source.
        if (EntityOperations.equals(custom, null) || EntityOperations.isRemoved(custom)) {
          return null;
        }
        return custom;
      }
    });
  }

  public long getLastModified(final Object object) {
    return _Txn.<Long>eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        // Reads the entity's stored lastModified property. The object must be an entity obtained
        // from findTemplateSource.
        return PrimitiveAssociationSemantics.get(DnqUtils.cast(object, "CustomNotificationTemplate"), "lastModified", Long.class, null);
      }
    });
  }

  public Reader getReader(final Object object, String charset) throws IOException {
    return _Txn.<StringReader>eval(new _FunctionTypes._return_P0_E0<StringReader>() {
      public StringReader invoke() {
        // The charset argument is not used, because the blob is read directly as a string.
        return new StringReader(PrimitiveAssociationSemantics.getBlobAsString(DnqUtils.cast(object, "CustomNotificationTemplate"), "content"));
      }
    });
  }

  public void closeTemplateSource(Object object) throws IOException {

  }

  public String loadContent(final String id, String encoding) {
    return _Txn.<String>eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // Repeats the lookup and removal check from findTemplateSource. The encoding argument is
        // not used here.
        Entity custom = findCustomNotificationTemplate(id);
        if (EntityOperations.equals(custom, null) || EntityOperations.isRemoved(custom)) {
          return null;
        }
        return PrimitiveAssociationSemantics.getBlobAsString(custom, "content");
      }
    });
  }


}
