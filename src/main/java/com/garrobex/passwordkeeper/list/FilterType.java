/*
 * Filter choices: the record-type ones narrow the list, NONE empties it, and the rest show all
 * records.
 */
package com.garrobex.passwordkeeper.list;

public enum FilterType {
	NONE,
	ALL,
	FAVOURITES,
	PASSWORDS,
	NOTES,
	CLIPBOARD,
	LISTS,
	SETTINGS,
	HELP,
	RATE_APP,
	SUGGESTED_APPS,
	BUY_NOW
}
