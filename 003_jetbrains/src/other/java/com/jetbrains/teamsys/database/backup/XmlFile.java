/*
 * Backs up an entity store to an XML file and restores it from one. save walks the store inside a
 * session while holding it read-only, writing sequences, entity types, their entities and each
 * entity's raw properties, blob contents and link targets. load reads the same element layout back
 * with a streaming parser and writes rows straight into the store's tables. Byte data travels as
 * text through escapeBytes and unescapeString, which must stay exact inverses. load relies on
 * element order: each type precedes its entities, each entity precedes its properties, blobs and
 * links, and each link precedes its targets.
 */
package com.jetbrains.teamsys.database.backup;

import jetbrains.exodus.core.util.StringBuilderSpinAllocator;
import jetbrains.exodus.database.BerkeleyDbEntity;
import jetbrains.exodus.database.BerkeleyDbEntityId;
import jetbrains.exodus.database.BerkeleyDbEntityStore;
import jetbrains.exodus.database.BerkeleyDbSequence;
import jetbrains.exodus.database.BerkeleyDbSession;
import jetbrains.exodus.database.BlobVault;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.database.impl.Bindings;
import jetbrains.exodus.database.impl.LinkValue;
import jetbrains.exodus.database.impl.PropertyKey;
import jetbrains.exodus.database.impl.PropertyValue;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class XmlFile {

    /**
     * Element and attribute names shared by save and load; changing one makes load ignore elements
     * that save wrote under the old name.
     */
    @NonNls
    private static final String ROOT_ELEMENT = "store";
    @NonNls
    private static final String SEQUENCE_ELEMENT = "sequence";
    @NonNls
    private static final String TYPE_ELEMENT = "type";
    @NonNls
    private static final String NAME_ATTR = "name";
    @NonNls
    private static final String ID_ATTR = "id";
    @NonNls
    private static final String HANDLE_ATTR = "handle";
    @NonNls
    private static final String ENTITY_ELEMENT = "entity";
    @NonNls
    private static final String PROPERTY_ELEMENT = "property";
    @NonNls
    private static final String BLOB_ELEMENT = "blob";
    @NonNls
    private static final String LINK_ELEMENT = "link";
    @NonNls
    private static final String TARGET_ELEMENT = "target";

    /**
     * Save all entities states to *.xml file
     *
     * @param store the entity store instance to save
     * @param file  the *.xml file
     * @throws Exception
     */
    public static void save(@NotNull final BerkeleyDbEntityStore store, @NotNull final File file) throws Exception {
        // The caller's read-only flag is remembered so the outer finally clears only a flag this
        // method set, leaving an already read-only store read-only.
        boolean readonly = store.isReadonly();
        if (!readonly) {
            store.setReadonly(true);
        }
        try {
            StoreSession session = store.beginSession();
            try {
                XMLStreamWriter output = null;
                FileWriter fileOutput = new FileWriter(file);
                try {
                    output = XMLOutputFactory.newInstance().createXMLStreamWriter(fileOutput);
                    output.writeStartElement(ROOT_ELEMENT);
                    for (BerkeleyDbSequence sequence : store.getAllSequences()) {
                        output.writeStartElement(SEQUENCE_ELEMENT);
                        output.writeAttribute(NAME_ATTR, sequence.getName());
                        // Each sequence is written with its current value so that load can set it
                        // back.
                        output.writeAttribute(ID_ATTR, Long.valueOf(sequence.get()).toString());
                        output.writeEndElement();
                    }
                    for (String entityType : store.getEntityTypes()) {
                        output.writeStartElement(TYPE_ELEMENT);
                        output.writeAttribute(NAME_ATTR, entityType);
                        // The type id is looked up without creating one; load writes this exact id
                        // back into the types table, so entity, property and link rows keep
                        // matching their type.
                        output.writeAttribute(ID_ATTR, Integer.valueOf(store.getEntityTypeId(entityType, false)).toString());
                        for (Entity entity : session.getAll(entityType)) {
                            output.writeStartElement(ENTITY_ELEMENT);
                            output.writeAttribute(ID_ATTR, Long.valueOf(entity.getId().getLocalId()).toString());
                            for (String propertyName : entity.getPropertyNames()) {
                                // Properties are exported as their stored bytes rather than as
                                // value objects, and a property with no raw entry is left out.
                                DatabaseEntry value = store.getRawProperty(entity, propertyName);
                                if (value != null) {
                                    output.writeStartElement(PROPERTY_ELEMENT);
                                    output.writeAttribute(NAME_ATTR, propertyName);
                                    output.writeCharacters(escapeBytes(value.getData()));
                                    output.writeEndElement();
                                }
                            }
                            for (String blobName : entity.getBlobNames()) {
                                long blobHandle = store.getBlobHandle(entity, blobName);
                                // A negative handle, a null stream or a read returning fewer bytes
                                // than available() reported each leave the blob out of the backup
                                // without error.
                                if (blobHandle < 0) continue;
                                InputStream rawStream = store.getInputStreamByBlobHandle(blobHandle);
                                if (rawStream != null) {
                                    ByteArrayInputStream input = BlobVault.cloneStream(rawStream, true);
                                    int len = input.available();
                                    byte[] bytes = new byte[len];
                                    if (input.read(bytes) == len) {
                                        output.writeStartElement(BLOB_ELEMENT);
                                        output.writeAttribute(NAME_ATTR, blobName);
                                        // The handle is written as well, because load registers
                                        // the content under this same handle instead of allocating
                                        // a new one.
                                        output.writeAttribute(HANDLE_ATTR, Long.toString(blobHandle));
                                        output.writeCharacters(escapeBytes(bytes));
                                        output.writeEndElement();
                                    }
                                }
                            }
                            for (String linkName : entity.getLinkNames()) {
                                output.writeStartElement(LINK_ELEMENT);
                                output.writeAttribute(NAME_ATTR, linkName);
                                for (Entity link : entity.getLinks(linkName)) {
                                    output.writeStartElement(TARGET_ELEMENT);
                                    // Targets are written as the full id string, which load turns
                                    // back into an id through session.toEntityId.
                                    output.writeAttribute(ID_ATTR, link.getId().toString());
                                    output.writeEndElement();
                                }
                                output.writeEndElement();
                            }
                            output.writeEndElement();
                        }
                        output.writeEndElement();
                    }
                    output.writeEndElement();
                }
                finally {
                    // The stream writer is closed before the file writer it wraps; output stays
                    // null if creating the writer failed, and then only the file is closed.
                    if (output != null) {
                        output.close();
                    }
                    fileOutput.close();
                }
            }
            finally {
                session.close();
            }
        }
        finally {
            if (!readonly) {
                store.setReadonly(false);
            }
        }
    }

    /**
     * Restores a file written by save into store. Nothing is read when the file is empty or its
     * first element is not the root element, and no transaction is opened in that case.
     */
    public static void load(@NotNull final BerkeleyDbEntityStore store, @NotNull final File file) throws Exception {
        StoreSession session = store.beginSession();
        try {
            FileReader fileInput = new FileReader(file);
            XMLStreamReader input = null;
            try {
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // no DTDs or external entities in backup files
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                // element text is read as a single CHARACTERS event
                inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
                input = inputFactory.createXMLStreamReader(fileInput);
                if (input.hasNext()) {
                    input.nextTag();
                    if (ROOT_ELEMENT.equals(input.getLocalName())) {
                        // These four variables carry context from enclosing elements to nested
                        // ones: the current type's table and id, the current entity and the
                        // current link id; a nested element met before its parent finds them still
                        // null or -1.
                        Database entitiesTable = null;
                        int entityTypeId = -1;
                        Entity entity = null;
                        int linkId = -1;
                        // All rows go through one exclusive transaction that is committed and
                        // replaced periodically as reading proceeds.
                        StoreTransaction txn = session.beginExclusiveTransaction();
                        try {
                            int i = 0;
                            while (input.hasNext()) {
                                if (input.next() == XMLStreamConstants.START_ELEMENT) {
                                    // i counts every parser event, not only start elements, so a
                                    // new transaction begins only when a start element is read at
                                    // event count 199, 399 and so on; whitespace text between tags
                                    // also advances i.
                                    if ((i % 200) == 199) {
                                        txn.commit();
                                        txn = session.beginExclusiveTransaction();
                                    }
                                    String localName = input.getLocalName();
                                    if (SEQUENCE_ELEMENT.equals(localName)) {
                                        String sequenceName = input.getAttributeValue(null, NAME_ATTR);
                                        store.getSequence(sequenceName).set(Long.parseLong(input.getAttributeValue(null, ID_ATTR)));
                                    } else if (TYPE_ELEMENT.equals(localName)) {
                                        String entityType = input.getAttributeValue(null, NAME_ATTR);
                                        entityTypeId = Integer.parseInt(input.getAttributeValue(null, ID_ATTR));
                                        // The type name is mapped to the saved id directly in the
                                        // types table, so the restored store reuses the saved ids
                                        // rather than assigning new ones.
                                        store.getEntityTypesTable().put(Bindings.stringToEntry(entityType), Bindings.compressedIntToEntry(entityTypeId));
                                        entitiesTable = store.getEntitiesTable(entityTypeId);
                                    } else if (ENTITY_ELEMENT.equals(localName)) {
                                        long entityLocalId = Long.parseLong(input.getAttributeValue(null, ID_ATTR));
                                        DatabaseEntry idEntry = Bindings.compressedLongToEntry(entityLocalId);
                                        // The entity row gets the compressed local id as key and
                                        // ZERO_VERSION_ENTRY as value; only an entity handle
                                        // object is created here, with properties written later.
                                        entitiesTable.put(store.getAndCheckCurrentTransaction(), idEntry, BerkeleyDbSession.ZERO_VERSION_ENTRY);
                                        entity = new BerkeleyDbEntity(store, new BerkeleyDbEntityId(entityTypeId, entityLocalId));
                                    } else if (PROPERTY_ELEMENT.equals(localName)) {
                                        String name = input.getAttributeValue(null, NAME_ATTR);
                                        int nextEvent;
                                        // Skips ahead to the element's text or its end; an empty
                                        // element reaches END_ELEMENT first and writes nothing,
                                        // and coalescing delivers the whole text in this one
                                        // CHARACTERS event.
                                        do {
                                            nextEvent = input.next();
                                        } while (nextEvent != XMLStreamConstants.END_ELEMENT && nextEvent != XMLStreamConstants.CHARACTERS);
                                        if (nextEvent == XMLStreamConstants.CHARACTERS) {
                                            String text = input.getText();
                                            // Passing true lets the property id be created when
                                            // the name is new to this store.
                                            int propertyId = store.getPropertyId(name, true);
                                            PropertyKey propertyKey = new PropertyKey(entity.getId().getLocalId(), propertyId);
                                            DatabaseEntry keyEntry = Bindings.propertyKeyToEntry(propertyKey);
                                            DatabaseEntry valueEntry = new DatabaseEntry(unescapeString(text));
                                            // The bytes are decoded into a PropertyValue and
                                            // re-encoded before storing, and propertyId is passed
                                            // along with the row.
                                            PropertyValue value = Bindings.entryToPropertyValue(valueEntry);
                                            store.getPropertiesTable(entityTypeId).put(keyEntry, Bindings.propertyValueToEntry(value), propertyId);
                                        }
                                    } else if (BLOB_ELEMENT.equals(localName)) {
                                        String name = input.getAttributeValue(null, NAME_ATTR);
                                        long blobHandle = Long.parseLong(input.getAttributeValue(null, HANDLE_ATTR));
                                        int nextEvent;
                                        // Same skip as for properties, so a blob element without
                                        // text stores neither a handle nor any content.
                                        do {
                                            nextEvent = input.next();
                                        } while (nextEvent != XMLStreamConstants.END_ELEMENT && nextEvent != XMLStreamConstants.CHARACTERS);
                                        if (nextEvent == XMLStreamConstants.CHARACTERS) {
                                            String text = input.getText();
                                            int propertyId = store.getPropertyId(name, true);
                                            PropertyKey propertyKey = new PropertyKey(entity.getId().getLocalId(), propertyId);
                                            DatabaseEntry keyEntry = Bindings.propertyKeyToEntry(propertyKey);
                                            DatabaseEntry valueEntry = Bindings.compressedLongToEntry(blobHandle);
                                            // The blobs table maps the entity's property key to
                                            // the saved handle, and the content is attached to the
                                            // current store transaction under that same handle.
                                            store.getBlobsTable(entityTypeId).put(store.getAndCheckCurrentTransaction(), keyEntry, valueEntry);
                                            store.getAndCheckCurrentStoreTransaction().addBlob(blobHandle, new ByteArrayInputStream(unescapeString(text)));
                                        }
                                    } else if (LINK_ELEMENT.equals(localName)) {
                                        String name = input.getAttributeValue(null, NAME_ATTR);
                                        // linkId stays in effect for every following target until
                                        // the next link element replaces it.
                                        linkId = store.getLinkId(name, true);
                                    } else if (TARGET_ELEMENT.equals(localName)) {
                                        String id = input.getAttributeValue(null, ID_ATTR);
                                        // The row is built from the target id alone, so the target
                                        // entity may appear later in the file.
                                        EntityId toId = session.toEntityId(id);
                                        PropertyKey linkKey = new PropertyKey(entity.getId().getLocalId(), linkId);
                                        LinkValue linkValue = new LinkValue(toId, linkId);
                                        store.getLinksTable(entityTypeId).put(Bindings.propertyKeyToEntry(linkKey), Bindings.linkValueToEntry(linkValue));
                                    }
                                }
                                i++;
                            }
                            txn.commit();
                        } catch (Exception e) {
                            // On any failure the open transaction is aborted and the exception
                            // rethrown; batches already committed stay in the store.
                            txn.abort();
                            throw e;
                        }
                    }
                }
            }
            finally {
                // As in save, the stream reader is closed before the file reader it wraps, and
                // only the file when the reader was never created.
                if (input != null) {
                    input.close();
                }
                fileInput.close();
            }
        } finally {
            session.close();
        }
    }

    @NotNull
    private static String escapeBytes(@NotNull final byte[] bytes) {
        // The builder comes from a shared pool and must be handed back in finally, after toString
        // has copied its contents.
        StringBuilder builder = StringBuilderSpinAllocator.alloc();
        try {
            for (byte b : bytes) {
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                    builder.append((char) b);
                } else {
                    builder.append('=');
                    // Adding 128 shifts the signed range -128..127 to 0..255, which always fits in
                    // two hex digits.
                    int i = b + 128;
                    String hex = Integer.toHexString(i);
                    // Results 0 to 15 give a single digit and get a leading zero, so every escape
                    // is exactly three characters long.
                    if (hex.length() < 2) {
                        builder.append('0');
                    }
                    builder.append(hex);
                }
            }
            return builder.toString();
        }
        finally {
            StringBuilderSpinAllocator.dispose(builder);
        }
    }

    @NotNull
    private static byte[] unescapeString(@NotNull final String s) {
        int len = s.length();
        // The text length is an upper bound on the output size, since every character yields at
        // most one byte.
        ByteArrayOutputStream result = new ByteArrayOutputStream(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c != '=') {
                result.write((byte) c);
            } else if (i < len - 2){
                result.write((byte) (Integer.parseInt(s.substring(i + 1, i + 3), 16) - 128));
                // Skips the two hex digits just consumed.
                i += 2;
            }
        }
        return result.toByteArray();
    }
}
