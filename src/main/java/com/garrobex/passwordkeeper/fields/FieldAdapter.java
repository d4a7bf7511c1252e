/*
 * Feeds a FieldDataStore's flat item list into a RecyclerView and picks a row holder from each
 * item's view type and the showTitle flag. Each holder is added to viewHolders when bound. It is
 * removed, after its edits are saved, when recycled. Because of that, the bulk calls such as
 * saveAll, blurAll and focusField reach only rows that are currently bound. Password visibility,
 * password input type and record type are kept in fields as well as pushed to bound rows, so rows
 * bound later get them in bindViewHolder. Inserts reported by the data store are forwarded as
 * range-insert notifications.
 */
package com.garrobex.passwordkeeper.fields;

import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.garrobex.data.Field;
import com.garrobex.data.RecordType;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a FieldDataStore to a RecyclerView. It tracks the currently bound holders so that save,
 * blur, password input type, record type and adapter calls reach every bound row.
 */
public class FieldAdapter extends RecyclerView.Adapter {
    /**
     * Source of item count, ids and view types. The store keeps a single listener, so the
     * registration in the constructor replaces any listener it had before.
     */
    private FieldDataStore dataStore;
    /**
     * Holds the rows bound right now: bindViewHolder adds to it and recycleViewHolder removes from
     * it.
     */
    private ArrayList<FieldViewHolder> viewHolders;
    /**
     * Handed to each row at bind time, so a listener set after rows are bound only reaches rows
     * bound afterwards.
     */
    protected FieldActionListener listener;
    /**
     * With this set, view types 1, 2 and 3 all share ValueFieldViewHolder in
     * createFieldViewHolder.
     */
    private boolean showTitle;
    private boolean showPassword;
    /**
     * Stays 0 until setPasswordInputType is called. It is applied to every password row at bind.
     */
    private int passwordInputType;
    private RecordType recordType;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createFieldViewHolder(viewGroup, i);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        recycleViewHolder((FieldViewHolder) viewHolder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((FieldViewHolder) viewHolder, i);
    }

    public FieldAdapter(FieldDataStore dataStore, boolean showTitle) {
        this(dataStore, showTitle, false);
    }

    public FieldAdapter(FieldDataStore dataStore, boolean showTitle, boolean showPassword) {
        this.showPassword = showPassword;
        this.showTitle = showTitle;
        viewHolders = new ArrayList<>();
        this.dataStore = dataStore;

        // The store's build methods call this after appending, which turns each appended block
        // into one range-insert starting at the old size.
        this.dataStore.setListener(new FieldDataStore.OnItemRangeListener() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Fire the insert event on our data
                notifyItemRangeInserted(start, count);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataStore.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from FieldItem's static counter, so every item created gets its own id.
        return dataStore.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int i) {
        return dataStore.getItem(i).getType();
    }



    /**
     * Example: view type 2 gives a ValueFieldViewHolder when showTitle is set and a
     * PasswordFieldViewHolder when it is not. Without showTitle, types 4 and 5 and any unlisted
     * type reach the exception.
     */
    public FieldViewHolder createFieldViewHolder(ViewGroup parent, int viewType) {
        FieldViewHolder vh;
        if (showTitle) {
            if (viewType == 0) {
                vh= new HeaderViewHolder(parent);
            }else if(viewType == 4){
                vh = new PasswordHistoryViewHolder(parent);
            } else if (viewType==6) {
                vh = new PackageFieldViewHolder(parent,showTitle);
            } else  if (viewType==7) {
                vh = new ListFieldViewHolder(parent,showTitle);
            } else {
                vh = new ValueFieldViewHolder(parent);
            }
        } else {
            if (viewType == 0) {
                vh = new HeaderViewHolder(parent);
            } else if (viewType == 1) {
                vh = new SimpleFieldViewHolder(parent);
            } else if (viewType == 2) {
                vh = new PasswordFieldViewHolder(parent);
            } else if (viewType == 3) {
                vh = new UsernameFieldViewHolder(parent);
            } else if (viewType == 6) {
                vh = new PackageFieldViewHolder(parent,showTitle);
            } else if (viewType==7) {
                vh = new ListFieldViewHolder(parent,showTitle);
            } else {
                throw new IllegalStateException("Unknown type");
            }
        }
        return vh;
    }

    public List<Field> getFields() {
        return dataStore.getFields();
    }

    /**
     * Writes each bound row's edits back into its Field. Rows that were already recycled were
     * saved in recycleViewHolder.
     */
    public void saveAll(){
        Log.d("FieldAdapter", "Saving");
        for(FieldViewHolder holder:viewHolders){
            holder.save();
        }
    }

    public void blurAll(){
        for(FieldViewHolder holder:viewHolders){
            holder.applyInputType();
        }
    }

    /**
     * Only bound password history rows react now. The stored flag is used when more history rows
     * are bound later.
     */
    public void setShowPassword(boolean show) {
        showPassword = show;

        for(FieldViewHolder holder:viewHolders) {
            if(holder instanceof PasswordHistoryViewHolder) {
                PasswordHistoryViewHolder ph = (PasswordHistoryViewHolder)holder;
                ph.setPasswordVisible(show);
            }
        }
    }

    /**
     * The stored input type is also applied to password holders bound later.
     */
    public void setPasswordInputType(final int inputType) {
        passwordInputType = inputType;
        for(FieldViewHolder holder:viewHolders){
            if(holder instanceof PasswordFieldViewHolder){
                PasswordFieldViewHolder pf = (PasswordFieldViewHolder)holder;
                pf.setInputType(passwordInputType);
            }
        }
    }

    public void setRecordType(RecordType type) {
        recordType = type;
        for(FieldViewHolder holder:viewHolders){
            if(holder instanceof PasswordFieldViewHolder){
                PasswordFieldViewHolder pf = (PasswordFieldViewHolder)holder;
                pf.setButtonColor(recordType);
            }
        }
    }

    /**
     * Matches by reference, unlike FieldDataStore.indexOfField, which uses equals. It stops at the
     * first match and returns false when the field's row is not currently bound, for example when
     * it is scrolled off screen.
     */
    public boolean focusField(Field field2) {
        for(FieldViewHolder holder:viewHolders){
            Field f2 = holder.getField();
            if( (f2 != null) && (f2 == field2) ) {
                holder.focus();
                return true;
            }
        }
        return false;
    }


    /**
     * Lets each bound row drop its suggestion adapters, and attachAdapters asks the bound rows to
     * build new ones. Unbound rows are not reached by either call.
     */
    public void releaseAdapters() {
        for(FieldViewHolder holder:viewHolders){
            holder.releaseAdapters();
        }
    }
    public void attachAdapters() {
        for(FieldViewHolder holder:viewHolders){
            holder.attachAdapters();
        }
    }


    public void setFieldListener(FieldActionListener listener) {
        this.listener = listener;
    }

    /**
     * The list is not stored, so package rows bound after this call do not receive it.
     */
    public void setResolveInfos(ArrayList<ResolveInfo> resolveInfoArrayList) {
        for(FieldViewHolder holder:viewHolders){
            if(holder instanceof PackageFieldViewHolder){
                PackageFieldViewHolder packageFieldViewHolder = (PackageFieldViewHolder)holder;
                packageFieldViewHolder.addPackages(resolveInfoArrayList);
            }
        }
    }

    /**
     * The listener is set before bind so the binding code can use it. Password history rows take
     * the show-password flag at bind time. Password rows get the current password input type and
     * record type after bind.
     */
    public void bindViewHolder(FieldViewHolder holder, int position) {
        viewHolders.add(holder);
        holder.setListener(listener);

        if(holder instanceof PasswordHistoryViewHolder) {
            PasswordHistoryViewHolder ph = (PasswordHistoryViewHolder)holder;
            ph.bind(dataStore.getItem(position), showPassword);
        } else {
            holder.bind(dataStore.getItem(position));
        }

        // Applied after bind, so the stored input type and record type are the last values set on
        // the row.
        if(holder instanceof PasswordFieldViewHolder){
            PasswordFieldViewHolder pf = (PasswordFieldViewHolder)holder;
            pf.setInputType(passwordInputType);
            pf.setButtonColor(recordType);
        }
    }

    public void recycleViewHolder(FieldViewHolder holder) {
        // Saving first keeps edits made in a row that scrolls away. After removal, the bulk calls
        // no longer reach it.
        holder.save();
        viewHolders.remove(holder);
    }
}
