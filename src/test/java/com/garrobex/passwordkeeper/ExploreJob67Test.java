package com.garrobex.passwordkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrobex.data.Answers;
import com.garrobex.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreJob67Test {
    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility();
        if (v instanceof android.widget.TextView) s += " text=" + ((android.widget.TextView) v).getText() + " hint=" + ((android.widget.TextView) v).getHint();
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void explore() throws Exception {
        Device device = new Device();
        Activity a = OpenVault.open(device, Answers.passwordRecord("Bank", "https://bank.example", "alice", "s3cret!"),
                Answers.passwordRecord("Mail", "https://mail.example", "bob", "pw2"));
        InstalledApps.install("com.example.chat", "Chat");
        InstalledApps.install("com.example.maps", "Maps");
        OpenVault.tap(a, "Bank");
        a = device.settle();
        System.out.println("TOP " + a + " " + Device.texts(a));
        a.findViewById(R.id.edit_record_fab).performClick();
        a = device.settle();
        System.out.println("TOP " + a + " " + Device.texts(a));
        shadowOf(a).clickMenuItem(R.id.action_add_field);
        Device.idle();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("opt " + lv.getAdapter().getItem(i));
        lv.performItemClick(lv.getChildAt(lv.getAdapter().getCount()-1), lv.getAdapter().getCount()-1, 0);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        dump(a.getWindow().getDecorView(), "");
        a.findViewById(R.id.ctvAddContactButton).performClick();
        a = device.settle();
        System.out.println("TOP " + a + " " + Device.texts(a));
        android.widget.ListView apps = ((android.app.ListActivity) a).getListView();
        for (String name : new String[] {"Chat", "Maps"}) {
            View row = Device.find(a, name);
            int pos = apps.getPositionForView(row);
            apps.performItemClick(row, pos, pos);
        }
        shadowOf(a).clickMenuItem(R.id.app_list_action);
        a = device.settle();
        System.out.println("TOP " + a + " " + Device.texts(a));
        dump(a.findViewById(R.id.packageTags_id), "");
        shadowOf(a).clickMenuItem(R.id.action_save_record);
        a = device.settle();
        System.out.println("TOP " + a + " " + Device.texts(a));
        a = device.back();
        System.out.println("TOP " + a + " " + Device.texts(a));
        OpenVault.tap(a, "Bank");
        a = device.settle();
        System.out.println("TOP " + a + " " + Device.texts(a));
        a.findViewById(R.id.edit_record_fab).performClick();
        a = device.settle();
        View chat = Device.find(a, "Chat");
        while (!(chat instanceof com.garrobex.passwordkeeper.tags.ApplicationDetailView)) chat = (View) chat.getParent();
        chat.findViewById(R.id.liDeleteImage).performClick();
        Device.idle();
        System.out.println("TOP " + a + " " + Device.texts(a));
        shadowOf(a).clickMenuItem(R.id.action_save_record);
        a = device.settle();
        a = device.back();
        OpenVault.tap(a, "Bank");
        a = device.settle();
        System.out.println("TOP " + a + " " + Device.texts(a));
    }
}
