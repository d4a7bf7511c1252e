/*
 * A list row that displays one ContactTag: its label as the title, empty description, information
 * and status by default, and a single image in the "right" image view while the left one stays
 * hidden. That image comes from one of four sources. A RotateAnimator is used for a selected
 * contact, and its frames arrive through bitmapCallback. Otherwise a photo decoded from a content
 * URI is shown as a bordered circle, or a placeholder picture, or an empty slot. setContact
 * redraws everything, setDarkTheme redraws only once a contact is set, and setSwapImageViews
 * redraws nothing.
 */
package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.ListItem;
import com.garrobex.widget.tags.RotateAnimator;
import com.garrobex.widget.tags.internal.CircleBitmapDrawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactListItem extends ListItem {
    /**
     * Static, so all rows share it; 0 means not yet read, and it is filled from a dimension
     * resource the first time a photo stream opens.
     */
    private static int photoSize;
    private ContactTag contact;
    private RotateAnimator rotateAnimator;
    private boolean darkTheme = false;
    /**
     * When true, the two image-view getters return each other's base view, so all image work in
     * this class lands in the base left view.
     */
    private boolean swapImageViews = false;

    public ContactListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactListItem(Context context) {
        this(context, null);
    }

    public ContactTag getContact() {
        return contact;
    }

    public void setContact(ContactTag contact) {
        this.contact = contact;
        updateContent();
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        if (contact != null) {
            updateContent();
        }
    }

    public boolean getDarkTheme() {
        return darkTheme;
    }

    public void setRotateAnimator(RotateAnimator animator) {
        this.rotateAnimator = animator;
        if (this.rotateAnimator != null) {
            // Routes every bitmap the animator produces into this row's right image view.
            this.rotateAnimator.setBitmapCallback(bitmapCallback);
        }
    }

    private final RotateAnimator.BitmapCallback bitmapCallback = new RotateAnimator.BitmapCallback() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            // A null bitmap ends the animation: the animator is stopped and the image slot hidden.
            if (bitmap == null) {
                if (rotateAnimator != null) {
                    rotateAnimator.stop();
                }
                getRightImageView().setVisibility(GONE);
            } else {
                getRightImageView().setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Both drawable factories give the same round, bordered look, one from a drawable resource and
     * one from a decoded bitmap; subclasses can override them.
     */
    protected Drawable createResourceDrawable(int resourceId) {
        CircleBitmapDrawable img = new CircleBitmapDrawable(getResources(), resourceId);
        img.setBorderEnabled(true);
        img.setBorderWidth(getResources().getDimension(R.dimen.tags_contactlistitem_border_width));
        return img;
    }

    protected Drawable createBitmapDrawable(Bitmap bitmap) {
        CircleBitmapDrawable img = new CircleBitmapDrawable(bitmap);
        img.setBorderEnabled(true);
        img.setBorderWidth(getResources().getDimension(R.dimen.tags_contactlistitem_border_width));
        return img;
    }

    /**
     * Close errors are ignored because the bitmap has already been decoded by the time this runs.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            // Nothing more to do once the image has been read.
        }
    }

    private void showPlaceholder() {
        getRightImageView().setImageDrawable(createResourceDrawable(R.drawable.tags_ic_contact_picture));
        getRightImageView().setVisibility(VISIBLE);
    }

    protected void updateContent() {
        // Both views start hidden; only the branches below that set an image make the right one
        // visible again.
        getRightImageView().setVisibility(GONE);
        getLeftImageView().setVisibility(GONE);
        setTitle(getContactName());
        setDescription(getContactDescription());
        setInformation(getContactInformation());
        setStatus(getContactStatus());
        if (getDarkTheme()) {
            applyDarkTextTheme();
        }
        // A selected contact shows the animation only when an animator exists; otherwise it falls
        // through to the photo path.
        if (contact.isSelected() && rotateAnimator != null) {
            rotateAnimator.start();
            getRightImageView().setVisibility(VISIBLE);
        } else {
            if (rotateAnimator != null) {
                // Stopping first keeps an earlier animation from overwriting the photo set below.
                rotateAnimator.stop();
            }
            Uri photoUri = getContactPhotoUri();
            if (photoUri != null) {
                try {
                    InputStream photoStream = getContext().getContentResolver().openInputStream(photoUri);
                    // A null stream is treated like a missing file and shows the placeholder.
                    if (photoStream == null) {
                        showPlaceholder();
                    } else {
                        if (photoSize == 0) {
                            photoSize = getContext().getResources().getDimensionPixelSize(R.dimen.tags_email_contact_list_item_photo_size);
                        }
                        Bitmap photo;
                        try {
                            photo = BitmapFactory.decodeStream(photoStream);
                        } finally {
                            closeQuietly(photoStream);
                        }
                        // decodeStream returns null for data it cannot decode, which also falls
                        // back to the placeholder.
                        if (photo == null) {
                            showPlaceholder();
                        } else {
                            int height = photo.getHeight();
                            int width = photo.getWidth();
                            // Only small, non-square photos are cropped: with photoSize 64, a
                            // 120x80 image (min 80 <= 128) becomes 80x80 from its centre, while a
                            // 400x300 image (min 300 > 128) is left as is.
                            if (height != width && Math.min(height, width) <= photoSize * 2) {
                                // Crop to a centered square.
                                int dim = Math.min(height, width);
                                photo = ThumbnailUtils.extractThumbnail(photo, dim, dim);
                            }
                            getRightImageView().setImageDrawable(createBitmapDrawable(photo));
                            getRightImageView().setVisibility(VISIBLE);
                        }
                    }
                } catch (FileNotFoundException e) {
                    showPlaceholder();
                }
            } else {
                // Without a photo URI, a complete contact gets the placeholder and an incomplete
                // one gets a visible but empty image slot.
                if (contact.isComplete()) {
                    showPlaceholder();
                } else {
                    getRightImageView().setImageDrawable(null);
                    getRightImageView().setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Text hooks for subclasses; only the title has content by default.
     */
    protected String getContactName() {
        return contact.getLabel();
    }

    protected String getContactDescription() {
        return "";
    }

    protected CharSequence getContactInformation() {
        return "";
    }

    protected String getContactStatus() {
        return "";
    }

    /**
     * Defaults to the contact's own URI as the photo source.
     */
    protected Uri getContactPhotoUri() {
        return contact.getUri();
    }

    public void setSwapImageViews(boolean swapImageViews) {
        this.swapImageViews = swapImageViews;
    }

    public boolean getSwapImageViews() {
        return swapImageViews;
    }

    @Override
    public ImageView getLeftImageView() {
        // Both getters swap together, so callers that use them, including updateContent, follow
        // the swap.
        return swapImageViews ? super.getRightImageView() : super.getLeftImageView();
    }

    @Override
    public ImageView getRightImageView() {
        return swapImageViews ? super.getLeftImageView() : super.getRightImageView();
    }
}
