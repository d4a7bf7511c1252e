/*
 * Pairwise tests that MenuEntry.createMergedItem applies in order to pick the label a merged entry
 * keeps: same source package and MIME type, then same non-localized label, then same label
 * resource.
 */
package com.garrobex.menu;

import android.content.Context;
import android.text.TextUtils;

public final class MenuItemMatcher {
    static boolean haveSameSourceAndType(Context context, MenuEntry item1, MenuEntry item2) {
        // getSourcePackage first fills a blank item's package and label from the infrastructure
        // package, so items lacking both compare by that package.
        return (item1.getIntent().getType() != null && item2.getIntent().getType() != null
                && item1.getSourcePackage(context) != null && item2.getSourcePackage(context) != null
                && TextUtils.equals(item1.getSourcePackage(context), item2.getSourcePackage(context))
                && TextUtils.equals(item1.getIntent().getType(),
                item2.getIntent().getType()));
    }

    static boolean haveSameTitle(MenuEntry item1, MenuEntry item2) {
        // A null label on item1 gives false, so two unlabeled items never match here.
        return (item1.getNonLocalizedLabel() != null
                && item2 != null
                && TextUtils.equals(item1.getNonLocalizedLabel(), item2.getNonLocalizedLabel()));
    }

    static boolean haveSameLabelResource(Context context, MenuEntry item1, MenuEntry item2) {
        // Two items whose label resource is 0 count as matching.
        return (item1 != null ? item2 != null : false)
                && item1.getLabelResource(context) == item2.getLabelResource(context);
    }
}
