package at.mivelin.ecas;

import java.io.FileInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Reads a CSV file one record at a time. Inside double quotes the delimiter, line breaks and
 * doubled quotes ("") are field text; records end with LF, CRLF or CR.
 */
public class CsvReader implements Closeable {
	private final PushbackReader in;
	private final char delimiter;
	private final ArrayList<String> fields = new ArrayList<String>();

	public CsvReader(String fileName, char delimiter, Charset charset) throws FileNotFoundException {
		in = new PushbackReader(new InputStreamReader(new FileInputStream(fileName), charset));
		this.delimiter = delimiter;
	}

	/**
	 * Reads the next record; false at the end of the file.
	 */
	public boolean hasNextRecord() throws IOException {
		fields.clear();
		int c = in.read();
		if (c < 0) {
			return false;
		}
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (; c >= 0; c = in.read()) {
			if (c == '"') {
				if (quoted) {
					int d = in.read();
					if (d == '"') {
						field.append('"');
						continue;
					}
					if (d >= 0) {
						in.unread(d);
					}
				}
				quoted = !quoted;
			} else if (quoted) {
				field.append((char) c);
			} else if (c == delimiter) {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\r' || c == '\n') {
				if (c == '\r') {
					int d = in.read();
					if (d >= 0 && d != '\n') {
						in.unread(d);
					}
				}
				break;
			} else {
				field.append((char) c);
			}
		}
		fields.add(field.toString());
		return true;
	}

	public int fieldCount() {
		return fields.size();
	}

	public String field(int index) {
		return fields.get(index);
	}

	public void close() throws IOException {
		in.close();
	}
}
