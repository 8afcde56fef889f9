/*
 * Checks the CSV layer and the store's CSV export and import. It covers quoting in CsvWriter and
 * CsvReader, a lossless round trip between two meters, and how import treats malformed lines,
 * repeated times and a missing file.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FilesRulesTest extends AppTestBase {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The meter's readings as "date=value:comment", oldest first.
	 */
	private List<String> rows(long meter) {
		List<String> rows = new ArrayList<String>();
		Cursor c = store.readingsSince(meter, null);
		// readingsSince yields the newest reading first, so walking from the last row back lists
		// the oldest first.
		for (boolean more = c.moveToLast(); more; more = c.moveToPrevious()) {
			rows.add(c.getString(c.getColumnIndex("date")) + "=" + c.getDouble(c.getColumnIndex("value"))
					+ ":" + c.getString(c.getColumnIndex("comment")));
		}
		c.close();
		return rows;
	}

	private String path(String name) {
		return new File(app.getCacheDir(), name).getPath();
	}

	@Test
	public void csvQuotesDelimitersQuotesAndLineBreaks() throws Exception {
		CsvWriter out = new CsvWriter(path("q.csv"), ',', UTF8);
		out.setNewline("\r\n");
		for (String field : new String[] { "a", "b,c", "say \"hi\"", "two\nlines" }) {
			out.writeField(field);
		}
		out.endRecord();
		out.writeField("");
		out.writeField("x");
		out.endRecord();
		out.close();
		// Each field holding a comma, a quote or a line break is wrapped in quotes with its inner
		// quotes doubled. The empty first field of the second record writes nothing before its
		// comma.
		assertEquals("a,\"b,c\",\"say \"\"hi\"\"\",\"two\nlines\"\r\n,x\r\n",
				new String(Files.readAllBytes(new File(path("q.csv")).toPath()), StandardCharsets.UTF_8));

		CsvReader in = new CsvReader(path("q.csv"), ',', UTF8);
		assertTrue(in.hasNextRecord());
		assertEquals(4, in.fieldCount());
		assertEquals("b,c", in.field(1));
		assertEquals("say \"hi\"", in.field(2));
		assertEquals("two\nlines", in.field(3));
		assertTrue(in.hasNextRecord());
		assertEquals(2, in.fieldCount());
		// The leading delimiter yields an empty first field, and the end of the file after the
		// last CRLF ends reading.
		assertEquals("", in.field(0));
		assertFalse(in.hasNextRecord());
		in.close();
	}

	@Test
	public void exportReadBackByImportGivesTheSameReadings() {
		long from = meter("From");
		long to = meter("To");
		// Comments with a comma, a quote and a CRLF inside show that the quoting survives export
		// and import.
		String[] comments = { "plain", "a, b", "q\"t", "l1\r\nl2" };
		for (int i = 0; i < comments.length; i++) {
			store.replaceReading(app, from, store.parseDate("2020-01-0" + (i + 1) + "T10:30:00"),
					100.25 + i, comments[i], 0, false);
		}
		assertTrue(store.exportCsv(from, path("from.csv")));
		assertTrue(store.importCsv(to, path("from.csv")));
		assertEquals(rows(from), rows(to));
	}

	@Test
	public void importSkipsBadLinesAndReplacesSameTimes() throws Exception {
		long water = meter("Water");
		Files.write(new File(path("bad.csv")).toPath(), ("2020-01-01,10:00:00,100,first\n"
				+ "2020-01-02,10:00:00,110\n"
				+ "short,line\n"
				+ "someday,10:00:00,5\n"
				+ "2020-01-03,10:00:00,abc\n"
				+ "\"2020-01-04\",\"10:00:00\",\"130\",\"quoted, comma\"\n"
				+ "2020-01-02,10:00:00,115,again\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(store.importCsv(water, path("bad.csv")));
		// Three lines are dropped: the two-field line, the unparsable date "someday" and the value
		// "abc". The quoted line imports with its comma, and the second 2020-01-02 line replaces
		// 110 and its missing comment with 115 and "again".
		assertEquals(Arrays.asList("2020-01-01T10:00:00=100.0:first", "2020-01-02T10:00:00=115.0:again",
				"2020-01-04T10:00:00=130.0:quoted, comma"), rows(water));
		// An absent file makes importCsv return false rather than throw.
		assertFalse(store.importCsv(water, path("missing.csv")));
	}
}
