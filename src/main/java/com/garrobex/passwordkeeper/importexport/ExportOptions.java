/*
 * Plain holder for the chosen export format and the record kinds to include.
 */
package com.garrobex.passwordkeeper.importexport;

public class ExportOptions {
    public String format;
    public boolean includePasswords;
    public boolean includeNotes;
    public boolean includeLists;
    public boolean includeClipboard;
}
