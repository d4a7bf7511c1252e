/*
 * Row holder for a USERNAME field. It has an auto-complete text box that suggests known usernames
 * and a strip of common username tags tied to that box. The suggestion adapters are built on first
 * bind or by attachAdapters, and releaseAdapters empties and detaches them, so they can be dropped
 * and rebuilt without rebinding. Both bind and applyInputType set InputType.TYPE_NULL through
 * PKUtil. save writes the text back to the Field and stores empty text as null.
 */
package com.garrobex.passwordkeeper.fields;

import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.FieldHelper;
import com.garrobex.passwordkeeper.component.NonIdleAutoCompleteTextView;
import com.garrobex.passwordkeeper.tags.AllUsernamesTagSource;
import com.garrobex.passwordkeeper.tags.CommonUsernamesTagSource;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.garrobex.widget.tags.RelatedTagsStrip;

class UsernameFieldViewHolder extends FieldViewHolder {
    private ImageView typeImage;
    private NonIdleAutoCompleteTextView tagsTextView;
    private RelatedTagsStrip relatedTagsStrip;

    public UsernameFieldViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field_username_layout, parent, false));
        PKUtil.applyItemBackground(itemView,R.id.left_side_fields);
        typeImage = (ImageView) itemView.findViewById(R.id.type_image_id);
        tagsTextView = (NonIdleAutoCompleteTextView) itemView.findViewById(R.id.tagsTextView);
        relatedTagsStrip = (RelatedTagsStrip) itemView.findViewById(R.id.relatedTagsStrip);
    }

    @Override
    public void save() {
        if (field != null) {
            // Unlike the simple row, the text is not trimmed, so surrounding spaces are kept.
            String value = tagsTextView.getText().toString();
            if(value.length()==0){
                value = null;
            }
            field.setValue(value);
            String name = field.getName();
            if ((name!=null) && (name.length()==0)){
                field.setName(null);
            }
        }
    }

    @Override
    public void focus() {
        if(null!=tagsTextView){
            tagsTextView.requestFocus();
        }
    }

    @Override
    public void releaseAdapters() {
        if (tagsTextView != null) {
            ListAdapter tagSource = tagsTextView.getAdapter();
            // The suggestion source is emptied before it is detached. A source of another type is
            // only detached.
            if(tagSource instanceof AllUsernamesTagSource){
                AllUsernamesTagSource allUsernamesTagSource = (AllUsernamesTagSource)tagSource;
                allUsernamesTagSource.clearRows();
            }
            tagsTextView.setAdapter(null);
            Adapter relatedTagSource = relatedTagsStrip.getAdapter();
            // The related strip is emptied and detached only when it holds a
            // CommonUsernamesTagSource; any other adapter stays attached.
            if(relatedTagSource instanceof CommonUsernamesTagSource){
                CommonUsernamesTagSource commonUsernamesTagSource = (CommonUsernamesTagSource)relatedTagSource;
                commonUsernamesTagSource.clearItems();
                relatedTagsStrip.setAdapter(null);
            }
        }
    }


    @Override
    public void attachAdapters() {
        createAdapters();
    }

    /**
     * The strip's source is built from the same text view, and the strip's tag count limit is set
     * to 5.
     */
    private void createAdapters() {
        if (tagsTextView != null) {
            tagsTextView.setAdapter(new AllUsernamesTagSource(itemView.getContext()));
            relatedTagsStrip.setAdapter(new CommonUsernamesTagSource(tagsTextView));
            relatedTagsStrip.setMaxTagCount(5);
        }
    }

    @Override
    public void applyInputType() {
        if(null != tagsTextView) {
            PKUtil.applyInputType(tagsTextView.getContext(), tagsTextView, InputType.TYPE_NULL);
        }
    }

    @Override
    public void bind(FieldItem fieldItem) {
        if (!(fieldItem instanceof FieldEntry)) {
            throw new IllegalArgumentException("FieldData must be an instance of FieldItemData object");
        }
        field = ((FieldEntry) fieldItem).getField();
        // The label is the field's name when it is non-empty, otherwise the default label for the
        // field type.
        String label=null;
        String name = field.getName();
        if ((name == null) || (name.length() == 0)) {
            Resources resources = tagsTextView.getResources();
            label = resources.getString(FieldHelper.getFieldLabelRes(field.getType()));
        } else{
            label=name;
        }
        tagsTextView.setHint(label);
        PKUtil.applyInputType(tagsTextView.getContext(),tagsTextView,InputType.TYPE_NULL);
        switch (field.getType()) {
            case USERNAME:
                // adapters are created before the text is set
                if(tagsTextView.getAdapter()==null){
                    createAdapters();
                }
                String value=field.getValue();
                // only non-empty values are set; otherwise the text is cleared
                if ((value!=null) && (value.length()>0)) {
                    tagsTextView.setText(field.getValue());
                } else {
                    tagsTextView.setText("");
                }
                typeImage.setImageDrawable(PKUtil.getThemeDrawable(typeImage.getContext(), R.attr.usernameIcon));
                break;
            // Any type other than USERNAME throws here, after the hint and input type have already
            // been applied.
            default:
                throw new IllegalStateException("unknown type");
        }
    }
}
