package com.garrobex.dataimport;

import com.garrobex.data.Answers;

/** Keeps the outcome an import or export reports, waiting for it on the main looper. */
class Progress implements ProgressListener {
    int[] complete;
    OperationResult error;

    @Override
    public void onProgress(int total, int saved, int rejected) {
    }

    @Override
    public void onComplete(int total, int saved, int rejected) {
        complete = new int[] {total, saved, rejected};
    }

    @Override
    public void onError(OperationResult result) {
        error = result;
    }

    Progress await() {
        Answers.until(() -> complete != null || error != null);
        return this;
    }
}
