/*
 * Opens Couchbase Lite databases on demand and wraps each in a CouchbaseDbCollection for the
 * requested DTO class. collectionFor resolves the class to a DocumentType, whose name becomes the
 * database name, then opens that database through a Manager that is created lazily on first use
 * and kept for later calls. Setup failures, including native library link errors, surface as the
 * unchecked MposRuntimeException rather than StorageException.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.Context;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Manager;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.storage.CollectionProvider;
import io.mpos.storage.DbCollection;
import io.mpos.storage.DocumentType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;

import java.io.IOException;

public class CouchbaseCollectionProvider implements CollectionProvider {
    private Manager manager;
    private final Context context;

    public CouchbaseCollectionProvider(Context context) {
        this.context = context;
    }

    private Database openDatabase(String id) {
        try {
            DatabaseOptions options = new DatabaseOptions();
            // A missing database is created rather than reported, so the first request for a type
            // starts with an empty store.
            options.setCreate(true);
            options.setStorageType("ForestDB");
            return getManager().openDatabase(id, options);
        } catch (CouchbaseLiteException | UnsatisfiedLinkError e) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot creating/getting database collection: " + e.getMessage());
        }
    }

    private Manager getManager() {
        // The Manager is built once from the stored context and reused for every database opened
        // afterwards.
        if (manager == null) {
            try {
                manager = new Manager(context, Manager.DEFAULT_OPTIONS);
            } catch (IOException | UnsatisfiedLinkError e) {
                throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create storage for offline transactions" + e.getMessage());
            }
        }
        return manager;
    }

    @Override
    public <T> DbCollection<T> collectionFor(Class<T> clazz) {
        DocumentType documentType = DocumentType.fromDtoClass(clazz);
        if (documentType != null) {
            Database database = openDatabase(documentType.getName());
            return new CouchbaseDbCollection<>(database, new ObjectMapper(), clazz);
        } else {
            // Classes without a DocumentType get null instead of an exception, so callers must
            // check the result.
            return null;
        }
    }
}
