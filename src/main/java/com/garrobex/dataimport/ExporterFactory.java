/*
 * Picks an exporter for a type name, giving each new exporter the caller's stream to write to.
 */
package com.garrobex.dataimport;

import java.io.OutputStream;

final class ExporterFactory
{
	public static RecordExporter createExporter(OutputStream stream, String type)
			throws UnrecognizedTypeException
	{
		// Make sure we can export to this type
		RecordExporter exporter;
		// Case is ignored, so "csv" picks CSV, while a null type throws NullPointerException here.
		if (type.equalsIgnoreCase("CSV"))
		{
			exporter = new CsvExporter(stream);
		}
		else if (type.equalsIgnoreCase("PKB2"))
		{
			exporter = new Pkb2RecordExporter(stream);
		}
		else
		{
			throw new UnrecognizedTypeException("Export type not recognized: " + type);
		}
		return exporter;
	}
}
