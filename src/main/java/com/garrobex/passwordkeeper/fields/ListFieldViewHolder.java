/*
 * Shows and edits a checklist field whose LIST_CHECK_BOX subfields are split between an unfinished
 * list and, when the "completed to bottom" preference is on, a separate finished list, each backed
 * by its own ListItemsAdapter. bind loads the subfields, sorts them with SubfieldOrderComparator
 * and fills the adapters, and a primary edit row adds new items at the top of the matching list.
 * The adapters call back through ListItemListener on checkbox toggles, list changes and drag
 * starts, which moves items between lists and refreshes the finished header. save writes both
 * adapters back to the field with fresh order numbers and does nothing until bind has set field.
 */
package com.garrobex.passwordkeeper.fields;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.codec.SubfieldOrderComparator;
import com.garrobex.data.CheckBoxSubfield;
import com.garrobex.data.FieldType;
import com.garrobex.data.RecordField;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.component.NonIdleEditText;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener of both adapters, so their item events come back here to move items and
 * update the header.
 */
class ListFieldViewHolder extends FieldViewHolder implements ListItemListener {

    private RecyclerView unfinishedList;
    private RecyclerView finishedList;
    private ImageView typeImage;
    private TextView finishedHeader;
    private View finishedDivider;
    private CheckBox primaryCheckBox;
    private NonIdleEditText primaryEdit;
    /**
     * Passed to both adapters and, in bind, hides the primary checkbox and edit row.
     */
    private boolean readOnly;
    private ListItemsAdapter unfinishedAdapter;
    /**
     * Stays null unless completedToBottom is true, so every use is guarded either by a null check
     * or by completedToBottom.
     */
    private ListItemsAdapter finishedAdapter;
    /**
     * Read once in the constructor, so a later preference change does not affect an existing
     * holder; it decides whether the finished list exists at all.
     */
    private boolean completedToBottom;
    private ItemTouchHelper touchHelper;

    public ListFieldViewHolder(final ViewGroup parent, final boolean readOnly) {
        super(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field_list_layout,
                parent, false));
        PKUtil.applyItemBackground(itemView, R.id.left_side_fields);

        unfinishedList = (RecyclerView)itemView.findViewById(R.id.unfinished_list);
        finishedList = (RecyclerView)itemView.findViewById(R.id.finished_list);
        finishedDivider = itemView.findViewById(R.id.finished_divider);
        finishedHeader = (TextView)itemView.findViewById(R.id.finished_text_header);
        typeImage = (ImageView)itemView.findViewById(R.id.type_image_id);
        primaryCheckBox = (CheckBox)itemView.findViewById(R.id.primary_checkbox);
        primaryEdit = (NonIdleEditText)itemView.findViewById(R.id.primary_edit);
        this.readOnly = readOnly;
        Context context = parent.getContext();
        // The preference falls back to a resource default when the user has never set it.
        completedToBottom = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            "pref_completed_to_bottom",
            context.getResources().getBoolean(R.bool.prefCompletedToBottomDefault));
        // Created with no items; bind fills it each time the holder is bound.
        unfinishedAdapter = new ListItemsAdapter(null, this.readOnly, true);
        unfinishedAdapter.setListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        unfinishedList.setLayoutManager(layoutManager);
        unfinishedList.setAdapter(unfinishedAdapter);

        ItemTouchCallback touchCallback = new ItemTouchCallback(unfinishedAdapter, false, true);
        // Kept in a field because onStartDrag starts drags through it; the finished
        // list's helper is not stored.
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(unfinishedList);

        // do we want to use the finished list?
        if (completedToBottom) {
            finishedAdapter = new ListItemsAdapter(null, this.readOnly, false);
            finishedAdapter.setListener(this);
            layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            finishedList.setLayoutManager(layoutManager);
            finishedList.setAdapter(finishedAdapter);
            touchCallback = new ItemTouchCallback(finishedAdapter, false, true);
            new ItemTouchHelper(touchCallback).attachToRecyclerView(finishedList);
        }
    }

    @Override
    public void save() {
        // field is null until bind runs, so saving an unbound holder is a no-op.
        if (field != null) {
            unfinishedAdapter.saveAll();
            List<RecordField> unfinishedItems = unfinishedAdapter.getItems();
            List<RecordField> finishedItems = null;
            if (finishedAdapter != null) {
                finishedAdapter.saveAll();
                finishedItems = finishedAdapter.getItems();
            }
            // Text still in the primary edit is kept as a new item even if the user never pressed
            // Done; whitespace-only text is dropped by the trim.
            String primaryText = primaryEdit.getText().toString().trim();
            if (primaryText.length() > 0) {
                boolean checked = primaryCheckBox.isChecked();
                // new items go to the top of their list
                if (checked && completedToBottom && finishedItems != null) {
                    // The 0 order is temporary; the renumbering loop below assigns the real order.
                    finishedItems.add(0, new CheckBoxSubfield(primaryText, checked, 0));
                }
                else {
                    unfinishedItems.add(0, new CheckBoxSubfield(primaryText, checked, 0));
                }
                // Cleared so a second save does not add the same item again.
                primaryEdit.setText("");
            }
            // Items are renumbered in on-screen order, with unfinished items before finished
            // ones. Example: two unfinished items and one finished item get orders 0, 1 and 2.
            List<RecordField> allItems = new ArrayList<>();
            allItems.addAll(unfinishedItems);
            if (finishedItems != null) {
                allItems.addAll(finishedItems);
            }
            int i = 0;
            for (RecordField item : allItems) {
                // The cast requires every adapter item to be a CheckBoxSubfield; any other
                // RecordField would throw ClassCastException here.
                CheckBoxSubfield subfield = (CheckBoxSubfield)item;
                subfield.setOrder(i++);
            }
            // An empty checklist is stored as null subfields rather than an empty list.
            if (allItems.size() > 0) {
                field.setSubfields(allItems);
            }
            else {
                field.setSubfields((List<RecordField>)null);
            }
        }
    }

    @Override
    public void focus() {
        if (field != null && primaryEdit != null) {
            primaryEdit.requestFocus();
            // The soft keyboard is requested 500 ms after the focus request, from a Runnable
            // posted to the edit view.
            primaryEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)primaryEdit.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(primaryEdit, 0);
                }
            }, 500);
        }
    }

    @Override
    public void applyInputType() {
        if (primaryEdit != null) {
            PKUtil.applyInputType(primaryEdit.getContext(), primaryEdit, 0);
        }
        // Both adapters are told to blurAll after the primary edit's input type is re-applied;
        // either adapter may be null here.
        if (finishedAdapter != null) {
            finishedAdapter.blurAll();
        }
        if (unfinishedAdapter != null) {
            unfinishedAdapter.blurAll();
        }
    }

    @Override
    public void bind(final FieldItem fieldData) {
        if (!(fieldData instanceof FieldEntry)) {
            throw new IllegalArgumentException("FieldData must be an instance of FieldItemData object");
        }

        // remove all items from the lists
        unfinishedAdapter.clearItems();
        if (finishedAdapter != null) {
            finishedAdapter.clearItems();
        }
        Context context = unfinishedList.getContext();
        field = ((FieldEntry)fieldData).getField();
        if (field.getType() == FieldType.LIST) {
            // Only LIST_CHECK_BOX subfields are shown; a null result becomes an empty list so the
            // code below needs no null checks.
            List<RecordField> fields = field.getSubfieldsOfType(FieldType.LIST_CHECK_BOX);
            if (fields== null) {
                fields = new ArrayList<>();
            }
            List<RecordField> finishedItems = new ArrayList<>();
            // sort the items
            SubfieldOrderComparator comparator = new SubfieldOrderComparator();
            if (completedToBottom) {
                // Walks backwards so removing index i does not shift indices still to be visited.
                // Example: [a checked, b, c checked] removes c at i=2, keeps b, removes a at i=0,
                // giving fields [b] and finishedItems [c, a] before sorting.
                for (int i = fields.size() - 1; i >= 0; --i) {
                    CheckBoxSubfield item = (CheckBoxSubfield)fields.get(i);
                    if (item.isChecked()) {
                        fields.remove(i);
                        finishedItems.add(item);
                    }
                }
                // Both lists are sorted separately because the backward walk collects finished
                // items in reverse.
                Collections.sort(finishedItems, comparator);
                Collections.sort(fields, comparator);
            }
            else {
                // With the preference off, checked and unchecked items stay mixed in one list
                // ordered only by the comparator.
                Collections.sort(fields, comparator);
            }
            // add all items to the adapters
            unfinishedAdapter.addItems(fields);
            if (completedToBottom) {
                // finishedAdapter is non-null here because it is created whenever
                // completedToBottom is true.
                finishedAdapter.addItems(finishedItems);
            }
            updateFinishedHeader();

            // handle the primary edit
            if (readOnly) {
                primaryCheckBox.setVisibility(View.GONE);
                primaryEdit.setVisibility(View.GONE);
            }
            else {
                // Input type, Done action and listener are reset on every bind so the recycled
                // edit matches this field.
                PKUtil.applyInputType(primaryEdit.getContext(), primaryEdit, 0);
                primaryEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                primaryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // IME_NULL covers the Enter key, IME_ACTION_DONE the keyboard's Done
                        // button; any other action returns false and is left to default handling.
                        if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            String text = primaryEdit.getText().toString().trim();
                            if (text.length() > 0) {
                                boolean checked = primaryCheckBox.isChecked();
                                // add to the top of the matching list
                                CheckBoxSubfield subfield = new CheckBoxSubfield(text, checked, 0);
                                // No null check is needed: completedToBottom being true means
                                // finishedAdapter was created.
                                if (checked && completedToBottom) {
                                    finishedAdapter.addItemAtTop(subfield);
                                    updateFinishedHeader();
                                }
                                else {
                                    unfinishedAdapter.addItemAtTop(subfield);
                                }
                            }
                            ((PKApplication)primaryEdit.getContext().getApplicationContext()).rescheduleLockTimeout();
                            primaryEdit.setText("");
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }
        else {
            // Any field type other than LIST is rejected.
            throw new IllegalStateException("unknown type");
        }
        // The icon depends only on the holiday-list setting, not on the field.
        int icon = PKUtil.isHolidayListEnabled(context) ? R.attr.giftListIcon : R.attr.secureListIcon;
        typeImage.setImageDrawable(PKUtil.getThemeDrawable(context, icon));
    }

    /**
     * Updates the finished items header
     */
    private void updateFinishedHeader() {
        // No finished adapter counts as zero, which hides the divider, list and header together.
        int count = finishedAdapter == null ? 0 : finishedAdapter.getItemCount();
        if (count > 0) {
            finishedDivider.setVisibility(View.VISIBLE);
            finishedList.setVisibility(View.VISIBLE);
            finishedHeader.setVisibility(View.VISIBLE);
            // count is passed twice: once to pick the plural form and once as the format argument,
            // so 3 finished items use the plural form for 3 with 3 inserted.
            finishedHeader.setText(
                finishedList.getContext().getResources().getQuantityString(R.plurals.list_finished_item_count,
                    count, count));
        }
        else {
            finishedDivider.setVisibility(View.GONE);
            finishedList.setVisibility(View.GONE);
            finishedHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFieldSelected(final CheckBoxSubfield field, final boolean selected) {
        if (listener != null) {
            listener.onListChanged();
        }
        // when selected move item to other list
        if (completedToBottom) {
            if (selected) {
                unfinishedAdapter.removeItem(field);
                finishedAdapter.addItemAtTop(field);
            }
            else {
                finishedAdapter.removeItem(field);
                unfinishedAdapter.addItemAtTop(field);
            }
            updateFinishedHeader();
        }
    }

    @Override
    public void onListChanged() {
        if (listener != null) {
            listener.onListChanged();
        }
        updateFinishedHeader();
    }

    @Override
    public void onStartDrag(final RecyclerView.ViewHolder holder) {
        touchHelper.startDrag(holder);
    }
}
