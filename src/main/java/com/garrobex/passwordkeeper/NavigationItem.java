/*
 * Holds the data for one navigation drawer row: title, filter type, icon resource, record count,
 * divider flag and selected and enabled flags. Two items are equal when they share a filter type.
 */
package com.garrobex.passwordkeeper;

import com.garrobex.passwordkeeper.list.FilterType;

public class NavigationItem {
    public String title;
    
    public FilterType type;
    
    public int iconResId;
    
    /**
     * A value of -1 tells the drawer adapter to leave the count hidden.
     */
    public int recordCount = -1;
    
    public boolean showDivider;
    
    public boolean selected;
    
    public boolean enabled;

    public NavigationItem(String title,
                          FilterType type,
                          int iconResId,
                          boolean showDivider,
                          boolean enabled) {
        this.title = title;
        this.type = type;
        this.iconResId = iconResId;
        this.showDivider = showDivider;
        this.enabled = enabled;
    }
    
    public void setCount(int newCount) {
        recordCount = newCount;
    }
    
    /**
     * Only the filter type is compared, so two items with different titles, counts or selection
     * but the same FilterType are equal. A list lookup by type therefore finds the drawer row for
     * that filter.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        
        boolean equals = false;
        if (other instanceof NavigationItem) {
        	NavigationItem item2 = (NavigationItem) other;
            
            if (this.type == item2.type) {
                equals = true;
            }
        }
    
        return equals;
    }
}
