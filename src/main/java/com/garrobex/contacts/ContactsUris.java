package com.garrobex.contacts;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * This class is a utility class that is used to query specific Unified Contacts URIs.
 *
 * <p>
 * The base URIs used for querying Contacts and Profiles differ to what is available in Android.
 * </p>
 * <p>
 * Android uses URIs such as <b>content://com.android.contacts</b> to query for different Contact and Profile paths.
 * </p>
 * <p>
 * The Unified Contacts authority is different - It's <b>content://com.garrobex.unified.contacts.provider</b>.
 * </p>
 */
public final class ContactsUris extends ContactsBase
{

  /** The URI used for querying the Unified Contacts provider. */
  public static final Uri authorityUri = Uri.parse("content://com.garrobex.unified.contacts.provider");

  /** The URI we need to call for Unified API-specific functions */
  public static final Uri unifiedUri = Uri.parse("content://com.garrobex.unified.contacts.provider/unified");

  /** The URI that we need to use for looking up a Unified Contact using a known contactId. */
  public static final Uri lookupUri = Uri.withAppendedPath(unifiedUri, "lookup");

  /**
   * The URI that we need to use for joining Contact Records.
   */
  public static final Uri joinUri = Uri.withAppendedPath(unifiedUri, "join");

  /**
   * The URI that we need to use for splitting up a Contact.
   */
  public static final Uri splitUri = Uri.withAppendedPath(unifiedUri, "split");

  /**
   * Specifies the Unified URI path for mapping to ContactsContract.RawContacts.CONTENT_URI
   */
  public static final Uri rawContactsUri = toUnifiedUri(ContactsContract.RawContacts.CONTENT_URI);

  /**
   * Specifies the Unified URI path for mapping to ContactsContract.Data.CONTENT_URI
   */
  public static final Uri dataUri = toUnifiedUri(ContactsContract.Data.CONTENT_URI);

  /**
   * Converts a normal URI to a Unified Contacts URI.
   *
   * @param uri The Contact or raw Contact URI to be converted.
   * @return A Unified Contact URI representation for the supplied
   * Contact or raw Contact URI
   */
  public static Uri toUnifiedUri(Uri uri)
  {
    return toUnifiedUri(uri, null, null);
  }

  /**
   * Converts the parameters passed as arguments as a Unified URI.
   *
   * @param uri      The Uri representing either a Contact or Raw Contact. Cannot be <code>null</code>
   * @param uid      The Unified Contact's ID value. ie 100. Can be null.
   * @param pid      The Profile's Raw Contact ID value. ie 101. Can be null.
   * @return A Unified Contact URI representation for the supplied
   * Contact or raw Contact URI
   */
  public static Uri toUnifiedUri(Uri uri, String uid, Long pid)
  {
    return toUnifiedUri(uri, uid, pid, null);
  }

  /**
   * Converts the parameters passed as arguments as a Unified URI.
   *
   * @param uri      The Uri representing either a Contact or Raw Contact. Cannot be <code>null</code>
   * @param uid      The Unified Contact's ID value. ie 100. Can be null.
   * @param pid      The Profile's Raw Contact ID value. ie 101. Can be null.
   * @param sid      The Source ID value. ie 5. Can be null.
   * @return A Unified Contact URI representation for the supplied
   * Contact or raw Contact URI
   */
  public static Uri toUnifiedUri(Uri uri, String uid, Long pid, Long sid)
  {
    // Path and any existing query of uri are kept. Only the authority is swapped. A null uri
    // throws on buildUpon.
    Uri.Builder builder = uri.buildUpon().authority("com.garrobex.unified.contacts.provider");
    return buildUnifiedUri(builder, uid, pid, sid, null);
  }

  /**
   * Appends to the caller's builder in the fixed order uid, sid, lookup, pid. Each null argument
   * is left out. For example, uid "100" with pid 101 gives ?uid=100&pid=101.
   */
  public static Uri buildUnifiedUri(Uri.Builder builder, String uid, Long pid, Long sid, String lookupKey)
  {
    if (uid != null)
    {
      builder.appendQueryParameter("uid", uid);
    }

    if (sid != null)
    {
      // String.valueOf on the Long gives plain decimal, e.g. "5".
      builder.appendQueryParameter("sid", String.valueOf(sid));
    }

    if (lookupKey != null)
    {
      builder.appendQueryParameter("lookup", lookupKey);
    }

    // The null check must come first, because comparing the Long with -1 unboxes it. A pid of -1
    // is treated as absent, like null.
    if (pid != null && pid != -1)
    {
      builder.appendQueryParameter("pid", String.valueOf(pid));
    }

    return builder.build();
  }
}
