package com.garrobex.contacts;

import android.net.Uri;

/**
 * Accounts table of the Unified Contacts provider; its rows have the columns _id, name and type.
 */
public final class AccountsContract extends ContactsBase
{
  public static final class AccountsUris
  {
    /** The URI of the accounts table. */
    public static final Uri accounts = Uri.withAppendedPath(ContactsUris.authorityUri, "accounts");
  }
}
