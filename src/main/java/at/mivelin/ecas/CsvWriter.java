package at.mivelin.ecas;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes a CSV file field by field. A field holding the delimiter, a double quote or a line break
 * is put in double quotes, with its quotes doubled.
 */
public class CsvWriter implements Closeable {
	private final Writer out;
	private final char delimiter;
	private String newline = System.getProperty("line.separator");
	private boolean firstField = true;

	public CsvWriter(String fileName, char delimiter, Charset charset) throws FileNotFoundException {
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), charset));
		this.delimiter = delimiter;
	}

	public void setNewline(String newline) {
		this.newline = newline;
	}

	public void writeField(String field) throws IOException {
		if (!firstField) {
			out.write(delimiter);
		}
		firstField = false;
		if (field.indexOf(delimiter) >= 0 || field.indexOf('"') >= 0
				|| field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
			field = '"' + field.replace("\"", "\"\"") + '"';
		}
		out.write(field);
	}

	public void endRecord() throws IOException {
		out.write(newline);
		firstField = true;
	}

	public void close() throws IOException {
		out.close();
	}
}
