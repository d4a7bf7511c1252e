/*
 * Shows a single clickable row that offers to create a record from the current search text. The
 * host activity must implement OnAddRecordListener; while the fragment is detached, clicks go to a
 * shared do-nothing listener. setQuery may be called before or after the view exists: the text is
 * kept in a field and the description is rebuilt only once the value view is present. The query is
 * written to the saved state and read back in onViewCreated.
 */
package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.passwordkeeper.util.PKUtil;

public class SearchAddRecordFragment extends Fragment {
    /**
     * Shared by every instance, so the click handler never needs a null check after onDetach.
     */
    private static SearchAddRecordFragment.OnAddRecordListener noOpListener = new SearchAddRecordFragment.OnAddRecordListener() {
        @Override
        public void onAddRecord(String query) {
        }
    };

    private String query;
    private TextView labelView;
    private TextView valueView;
    private ImageView typeImageView;
    /**
     * Bundle key under which the query survives recreation.
     */
    String queryKey = "search_query";


    private SearchAddRecordFragment.OnAddRecordListener listener = noOpListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throwing at attach makes a host without the callback fail at once rather than on the
        // first click.
        if (!(activity instanceof SearchAddRecordFragment.OnAddRecordListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (OnAddRecordListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = noOpListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate this data into the proper list item layout
        View view = inflater.inflate(R.layout.fragment_search_add_record, container, false);
        typeImageView = (ImageView) view.findViewById(R.id.type_image_id);
        labelView = (TextView) view.findViewById(R.id.label_text_id);
        valueView = (TextView) view.findViewById(R.id.value_text_id);

        labelView.setText(R.string.search_add_record_title);
        updateDescription();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the query as it stands at click time, which is null when none was set.
                listener.onAddRecord(query);
            }
        });

        typeImageView.setImageDrawable(PKUtil.getThemeDrawable(view.getContext(), R.attr.addIcon));

        return view;
    }

    /**
     * Does nothing until onCreateView has bound the value view, and onCreateView calls it once the
     * views exist. A null query selects the wording without a title; otherwise the query fills the
     * format string, so "bank" is substituted into the description template.
     */
    private void updateDescription() {
        if (valueView != null) {
            String description;
            if (query != null) {
                description = String.format(getString(R.string.search_add_record_description), query);
            } else {
                description = getString(R.string.search_add_record_description_no_title);
            }

            valueView.setText(description);
        }
    }

    public void setQuery(String query) {
        this.query = query;
        // Before the fragment is added, the value is only stored, and onCreateView shows it later.
        if (isAdded()) {
            updateDescription();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so a restored query replaces whatever the view first showed. A
        // query saved as null is restored as null and gives the no-title wording.
        if (savedInstanceState != null && savedInstanceState.containsKey(queryKey)) {
            setQuery(savedInstanceState.getString(queryKey));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(queryKey, query);
    }

    /**
     * Interface for fragment callbacks.
     *
     */
    public interface OnAddRecordListener {
        /**
         * Tells the activity to add a new record for the given search query.
         */
        void onAddRecord(String query);
    }
}
