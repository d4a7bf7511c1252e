package com.garrobex.contacts;

import android.net.Uri;

/**
 * The accounts of the Unified Contacts provider: rows with the columns _id, name and type.
 */
public final class AccountsContract extends ContactsBase
{
  public static final class AccountsUris
  {
    /** The URI of the accounts table. */
    public static final Uri accounts = Uri.withAppendedPath(ContactsUris.authorityUri, "accounts");
  }
}
