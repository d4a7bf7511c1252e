package com.garrobex.passwordkeeper.tags;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable adapter over string-array rows holding a name, a description and a status text, in
 * that order.
 */
public class TagListAdapter extends BaseAdapter implements Filterable {

    private List<String[]> originalRows;
    private List<String[]> visibleRows;
    private Context context;

    public TagListAdapter(Context context) {
        this.context = context;
    }

    /**
     * This method frees up resources associated with rows, making them available for 
     * garbage collection.
     */
    public void clearRows() {
        // Clearing also empties these lists for any other holder of them. Afterwards getCount
        // returns 0 and getView returns null until setRows is called.
        if (originalRows != null) {
            originalRows.clear();
            originalRows = null;
        }
        
        if (visibleRows != null) {
            visibleRows.clear();
            visibleRows = null;
        }
    }
    
    /**
     * This method is used to set the rows handled by this adapter.
     * 
     * @param rows list of string arrays. Each array contains a name at index 0, a description
     *             at index 1 and status text at index 2.
     * @param visibleRows the rows that are currently displayed
     *             
     */
    protected void setRows(List<String[]> rows, List<String[]> visibleRows) {
        // Both lists are stored by reference. Filtering searches originalRows and replaces
        // visibleRows.
        originalRows = rows;
        this.visibleRows = visibleRows;
        
        // Let the mighty listview know that the data has changed!
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (visibleRows == null) ? 0 : visibleRows.size();
    }

    @Override
    public Object getItem(int position) {
        return getTitle(position);
    }
    
    public String getTitle(int position) {
        // Returns an empty string, not null, when no rows are set.
        return (visibleRows == null) ? "" : visibleRows.get(position)[0];
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    protected Context getContext() {
        return context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (visibleRows != null) {
            String[] row = visibleRows.get(position);
            TagListItemView view;

            // We'll only create a new view if we have to.
            // If the convertView is valid then we can just re-use it.
            if (convertView != null) {
                // convertView is assumed to be a TagListItemView created by this adapter.
                view = (TagListItemView) convertView;
            } else {
                view = new TagListItemView(context);
            }

            // Set both the title and description text
            view.setTitle(row[0]);
            view.setTitleMargins(50, 0, 50, 0);
            
            view.setDescription(row[1]);
            view.setDescriptionMargins(50, 0, 50, 0);
            view.setDescriptionMaxLines(2);

            // Set the status text
            view.setStatus(row[2]);
            view.setStatusVisibility(View.VISIBLE);
            view.setStatusMargins(50, 0, 50, 0);
            
            // Return the finished view
            return view;
        }
        // Reached only when no rows are set.
        return null;
    }
    
    @Override
    public Filter getFilter() {
        // A new Filter is created on every call; none is cached.
        return new Filter() {
            
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null results, produced when originalRows is null, leave the list showing no
                // rows.
                if (results == null) {
                    visibleRows = null;
                    notifyDataSetChanged();
                } else {
                    // Reset the lists and update the data
                    visibleRows = (List<String[]>) results.values;
                    notifyDataSetChanged();
                }
            }
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = null;
                
                if (originalRows != null) {
                    results = new FilterResults();
                    // A null constraint shows no rows, while an empty string matches every row,
                    // because contains("") is always true.
                    if (constraint == null) {
                        results.values = new ArrayList<String[]>(0);
                        results.count = 0;
                    } else {
                        List<String[]> filteredRows = new ArrayList<String[]>(0);
                        String filterString = constraint.toString().toLowerCase();
                        
                        for (String[] row : originalRows) {
                            String name = row[0];
                            // Case-insensitive substring match on the name only. Rows with a null
                            // name never match.
                            if (name != null && name.toLowerCase().contains(filterString)) {
                                filteredRows.add(row);
                            }
                        }
                        
                        results.values = filteredRows;
                        results.count = filteredRows.size();
                    }
                }
                
                return results;
            }
        };
    }

}
