package com.garrobex.passwordkeeper.autofill;

import com.garrobex.data.Record;

/**
 * A record to fill in, with how it matched the app.
 */
public class MatchedRecord {
    public final Record record;
    public final MatchResult match;

    public MatchedRecord(Record record, MatchResult match) {
        this.record = record;
        this.match = match;
    }
}
