package com.garrobex.passwordkeeper;

/**
 * Something that can be refreshed.
 */
public interface Refreshable {
  /**
   * Reloads whatever the implementer displays; callers decide when.
   */
  void refresh();
}
