package com.garrobex.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.garrobex.common.utils.Logger;
import com.garrobex.menu.provider.MenuServiceResCache;
import com.garrobex.profile.ProfileHandle;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class MenuEntry implements Parcelable {
    public interface SubItem {
    }

    public static final Parcelable.Creator<MenuEntry> CREATOR = new Parcelable.Creator<MenuEntry>() {
        @Override
        public MenuEntry createFromParcel(Parcel in) {
            return new MenuEntry(in);
        }

        @Override
        public MenuEntry[] newArray(int size) {
            return new MenuEntry[size];
        }
    };

    private LabeledIntent intent = null;
    private int secondaryLabelResource = 0;
    private CharSequence secondaryLabel = null;
    private boolean startAsService = false;
    private int action;
    private int showAsAction = 0;
    private int menuType = 1;
    private char alphabeticShortcut = '\u0000';
    private MenuItemListeners subItems = new MenuItemListeners();
    private ProfileHandle profile = null;
    private boolean doNotMerge = false;

    public MenuEntry(Intent source, int action) {
        super();
        this.intent = new LabeledIntent(source, "", 0, 0);
        this.action = action;
        this.profile = null;
    }

    public MenuEntry(Intent source, int action, String pkg, int labelRes, int icon) {
        super();
        this.intent = new LabeledIntent(source, pkg, labelRes, icon);
        this.action = action;
        this.profile = null;
    }

    public MenuEntry(Intent source, int action, String pkg, CharSequence label, int icon) {
        super();
        this.intent = new LabeledIntent(source, pkg, label, icon);
        this.action = action;
        this.profile = null;
    }

    protected MenuEntry(Parcel in) {
        readFromParcel(in);
    }

    public MenuEntry(MenuEntry item) {
        super();
        if (item.getNonLocalizedLabel() == null) {
            this.intent = new LabeledIntent(item.intent, item.intent.getSourcePackage(),
                    item.intent.getLabelResource(), item.intent.getIconResource());
        } else {
            this.intent = new LabeledIntent(item.intent, item.intent.getSourcePackage(),
                    item.intent.getNonLocalizedLabel(), item.intent.getIconResource());
        }
        this.action = item.action;
        this.showAsAction = item.showAsAction;
        this.menuType = item.menuType;
        this.subItems = item.subItems;
        this.startAsService = item.startAsService;
        this.alphabeticShortcut = item.alphabeticShortcut;
        this.profile = item.profile;
        this.secondaryLabel = item.secondaryLabel;
        this.secondaryLabelResource = item.secondaryLabelResource;
        this.doNotMerge = item.doNotMerge;
    }

    public boolean launch(Context context) {
        boolean processed = false;
        if (intent != null) {
            try {
                if (startAsService) {
                    if (profile == null) {
                        context.startService(getIntent());
                    } else {
                        ProfileManager.startServiceInProfile(context, profile, getIntent());
                    }
                } else {
                    if (profile == null) {
                        context.startActivity(getIntent());
                    } else {
                        ProfileManager.startActivityInProfile(context, profile, getIntent());
                    }
                }
            } catch (Exception e) {
                Logger.error("MenuService", "failed to execute MenuItem", e);
            }
            processed = true;
        }
        return processed;
    }

    public int getShowAsAction() {
        return showAsAction;
    }

    public void setShowAsAction(int showAsAction) {
        this.showAsAction = showAsAction;
    }

    public boolean isStartAsService() {
        return startAsService;
    }

    public void setStartAsService(boolean startAsService) {
        this.startAsService = startAsService;
    }

    public char getAlphabeticShortcut() {
        return alphabeticShortcut;
    }

    public void setAlphabeticShortcut(char alphabeticShortcut) {
        if (alphabeticShortcut == '|') {
            this.alphabeticShortcut = '\u0000';
        } else {
            this.alphabeticShortcut = alphabeticShortcut;
        }
    }

    public boolean isMultiIntent() {
        return TextUtils.equals(intent.getAction(), "com.garrobex.menu.MultiIntent");
    }

    public void setProfile(ProfileHandle profile) {
        this.profile = profile;
    }

    public ProfileHandle getProfile() {
        return (profile == null) ? null : ProfileHandle.ofSerialNumber(profile.serialNumber);
    }

    public int getAction() {
        return action;
    }

    public Intent getIntent() {
        return new Intent(intent);
    }

    public int getIconResource(Context context) {
        resolveInfrastructureLabel(context);
        return intent.getIconResource();
    }

    public int getLabelResource(Context context) {
        resolveInfrastructureLabel(context);
        return intent.getLabelResource();
    }

    public CharSequence getNonLocalizedLabel() {
        return intent.getNonLocalizedLabel();
    }

    public String getSourcePackage(Context context) {
        resolveInfrastructureLabel(context);
        return intent.getSourcePackage();
    }

    public Drawable loadIcon(Context context) {
        resolveInfrastructureLabel(context);
        return intent.loadIcon(context.getPackageManager());
    }

    public CharSequence loadLabel(Context context) {
        resolveInfrastructureLabel(context);
        return intent.loadLabel(context.getPackageManager());
    }

    public boolean isDoNotMerge() {
        return doNotMerge;
    }

    private boolean isBlank(CharSequence value) {
        return (value == null) || (value.toString().trim().length() == 0);
    }

    // When the item has neither a source package nor a label, takes label, icon,
    // secondary label and shortcut from the infrastructure package for this action.
    private void resolveInfrastructureLabel(Context context) {
        if (isBlank(intent.getSourcePackage()) && isBlank(intent.getNonLocalizedLabel())) {
            MenuServiceResCache cache = MenuServiceResCache.getInstance(context);
            intent = new LabeledIntent(intent, "com.garrobex.infrastructure",
                    cache.getLabel(context, action), cache.getIcon(context, action));
            secondaryLabelResource = cache.getSecondaryLabel(context, action);
            Resources res = null;
            boolean useFallback = false;
            try {
                res = context.getPackageManager().getResourcesForApplication(
                        "com.garrobex.infrastructure");
            } catch (Exception e) {
                useFallback = true;
            }
            if (!useFallback && res != null) {
                int shortcut = cache.getShortcut(context, action);
                if (shortcut > 0) {
                    CharSequence value = res.getText(shortcut);
                    if (value != null && value.length() > 0) {
                        setAlphabeticShortcut(value.charAt(0));
                    } else {
                        setAlphabeticShortcut('\u0000');
                    }
                } else {
                    setAlphabeticShortcut('\u0000');
                }
            }
        }
    }

    public void setSubItem(SubItem item) {
        subItems.clearCallbacks();
        subItems.addCallback(item);
    }

    void addSubItems(List<SubItem> items) {
        for (SubItem item : items) {
            if (!subItems.getCallbacks().contains(item)) {
                subItems.addCallback(item);
            }
        }
    }

    void addClickListeners(List<MenuItem.OnMenuItemClickListener> listeners) {
        subItems.addMenuItemClickListeners(listeners);
    }

    public List<SubItem> getSubItems() {
        return subItems.getCallbacks();
    }

    public static MenuEntry merge(Context context, MenuEntry menuItem1, MenuEntry menuItem2) {
        return MenuEntry.merge(context, menuItem1, menuItem2, null, 0, 0);
    }

    public static MenuEntry merge(Context context, MenuEntry menuItem1, MenuEntry menuItem2,
            String packageName, int labelResource, int iconResource) {
        MenuEntry outputItem = null;
        if (menuItem1.getAction() == menuItem2.getAction()) {
            if (menuItem1.isMultiIntent() || menuItem2.isMultiIntent()) {
                outputItem = MenuEntry.mergeItems(menuItem1, menuItem2);
            } else {
                Intent i = new Intent("com.garrobex.menu.MultiIntent");
                i.setClass(context, MultiIntentActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ArrayList<MenuEntry> parcelables = new ArrayList<MenuEntry>();
                parcelables.add(menuItem1);
                parcelables.add(menuItem2);
                i.putParcelableArrayListExtra("com.garrobex.menu.service.multiselect",
                        parcelables);
                outputItem = MenuEntry.createMergedItem(context, menuItem1, menuItem2, packageName,
                        labelResource, null, iconResource, i);
                MenuEntry.copyMenuState(outputItem, menuItem1, menuItem2);
            }
        }
        return outputItem;
    }

    // Builds the merged item, using the given label values or those both items share
    private static MenuEntry createMergedItem(Context context, MenuEntry item1, MenuEntry item2,
            String pkg, int labelRes, CharSequence nonLocLabel, int iconRes, Intent intent) {
        MenuEntry outputItem;
        if (pkg != null) {
            if (nonLocLabel != null) {
                outputItem = new MenuEntry(intent, item1.getAction(), pkg, nonLocLabel, iconRes);
            } else {
                outputItem = new MenuEntry(intent, item1.getAction(), pkg, labelRes, iconRes);
            }
        } else if (MenuItemMatcher.haveSameSourceAndType(context, item1, item2)) {
            if (MenuItemMatcher.haveSameTitle(item1, item2)) {
                outputItem = new MenuEntry(intent, item1.getAction(),
                        item1.getSourcePackage(context), item1.getNonLocalizedLabel(),
                        item1.getIconResource(context));
            } else if (MenuItemMatcher.haveSameLabelResource(context, item1, item2)) {
                outputItem = new MenuEntry(intent, item1.getAction(),
                        item1.getSourcePackage(context), item1.getLabelResource(context),
                        item1.getIconResource(context));
            } else {
                outputItem = new MenuEntry(intent, item1.getAction());
            }
        } else {
            outputItem = new MenuEntry(intent, item1.getAction());
        }
        return outputItem;
    }

    /**
     * Utility that returns a new instance with the intent, action, profile and
     * start-as-service flag of an input MenuEntry
     *
     * @param item MenuEntry to use as basis for returned item
     * @return new MenuEntry based on the input
     */
    private static MenuEntry copyItem(MenuEntry item) {
        MenuEntry boiledItem = new MenuEntry(item.getIntent(), item.getAction());
        boiledItem.setProfile(item.getProfile());
        boiledItem.setStartAsService(item.isStartAsService());
        return boiledItem;
    }

    /**
     * Method merges two MenuItems of which at least one has isMultiIntent()==true
     *
     * @return the merged MenuItem, or null if neither is a multi intent
     */
    private static MenuEntry mergeItems(MenuEntry menuItem1, MenuEntry menuItem2) {
        MenuEntry outputItem = null;
        if (menuItem1.isMultiIntent() && menuItem2.isMultiIntent()) {
            MenuEntry.combineMultiSelect(menuItem1, menuItem2);
            MenuEntry.copyMenuState(menuItem1, menuItem1, menuItem2);
            outputItem = menuItem1;
        } else if (menuItem1.isMultiIntent()) {
            MenuEntry.appendToMultiSelect(menuItem1, menuItem2);
            MenuEntry.copyMenuState(menuItem1, menuItem1, menuItem2);
            outputItem = menuItem1;
        } else if (menuItem2.isMultiIntent()) {
            MenuEntry.appendToMultiSelect(menuItem2, menuItem1);
            MenuEntry.copyMenuState(menuItem2, menuItem1, menuItem2);
            outputItem = menuItem2;
        }
        return outputItem;
    }

    /**
     * Appends a copy of a MenuItem to the multiselect extra of a MenuItem representing
     * a MULTI_INTENT type
     *
     * @param multiItem the MENU_ITEM_TYPE_MULTI_INTENT item to be combined
     * @param item      the MenuItem to append
     */
    private static void appendToMultiSelect(MenuEntry multiItem, MenuEntry item) {
        multiItem.intent.setExtrasClassLoader(MenuEntry.class.getClassLoader());
        ArrayList<MenuEntry> parcelables = multiItem.intent
                .getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        parcelables.add(MenuEntry.copyItem(item));
        multiItem.intent
                .removeExtra("com.garrobex.menu.service.multiselect");
        multiItem.intent.putExtra(
                "com.garrobex.menu.service.multiselect",
                parcelables);
    }

    /**
     * Combines the multiselect extra of two MenuItems both representing MULTI_INTENT
     * types into the first one
     *
     * @param multiItem1 the first MENU_ITEM_TYPE_MULTI_INTENT item to be combined
     * @param multiItem2 the second MENU_ITEM_TYPE_MULTI_INTENT item to be combined
     */
    private static void combineMultiSelect(MenuEntry multiItem1, MenuEntry multiItem2) {
        multiItem1.intent.setExtrasClassLoader(MenuEntry.class.getClassLoader());
        multiItem2.intent.setExtrasClassLoader(MenuEntry.class.getClassLoader());
        ArrayList<MenuEntry> parcelables = multiItem1.intent
                .getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        parcelables.addAll(multiItem2.intent
                .getParcelableArrayListExtra("com.garrobex.menu.service.multiselect"));
        multiItem1.intent
                .removeExtra("com.garrobex.menu.service.multiselect");
        multiItem1.intent.putExtra(
                "com.garrobex.menu.service.multiselect",
                parcelables);
    }

    /**
     * Copies the subItems and the showAsAction settings from a sourceItem to a
     * destItem; the alphabetic shortcut is kept only if both sources share it
     *
     * @param destItem        - MenuItem to update
     * @param sourceItem      - MenuItem to copy subItems and showAsAction settings
     * @param otherSourceItem - MenuItem whose shortcut is compared with sourceItem's
     */
    private static void copyMenuState(MenuEntry destItem, MenuEntry sourceItem,
                                      MenuEntry otherSourceItem) {
        destItem.addSubItems(sourceItem.getSubItems());
        destItem.setShowAsAction(sourceItem.getShowAsAction());
        if (sourceItem.getAlphabeticShortcut() == otherSourceItem.getAlphabeticShortcut()) {
            destItem.setAlphabeticShortcut(sourceItem.getAlphabeticShortcut());
        } else {
            destItem.setAlphabeticShortcut('\u0000');
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putInt("SHOW_AS_ACTION", showAsAction);
        bundle.putInt("MENU_ACTION", action);
        bundle.putParcelable("MENU_INTENT", intent);
        bundle.putInt("MTYPE", menuType);
        bundle.putBoolean("M_START_AS_SERVICE", startAsService);
        bundle.putChar("M_ALPHABETIC_SHORTCUT", alphabeticShortcut);
        if (null != profile) {
            bundle.putBoolean("HAS_PROFILE", true);
            bundle.putLong("PROFILE", profile.serialNumber);
        }
        if (secondaryLabelResource != 0) {
            bundle.putInt("SECONDARY_LABEL_RESOURCE", secondaryLabelResource);
        }
        if (secondaryLabel != null) {
            bundle.putBoolean("HAS_SECONDARY_LABEL", true);
            bundle.putCharSequence("SECONDARY_LABEL", secondaryLabel);
        }
        if (doNotMerge) {
            bundle.putBoolean("DO_NOT_MERGE", true);
        }
        dest.writeBundle(bundle);
    }

    public void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        intent = bundle.getParcelable("MENU_INTENT");
        action = bundle.getInt("MENU_ACTION");
        showAsAction = bundle.getInt("SHOW_AS_ACTION");
        menuType = bundle.getInt("MTYPE");
        startAsService = bundle.getBoolean("M_START_AS_SERVICE");
        alphabeticShortcut = bundle.getChar("M_ALPHABETIC_SHORTCUT");
        if (bundle.containsKey("PROFILE")) {
            profile = ProfileHandle.ofSerialNumber(bundle.getLong("PROFILE", 0L));
        } else {
            profile = null;
        }
        secondaryLabelResource = bundle.getInt("SECONDARY_LABEL_RESOURCE", 0);
        secondaryLabel = bundle.getCharSequence("SECONDARY_LABEL", null);
        doNotMerge = bundle.getBoolean("DO_NOT_MERGE", false);
    }

    public Intent intentForClass(Context context, Class<?> className) {
        return intent.setClass(context, className);
    }

    public void setExtrasClassLoader(ClassLoader classLoader) {
        intent.setExtrasClassLoader(classLoader);
    }
}
