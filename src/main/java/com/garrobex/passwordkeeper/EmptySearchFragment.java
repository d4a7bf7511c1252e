/*
 * Inflates the fixed fragment_empty_search layout and keeps no state; the view is not attached by
 * the inflater because the fragment manager attaches it.
 */
package com.garrobex.passwordkeeper;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment shown when a search finds no matching records.
 */
public class EmptySearchFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View fragmentView = inflater.inflate(
        R.layout.fragment_empty_search, container, false);

    return fragmentView;
  }
}
