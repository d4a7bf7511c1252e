/*
 * Keeps a list of tag objects in step with the child views of tagViewContainer: entry i of tags is
 * shown by child i, and removeTag depends on that when it removes both at the same index. Values
 * arrive from a completion click, from an editor action whose text findModel resolves, or from
 * addTagValue and addTagValues. Each value gets a tag created by reflection, initialised with the
 * text field's paint and the available width, and a view appended at the end. setReadOnly rebuilds
 * every view so that each one's delete behaviour matches the new state.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tag input: a column of tags above a TagTextView. Each value (a model of modelClass) is shown by
 * a new instance of tagClass; a tag whose createView gives no view is shown as its drawable.
 * Picking a completion, or typing text that findModel resolves and pressing Done, adds a tag.
 * The layout must hold a ViewGroup tagViewContainer and a TagTextView tagTextView.
 */
public class Tags extends LinearLayout {

    /**
     * It must have an accessible no-argument constructor, because addTagValue creates tags with
     * newInstance.
     */
    private final Class<? extends BaseTag> tagClass;
    private final Class<?> modelClass;
    private final boolean hideDelete;
    private final ViewGroup tagViewContainer;
    private final TagTextView textView;
    private final List<BaseTag> tags = new ArrayList<BaseTag>();
    /**
     * createTagView marks a tag selected, meaning it cannot be deleted, when either this flag or
     * hideDelete is true.
     */
    private boolean readOnly = false;

    /**
     * Removes the tag whose view asked for it.
     */
    private final BaseTag.OnTagDeleteListener deleteListener = new BaseTag.OnTagDeleteListener() {
        @Override
        public void onTagDelete(BaseTag baseTag) {
            // Views that implement DeleteClickable call back here through createTagView.
            removeTag(baseTag);
        }
    };

    public Tags(Context context, AttributeSet attrs, int layout, Class<? extends BaseTag> tagClass,
                Class<?> modelClass, boolean hideDelete) {
        super(context, attrs);
        this.tagClass = tagClass;
        this.modelClass = modelClass;
        this.hideDelete = hideDelete;
        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(layout, this, true);
        tagViewContainer = (ViewGroup) findViewById(R.id.tagViewContainer);
        textView = (TagTextView) findViewById(R.id.tagTextView);

        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items that are not of modelClass are ignored, but the typed text is cleared in
                // either case.
                Object item = getCompletionsAdapter().getItem(position);
                if (Tags.this.modelClass.isInstance(item)) {
                    addTagValue(item);
                }
                textView.setText("");
            }
        });
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The actionId is not checked, so any editor action tries to resolve the text.
                // Returning false when nothing matches leaves the text in place and does not
                // consume the action.
                Object model = findModel(v.getText());
                if (model == null) return false;
                addTagValue(model);
                v.setText("");
                return true;
            }
        });
    }

    /**
     * The model for text the user typed, or null when the text names none; subclasses look it up.
     */
    protected Object findModel(CharSequence constraint) {
        // With this default, the editor action never adds a tag unless a subclass overrides it.
        return null;
    }

    /**
     * The models of the tags, in the order shown.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getTagValues() {
        // The cast is unchecked: if T is the wrong type, the ClassCastException comes when the
        // caller reads an element, not here.
        List<T> values = new ArrayList<T>(tags.size());
        for (BaseTag tag : tags) {
            values.add((T) tag.getModel());
        }
        return values;
    }

    public void addTagValue(Object model) {
        BaseTag tag;
        try {
            // Any failure to construct the tag is wrapped in an IllegalStateException, so
            // addTagValue never returns without adding a tag.
            tag = tagClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create " + tagClass.getName(), e);
        }
        // Example: a width of 400 with padding of 16 on each side gives 368. Before the first
        // layout, getWidth is 0 and the result is not positive, so Integer.MAX_VALUE is passed as
        // the limit instead.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        tag.init(getContext(), model, textView.getPaint(), width > 0 ? width : Integer.MAX_VALUE, createTagStyle());
        tags.add(tag);
        // The tag is added to the list first and its view is appended to the container, so list
        // index and child index stay equal.
        tagViewContainer.addView(createTagView(tag));
    }

    public void addTagValues(Collection<?> models) {
        for (Object model : models) {
            addTagValue(model);
        }
    }

    public void clearTags() {
        tags.clear();
        tagViewContainer.removeAllViews();
    }

    public <T extends ListAdapter & Filterable> void setCompletionsAdapter(T adapter) {
        textView.setAdapter(adapter);
    }

    public ListAdapter getCompletionsAdapter() {
        return textView.getAdapter();
    }

    public TagTextView getTextView() {
        return textView;
    }

    /**
     * Read-only tags have no delete button and the text field is hidden.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // GONE rather than INVISIBLE, so the hidden field takes no space.
        textView.setVisibility(readOnly ? GONE : VISIBLE);
        // A tag's selected state and click handlers are fixed when its view is created, so every
        // view is recreated here.
        tagViewContainer.removeAllViews();
        for (BaseTag tag : tags) {
            tagViewContainer.addView(createTagView(tag));
        }
    }

    private void removeTag(BaseTag tag) {
        // A tag that was already removed gives -1, so a second delete request for it does nothing.
        int index = tags.indexOf(tag);
        if (index >= 0) {
            tags.remove(index);
            tagViewContainer.removeViewAt(index);
        }
    }

    /**
     * A selected tag is one that cannot be deleted.
     */
    private View createTagView(final BaseTag tag) {
        // The flag is set before createView and read back below to decide whether a tap may
        // delete.
        tag.setSelected(readOnly || hideDelete);
        View view = tag.createView();
        // A tag with no view of its own is shown as an image of its drawable; a view that
        // implements DeleteClickable gets deleteListener whether or not the tag is selected.
        if (view == null) {
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(tag.buildDrawable());
            if (!tag.isSelected()) {
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeTag(tag);
                    }
                });
            }
            view = image;
        } else if (view instanceof BaseTag.DeleteClickable) {
            ((BaseTag.DeleteClickable) view).setOnDeleteClickListener(deleteListener);
        }
        return view;
    }

    private BaseTag.TagStyle createTagStyle() {
        Resources r = getResources();
        BaseTag.TagStyle style = new BaseTag.TagStyle();
        // All sizes come from dimension resources. textSize uses getDimension to keep fractional
        // pixels, and the others are rounded to whole pixels.
        style.iconSize = r.getDimensionPixelSize(R.dimen.tags_basetag_height);
        style.iconMargin = r.getDimensionPixelSize(R.dimen.tags_basetag_text_padding_left);
        style.textMargin = r.getDimensionPixelSize(R.dimen.tags_basetag_text_padding_right);
        style.textSize = r.getDimension(R.dimen.tags_basetag_text_size);
        style.verticalPadding = r.getDimensionPixelSize(R.dimen.tags_basetag_spacing);
        // Carries the widget's resolved layout direction into the style along with the sizes.
        style.layoutDirection = getLayoutDirection();
        return style;
    }
}
