package com.garrobex.arch.backup.workers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garrobex.arch.backup.BackupDocuments;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class backup and restores shared preferences to a back-up storage device.
 * <p>
 * It stores the shared preferences in JSON format data with a structure as follows ...
 * <pre><code>
 * [
 *  { "ClassName": {
 *      "key1": value1,
 *      "key2": value2,
 *      ...
 *    }
 *  }
 * ]
 * </code></pre>
 */
public final class SharedPreferencesManager {
    /**
     * Collect the preferences into a map of class type to a list of key values with only settings
     * in the include keys list if the include keys list has length.
     *
     * @param sp          The shared preferences
     * @param includeKeys If the length of the include keys is greater than zero, only keys in the
     *                    include keys set will be included in the collection
     * @return a hash map of sharedPreferences by class type
     */
    private static Map<Class, List<String>> collectPreferencesByType(SharedPreferences sp,
                                                                     @NonNull Set<String> includeKeys) {
        // Groups keys by the runtime class of their stored value, and an empty includeKeys set
        // keeps every key. Value classes other than the five handled in writePreference are
        // grouped too, but they are only logged when written.
        Map<Class, List<String>> map = new HashMap<>();
        for(String key : sp.getAll().keySet()) {
            if(includeKeys.size() != 0 && !includeKeys.contains(key)) {
                continue;
            }
            // For example, an int preference "count" lands in the Integer list and is later
            // written under "java.lang.Integer".
            Class clazz = sp.getAll().get(key).getClass();
            List<String> list = map.get(clazz);
            if(list == null) {
                list = new ArrayList<>();
                map.put(clazz, list);
            }
            list.add(key);
        }

        return map;
    }

    /**
     * An absent include-keys array yields an empty set, which every caller treats as "include all
     * keys". Duplicate keys in the array collapse into one entry.
     */
    private static Set<String> readIncludeKeys(@NonNull Data inputData) {
        String[] includeKeys = inputData.getStringArray("com.garrobex.arch.backup.extra.PREFERENCE_INCLUDE_KEYS");
        if(includeKeys != null) {
            Set<String> set = new HashSet<>(includeKeys.length);
            for(String key : includeKeys) {
                set.add(key);
            }
            return set;
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Write a preference to the specified JSON writer.
     *
     * @param writer the writer
     * @param sp     the shared preferences associated with key and class
     * @param clazz  the class of the setting value
     * @param key    the key of the setting
     * @throws IOException
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static void writePreference(JsonWriter writer, SharedPreferences sp, Class clazz,
                                         String key) throws IOException {
        // A key removed since collection is skipped, so the default values below are never
        // written.
        if(sp.contains(key)) {
            if(Boolean.class.equals(clazz)) {
                writer.name(key).value(sp.getBoolean(key, false));
            } else if(Float.class.equals(clazz)) {
                writer.name(key).value(sp.getFloat(key, 0));
            } else if(Integer.class.equals(clazz)) {
                writer.name(key).value(sp.getInt(key, 0));
            } else if(Long.class.equals(clazz)) {
                writer.name(key).value(sp.getLong(key, 0));
            } else if(String.class.equals(clazz)) {
                writer.name(key).value(sp.getString(key, null));
            } else {
                // An unhandled type writes neither a name nor a value, which keeps the surrounding
                // JSON object well formed.
                Log.w("Backup",
                        "Unhandled preference: key=" + key + ", type=" + clazz.getName());
            }
        }
    }

    /**
     * Read a preference from the JSON reader that is backed by a given editor.
     *
     * @param reader the reader
     * @param editor the editor
     * @param type   the type as determined by the current nesting
     * @param key    the key name of the preference
     * @throws IOException
     */
    private static void readPreference(JsonReader reader, SharedPreferences.Editor editor,
                                       String type, String key) throws IOException {
        // type is the fully qualified class name written by BackupWorker, e.g.
        // "java.lang.Boolean". A name that matches none of these is only logged.
        if(Boolean.class.getName().equals(type)) {
            editor.putBoolean(key, reader.nextBoolean());
        } else if(Float.class.getName().equals(type)) {
            // Floats are stored as JSON numbers, read back as double, then narrowed to float.
            editor.putFloat(key, (float) reader.nextDouble());
        } else if(Integer.class.getName().equals(type)) {
            editor.putInt(key, reader.nextInt());
        } else if(Long.class.getName().equals(type)) {
            editor.putLong(key, reader.nextLong());
        } else if(String.class.getName().equals(type)) {
            editor.putString(key, reader.nextString());
        } else {
            Log.w("Backup", "Unhandled setting: key=" + key + ", type=" + type);
        }
        // Applying after each value means keys read before a later parse error stay restored.
        editor.apply();
    }

    /**
     * Restore the preference file.
     */
    public static class RestoreWorker extends Worker {
        public RestoreWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            try {
                String authority = getInputData().getString("com.garrobex.arch.backup.extra.AUTHORITY");
                String collectionId = getInputData().getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
                String preferenceName = getInputData().getString("com.garrobex.arch.backup.extra.PREFERENCES_NAME");
                // An empty include set restores every key found in the document.
                Set<String> includeKeys = readIncludeKeys(getInputData());
                SharedPreferences sharedPreferences =
                        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                // Existing preferences are not cleared. Restored keys overwrite their old values
                // and all other keys are left as they are.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The document name and MIME type must match those BackupWorker passes to
                // createDocumentUri.
                Uri documentUri = BackupDocuments.findDocumentUri(resolver, authority, collectionId,
                        "application/json", preferenceName);
                // A missing backup document is not a failure, and the preferences are left
                // untouched.
                if(documentUri == null) {
                    Log.i("Backup", "No preference found in backup, ignoring. name=" +
                            preferenceName);
                } else {
                    ParcelFileDescriptor parcelFd = resolver.openFileDescriptor(documentUri, "r");
                    try(InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(parcelFd)) {
                        // Reading uses the platform default charset, the same one the
                        // OutputStreamWriter in BackupWorker uses.
                        JsonReader reader = new JsonReader(new InputStreamReader(in));
                        // Expected layout: an array of objects. Each object has one type-name key
                        // whose value is an object of preference key/value pairs.
                        reader.beginArray();
                        while(reader.hasNext()) {
                            reader.beginObject();
                            String type = reader.nextName();
                            reader.beginObject();
                            while(reader.hasNext()) {
                                String key = reader.nextName();
                                // If the length of include keys is greater than zero, and the
                                // current key is not one of them, then ignore this preference.
                                if(includeKeys.size() != 0 && !includeKeys.contains(key)) {
                                    reader.skipValue();
                                    continue;
                                }
                                readPreference(reader, editor, type, key);
                            }
                            // The two endObject calls close the inner key/value object and then
                            // the outer one-key wrapper.
                            reader.endObject();
                            reader.endObject();
                        }
                        reader.endArray();
                    }
                }
                Data.Builder builder = new Data.Builder();
                builder.putString("com.garrobex.arch.backup.extra.AUTHORITY", authority);
                builder.putString("com.garrobex.arch.backup.extra.COLLECTION_ID", collectionId);
                return Result.success(builder.build());
            } catch(Exception e) {
                Log.e("Backup", "Error restoring preferences", e);
            }

            return Result.failure();
        }
    }

    /**
     * Back-up the preference file.
     */
    public static class BackupWorker extends Worker {
        public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            try {
                String authority = getInputData().getString("com.garrobex.arch.backup.extra.AUTHORITY");
                String collectionId = getInputData().getString("com.garrobex.arch.backup.extra.COLLECTION_ID");
                String preferenceName = getInputData().getString("com.garrobex.arch.backup.extra.PREFERENCES_NAME");
                Set<String> includeKeys = readIncludeKeys(getInputData());
                SharedPreferences sharedPreferences =
                        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                Uri documentUri = BackupDocuments.createDocumentUri(resolver, authority, collectionId,
                        "application/json", preferenceName);
                // Opens the newly created document for writing.
                ParcelFileDescriptor parcelFd = resolver.openFileDescriptor(documentUri, "w");
                try(OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFd)) {
                    JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
                    Map<Class, List<String>> map = collectPreferencesByType(sharedPreferences,
                            includeKeys);
                    writer.beginArray();
                    // Each type becomes its own one-key object in the array. The order of types
                    // follows the HashMap, so it is not fixed, and restore does not depend on it.
                    for(Class clazz : map.keySet()) {
                        writer.beginObject().name(clazz.getName());
                        writer.beginObject();
                        List<String> list = map.get(clazz);
                        for(String key : list) {
                            writePreference(writer, sharedPreferences, clazz, key);
                        }
                        writer.endObject();
                        writer.endObject();
                    }
                    writer.endArray();
                    // The JsonWriter and its OutputStreamWriter are never closed and may buffer
                    // output. The flush is needed before the stream closes, or the document may be
                    // left incomplete.
                    writer.flush();
                }

                // The output mirrors the input authority and collection ID for the next chained
                // worker.
                Data.Builder builder = new Data.Builder();
                builder.putString("com.garrobex.arch.backup.extra.AUTHORITY", authority);
                builder.putString("com.garrobex.arch.backup.extra.COLLECTION_ID", collectionId);
                return Result.success(builder.build());
            } catch(Exception e) {
                Log.e("Backup", "Error backing up preferences", e);
            }

            return Result.failure();
        }
    }
}
