/*
 * Keeps the importer and the chosen file URI for ImportActivity, which looks this fragment up by
 * tag so a recreated activity can reach them. createImporter cancels any current importer before
 * replacing it, and releaseImporter, also run from onDestroy, cancels and drops it.
 */
package com.garrobex.passwordkeeper.importexport;

import android.net.Uri;

import com.garrobex.dataimport.ImportManager;

public class ImportFragment extends RetainedImportExportFragment {
    /**
     * Null until createImporter and again after releaseImporter.
     */
    private ImportManager importer;
    private Uri fileUri;

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseImporter();
    }

    @Override
    protected String getActionName() {
        return "import";
    }

    public void releaseImporter() {
        if(importer != null) {
            importer.cancelImport();
            importer = null;
        }
    }

    /**
     * The previous importer is cancelled and dropped, so callers must set their input on the
     * returned one.
     */
    public ImportManager createImporter() {
        if(importer != null) {
            importer.cancelImport();
        }

        importer = new ImportManager(this);

        return importer;
    }

    public ImportManager getImporter() {
        return importer;
    }

    public void setFileUri(Uri uri) {
        this.fileUri = uri;
    }

    public Uri getFileUri() {
        return fileUri;
    }
}
