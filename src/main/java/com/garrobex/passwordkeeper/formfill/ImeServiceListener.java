package com.garrobex.passwordkeeper.formfill;

/**
 * Interface to inform other classes about a service connection
 */
public interface ImeServiceListener {

    /**
     * FormFillController keeps the given service until onServiceDisconnected.
     */
    void onServiceConnected(ImeService service);

    void onServiceDisconnected();
}
