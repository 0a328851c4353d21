/*
 * Serves the documents named in IDS under AUTHORITY to the app's picker handling. query answers
 * either a single document or the direct children of a folder, naming each one and giving it a
 * MIME type from its name. openFile writes a document's bytes to a fresh temporary file and opens
 * it read-only.
 */
package com.obvanor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The system's document provider, as the pickers hand its documents over. Document ids are paths;
 * an id without a dot is a folder, and a file holds the bytes of its own name.
 */
public class PickedDocuments extends ContentProvider {
    static final String AUTHORITY = "com.obvanor.test.documents";
    /**
     * In this list, Set holds a.mp3, notes.txt and the folder Sub, and Sub holds c.wav. b.FLAC and
     * the empty folder Inbox sit at the top level.
     */
    static final List<String> IDS = Arrays.asList("Set", "Set/a.mp3", "Set/notes.txt", "Set/Sub", "Set/Sub/c.wav", "b.FLAC", "Inbox");

    static Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
    }

    /**
     * The bytes are the UTF-8 encoding of the last path segment, so "Set/a.mp3" yields the bytes
     * of "a.mp3".
     */
    static byte[] content(String id) {
        return id.substring(id.lastIndexOf('/') + 1).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String child : IDS) {
            // A children URI asks only for direct children. For "Set", "Set/a.mp3" matches but
            // "Set/Sub/c.wav" does not, because another '/' follows position 4. Any other URI
            // matches only its own id.
            boolean wanted = uri.getPath().endsWith("/children") ? child.startsWith(id + "/") && child.indexOf('/', id.length() + 1) < 0 : child.equals(id);
            if (wanted) {
                String name = child.substring(child.lastIndexOf('/') + 1);
                // Every dotted name, "notes.txt" included, is reported as audio/mpeg, and a name
                // without a dot is reported as a folder.
                String mimeType = name.contains(".") ? "audio/mpeg" : DocumentsContract.Document.MIME_TYPE_DIR;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // document_id gets the full path and mime_type gets the type. Every other
                    // requested column, such as the display name, gets the last path segment.
                    row[i] = projection[i].equals("document_id") ? child : projection[i].equals("mime_type") ? mimeType : name;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = DocumentsContract.getDocumentId(uri);
        try {
            // A new temporary file in the cache directory is written for each open, so repeated
            // opens never share a descriptor.
            File file = File.createTempFile("document", null, getContext().getCacheDir());
            Files.write(file.toPath(), content(id));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // A failed write is reported as a missing document under its id.
            throw new FileNotFoundException(id);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Nothing calls for a type lookup or for writes, so these answer null or zero.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
