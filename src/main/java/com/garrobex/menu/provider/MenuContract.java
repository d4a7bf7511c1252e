package com.garrobex.menu.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines constants for accessing the Menu Service Provider using a
 * ContentProvider.
 */
public final class MenuContract
{

	/**
	 * URI paths for accessing all providers.
	 */
	public static final class Providers implements BaseColumns
	{

		/**
		 * The URI for accessing all providers.
		 */
		public static final Uri uri = Uri.withAppendedPath(Uri.parse("content://com.garrobex.menu.service"),
				"providers");

		/**
		 * FallbackMenu uses its own authority, not the menu service one. Despite the nesting, its
		 * URI is not a child of Providers.uri.
		 */
		public static final class FallbackMenu
		{

			/**
			 * The URI for accessing all menu items.
			 */
			public static final Uri uri = Uri.withAppendedPath(
					Uri.parse("content://com.garrobex.menu.service.fallback_provider"), "menu");

		}

	}

	/**
	 * URI paths for accessing all resources.
	 */
    public static final class Resources
    {

        /**
         * The URI for accessing all resources.
         */
        public static final Uri uri = Uri.withAppendedPath(Uri.parse("content://com.garrobex.menu.service"),
                "resources");

    }
	
}
