/*
 * Shows the empty state for a record list, choosing a title, a themed icon and which buttons
 * appear from the current FilterType. The filter comes from the "filter_type" argument in
 * onCreate, from setFilter at any time, or from saved state in onViewCreated, and it is saved back
 * under the same key. Every route ends in updateView, which does nothing until onCreateView has
 * found the views.
 */
package com.garrobex.passwordkeeper;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.util.PKUtil;

public class NoRecordsFragment extends Fragment {
  TextView titleText;
  Button addButton;
  Button importButton;
  Button restoreButton;
  ImageView icon;

  /**
   * NONE, and any other type missing from updateView's switch, leaves the views as the layout
   * inflated them.
   */
  private FilterType filterType = FilterType.NONE;

  /**
   * May be called before the view exists; the new filter is then applied when onCreateView calls
   * updateView.
   */
  public void setFilter(FilterType filter) {
    filterType = filter;
    updateView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey("filter_type")) {
        filterType = (FilterType) args.getSerializable("filter_type");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_no_records, container, false);

    titleText = (TextView) view.findViewById(R.id.no_records_title_id);
    addButton = (Button) view.findViewById(R.id.add_button_id);
    importButton = (Button) view.findViewById(R.id.import_button_id);
    restoreButton = (Button) view.findViewById(R.id.restore_button_id);

    icon = (ImageView) view.findViewById(R.id.no_content_image);

    updateView();
    return view;
  }

  private void updateView() {
    // titleText stands in for all the views, because all five are looked up together in
    // onCreateView, so this one null check guards them.
    if (titleText != null) {

      Context context = icon.getContext();

      int titleId;
      int iconAttr;

      // Import and restore stay visible only for ALL and PASSWORDS; every other handled filter
      // hides both, while the add button is made visible in every handled case.
      boolean showImport = true;
      boolean showRestore = true;

      switch (filterType) {
          case ALL:
          titleId = R.string.no_records_all_title;
          iconAttr = R.attr.noContentAllIcon;
          break;

        case PASSWORDS:
          titleId = R.string.no_records_passwords_title;
          iconAttr = R.attr.noContentPasswordsIcon;
          break;

        case NOTES:
          iconAttr = R.attr.noContentNotesIcon;
          titleId = R.string.no_records_notes_title;
          showImport = false;
          showRestore = false;
          break;

        case LISTS:
          // Both branches use the same title; only the icon changes when PKUtil reports the
          // holiday list as enabled.
          if (PKUtil.isHolidayListEnabled(context)) {
            iconAttr = R.attr.noContentGiftIcon;
            titleId = R.string.no_records_lists_title;
          } else {
            iconAttr = R.attr.noContentListIcon;
            titleId = R.string.no_records_lists_title;
          }
          showImport = false;
          showRestore = false;
          break;

        case CLIPBOARD:
          iconAttr = R.attr.noContentClipboardIcon;
          titleId = R.string.no_records_clipboard_title;
          showImport = false;
          showRestore = false;
          break;

        case FAVOURITES:
          iconAttr = R.attr.noContentFavoritesIcon;
          titleId = R.string.no_records_favorites_title;
          showImport = false;
          showRestore = false;
          break;

        default:
          // Returning here skips every view update, so the views keep whatever an earlier filter
          // set.
          return;
      }

      titleText.setText(titleId);

      addButton.setVisibility(View.VISIBLE);
      importButton.setVisibility(showImport ? View.VISIBLE : View.GONE);
      restoreButton.setVisibility(showRestore ? View.VISIBLE : View.GONE);
      // The icon is a theme attribute resolved by PKUtil against the view's context, so it follows
      // the active theme.
      icon.setImageDrawable(PKUtil.getThemeDrawable(icon.getContext(), iconAttr));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Saved state overrides the argument read in onCreate, so a filter set later through setFilter
    // survives recreation.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("filter_type")) {
        filterType = (FilterType) savedInstanceState.getSerializable("filter_type");
        updateView();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("filter_type", filterType);
  }
}
