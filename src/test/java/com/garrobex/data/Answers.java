package com.garrobex.data;

import android.content.Context;

import com.garrobex.data.RecordManager.RecordManagerListener;
import com.garrobex.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Receives RecordManager's answers on the main looper, as the app does, and lets a test wait for
 * them by running the main looper until they arrive.
 */
public class Answers implements RecordManagerListener {
    private final List<Object[]> answers = new ArrayList<>();

    @Override
    public boolean onRecordManagerResponse(RecordManagerOperation operation, Object result) {
        answers.add(new Object[] {operation, result});
        return true;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable exception) {
        answers.add(new Object[] {operation, exception});
        return true;
    }

    /** @return the first unread answer to the operation: its result, or the exception it threw. */
    public Object await(RecordManagerOperation operation) {
        until(() -> indexOf(operation) >= 0);
        return answers.remove(indexOf(operation))[1];
    }

    private int indexOf(RecordManagerOperation operation) {
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i)[0] == operation) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper, waiting for posted work, until done holds. */
    public static void until(BooleanSupplier done) {
        Device.until(done);
    }

    /** The records of the open vault. */
    @SuppressWarnings("unchecked")
    public static List<Record> records(RecordManager manager) {
        Answers answers = new Answers();
        manager.getRecords(answers);
        return (List<Record>) answers.await(RecordManagerOperation.GET_RECORDS);
    }

    /** The shared RecordManager for this test's application; the instance is static, so a new one is made. */
    public static RecordManager freshManager(Context context) throws Exception {
        java.lang.reflect.Field instance = RecordManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return RecordManager.getInstance(context);
    }

    public static Record passwordRecord(String title, String website, String username, String password, String... history) {
        Field passwordField = new Field("Password", password, FieldType.PASSWORD);
        List<RecordField> old = new ArrayList<>();
        for (String h : history) {
            old.add(new HistoricalPasswordSubfield(h, 1000 + old.size()));
        }
        if (old.size() > 0) {
            passwordField.setSubfields(old);
        }
        return new Record(RecordType.PASSWORD, Arrays.asList(new Field(title, FieldType.TITLE),
                new Field(website, FieldType.WEBSITE), new Field(username, FieldType.USERNAME), passwordField));
    }

    /** A password record of an app's login screen: it names the app's package. */
    public static Record login(String title, String username, String password, String packageName) {
        return new Record(RecordType.PASSWORD, Arrays.asList(new Field(title, FieldType.TITLE),
                new Field(username, FieldType.USERNAME), new Field(password, FieldType.PASSWORD),
                new Field(packageName, FieldType.APP_PACKAGE_NAME)));
    }

    public static Record noteRecord(String title, String note) {
        return new Record(true, RecordType.NOTE, Arrays.asList(new Field(title, FieldType.TITLE), new Field(note, FieldType.NOTE)));
    }

    public static Record listRecord(String title, String... items) {
        Field list = new Field(FieldType.LIST);
        List<RecordField> boxes = new ArrayList<>();
        for (String item : items) {
            boxes.add(new CheckBoxSubfield(item, boxes.size() == 0, boxes.size()));
        }
        list.setSubfields(boxes);
        return new Record(RecordType.LIST, Arrays.asList(new Field(title, FieldType.TITLE), list));
    }

    /** Type, favourite, the first value of each main field and the list items of each record, sorted. */
    public static List<String> describe(List<Record> records) {
        List<String> lines = new ArrayList<>();
        for (Record r : records) {
            StringBuilder sb = new StringBuilder(r.getType() + " " + r.isFavorite());
            for (FieldType type : new FieldType[] {FieldType.TITLE, FieldType.WEBSITE, FieldType.USERNAME, FieldType.PASSWORD, FieldType.NOTE}) {
                sb.append(" | ").append(r.getFieldValue(type));
            }
            Field list = r.getField(FieldType.LIST);
            if (list != null) {
                for (RecordField box : list.getSubfieldsOfType(FieldType.LIST_CHECK_BOX)) {
                    CheckBoxSubfield item = (CheckBoxSubfield) box;
                    sb.append(" | ").append(item.getOrder()).append(item.isChecked() ? "[x]" : "[ ]").append(item.getText());
                }
            }
            lines.add(sb.toString());
        }
        Collections.sort(lines);
        return lines;
    }
}
