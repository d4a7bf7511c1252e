package com.garrobex.passwordkeeper;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.SAVE_RECORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.data.Answers;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordType;
import com.garrobex.device.Device;
import com.garrobex.widget.listview.BBListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Add, view, copy, edit and duplicate a record, through the app's screens from its
 * launch; then the rules of the editor those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordEditorTest {
    private static final String MASTER = "Master pass 42!";
    private final Device device = new Device();

    @Before
    public void setUp() {
        // Lock-on-minimize arms a 2 s wall-clock timer between one screen's pause and the next
        // one's resume; a slow test machine must not lock the app in that gap.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putBoolean("pref_lock_on_minimize", false).commit();
    }

    /** A vault holding the record, shown in the main screen's list under the text. */
    private Activity vaultWith(Record record, String shownAs) {
        UserSteps.setUpVault(device, MASTER);
        Answers answers = new Answers();
        RecordManager.getInstance(Device.app()).saveRecord(record, answers);
        answers.await(SAVE_RECORD);
        Device.until(() -> Device.find(device.settle(), shownAs) != null);
        return device.top();
    }

    private Activity vaultWithBank() {
        return vaultWith(Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret!", "old one"), "Bank");
    }

    /** The shown edit text whose hint is the label. */
    private static EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText field(Activity activity, String hint) {
        EditText found = field(activity.getWindow().getDecorView(), hint);
        assertNotNull("no field " + hint, found);
        return found;
    }

    /** Long-presses the record's row and picks the action from the selection's menu. */
    private static void selectionAction(Activity main, String shownAs, int action) throws Exception {
        View row = Steps.row(main, shownAs);
        row.performLongClick();
        Field mode = BBListView.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(row.getParent())).getMenu().performIdentifierAction(action, 0);
    }

    private static List<Record> vault() {
        return Answers.records(RecordManager.getInstance(Device.app()));
    }

    private static Record vault(String title) {
        for (Record record : vault()) {
            if (title.equals(record.getTitle())) {
                return record;
            }
        }
        return null;
    }

    private Activity add() {
        shadowOf(device.top()).clickMenuItem(R.id.action_add);
        Activity editor = device.settle();
        assertTrue(editor instanceof AddRecordActivity);
        return editor;
    }

    private void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        Device.until(() -> device.settle() != editor);
    }

    /** Copies the shown field through its long-press dialog. */
    private void copy(Activity detail, String shownAs) {
        Steps.row(detail, shownAs).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        device.settle();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) Device.app().getSystemService(Context.CLIPBOARD_SERVICE);
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    private static int history(Record record) {
        return record.getField(FieldType.PASSWORD).countSubfields(FieldType.HISTORICAL_PASSWORD);
    }

    @Test
    public void addPasswordRecordWithGeneratedPassword() {
        UserSteps.setUpVault(device, MASTER);
        Activity editor = add();
        field(editor, "Title").setText("Bank");
        field(editor, "Username").setText("alice");
        View meter = editor.findViewById(R.id.progress_indicator);
        Device.find(editor, "Generate").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String password = field(editor, "Password").getText().toString();
        assertTrue(password, password.length() >= 4);
        assertTrue("strength meter moved", meter.getTranslationX() > 0);
        save(editor);

        assertEquals("Password saved", ShadowToast.getTextOfLatestToast());
        List<Record> records = vault();
        assertEquals(1, records.size());
        Record saved = records.get(0);
        assertEquals(RecordType.PASSWORD, saved.getType());
        assertEquals("Bank", saved.getTitle());
        assertEquals("alice", saved.getFieldValue(FieldType.USERNAME));
        assertEquals(password, saved.getFieldValue(FieldType.PASSWORD));
        assertTrue(device.top() instanceof MainActivity);
        assertNotNull(Device.find(device.top(), "Bank"));
    }

    @Test
    public void addNoteAndListRecords() throws Exception {
        UserSteps.setUpVault(device, MASTER);
        Activity editor = add();
        editor.getActionBar().setSelectedNavigationItem(1);
        device.settle();
        field(editor, "Title").setText("Shopping");
        field(editor, "Notes").setText("milk\neggs");
        save(editor);

        editor = add();
        editor.getActionBar().setSelectedNavigationItem(2);
        device.settle();
        field(editor, "Title").setText("Packing");
        EditText item = field(editor, "Add an item");
        for (String text : new String[] {"socks", "boots"}) {
            item.setText(text);
            item.onEditorAction(EditorInfo.IME_ACTION_DONE);
            device.settle();
        }
        // New items go on top (boots, socks); a drag of boots one place down, as ItemTouchHelper
        // reports it to its callback.
        RecyclerView items = editor.findViewById(R.id.unfinished_list);
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        decorations.setAccessible(true);
        ItemTouchHelper helper = (ItemTouchHelper) ((List<?>) decorations.get(items)).get(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(items,
                items.findViewHolderForAdapterPosition(0), items.findViewHolderForAdapterPosition(1));
        device.settle();
        save(editor);

        List<String> saved = Answers.describe(vault());
        assertEquals(2, saved.size());
        assertEquals("LIST false | Packing | null | null | null | null | 0[ ]socks | 1[ ]boots", saved.get(0));
        assertEquals("NOTE false | Shopping | null | null | null | milk\neggs", saved.get(1));
    }

    @Test
    public void viewRecordAndCopyPassword() {
        Activity main = vaultWithBank();
        Steps.row(main, "Bank").performClick();
        Activity detail = device.settle();
        assertTrue(detail instanceof ItemDetailActivity);
        List<String> texts = Device.texts(detail);
        assertTrue(texts.toString(), texts.contains("alice") && texts.contains("bank.example") && texts.contains("********"));

        copy(detail, "********");
        assertEquals("s3cret!", clipboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("\u0000", clipboard());

        copy(detail, "alice");
        assertEquals("alice", clipboard());
        ((PKApplication) Device.app()).lockApp(detail, "test");
        assertTrue(device.settle() instanceof LockActivity);
        assertEquals("\u0000", clipboard());
    }

    @Test
    public void editUsernameAndRefuseEmptyTitle() {
        Activity main = vaultWithBank();
        Steps.row(main, "Bank").performClick();
        Activity detail = device.settle();
        detail.findViewById(R.id.edit_record_fab).performClick();
        Activity editor = device.settle();
        assertTrue(editor instanceof EditRecordActivity);
        assertEquals("alice", field(editor, "Username").getText().toString());

        field(editor, "Username").setText("bob");
        field(editor, "Title").setText("");
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        device.settle();
        assertEquals("Enter a title to save", ShadowToast.getTextOfLatestToast());
        assertSame(editor, device.top());
        assertEquals("alice", vault().get(0).getFieldValue(FieldType.USERNAME));

        field(editor, "Title").setText("Bank");
        save(editor);
        assertEquals("bob", vault().get(0).getFieldValue(FieldType.USERNAME));
    }

    @Test
    public void duplicateRecord() throws Exception {
        Activity main = vaultWithBank();
        selectionAction(main, "Bank", R.id.menu_duplicate_record);
        Activity editor = device.settle();
        assertTrue(editor instanceof AddRecordActivity);
        assertEquals("Bank", field(editor, "Title").getText().toString());
        assertEquals("alice", field(editor, "Username").getText().toString());

        field(editor, "Title").setText("Bank copy");
        save(editor);
        assertEquals(2, vault().size());
        Record original = vault("Bank");
        Record copy = vault("Bank copy");
        assertTrue(original.getId() != copy.getId());
        assertEquals("alice", copy.getFieldValue(FieldType.USERNAME));
        assertEquals("s3cret!", copy.getFieldValue(FieldType.PASSWORD));
        // The copy starts without the original's password history; the original keeps its own.
        assertEquals(0, history(copy));
        assertEquals(1, history(original));
    }

    // Rules of the editor.

    @Test
    public void addScreenStartedWithoutScreenTypeAdds() {
        UserSteps.setUpVault(device, MASTER);
        Activity editor = device.start(new Intent(Device.app(), AddRecordActivity.class));
        assertTrue(Device.texts(editor).contains("New password"));
        field(editor, "Title").setText("Direct");
        save(editor);
        assertEquals(RecordType.PASSWORD, vault("Direct").getType());
    }

    @Test
    public void optionalFieldsAreOfferedAddedAndEmptyOnesDropped() {
        UserSteps.setUpVault(device, MASTER);
        Activity editor = add();
        field(editor, "Title").setText("Mail");
        shadowOf(editor).clickMenuItem(R.id.action_add_field);
        device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, dialog.getListView().getCount());
        for (int which : new int[] {4, 5, 6}) {   // Security question, Custom, Linked apps
            dialog.getListView().performItemClick(null, which, which);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();

        // A record with a list of linked apps is not offered a second one.
        shadowOf(editor).clickMenuItem(R.id.action_add_field);
        device.settle();
        ListView offered = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(6, offered.getCount());
        ShadowDialog.getLatestDialog().cancel();
        device.settle();

        ((RecyclerView) editor.findViewById(R.id.list)).scrollToPosition(6);
        device.settle();
        field(editor, "Custom").setText("pin 1234");
        save(editor);
        Record mail = vault("Mail");
        assertEquals("pin 1234", mail.getFieldValue(FieldType.CUSTOM));
        assertNull(mail.getField(FieldType.SECURITY_QUESTION));
        assertNull(mail.getField(FieldType.APP_PACKAGE_NAME));
    }

    @Test
    public void clipboardItemSaves() {
        UserSteps.setUpVault(device, MASTER);
        Activity editor = add();
        editor.getActionBar().setSelectedNavigationItem(3);
        device.settle();
        field(editor, "Title").setText("Copied");
        field(editor, "Notes").setText("a b c");
        save(editor);
        assertEquals("Clipboard item saved", ShadowToast.getTextOfLatestToast());
        assertEquals(RecordType.CLIPBOARD, vault("Copied").getType());
    }

    @Test
    public void leavingTheEditorAsksOnlyWhenSomethingChanged() {
        UserSteps.setUpVault(device, MASTER);
        Activity editor = add();
        editor.onBackPressed();
        assertTrue(device.settle() instanceof MainActivity);

        editor = add();
        field(editor, "Title").setText("Draft");
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(device.settle() instanceof MainActivity);
        assertEquals(0, vault().size());
    }

    @Test
    public void copyListItemInEditor() {
        UserSteps.setUpVault(device, MASTER);
        Activity editor = add();
        editor.getActionBar().setSelectedNavigationItem(2);
        device.settle();
        EditText item = field(editor, "Add an item");
        item.setText("socks");
        item.onEditorAction(EditorInfo.IME_ACTION_DONE);
        device.settle();

        copy(editor, "socks");
        assertEquals("socks", clipboard());
    }
}
