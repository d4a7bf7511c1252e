package com.garrobex.dataimport;

/**
 * Listener that receives asynchronous notification related to the progress of an import or
 * export operation.
 */
public interface ProgressListener {

    /**
     * Receive notification that the import or export operation has made some progress. This
     * report is provided for convenience and should not be treated as an operation progress
     * percentage.
     *
     * @param total    Number of records to process.
     * @param saved    Number of records that have already be successfully saved to the database or exported.
     * @param rejected Number of records that where not imported or exported.
     */
    void onProgress(int total, int saved, int rejected);

    /**
     * Receive notification that the import or export operation is complete. The import or export
     * process should not be considered successful until the various progress fields of this
     * callback are verified.
     *
     * @param total    Total number of records that were processed.
     * @param saved    Total number of records processed successfully.
     * @param rejected Total number of records were not imported or exported due to some error.
     */
    void onComplete(int total, int saved, int rejected);

    /**
     * Receive notification that an error has occurred during the import or export operation to
     * indicate that the operation could not proceed further.
     *
     * @param result Operation result code describing the failed operation.
     */
    void onError(OperationResult result);
}
