/*
 * Tests the record editor's username suggestions and its linked-apps field, each starting from a
 * vault opened by OpenVault on the given password records. Suggestions are read in two ways: from
 * the chips of the RelatedTagsStrip under the username field, whose view tags hold the usernames,
 * and from the adapter of the AutoCompleteTextView. Linked apps are read from the tagViewContainer
 * chips, a layout id found on both the editor and the detail screen. InstalledApps supplies apps
 * to the package manager. The helpers below drive the add-field dialog, the app picker and the
 * chips' delete buttons, all through the one Device of the test.
 */
package com.garrobex.passwordkeeper;

import static com.garrobex.data.Answers.passwordRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.autofill.TrustedAppRegistry;
import com.garrobex.passwordkeeper.component.SelectAppsLauncherActivity;
import com.garrobex.passwordkeeper.tags.TagListItemView;
import com.garrobex.widget.tags.RelatedTagsStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Username suggestions and linked apps in the record editor. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAppsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own Device.
     */
    private final Device device = new Device();

    @Test
    public void newRecordOffersTheVaultsUsernames() {
        Activity list = OpenVault.open(device, passwordRecord("Bank", "bank.example", "alice", "pw1"),
                passwordRecord("Mail", "mail.example", "bob", "pw2"));
        // The add action opens an empty editor, whose suggestions come from the usernames already
        // in the vault.
        shadowOf(list).clickMenuItem(R.id.action_add);
        Activity editor = device.settle();

        List<View> chips = suggestions(editor);
        // The chips are compared as sets because the test does not fix their order.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), new HashSet<>(tags(chips)));
        // Tapping the chip tagged "bob" puts that username into the username field.
        chips.get(tags(chips).indexOf("bob")).performClick();
        assertEquals("bob", ((TextView) editor.findViewById(R.id.tagsTextView)).getText().toString());
    }

    /** The app picker in trust mode keeps the checked apps as the trusted ones. */
    @Test
    public void trustModeKeepsTheCheckedApps() {
        InstalledApps.install("com.example.chat", "Chat");
        Activity main = OpenVault.open(device, passwordRecord("Bank", "bank.example", "alice", "pw1"));
        // The "arg_set_trusted" extra opens the picker in trust mode, where the checked rows
        // become trusted apps when done is tapped.
        Activity picker = device.start(new Intent(main, SelectAppsLauncherActivity.class).putExtra("arg_set_trusted", 0));
        Steps.tapRow(((ListActivity) picker).getListView(), "Chat");
        shadowOf(picker).clickMenuItem(R.id.app_list_action);

        assertTrue(device.settle() instanceof MainActivity);
        // getTrustedApp returns the package name of an app that has been trusted.
        assertEquals("com.example.chat", TrustedAppRegistry.getTrustedApp(main, "com.example.chat"));
    }

    @Test
    public void linkTwoAppsThenRemoveOne() {
        InstalledApps.install("com.example.chat", "Chat");
        InstalledApps.install("com.example.maps", "Maps");
        OpenVault.open(device, passwordRecord("Bank", "bank.example", "alice", "pw1"));
        Activity editor = OpenVault.edit(device, "Bank");
        // Adding a field opens a dialog of field types; choosing "Linked apps" adds a field with
        // its own add button.
        shadowOf(editor).clickMenuItem(R.id.action_add_field);
        chooseInDialog("Linked apps");
        // The linked-apps field's add button opens the app picker.
        editor.findViewById(R.id.ctvAddContactButton).performClick();
        pickApps(device.settle(), "Chat", "Maps");
        assertEquals(Arrays.asList("Chat", "Maps"), linkedApps(editor));
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        device.settle();

        // Opening the editor again goes back through MainActivity, so the detail and editor are
        // rebuilt from the saved record.
        editor = OpenVault.edit(device, "Bank");
        assertEquals(Arrays.asList("Chat", "Maps"), linkedApps(editor));
        removeApp(editor, "Chat");
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        device.settle();

        // After saving, the detail lists only Maps under "Linked apps".
        List<String> detail = Device.texts(OpenVault.detail(device, "Bank"));
        assertTrue(detail.toString(), detail.containsAll(Arrays.asList("Linked apps", "Maps")));
        assertFalse(detail.toString(), detail.contains("Chat"));
    }

    @Test
    public void usernameSuggestionsGroupOneUsernameOfSeveralRecords() {
        // "Alice" and " alice" differ in case and by a leading space, yet only two suggestions are
        // expected, "alice" and "bob", so both records fall under one username.
        Activity list = OpenVault.open(device, passwordRecord("Bank", "bank.example", "Alice", "pw1"),
                passwordRecord("Mail", "mail.example", " alice", "pw2"), passwordRecord("Shop", "shop.example", "bob", "pw3"));
        shadowOf(list).clickMenuItem(R.id.action_add);
        Activity editor = device.settle();
        List<Object> offered = tags(suggestions(editor));
        assertEquals(offered.toString(), 2, offered.size());
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), new HashSet<>(offered));

        // Typing offers the usernames that hold the text, each with the records that use it.
        AutoCompleteTextView field = (AutoCompleteTextView) editor.findViewById(R.id.tagsTextView);
        // Typing "LI" in upper case must still match "alice", while "bob" does not contain it.
        field.setText("LI");
        // Idling lets the filter run before the adapter is read.
        Device.idle();
        ListAdapter rows = field.getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("alice", rows.getItem(0));
        TagListItemView row = (TagListItemView) rows.getView(0, null, (ViewGroup) field.getParent());
        // Either order is accepted because the test does not fix the order of the records.
        assertTrue(row.getDescription(), row.getDescription().equals("Used by Bank and Mail")
                || row.getDescription().equals("Used by Mail and Bank"));
        // The status is the number of records that use the username, here Bank and Mail.
        assertEquals("2", row.getStatus());
    }

    @Test
    public void linkedAppsAreInstalledAndLinkedOnce() {
        InstalledApps.install("com.example.chat", "Chat");
        InstalledApps.install("com.example.maps", "Maps");
        Record bank = passwordRecord("Bank", "bank.example", "alice", "pw1");
        List<Field> fields = new ArrayList<>(bank.getFields());
        // The field stores package names separated by ";" with a trailing ";". com.example.removed
        // is never installed, so only Chat should be shown.
        fields.add(new Field("com.example.chat;com.example.removed;", FieldType.APP_PACKAGE_NAME));
        bank.setFields(fields);
        OpenVault.open(device, bank);

        // An app no longer installed is not shown.
        assertEquals(Arrays.asList("Chat"), linkedApps(OpenVault.detail(device, "Bank")));
        Activity editor = OpenVault.edit(device, "Bank");
        assertEquals(Arrays.asList("Chat"), linkedApps(editor));
        // A record holds one list of linked apps: adding fields offers no second one.
        shadowOf(editor).clickMenuItem(R.id.action_add_field);
        Device.idle();
        AlertDialog fieldTypes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Device.find gives null when no row has the text; finding "Notes" shows that the dialog
        // did list field types.
        assertEquals(null, Device.find(fieldTypes.getListView(), "Linked apps"));
        assertTrue(Device.find(fieldTypes.getListView(), "Notes") != null);
        // Cancelling closes the dialog without adding a field.
        fieldTypes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Picking an app already linked does not link it again.
        editor.findViewById(R.id.ctvAddContactButton).performClick();
        // Chat is already linked, so picking Chat and Maps must yield Chat, Maps with no second
        // Chat.
        pickApps(device.settle(), "Chat", "Maps");
        assertEquals(Arrays.asList("Chat", "Maps"), linkedApps(editor));

        // With every app removed, the record keeps no linked-apps field.
        removeApp(editor, "Chat");
        removeApp(editor, "Maps");
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        device.settle();
        List<String> detail = Device.texts(OpenVault.detail(device, "Bank"));
        // Once every app is removed and the record is saved, the detail shows no "Linked apps"
        // heading.
        assertFalse(detail.toString(), detail.contains("Linked apps"));
    }

    /** The chips under the username field. */
    private static List<View> suggestions(Activity editor) {
        RelatedTagsStrip strip = (RelatedTagsStrip) editor.findViewById(R.id.relatedTagsStrip);
        List<View> chips = new ArrayList<>();
        // The strip's children are read in layout order.
        for (int i = 0; i < strip.getChildCount(); i++) {
            chips.add(strip.getChildAt(i));
        }
        return chips;
    }

    /** The usernames the chips stand for. */
    private static List<Object> tags(List<View> chips) {
        List<Object> tags = new ArrayList<>();
        for (View chip : chips) {
            // Each chip's view tag is the username it suggests.
            tags.add(chip.getTag());
        }
        return tags;
    }

    /** Checks the items of the dialog on top and presses its positive button. */
    private static void chooseInDialog(String... items) {
        // Idling first lets the dialog show before getLatestDialog reads it.
        Device.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String item : items) {
            Steps.tapRow(dialog.getListView(), item);
        }
        // Each item is tapped once before the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    /** Checks the apps in the app picker and taps its done button. */
    private void pickApps(Activity picker, String... labels) {
        for (String label : labels) {
            Steps.tapRow(picker, label);
        }
        // The done menu item closes the picker; settle() brings the editor back on top.
        shadowOf(picker).clickMenuItem(R.id.app_list_action);
        device.settle();
    }

    /** The names on the linked-app chips of the editor or detail, in order. */
    private static List<String> linkedApps(Activity screen) {
        ViewGroup chips = (ViewGroup) screen.findViewById(R.id.tagViewContainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Each chip's title view holds the app's label.
            names.add(((TextView) chips.getChildAt(i).findViewById(R.id.liTitleTextView)).getText().toString());
        }
        return names;
    }

    /** Taps the delete button of the app's chip. */
    private static void removeApp(Activity editor, String name) {
        ViewGroup chips = (ViewGroup) editor.findViewById(R.id.tagViewContainer);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Only the first chip showing the name is removed, and the method returns straight
            // after its delete button is clicked.
            if (Device.find(chips.getChildAt(i), name) != null) {
                chips.getChildAt(i).findViewById(R.id.liDeleteImage).performClick();
                return;
            }
        }
        // Fails the test when no chip shows the name.
        throw new AssertionError("no chip " + name);
    }
}
