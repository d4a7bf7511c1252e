package com.garrobex.dataimport;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Factory for creating importers.
 */

final class ImportFactory {

    /**
     * Creates the appropriate importer from the given stream.
     * @param stream the given stream
     * @return the importer
     * @throws UnrecognizedTypeException
     */
    public static RecordImporter createFromStream(InputStream stream) throws UnrecognizedTypeException {
        // Wrap the given stream so that it is definitely mark()/reset() capable
        BufferedInputStream potentiallyBufferedStream = new BufferedInputStream(stream);

        // Now read in some bytes, but do NOT close the stream!
        // Reset the stream back to the beginning.
        // The buffer needs to hold only 4 bytes
        int bufferSize = 4;
        // mark(4) lets reset() rewind after the four sample bytes, so the chosen importer still
        // reads the stream from its first byte.
        potentiallyBufferedStream.mark(bufferSize);
        int[] intBuffer = new int[bufferSize];
        try {
            for (int i = 0; i < bufferSize; i++) {
                intBuffer[i] = potentiallyBufferedStream.read();
            }
            potentiallyBufferedStream.reset();
        } catch (IOException e) {
            // This failure is fatal if we cannot take a safe sample of the stream
            throw new UnrecognizedTypeException(
                    "Unable to proceed. Caught IOException: " + e.toString());
        }

        RecordImporter importer;
        // Only the first byte, or the first four bytes for "PKB2", picks the format: '{' selects
        // PkbImporter, "PKB2" selects Pkb2RecordImporter, '"' selects CsvImporter, and anything
        // else throws.
        if (((char) intBuffer[0] == '{')) {
            // The buffered wrapper is passed on, not the original stream, because the sampled
            // bytes now sit in its buffer.
            importer = new PkbImporter(potentiallyBufferedStream);
        } else if (((char) intBuffer[0] == 'P' && (char) intBuffer[1] == 'K'
                && (char) intBuffer[2] == 'B' && (char) intBuffer[3] == '2')) {
            importer = new Pkb2RecordImporter(potentiallyBufferedStream);
        } else if (((char) intBuffer[0] == '"')) {
                importer = new CsvImporter(potentiallyBufferedStream);
        } else {
            throw new UnrecognizedTypeException(
                "Could not determine import data type from InputStream!");
        }
        return importer;
    }

    /**
     * Creates the appropriate importer from the given file location.
     * @param fileLocation the given file location.
     * @param key the given key
     * @return the importer
     * @throws UnrecognizedTypeException
     */
    public static RecordImporter createFromFile(String fileLocation, char[] key)
            throws UnrecognizedTypeException {
        RecordImporter importer;
        // Extensions match without regard to case, so "DATA.PKB" selects PkbImporter; the key is
        // used only for .pkb files, and a null location throws NullPointerException.
        if (fileLocation.toLowerCase().endsWith(".pkb")) {
            importer = new PkbImporter(fileLocation, key);
        } else if (fileLocation.toLowerCase().endsWith(".csv")) {
            importer = new CsvImporter(fileLocation);
        } else if (fileLocation.toLowerCase().endsWith(".dummy")) {
            importer = new DummyRecordImporter(fileLocation);
        } else {
            throw new UnrecognizedTypeException(fileLocation);
        }
        return importer;
    }

    /**
     * Creates the database importer from the given context and type of entities to
     * import. Only the type "db" is supported.
     * @param context the application context
     * @param typeQuerySegment the type of element to import
     * @return the importer
     * @throws UnrecognizedTypeException
     */
    public static RecordImporter createFromContext(Context context, String typeQuerySegment)
            throws UnrecognizedTypeException {
        // Only the exact, case-sensitive value "db" is accepted; null or anything else throws.
        if (typeQuerySegment == null || !typeQuerySegment.equals("db")) {
            throw new UnrecognizedTypeException();
        }

        return new DatabaseImporter(context);
    }
}
