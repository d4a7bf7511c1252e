/*
 * Tests the main screen's record list after a vault is set up: letter headers, drawer filters and
 * counts, search, multi-select delete, and the drawer's outside links. Records are stored straight
 * through RecordManager, waiting for each SAVE_RECORD answer, then device.settle lets the list
 * refresh. list() then walks the text views in the list's current child rows. The drawer helpers
 * open the DrawerLayout and draw the window frame by frame, so the slide completes before a row is
 * tapped or read. The h1200dp qualifier gives a tall screen, so all the rows these tests expect
 * can be laid out as children at once.
 */
package com.garrobex.passwordkeeper;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.SAVE_RECORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.data.Answers;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.settings.SettingsActivity;
import com.garrobex.widget.listview.BBListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The record list jobs on the main screen, on records the user saved after setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RecordListTest {
    /**
     * Set afresh in setUp for each test, so no screen or vault state carries from one test to the
     * next.
     */
    private Device device;
    /**
     * One Answers object serves every save; await blocks on the SAVE_RECORD answer for the record
     * just saved.
     */
    private final Answers answers = new Answers();
    private RecordManager manager;
    private Activity main;

    @Before
    public void setUp() {
        device = new Device();
        // setUpVault leaves the main screen on top after the master password is set, and that
        // activity is the one every check reads.
        main = UserSteps.setUpVault(device, "Tr0ub4dor&3xyz!");
        manager = RecordManager.getInstance(main);
    }

    private void save(Record... records) {
        for (Record record : records) {
            manager.saveRecord(record, answers);
            // Waiting here keeps the saves sequential, so each record is stored before the next
            // save starts.
            answers.await(SAVE_RECORD);
        }
        // A single settle after all the saves lets the list show every new record before it is
        // read.
        device.settle();
    }

    private void saveThree() {
        save(Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret!"),
                Answers.passwordRecord("Amazon", "amazon.example", "bob", "pa55word"),
                Answers.noteRecord("Birthdays", "mum: may"));
    }

    private List<Record> vault() {
        return Answers.records(manager);
    }

    /** The texts of the record list's rows on screen, headers and records, in order. */
    private List<String> list() {
        List<String> texts = new ArrayList<>();
        // Only the rows the list has created as children are read; a row scrolled out of view
        // would not appear.
        BBListView list = (BBListView) main.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden text views are skipped, but a ViewGroup is walked whatever its visibility. Each
        // row therefore gives its title and then its second line, for example "Bank",
        // "bank.example".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the frames of the drawer's slide: the drawer moves on when the window is drawn. */
    private void animate() {
        // The 480x800 bitmap only gives the decor view somewhere to draw; its pixels are never
        // checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Sixty steps of 16 ms advance the main looper by 960 ms, drawing once per step so the
        // drawer's slide keeps moving.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
        device.settle();
    }

    private ListView drawer() {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        animate();
        // The drawer fragment's root view is the ListView whose rows tapDrawer picks from.
        return (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private void tapDrawer(String text) {
        Steps.tapRow(drawer(), text);
        // A second animate lets the drawer finish closing, and the chosen screen or filter settle,
        // before the next read.
        animate();
    }

    private SearchView search() {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search item must be expanded before its SearchView can take a query.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void recordsShowUnderLetterHeadersAndOpen() {
        saveThree();
        // Records sit under a header for their first letter, A before B. The note "Birthdays"
        // shows its text "mum: may" where a password record shows its site.
        assertEquals(Arrays.asList("A", "Amazon", "amazon.example", "B", "Bank", "bank.example", "Birthdays", "mum: may"), list());

        Steps.row(main, "Bank").performClick();
        Activity detail = device.settle();
        assertTrue(detail instanceof ItemDetailActivity);
        Record bank = vault().stream().filter(r -> r.getTitle().equals("Bank")).findFirst().get();
        // The detail screen gets the record's numeric id as a string extra named "item_id".
        assertEquals(Long.toString(bank.getId()), detail.getIntent().getStringExtra("item_id"));
        assertTrue(Device.texts(detail).contains("bank.example"));
    }

    @Test
    public void passwordsFilterShowsPasswordsWithDrawerCounts() {
        saveThree();
        drawer();
        List<String> texts = Device.texts(main);
        // The slice runs from "All" up to, but not including, "Settings", and each filter name is
        // followed by its count. Three records give All 3, Passwords 2, Notes 1 and Lists 0.
        List<String> drawer = texts.subList(texts.indexOf("All"), texts.indexOf("Settings"));
        assertEquals(Arrays.asList("All", "3", "Favorites", "1", "Passwords", "2", "Notes", "1", "Lists", "0"), drawer);

        tapDrawer("Passwords");
        // The Passwords filter drops the note "Birthdays" and with it nothing else under B.
        assertEquals(Arrays.asList("A", "Amazon", "amazon.example", "B", "Bank", "bank.example"), list());
    }

    @Test
    public void searchNarrowsOrOffersToAddARecordWithThatTitle() {
        saveThree();
        SearchView search = search();
        search.setQuery("ank", false);
        device.settle();
        // The first text is the query in the search field, then the add offer naming it, then the
        // matches; "ank" matches only "Bank".
        assertEquals(Arrays.asList("ank", "Add a record", "Called \"ank\"", "B", "Bank", "bank.example"), Device.texts(main));

        search.setQuery("Zebra", false);
        device.settle();
        assertEquals(Arrays.asList("Zebra", "Add a record", "Called \"Zebra\"", "No records match your search."), Device.texts(main));
        Steps.tap(main, "Add a record");
        Activity add = device.settle();
        assertTrue(add instanceof AddRecordActivity);
        // The add screen receives the search text as its "title" extra and shows it.
        assertEquals("Zebra", add.getIntent().getStringExtra("title"));
        assertTrue(Device.texts(add).contains("Zebra"));
    }

    @Test
    public void selectedRecordsAreDeletedAfterConfirmation() {
        saveThree();
        // A long-press returns true and starts selection mode; a plain tap on another row then
        // adds that row, giving "2 selected".
        assertTrue(Steps.row(main, "Amazon").performLongClick());
        Steps.row(main, "Birthdays").performClick();
        assertTrue(Device.texts(main).contains("2 selected"));

        Device.find(main, "Delete").performClick();
        device.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete these 2 records?", shadowOf(confirm).getMessage().toString());
        // The negative button cancels, so the vault still holds all three records and both rows
        // stay listed.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(3, vault().size());
        assertTrue(list().containsAll(Arrays.asList("Amazon", "Birthdays")));

        // The Delete action can be found again, so the selection survives the cancelled dialog.
        Device.find(main, "Delete").performClick();
        device.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion does not finish within the click, so the check polls until only one record
        // remains before settling the list.
        Device.until(() -> vault().size() == 1);
        device.settle();
        assertEquals(Arrays.asList("B", "Bank", "bank.example"), list());
        assertEquals("Bank", vault().get(0).getTitle());
    }

    @Test
    public void letterHeadersCannotBeSelected() {
        saveThree();
        // A long-press on a header returns false and starts no selection.
        assertFalse(Steps.row(main, "B").performLongClick());
        assertFalse(Device.texts(main).contains("1 selected"));

        Steps.row(main, "Amazon").performLongClick();
        Steps.row(main, "B").performClick();
        // During selection, taps on headers B and A change nothing, so the count stays at the one
        // record long-pressed.
        Steps.row(main, "A").performClick();
        assertTrue(Device.texts(main).contains("1 selected"));
    }

    @Test
    public void recordsSavedWhileTheListShowsJoinTheirLetterGroupsInOrder() {
        // Mixed case and the accented "Éclair" show that grouping and ordering ignore case, and
        // that "É" falls under E, between "Eagle" and "eel".
        save(Answers.passwordRecord("mango", "", "", "x"), Answers.noteRecord("Zoo", "z"),
                Answers.noteRecord("Eagle", "e"), Answers.noteRecord("apple", "a"),
                Answers.noteRecord("Éclair", "é"), Answers.noteRecord("Avocado", "v"),
                Answers.noteRecord("Kiwi", "k"), Answers.noteRecord("eel", "l"),
                Answers.noteRecord("Kangaroo", "g"), Answers.noteRecord("Aardvark", "r"));
        List<String> shown = list();
        assertEquals(Arrays.asList("A", "Aardvark", "r", "apple", "a", "Avocado", "v", "E", "Eagle", "e", "Éclair", "é",
                "eel", "l", "K", "Kangaroo", "g", "Kiwi", "k", "M", "mango", "Z", "Zoo", "z"), shown);
        tapDrawer("Notes");
        tapDrawer("All");
        // Switching to Notes and back rebuilds the list from the vault, and it must match the
        // order the saves produced one by one.
        assertEquals(shown, list());
    }

    @Test
    public void narrowingASearchKeepsARecordSavedDuringItInOrder() {
        save(Answers.noteRecord("Cart", "c"), Answers.noteRecord("Dart", "d"));
        SearchView search = search();
        search.setQuery("ar", false);
        device.settle();
        // "Bart" is saved while the "ar" search is showing and must take its place before "Cart".
        save(Answers.noteRecord("Bart", "b"));
        assertEquals(Arrays.asList("B", "Bart", "b", "C", "Cart", "c", "D", "Dart", "d"), list());
        search.setQuery("art", false);
        device.settle();
        // Narrowing to "art" still matches all three, so none is dropped or moved.
        assertEquals(Arrays.asList("B", "Bart", "b", "C", "Cart", "c", "D", "Dart", "d"), list());
    }

    /** The link the drawer entry opened: a view intent started for another app, or null. */
    private String link(String entry) {
        tapDrawer(entry);
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        return started == null ? null : started.getAction() + " " + started.getDataString();
    }

    /** The drawer has no clipboard entry, so the clipboard filter shows all records. */
    @Test
    public void clipboardFilterFromTheIntentShowsAllRecords() {
        saveThree();
        // The filter reaches the main screen as a "filter_type" extra on a freshly started
        // activity.
        Activity shown = device.start(new Intent(main, MainActivity.class).putExtra("filter_type", FilterType.CLIPBOARD));
        assertTrue(shown instanceof MainActivity);
        assertTrue(Device.texts(shown).containsAll(Arrays.asList("Amazon", "Bank", "Birthdays")));
    }

    @Test
    public void drawerActionsOpenTheirPagesAndBuyNowShowsWhileUnpaid() {
        assertNull(link("Help"));
        // With no app installed that handles view links, nothing is started and a toast says so.
        assertEquals("No app on this device can open this link.", ShadowToast.getTextOfLatestToast());

        // A browser and a store app, as a device has them.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataScheme("market");
        // One registered activity handles both https and market view links, so each drawer link
        // below can start.
        InstalledApps.addActivity(new ComponentName("com.example.store", "com.example.store.Details"), links);

        assertEquals("android.intent.action.VIEW https://www.garrobex.com/passwordkeeper/help", link("Help"));
        assertEquals("android.intent.action.VIEW market://search?q=pub:Garrobex", link("Suggested apps"));
        assertEquals("android.intent.action.VIEW market://details?id=com.garrobex.passwordkeeper", link("Buy now"));
        assertEquals("android.intent.action.VIEW market://details?id=com.garrobex.passwordkeeper", link("Rate this app"));
        // Tapping "Rate this app" sets this preference, which hides that entry the next time the
        // drawer opens while "Buy now" stays.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("rate_and_review_clicked", false));
        drawer();
        assertFalse(Device.texts(main).contains("Rate this app"));
        assertTrue(Device.texts(main).contains("Buy now"));

        tapDrawer("Settings");
        // Settings opens inside the app rather than through a link.
        assertTrue(device.top() instanceof SettingsActivity);
    }
}
