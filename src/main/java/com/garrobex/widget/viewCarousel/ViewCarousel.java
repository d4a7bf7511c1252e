/*
 * Puts a ViewPager under an inflated overlay bar and keeps the bar in step with the pager.
 * updateOverlay reads the option bits and the current page, then sets the visibility of each part
 * and rebuilds the indicator dots. It runs at construction, on each page selection, when an
 * adapter is set and when the options change. The pages are the adapter's own View objects,
 * attached to and detached from the pager as the pager asks. Pager events and clicks on the main
 * button go to each registered PageChangeListener, iterating over a copy of the list.
 */
package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrobex.passwordkeeper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager that shows the views of an ArrayAdapter one page at a time, with a bar over the bottom
 * edge. The overlay options pick the parts of the bar; the button reports the current page to
 * the listeners, the next button turns to the following page.
 */
public class ViewCarousel extends FrameLayout {

    /** Show the bar. */
    public static final int OVERLAY_BAR = 1;
    /** Show the button, reported through onButtonClicked. */
    public static final int OVERLAY_BUTTON = 2;
    /** Show a dot for each page, the current one lit. */
    public static final int OVERLAY_INDICATOR = 4;
    /** Show a line along the top of the bar. */
    public static final int OVERLAY_DIVIDER = 8;
    /** Show a next button on every page but the last. */
    public static final int OVERLAY_NEXT = 16;

    /**
     * Receives ViewPager's three page callbacks as they are, plus onButtonClicked with the page
     * shown when the button was tapped.
     */
    public interface PageChangeListener {
        void onButtonClicked(int position);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    private final ViewPager pager;
    private final View overlay;
    private final View divider;
    private final View button;
    private final View nextButton;
    private final LinearLayout indicator;
    /**
     * Listeners are called in the order they were added; duplicates are not filtered, so a
     * listener added twice is called twice.
     */
    private final List<PageChangeListener> listeners = new ArrayList<>();
    /**
     * Null until setAdapter is called; getPageCount treats that as zero pages.
     */
    private ArrayAdapter<View> adapter;
    /**
     * Starts at 0, which hides the bar, divider, next button and dots and makes the button
     * invisible.
     */
    private int overlayOptions;

    public ViewCarousel(Context context) {
        this(context, null);
    }

    public ViewCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // The pager is added first, so the overlay inflated after it is drawn on top, since
        // FrameLayout draws children in the order they were added.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.view_carousel_overlay, this, true);
        overlay = findViewById(R.id.carousel_overlay);
        divider = findViewById(R.id.carousel_divider);
        button = findViewById(R.id.carousel_button);
        nextButton = findViewById(R.id.carousel_next);
        indicator = (LinearLayout) findViewById(R.id.carousel_indicator);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Iterating a copy means a listener may call addPageChangeListener while being
                // notified without causing a ConcurrentModificationException.
                for (PageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onButtonClicked(pager.getCurrentItem());
                }
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateOverlay only shows this button before the last page, so the next index
                // normally exists.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (PageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The overlay is updated before the listeners run, so the dots and next button
                // already reflect the new page when they are told.
                updateOverlay();
                for (PageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (PageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
        // At this point there is no adapter and the options are 0, so the overlay starts hidden.
        updateOverlay();
    }

    public void setAdapter(final ArrayAdapter<View> adapter) {
        this.adapter = adapter;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The adapter's item view itself becomes the page. A view can have only one
                // parent, so it must not be attached anywhere else when the pager asks for it.
                View page = adapter.getItem(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key returned by instantiateItem is the view itself, so identity comparison
                // is enough.
                return view == object;
            }
        });
        // The number of dots and the next button depend on the page count, so both are refreshed
        // for the new adapter.
        updateOverlay();
    }

    /**
     * @param options OVERLAY_* flags, or-ed together.
     */
    public void setOverlayOptions(int options) {
        overlayOptions = options;
        updateOverlay();
    }

    public int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void addPageChangeListener(PageChangeListener listener) {
        listeners.add(listener);
    }

    private boolean hasOption(int option) {
        // Example: options 5 (OVERLAY_BAR | OVERLAY_INDICATOR) with OVERLAY_BUTTON gives 5 & 2 =
        // 0, so the button is hidden.
        return (overlayOptions & option) != 0;
    }

    private void updateOverlay() {
        int current = pager.getCurrentItem();
        overlay.setVisibility(hasOption(OVERLAY_BAR) ? VISIBLE : GONE);
        divider.setVisibility(hasOption(OVERLAY_DIVIDER) ? VISIBLE : GONE);
        // INVISIBLE rather than GONE, so the button keeps its space in the bar.
        button.setVisibility(hasOption(OVERLAY_BUTTON) ? VISIBLE : INVISIBLE);
        // Example: with 3 pages, page 1 satisfies 1 < 2 and shows the button, while page 2 hides
        // it. With no adapter the count is 0 and 0 < -1 is false.
        nextButton.setVisibility(hasOption(OVERLAY_NEXT) && current < getPageCount() - 1 ? VISIBLE : INVISIBLE);

        // The dots are rebuilt from scratch on every call, one for each page.
        indicator.removeAllViews();
        if (hasOption(OVERLAY_INDICATOR)) {
            int size = getResources().getDimensionPixelSize(R.dimen.carousel_indicator_size);
            for (int i = 0; i < getPageCount(); i++) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                // The current page's dot is opaque white; the others are white with alpha 0x80,
                // about half transparent.
                dot.setColor(i == current ? Color.WHITE : 0x80FFFFFF);
                View dotView = new View(getContext());
                dotView.setBackground(dot);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                // A half-size margin on each side puts one dot-size between neighbours; for
                // example, a size of 8 gives margins of 4 + 4 = 8.
                params.setMargins(size / 2, 0, size / 2, 0);
                indicator.addView(dotView, params);
            }
        }
    }
}
