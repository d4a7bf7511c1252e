/*
 * Tag view whose model is a ResolveInfo for an app component. The model supplies the tag's text
 * from its loaded label and its icon as a bitmap. The expanded view is an ApplicationDetailView
 * showing label, package name and icon, read-only when the tag is selected and editable otherwise.
 * Models of any other type give empty text, no icon and the base class view.
 */
package com.garrobex.passwordkeeper.tags;

import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.garrobex.widget.tags.BaseTag;

public class ApplicationTagView extends BaseTag {

    @Override
    protected Bitmap loadIcon(final int size) {

        final Object model = getModel();

        if (model instanceof ResolveInfo) {
            final ResolveInfo info = (ResolveInfo) model;
            return toBitmap(info.loadIcon(getContext().getPackageManager()));
        }
        return null;
    }

    private static Bitmap toBitmap(final Drawable icon) {
        final Bitmap bitmap;
        // A bitmap-backed icon returns its own bitmap. Other drawables are drawn into a new ARGB
        // bitmap at their intrinsic size, or at 1x1 when that size is zero or reported as unknown
        // by a value below zero.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            if (icon.getIntrinsicWidth() <= 0 || icon.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
            }
            final Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        return bitmap;
    }

    @Override
    protected String getText() {
        String s = "";
        final Object model = getModel();
        if (model instanceof ResolveInfo) {
            final ResolveInfo info = (ResolveInfo) model;
            CharSequence label = info.loadLabel(getContext().getPackageManager());
            final boolean hasComponentInfos = info.activityInfo != null || info.serviceInfo != null;
            // Falls back to the activity's class name when the package manager gives no label.
            if (label == null && hasComponentInfos) {
                label = info.activityInfo.name;
            }

            if (label != null) {
                s = label.toString();
            }
        }
        return s;
    }

    @Override
    public View createView() {
        final Object model = getModel();
        if (model instanceof ResolveInfo) {
            final ApplicationDetailView detailsArea = new ApplicationDetailView(getContext(), null, this);
            detailsArea.setTitle(getText());
            final ResolveInfo resolveInfo = (ResolveInfo) model;
            detailsArea.setPackageName(resolveInfo.activityInfo.packageName);
            // Passes 0 as the size, which loadIcon ignores.
            detailsArea.setImage(loadIcon(0));
            detailsArea.setReadOnly(isSelected());
            return detailsArea;
        } else {
            return super.createView();
        }
    }

}
