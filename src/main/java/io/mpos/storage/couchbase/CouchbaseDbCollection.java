/*
 * Implements DbCollection on one Couchbase Lite database, converting between typed values and
 * document property maps with Jackson. Each write stamps an updatedAt millisecond timestamp, and
 * the constructor registers a view keyed on that field, which fetchRange and deleteRange query
 * with skip and limit for paging. Reads go through runQuery or getExistingDocument and then
 * toRecord, which turns parse failures into null; database failures are logged and rethrown as
 * StorageException with an error code per operation.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.storage.DbCollection;
import io.mpos.storage.Record;
import io.mpos.storage.RecordList;
import io.mpos.storage.StorageException;
import io.mpos.shared.helper.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CouchbaseDbCollection<T> implements DbCollection<T> {
    private final Database database;
    private final ObjectMapper mapper;
    private final Class<T> entityClass;

    public CouchbaseDbCollection(Database database, ObjectMapper mapper, Class<T> entityClass) {
        this.database = database;
        this.mapper = mapper;
        this.entityClass = entityClass;

        // Couchbase Lite does not store map functions with the database, so the map is registered
        // on every construction; the version string must change whenever the map logic changes so
        // the index is rebuilt.
        com.couchbase.lite.View view = database.getView("updatedAtView");

        // Index documents by their last update time
        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Long updatedAt = (Long)document.get("updatedAt");
                // Documents without an updatedAt value are not emitted into this index.
                if (updatedAt != null) {
                    emitter.emit(updatedAt, null);
                }
            }
        }, "1.0");
    }

    /**
     * Converts the current revision's user properties, which leave out the underscore-prefixed
     * metadata fields, into the entity class; a conversion error is logged and yields null instead
     * of an exception.
     */
    private Record<T> toRecord(Document doc) {
        Map<String, Object> properties = doc.getCurrentRevision().getUserProperties();

        try {
            Object obj = this.mapper.convertValue(properties, this.entityClass);
            return new Record<>((T)obj);
        } catch (IllegalArgumentException ex) {
            Log.e("CouchbaseDbCollection", "Error parsing json " + ex.getMessage());
            return null;
        }
    }

    /**
     * A document that fails to convert adds a null entry, so the list keeps one element per
     * document and callers may see nulls.
     */
    private RecordList<T> toRecords(List<Document> documents) {
        List<Record<T>> records = new ArrayList<>();

        for (Document doc : documents) {
            records.add(toRecord(doc));
        }

        return new RecordList<>(records);
    }

    /**
     * Collects the document behind each query row, in row order; a query failure becomes
     * READ_FAILED.
     */
    private List<Document> runQuery(final Query query) throws StorageException {
        try {
            List<Document> documents = new ArrayList<>();
            QueryEnumerator queryEnum = query.run();
            for (QueryRow row : queryEnum) {
                Document doc = row.getDocument();
                documents.add(doc);
            }
            return documents;
        } catch (CouchbaseLiteException ex) {
            Log.e("CouchbaseDbCollection", "Error reading documents: " + ex.getMessage());
            throw new StorageException(StorageException.ErrorCode.READ_FAILED, "Read failed: " + ex.getMessage());
        }
    }

    /**
     * Returns at most limit documents after skipping offset rows, in descending order. A zero
     * limit is rejected, and an offset at or past the database's document count gives NOT_FOUND:
     * with 10 documents, offset 10 fails, while offset 8 with limit 5 passes the check and is left
     * to the query's skip and limit.
     */
    @Override
    public RecordList<T> fetchRange(int offset, int limit) throws StorageException {
        if (limit == 0) {
            throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "The limit cannot be 0");
        }

        if (offset >= database.getDocumentCount()) {
            throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No more transactions present");
        }

        com.couchbase.lite.View view = database.getExistingView("updatedAtView");
        Query query = view.createQuery();
        // Skip and limit are applied by the query engine, so paging happens in the database rather
        // than in memory.
        query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
        query.setDescending(true);
        query.setLimit(limit);
        query.setSkip(offset);

        List<Document> documents = runQuery(query);
        return toRecords(documents);
    }

    /**
     * getExistingDocument does not create a document, so an unknown id becomes NOT_FOUND, and an
     * unparseable document becomes READ_FAILED rather than a null record.
     */
    @Override
    public RecordList<T> fetchById(String id) throws StorageException {
        if (id == null) {
            throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document document = database.getExistingDocument(id);

        if (document == null) {
            throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No record found for identifier");
        }

        Record<T> record = toRecord(document);

        if (record == null) {
            throw new StorageException(StorageException.ErrorCode.READ_FAILED,
                    "Read failed: Could not parse JSON");
        } else {
            return new RecordList<>(record);
        }
    }

    @Override
    public void deleteAll() throws StorageException {
        // Removes the entire database rather than individual documents.
        try {
            database.delete();
        } catch (CouchbaseLiteException ex) {
            Log.e("CouchbaseDbCollection", "Error deleting database: " + ex.getMessage());
            throw new StorageException(StorageException.ErrorCode.DELETE_FAILED, "Delete failed: " + ex.getMessage());
        }
    }

    /**
     * Creates new documents only: getDocument returns an empty document for an unknown id, which
     * has no current revision, while an existing id has one and triggers an IllegalStateException
     * that is unchecked and not converted to StorageException.
     */
    @Override
    public void insert(String id, Record<T> record) throws StorageException {
        if (id == null) {
            throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document document = database.getDocument(id);

        try {
            SavedRevision nullRevision = document.getCurrentRevision();
            if (nullRevision != null) {
                throw new IllegalStateException("A database entry already exists");
            }

            UnsavedRevision newRevision = document.createRevision();
            Map<String, Object> properties = this.mapper.convertValue(record.getValue(), new TypeReference<Map<String, Object>>() {});
            // This stamp is the view key and overwrites any updatedAt property coming from the
            // value.
            properties.put("updatedAt", new Date().getTime());

            newRevision.setUserProperties(properties);
            newRevision.save();
        } catch (CouchbaseLiteException ex) {
            Log.e("CouchbaseDbCollection", "Error creating database entry: " + ex.getMessage());
            throw new StorageException(StorageException.ErrorCode.INSERT_FAILED, "Insert failed" + ex.getMessage());
        }
    }

    /**
     * Selects documents with the same query as fetchRange but without its limit and offset checks,
     * then deletes them one by one; a failure stops the loop, leaving earlier documents deleted
     * and later ones untouched.
     */
    @Override
    public void deleteRange(int offset, int limit) throws StorageException {
        com.couchbase.lite.View view = database.getExistingView("updatedAtView");
        Query query = view.createQuery();
        query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
        query.setDescending(true);
        query.setLimit(limit);
        query.setSkip(offset);

        List<Document> documents = runQuery(query);
        for (Document document : documents) {
            try {
                document.delete();
            } catch (CouchbaseLiteException ex) {
                Log.e("CouchbaseDbCollection", "Error deleting documents: " + ex.getMessage());
                throw new StorageException(StorageException.ErrorCode.DELETE_FAILED, "Delete failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Deleting writes a deletion revision in Couchbase Lite; an unknown id is reported as
     * NOT_FOUND rather than ignored.
     */
    @Override
    public void deleteById(String id) throws StorageException {
        if (id == null) {
            throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document document = database.getExistingDocument(id);

        if (document == null) {
            throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No record found for identifier");
        }

        try {
            document.delete();
        } catch (CouchbaseLiteException ex) {
            Log.e("CouchbaseDbCollection", "Error deleting document: " + ex.getMessage());
            throw new StorageException(StorageException.ErrorCode.DELETE_FAILED, "Delete failed: " + ex.getMessage());
        }
    }

    /**
     * Writes a new revision whether or not the document exists, since getDocument creates one for
     * an unknown id; user properties are replaced entirely, so fields absent from the value are
     * dropped. Failures reuse the INSERT_FAILED code.
     */
    @Override
    public void replace(String id, Record<T> record) throws StorageException {
        if (id == null) {
            throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document document = database.getDocument(id);

        try {
            UnsavedRevision newRevision = document.createRevision();
            Map<String, Object> properties = this.mapper.convertValue(record.getValue(), new TypeReference<Map<String, Object>>() {});
            properties.put("updatedAt", new Date().getTime());

            newRevision.setUserProperties(properties);
            newRevision.save();
        } catch (CouchbaseLiteException ex) {
            Log.e("CouchbaseDbCollection", "Error creating database entry: " + ex.getMessage());
            throw new StorageException(StorageException.ErrorCode.INSERT_FAILED, "Insert failed" + ex.getMessage());
        }
    }

    /**
     * Unlike replace, this requires an existing document and goes through Document.update, which
     * calls the updater again when a save hits a conflict, so the map is rebuilt from the value on
     * each attempt.
     */
    @Override
    public void update(String id, final Record<T> record) throws StorageException {
        if (id == null) {
            throw new StorageException(StorageException.ErrorCode.INVALID_PARAMETER, "Identifier cannot be null");
        }

        Document document = database.getExistingDocument(id);

        if (document == null) {
            throw new StorageException(StorageException.ErrorCode.NOT_FOUND, "No record found for identifier");
        }

        try {
            document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    T value = record.getValue();
                    Map<String, Object> properties = mapper.convertValue(value, new TypeReference<Map<String, Object>>() {});
                    properties.put("updatedAt", new Date().getTime());
                    // setProperties replaces the revision's whole property map; returning true
                    // tells Couchbase Lite to save it.
                    newRevision.setProperties(properties);
                    return true;
                }
            });
        } catch (CouchbaseLiteException ex) {
            Log.e("CouchbaseDbCollection", "Error updating document: " + ex.getMessage());
            throw new StorageException(StorageException.ErrorCode.UPDATE_FAILED, "Update failed: " + ex.getMessage());
        }
    }
}
