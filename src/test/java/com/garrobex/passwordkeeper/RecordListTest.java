package com.garrobex.passwordkeeper;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.GET_RECORDS;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toolbar;

import com.garrobex.data.Answers;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.settings.SettingsActivity;
import com.garrobex.widget.listview.BBListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The record list jobs on the main screen, on records the user saved after setup. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
    private Device device;
    private final Answers answers = new Answers();
    private RecordManager manager;
    private Activity main;

    @Before
    public void setUp() {
        device = new Device();
        Activity setup = device.launch();
        shadowOf(setup).clickMenuItem(R.id.action_next);
        device.settle();
        shadowOf(setup).clickMenuItem(R.id.action_next);
        device.settle();
        ((EditText) setup.findViewById(R.id.password_edit_id)).setText("Tr0ub4dor&3xyz!");
        ((EditText) setup.findViewById(R.id.confirm_password)).setText("Tr0ub4dor&3xyz!");
        shadowOf(setup).clickMenuItem(R.id.action_next);
        Device.until(() -> device.settle() instanceof MainActivity);
        main = device.top();
        manager = RecordManager.getInstance(main);
    }

    private void save(Record... records) {
        for (Record record : records) {
            manager.saveRecord(record, answers);
            answers.await(SAVE_RECORD);
        }
        device.settle();
    }

    private void saveThree() {
        save(Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret!"),
                Answers.passwordRecord("Amazon", "amazon.example", "bob", "pa55word"),
                Answers.noteRecord("Birthdays", "mum: may"));
    }

    @SuppressWarnings("unchecked")
    private List<Record> vault() {
        manager.getRecords(answers);
        return (List<Record>) answers.await(GET_RECORDS);
    }

    /** The texts of the record list, headers and rows, in order. */
    private List<String> list() {
        return Device.texts(main).subList(1, Device.texts(main).size());
    }

    /** Runs the frames of the drawer's slide: the drawer moves on when the window is drawn. */
    private void animate() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
        device.settle();
    }

    private ListView drawer() {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        animate();
        return (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private void tapDrawer(String text) {
        ListView drawer = drawer();
        View row = (View) Device.find(drawer, text).getParent().getParent();
        int position = drawer.getPositionForView(row);
        drawer.performItemClick(row, position, drawer.getItemIdAtPosition(position));
        animate();
    }

    private View row(String text) {
        View view = Device.find(main, text);
        while (!(view.getParent() instanceof BBListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A tap on a view reaches the nearest view that handles clicks. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private SearchView search() {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void recordsShowUnderLetterHeadersAndOpen() {
        saveThree();
        assertEquals(Arrays.asList("A", "Amazon", "amazon.example", "B", "Bank", "bank.example", "Birthdays", "mum: may"), list());

        row("Bank").performClick();
        Activity detail = device.settle();
        assertTrue(detail instanceof ItemDetailActivity);
        Record bank = vault().stream().filter(r -> r.getTitle().equals("Bank")).findFirst().get();
        assertEquals(Long.toString(bank.getId()), detail.getIntent().getStringExtra("item_id"));
        assertTrue(Device.texts(detail).contains("bank.example"));
    }

    @Test
    public void passwordsFilterShowsPasswordsWithDrawerCounts() {
        saveThree();
        drawer();
        List<String> texts = Device.texts(main);
        List<String> drawer = texts.subList(texts.indexOf("All"), texts.indexOf("Settings"));
        assertEquals(Arrays.asList("All", "3", "Favorites", "1", "Passwords", "2", "Notes", "1", "Lists", "0"), drawer);

        tapDrawer("Passwords");
        assertEquals(Arrays.asList("A", "Amazon", "amazon.example", "B", "Bank", "bank.example"), list());
    }

    @Test
    public void searchNarrowsOrOffersToAddARecordWithThatTitle() {
        saveThree();
        SearchView search = search();
        search.setQuery("ank", false);
        device.settle();
        assertEquals(Arrays.asList("ank", "Add a record", "Called \"ank\"", "B", "Bank", "bank.example"), Device.texts(main));

        search.setQuery("Zebra", false);
        device.settle();
        assertEquals(Arrays.asList("Zebra", "Add a record", "Called \"Zebra\"", "No records match your search."), Device.texts(main));
        tap(Device.find(main, "Add a record"));
        Activity add = device.settle();
        assertTrue(add instanceof AddRecordActivity);
        assertEquals("Zebra", add.getIntent().getStringExtra("title"));
        assertTrue(Device.texts(add).contains("Zebra"));
    }

    @Test
    public void selectedRecordsAreDeletedAfterConfirmation() {
        saveThree();
        assertTrue(row("Amazon").performLongClick());
        row("Birthdays").performClick();
        assertTrue(Device.texts(main).contains("2 selected"));

        Device.find(main, "Delete").performClick();
        device.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete these 2 records?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(3, vault().size());
        assertTrue(list().containsAll(Arrays.asList("Amazon", "Birthdays")));

        Device.find(main, "Delete").performClick();
        device.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(() -> vault().size() == 1);
        device.settle();
        assertEquals(Arrays.asList("B", "Bank", "bank.example"), list());
        assertEquals("Bank", vault().get(0).getTitle());
    }
}
