package com.garrobex.contacts;

/**
 * Base class for the Unified Contacts contract classes.
 */
public abstract class ContactsBase
{
}
