package at.mivelin.ecas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class MeterDatabase {

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private SQLiteDatabase db = null;

		/**
		 * creates the helper for the "ecas" database
		 * 
		 * @param ctx
		 *            application context
		 */
		DatabaseHelper(Context ctx) {
			// onUpgrade expects every schema change to raise this version and add its own step,
			// and onCreate must also define the new column for fresh installs.
			super(ctx, "ecas", null, 17);
		}

		/**
		 * creates the database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			this.db = db;
			db.execSQL("CREATE TABLE IF NOT EXISTS meter("
					+ "_id INTEGER PRIMARY KEY" + ", name" + ", units"
					+ ", comment" + ", vsf DEFAULT '50' NOT NULL"
					+ ", tsf DEFAULT '50' NOT NULL" + ", cost" + ", fcost"
					+ ", invert" + ", vmsetup"
					+ ", type DEFAULT '0' NOT NULL" + ", currency"
					+ ", scaling DEFAULT '1' NOT NULL" // scaling factor
					+ ", phyunits" // physical units
					+ ", bidir DEFAULT '0' NOT NULL" // bi-directional meter
					+ ", prod DEFAULT '0' NOT NULL" // production meter
					+ ");");
			db.execSQL("CREATE TABLE IF NOT EXISTS reading("
					+ "_id INTEGER PRIMARY KEY" + ", meterid INTEGER"
					+ ", date" + ", value" + ", comment"
					+ ", color DEFAULT '0' NOT NULL" + ", cost"
					+ ",vcor DEFAULT '0' NOT NULL" // value correction
					+ ", ccor DEFAULT '0' NOT NULL" // cost correction
					+ ",first DEFAULT '0' NOT NULL"
					+ ",UNIQUE(meterid, date)"
					+ ", FOREIGN KEY(meterid) REFERENCES meter(_id)" + ");");
			db.execSQL("CREATE INDEX IF NOT EXISTS meteridx ON"
					+ " reading(meterid);");
		}

		/**
		 * upgrades the database when required
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int _oldVersion, int _newVersion) {
			Log.w("ECASDatabase", "Upgrading database from version "
					+ _oldVersion + " to " + _newVersion);
			// The version checks are separate ifs without else, so an old database runs every
			// later step in order. A version-1 database passes through all sixteen blocks.
			if (_oldVersion <= 1) {
				db.execSQL("ALTER TABLE meter ADD vsf DEFAULT '50' NOT NULL;");
				db.execSQL("ALTER TABLE meter ADD tsf DEFAULT '50' NOT NULL;");
			}
			if (_oldVersion <= 2) {
				db.execSQL("ALTER TABLE reading ADD color DEFAULT "
						+ "'0' NOT NULL;");
			}
			// This rebuilds reading to add UNIQUE(meterid, date) and the foreign key. INSERT ...
			// SELECT * copies by position, so the new table must list exactly the six columns
			// reading had at this point, in the same order; color, added in the previous step, is
			// therefore included.
			if (_oldVersion <= 3) {
				db.execSQL("DROP TABLE IF EXISTS reading_old;");
				db.execSQL("ALTER TABLE reading RENAME TO reading_old;");
				db.execSQL("CREATE TABLE IF NOT EXISTS reading("
						+ "_id INTEGER PRIMARY KEY" + ", meterid INTEGER"
						+ ", date" + ", value" + ", comment" + ", color"
						+ ",UNIQUE(meterid, date)"
						+ ", FOREIGN KEY(meterid) REFERENCES meter(_id)" + ");");
				db.execSQL("INSERT INTO reading SELECT * FROM reading_old;");
				db.execSQL("DROP TABLE IF EXISTS reading_old;");
			}
			if (_oldVersion <= 4) {
				db.execSQL("ALTER TABLE meter ADD cost;");
			}
			if (_oldVersion <= 5) {
				db.execSQL("ALTER TABLE meter ADD fcost;");
			}
			if (_oldVersion <= 6) {
				db.execSQL("ALTER TABLE meter ADD invert;");
			}
			if (_oldVersion <= 7) {
				db.execSQL("ALTER TABLE meter ADD vmsetup;");
			}
			if (_oldVersion <= 8) {
				db.execSQL("ALTER TABLE reading ADD cost;");
			}
			if (_oldVersion <= 9) {
				db.execSQL("CREATE INDEX IF NOT EXISTS " + "meteridx ON"
						+ " reading(meterid);");
			}
			// From here on a failing ALTER, such as one adding a column that already exists, is
			// ignored so the remaining steps and onCreate still run.
			if (_oldVersion <= 10) {
				try {
					db.execSQL("ALTER TABLE reading ADD vcor DEFAULT '0' "
							+ "NOT NULL;"); // value correction
				} catch (SQLException _e) {
					// ignored
				}
				try {
					db.execSQL("ALTER TABLE reading ADD ccor DEFAULT '0' "
							+ "NOT NULL;"); // cost correction
				} catch (SQLException _e) {
					// ignored
				}
			}
			if (_oldVersion <= 11) {
				try {
					db.execSQL("ALTER TABLE meter ADD type DEFAULT '0' "
							+ "NOT NULL;");
				} catch (SQLException _e) {
					// ignored
				}
			}
			if (_oldVersion <= 12) {
				try {
					db.execSQL("ALTER TABLE meter ADD currency;");
				} catch (SQLException _e) {
					// ignored
				}
			}
			if (_oldVersion <= 13) {
				try {
					db.execSQL("ALTER TABLE meter ADD scaling DEFAULT "
							+ "'1' NOT NULL;");
				} catch (SQLException _e) {
					// ignored
				}
			}
			if (_oldVersion <= 14) {
				try {
					db.execSQL("ALTER TABLE meter ADD phyunits;");
				} catch (SQLException _e) {
					// ignored
				}
			}
			if (_oldVersion <= 15) {
				try {
					db.execSQL("ALTER TABLE meter ADD bidir DEFAULT '0' "
							+ "NOT NULL;");
				} catch (SQLException _e) {
					// ignored
				}
				try {
					db.execSQL("ALTER TABLE reading ADD first DEFAULT '0' "
							+ "NOT NULL;");
				} catch (SQLException _e) {
					// ignored
				}
			}
			if (_oldVersion <= 16) {
				try {
					db.execSQL("ALTER TABLE meter ADD prod DEFAULT '0' "
							+ "NOT NULL;");
				} catch (SQLException _e) {
					// ignored
				}
			}

			// The CREATE ... IF NOT EXISTS statements do nothing for existing tables; they only
			// add the index or a table still missing after the steps above.
			onCreate(db);
		}
	}

	private final DatabaseHelper helper;
	/**
	 * This is null until open() and again after close(). Every query dereferences it, so open()
	 * must come first.
	 */
	private SQLiteDatabase database = null;
	/**
	 * The timestamp is fixed width, 19 characters, so SQL compares stored dates correctly as text.
	 * Locale.US keeps the digits ASCII on every device.
	 */
	private final SimpleDateFormat dateFormat;

	private final EcasApp app;

	/**
	 * initializes the database
	 * 
	 * @param context
	 *            main application context
	 */
	public MeterDatabase(EcasApp context) {
		this.app = context;
		Context ctx = context.getApplicationContext();

		helper = new DatabaseHelper(ctx);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	}

	/**
	 * returns the ID of the meter at the given position in the list of meters
	 * 
	 * @param _position
	 *            index in the list of meters
	 * @return ID of the meter, -1 if there is no meter at this position
	 */
	public long idAt(int _position) {
		long result = -1L;
		Cursor allMeters = listMeters();
		if (allMeters != null) {
			if (allMeters.moveToPosition(_position)) {
				result = allMeters.getLong(allMeters.getColumnIndex("_id"));
			}
			allMeters.close();
		}
		return result;
	}

	/**
	 * inserts a new meter in the database
	 * 
	 * @param _initVals
	 *            initial field values for the meter
	 * @return ID of the inserted meter
	 */
	public long insertMeter(ContentValues _initVals) {
		long result = -1L;
		try {
			result = database.insert("meter", null, _initVals);
			app.requestBackup();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		return result;
	}

	/**
	 * inserts a reading or replaces an existing reading with new values.
	 * 
	 * @param _context
	 *            current context
	 * 
	 * @param _mid
	 *            ID of the meter
	 * @param _date
	 *            new date for the reading
	 * @param _v
	 *            the value
	 * @param _c
	 *            the comment
	 * @param _color
	 *            the color of the reading
	 * @param _isFirstReading
	 *            indicates whether this is a first reading after a meter
	 *            replacement
	 * @return ID of the reading object, -1 if an error occurred
	 */
	public long replaceReading(Context _context, long _mid, Date _date,
			Double _v, String _c, int _color, boolean _isFirstReading) {
		ContentValues cv = new ContentValues();
		cv.put("meterid", _mid);
		cv.put("value", _v);
		cv.put("date", dateFormat.format(_date));
		cv.put("comment", _c);
		cv.put("color", _color);
		cv.put("first", _isFirstReading);

		long result = -1L;
		try {
			// REPLACE relies on UNIQUE(meterid, date). An existing reading of this meter at the
			// same timestamp is deleted and a new row inserted, so its _id changes and cost, vcor
			// and ccor fall back to their defaults or NULL.
			result = database.replace("reading", null, cv);
			app.requestBackup();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		// The recalculation runs even if the replace failed. It rebuilds dependent virtual meters
		// in a background task.
		recalculate(_context, _mid, dateFormat.format(_date), false, true);
		return result;
	}

	/**
	 * returns all readings of a meter. For virtual meters the stored cost is
	 * returned for the columns "value" and "svalue".
	 * 
	 * @param _mid
	 *            meter ID
	 * @param _factor
	 *            conversion factor from the value to the monetary unit
	 * @return a cursor listing all readings
	 */
	public Cursor readingsWithCost(long _mid, float _factor) {
		double scaling = getScaling(_mid);

		// Virtual meters store their cost directly, so value and svalue both read reading.cost.
		// Otherwise, with factor 0.2 and scaling 1000, value is reading.value * 0.2 and svalue is
		// reading.value * 200.
		String costExpr = hasVirtualSetup(_mid) ? "reading.cost" : "(reading.value * "+_factor+")";
		String svalueExpr = hasVirtualSetup(_mid) ? "reading.cost" : "(reading.value * "+(float)(_factor * scaling)+")";
		Cursor result = null;
		try {
			result = database.query("reading", new String[] {
					"reading._id AS _id", costExpr+" AS value", svalueExpr+" AS svalue",
					"reading.date AS date", // ISO date
					"reading.comment AS comment", "reading.first AS first",
					"reading.color AS color" }, "reading.meterid=" + _mid,
					null, null, null, "reading.date DESC");
			result.moveToFirst();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		return result;
	}

	/**
	 * find last reading at or before date
	 * 
	 * @param _mid
	 *            ID of the meter
	 * @param _date
	 *            current date for the reading
	 * @return a result cursor that contains only the last reading if there's
	 *         one. The cursor is null if the query didn't succeed
	 */
	public Cursor lastReadingBefore(long _mid, String _date) {
		Cursor result = null;
		try {
			// The bound is inclusive, so a reading exactly at _date is returned.
			result = database.query("reading", new String[] { "*" },
					"meterid=" + _mid + " AND date <= '" + _date + "'", null,
					null, null, "date DESC LIMIT 1");
			result.moveToFirst();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		return result;
	}

	/**
	 * @param _date
	 *            the date to be converted
	 * @return the string representation of the date
	 */
	public String formatDate(Date _date) {
		return dateFormat.format(_date);
	}

	/**
	 * @param _date
	 *            the string representation of a date
	 * @return returns the parsed date or null in case of an error
	 */
	public Date parseDate(String _date) {
		Date result = null;
		try {
			result = dateFormat.parse(_date);
		} catch (Exception _e) {
			_e.printStackTrace();
		}
		return result;
	}

	/**
	 * opens/creates the meter database
	 */
	public void open() {
		database = helper.getWritableDatabase();
		// journal_mode returns a result row, so it is issued through rawQuery rather than execSQL.
		// The cursor is closed right away.
		Cursor c = database.rawQuery("PRAGMA journal_mode=TRUNCATE",
				null);
		if(c != null) {
			c.close();
		}
	}

	/**
	 * deletes a meter and all its readings
	 * 
	 * @param _mid
	 *            ID of the meter
	 */
	public void deleteMeter(long _mid) {
		// Both deletes share a transaction, so the meter and its readings are removed together or
		// not at all. Readings go first so no row references a removed meter.
		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM reading WHERE meterid=" + _mid);
			database.execSQL("DELETE FROM meter WHERE _id=" + _mid);
			database.setTransactionSuccessful();
			app.requestBackup();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * updates values of a meter
	 * 
	 * @param _mid
	 *            ID of the meter
	 * @param _vals
	 *            the new values
	 */
	public void updateMeter(long _mid, ContentValues _vals) {
		try {
			database.update("meter", _vals, "_id=" + _mid, null);
			app.requestBackup();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
	}

	/**
	 * configures the current activity accordingly and starts the intent for
	 * adding a new reading
	 * 
	 * @param _activity
	 *            the activity
	 * @param _activityReqCode
	 *            the request code for the activity
	 * @param _mid
	 *            the ID of the meter in which the reading is being added
	 */
	public void startAddReading(Activity _activity, int _activityReqCode,
			long _mid) {
		// request details about the meter where the reading
		// has to be entered and assign the units
		Cursor meterCursor = loadMeter(_mid);
		if (meterCursor != null) {
			if (meterCursor.moveToFirst()) {
				// retrieve the last reading for this meter
				String lastDate = "";
				double lastValue = 0;
				boolean lastIsFirstReading = false;
				Cursor lastCSR = latestReading(_mid);
				if (lastCSR != null) {
					if (lastCSR.moveToFirst()) {
						// get last reading
						lastDate = lastCSR.getString(lastCSR
								.getColumnIndex("date"));
						lastValue = lastCSR.getDouble(lastCSR
								.getColumnIndex("value"));
						lastIsFirstReading = lastCSR.getInt(lastCSR
								.getColumnIndex("first")) > 0;
					}
					lastCSR.close();
				}

				// unscaled meters use the units defined by the user,
				// scaled meters use the physical units
				double scaling = meterCursor.getDouble(meterCursor
						.getColumnIndexOrThrow("scaling"));
				String units = meterCursor.getString(meterCursor
						.getColumnIndexOrThrow(scaling == 1.0 ? "units"
								: "phyunits"));

				// never pass a null units string
				if(units == null) {
					units = "";
				}

				// prepare -> start ActivityAddReading
				Intent i = new Intent(_activity, AddReadingAct.class);
				i.setAction(android.content.Intent.ACTION_INSERT);
				i.putExtra("at.mivelin.ecas.id", _mid);
				i.putExtra("at.mivelin.ecas.units", units);
				String title = meterCursor.getString(meterCursor
						.getColumnIndexOrThrow("name"))
						+ " "
						+ meterCursor.getString(meterCursor
								.getColumnIndexOrThrow("comment"));
				i.putExtra("at.mivelin.ecas.title", title);
				i.putExtra("at.mivelin.ecas.last_date", lastDate);
				i.putExtra("at.mivelin.ecas.last_value", lastValue);
				i.putExtra("at.mivelin.ecas.manual_reset", true);
				i.putExtra("at.mivelin.ecas.first_reading", lastIsFirstReading);
				meterCursor.close();
				_activity.startActivityForResult(i, _activityReqCode);
			} else {
				meterCursor.close();
			}
		}
	}

	/**
	 * delete a reading, it deletes a reading in the database.
	 * 
	 * @param _context
	 *            current context
	 * 
	 * @param _rid
	 *            ID of the reading
	 */
	public void deleteReading(Context _context,
			long _rid) {
		// retrieve the date of the reading which will be deleted
		String lastDate = "";
		// The date and the meter ID are read before the delete, because both come from the row
		// being removed. If the reading is missing, the meter ID is -1 and the date is empty,
		// which makes recalculate fully rebuild every virtual meter.
		Cursor _cursor = loadReading(_rid);
		if (_cursor != null) {
			if(_cursor.moveToFirst()) {
				lastDate = _cursor.getString(_cursor.getColumnIndex("date"));
			}
			_cursor.close();
		}

		long _mid = meterIdOfReading(_rid);
		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM reading WHERE _id=" + _rid);
			database.setTransactionSuccessful();
			app.requestBackup();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		} finally {
			database.endTransaction();
		}
		recalculate(_context, _mid, lastDate, false, true);
	}

	/**
	 * automatically updates virtual meters if there's a
	 * relationship between them and a changed meter.
	 * This method is used when a new reading is added/change to
	 * a meter. It finds all virtual meters whose setup contains the
	 * meter specified by _pmid and recalculates them.
	 * 
	 * @param _context
	 *            current context
	 * @param _pmid
	 *            ID of the meter whose value was changed, added, or deleted,
	 *            a negative ID selects all virtual meters
	 * @param _date
	 *            date where the recalculation has to start
	 * @param _clearVM
	 *            determines if the meter _pmid is removed from the vmsetup of
	 *            the virtual meters
	 * @param _background
	 *            true if the recalculation is done in a background task
	 */
	public void recalculate(Context _context,
			long _pmid, String _date, boolean _clearVM, boolean _background) {
		// vmids is sized for all virtual meters as an upper bound. newLength counts the selected
		// ones, and only that prefix is passed on.
		long[] vmids = null;
		int newLength = 0;
		String fromDate = _date;
		Cursor _csr = null;
		try {
			//load all meters which have a virtualSetup string set
			_csr = database.query(true, "meter", new String[] { "_id",
					"vmsetup" }, "length(vmsetup) > 0", null, "_id", null,
					null, null);
		} catch (SQLException e) {
			Log.e("ECAS", e.toString(), e);
		}
		if (_csr != null) {
			if (_csr.moveToFirst()) {
				vmids = new long[_csr.getCount()];
				// The start moves back to the latest reading of _pmid strictly before _date, so
				// the interval ending at the changed reading is recomputed too. Without such a
				// reading, fromDate stays _date.
				if(_date != null && _date.length() > 0) {
					// look for the reading before _pmid/_date
					Cursor readingCSR = null;
					try {
						readingCSR = database.query(
								"reading",
								new String[] { "_id", "date" },
								"meterid=" + _pmid + " AND date < '" + _date + "'",
								null, null, null, "date DESC LIMIT 1");
						if(readingCSR != null) {
							if(readingCSR.moveToFirst()) {
								fromDate = readingCSR.getString(readingCSR.getColumnIndex("date"));
							}
							readingCSR.close();
						}
					} catch (SQLException _e) {
						Log.e("ECAS", _e.toString(), _e);
					}
				}
				int vmIDColumn = _csr.getColumnIndex("_id");
				int vmsetupColumn = _csr.getColumnIndex("vmsetup");
				do {
					// check if vmsetup of this iteration contains the updated
					// meter (_pmid) if _pmid >= 0 is given. If _pmid < 0,
					// then it's a full calculation over all meters.
					int found = _pmid < 0 ? 1 : 0;
					long vmid = _csr.getLong(vmIDColumn);
					if (found == 0 || _clearVM) {
						String vms = _csr.getString(vmsetupColumn);
						// vmsetup holds alternating meter ID and factor tokens. For example,
						// "3|0.5|7|-1" means meter 3 times 0.5 plus meter 7 times -1. An
						// unparsable ID stays null and an unparsable factor becomes 0.
						StringTokenizer tk = new StringTokenizer(vms, "|");
						String newVirtualSetup = "";
						while (tk.hasMoreTokens()) {
							String tmpToken = tk.nextToken();
							Long pmid = null;
							try {
								pmid = Long.decode(tmpToken);
							} catch (NumberFormatException e) {
								//ignored
							}
							if (tk.hasMoreTokens()) {
								String factorStr = tk.nextToken();
								float factor = 0f;
								try {
									factor = Float.parseFloat(factorStr);
								} catch (NumberFormatException e) {
									//ignored
								}
								// A zero factor does not count as containing the meter. Without
								// _clearVM the first match ends the scan; the partial
								// newVirtualSetup is then unused, because it is written only when
								// _clearVM is set.
								if (pmid != null && pmid == _pmid && factor != 0) {
									found = 1;
									if(!_clearVM) break;
								}
								//remove the updated meter from vmsetup
								if(pmid != null && pmid == _pmid && _clearVM) {
									continue;
								} else {
									if (newVirtualSetup.length() > 0) {
										newVirtualSetup += "|";
									}
									newVirtualSetup += tmpToken + "|"
											+ factorStr;
								}
							}
						}
						// write new virtual setup into database when the
						// updated meter is removed
						if(_clearVM && vms.length() > 0) {
							ContentValues cv = new ContentValues();
							cv.put("vmsetup", newVirtualSetup);
							try {
								database.update("meter", cv, "_id=" + vmid, null);
							} catch (SQLException e) {
								Log.e("ECAS", e.toString(), e);
							}
						}
					}

					//remember the virtual meter if its setup contains the changed meter
					if(found != 0) {
						vmids[newLength] = vmid;
						++newLength;
					}
				} while (_csr.moveToNext());
			}
			_csr.close();
		}
		if(newLength > 0) {
			final long[] toupdate = new long[newLength];
			System.arraycopy(vmids, 0, toupdate, 0, newLength);
			recalculateMeters(_context, toupdate, fromDate, _background);
		}
	}

	/**
	 * recalculates all meters given in the _vmids field
	 *
	 * @param _context current context
	 * @param _vmids IDs of all virtual meters for which the recalculation should be done
	 * @param _fromDate the timestamp of the first reading affected by the recalculation
	 * @param _background
	 *                    true if the recalculation will be done in a background
	 *                    task using DataTask.
	 */
	public void recalculateMeters(Context _context, long[] _vmids,
								  String _fromDate, boolean _background) {

		// In the background case the IDs are joined with "|", so {4, 9} becomes "4|9", and passed
		// to DataTask with the start date. Otherwise the meters are recomputed one after another
		// on the calling thread.
		if(_background) {
			String ids = "";
			for (int i = 0; i < _vmids.length; i++) {
				ids += Long.toString(_vmids[i]);
				if (i + 1 < _vmids.length) {
					ids = ids + "|";
				}
			}
			//start a background task for recalculating the data in the virtual meters
			TaskParams params = new TaskParams(
					TaskParams.TaskType.UPDATE_VMETER, null);
			DataTask task = new DataTask(app, _context, params);
			task.execute(ids, _fromDate);
		} else {

			for (int i = 0; i < _vmids.length; ++i) {
					// re-calculate the virtual meter starting with the given
					// date
					// and apply the changes to the database
					recomputeVirtualMeter(_vmids[i], _fromDate);
			}
		}
	}

	/**
	 * returns the meter ID of the meter for which the reading has been entered
	 * 
	 * @param _rid
	 *            ID of the reading
	 * @return ID of the meter
	 */
	public long meterIdOfReading(long _rid) {
		long meterId = -1;
		Cursor tmpCursor = loadReading(_rid);
		if (tmpCursor != null) {
			if (tmpCursor.moveToFirst()) {
				meterId = tmpCursor.getLong(tmpCursor
						.getColumnIndex("meterid"));
			}
			tmpCursor.close();
		}
		return meterId;
	}

	/**
	 * updates information of a reading
	 * 
	 * @param _context
	 *            current context
	 * 
	 * @param _rid
	 *            ID of the reading
	 * @param _date
	 *            new date for the reading
	 * @param _v
	 *            the value
	 * @param _c
	 *            the comment
	 * @param _color
	 *            the color of the reading
	 * @param _isFirstReading
	 *            indicates whether this is a first reading after a meter
	 *            replacement
	 * @return ID of the reading object
	 */
	public long updateReading(Context _context,
			long _rid, Date _date, Double _v, String _c, int _color, boolean _isFirstReading) {
		//prepare data to update
		ContentValues cv = new ContentValues();
		// date first holds the new timestamp and is replaced by the stored one if the row exists,
		// so rdate becomes the old date.
		String date = dateFormat.format(_date);

		//ensure that if _date is older than the original date,
		//we start the recalculation in the past
		final Cursor csr = loadReading(_rid);
		if (csr != null) {
			if (csr.moveToFirst()) {
				date = csr.getString(csr.getColumnIndex("date"));
			}
			csr.close();
		}
		Date rdate = _date;
		try {
			// If the stored date cannot be parsed, rdate stays _date and the recalculation starts
			// at the new date.
			rdate = dateFormat.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		cv.put("value", _v);
		cv.put("date", dateFormat.format(_date));
		cv.put("comment", _c);
		cv.put("color", _color);
		cv.put("first", _isFirstReading);

		try {
			database.update("reading", cv, "_id=" + _rid, null);
			app.requestBackup();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}

		// The recalculation starts at the earlier of the old and new dates, so moving a reading in
		// either direction rebuilds every interval it touched.
		if(!rdate.before(_date)) {
			date = dateFormat.format(_date);
		}

		// meterid is not part of cv, so looking the meter up after the update still finds the same
		// meter.
		recalculate(_context, meterIdOfReading(_rid), date, false, true);

		return _rid;
	}

	/**
	 * load all readings for one meter. Readings before _date are not returned
	 * since the interval between them shall not be edited.
	 *
	 * @param _mid
	 *            ID of the meter
	 * @param _date
	 *            lower limit, if not null only readings at or after _date are
	 *            returned
	 * @return a cursor object
	 */
	public Cursor readingsSince(long _mid, String _date) {
		String where = "meterid=" + _mid;
		// Only a full 19-character timestamp filters; null, empty or shorter strings return all
		// readings.
		if (_date != null && _date.length() > 18) {
			where += " AND date >= '" + _date + "'";
		}
		double scaling = getScaling(_mid);

		Cursor result = null;
		try {
			result = database.query("reading", new String[] {
					"reading._id AS _id", // needed by cursor adapter
					"reading.value AS value", "reading.value * "+scaling+" AS svalue",
					"reading.cost AS cost",
					"reading.date AS date", // ISO date
					"reading.comment AS comment", "reading.first AS first",
					"reading.color AS color" }, where, null, null, null,
					"date DESC");
			result.moveToFirst();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		return result;
	}

	/**
	 * closes the database (releases resources). After closing the database can
	 * be re-opened using open().
	 */
	public void close() {
		// helper.close() closes the database it handed out. open() obtains a fresh one.
		database = null;
		helper.close();
	}

	/**
	 * returns a list of all meters
	 * 
	 * @return a cursor object
	 */
	public Cursor listMeters() {
		Cursor result = null;
		try {
			// The correlated subqueries return the latest reading's value and date for each meter,
			// or NULL for a meter without readings. description is NULL when name or comment is
			// NULL, since SQLite's || yields NULL for a NULL operand.
			result = database
					.rawQuery(
							"SELECT *,"
									+ "name || ' ' || comment AS description,"
									+ "(SELECT value FROM reading WHERE"
									+ " reading.meterid=meter._id ORDER BY date"
									+ " DESC LIMIT 1) AS value,"
									+ "(SELECT date FROM reading WHERE"
									+ " reading.meterid=meter._id ORDER BY date"
									+ " DESC LIMIT 1) AS date FROM meter ORDER"
									+ " BY comment,name ASC", null);
			result.moveToFirst();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		return result;
	}

	/**
	 * load specific meter
	 * 
	 * @param _mid
	 *            ID of the meter
	 * @return the loaded Cursor instance
	 */
	public Cursor loadMeter(long _mid) {
		Cursor result = null;
		Cursor meterCursor = null;
		try {
			meterCursor = database.query("meter",
					new String[] { "*", "name || ' ' || comment AS description" },
					"meter._id=" + _mid, null, null, null, null);
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		if(meterCursor != null) {
			if (meterCursor.moveToFirst()) {
				// if this is a virtual meter, then update its costs
				// In the vmsetup the IDs of all meters are stored whose costs
				// are added together to this virtual meter.
				String vms = meterCursor.getString(meterCursor
						.getColumnIndex("vmsetup"));
				// Each load of a virtual meter writes the summed fcost of its participating meters
				// into its own fcost. getScaling, createTariff and hasVirtualSetup go through here
				// and can write too. The size and sign of the factor are not used in the sum.
				if (vms != null && vms.length() > 0) {
					String inVirtualMeter = "";
					StringTokenizer vmTM = new StringTokenizer(vms, "|");
					while (vmTM.hasMoreTokens()) {
						Long newId = null;
						try {
							newId = Long.decode(vmTM.nextToken());
						} catch (NumberFormatException e) {
							//ignored
						}
						if (vmTM.hasMoreTokens()) {
							float factor = 0f;
							try {
								String factorStr = vmTM.nextToken();
								factor = Float.parseFloat(factorStr);
							} catch (NumberFormatException e) {
								//ignored
							}
							if (newId != null && factor != 0) {
								if (inVirtualMeter.length() > 0) {
									inVirtualMeter += " OR ";
								}
								inVirtualMeter += "meter._id=" + newId;
							}
						}
					}
					if (inVirtualMeter.length() > 0) {
						float cost = 0;
						try {
							Cursor csr = database.query("meter",
									new String[] { "SUM(fcost) AS cost" },
									inVirtualMeter, null, null, null, null);
							if (csr != null) {
								if (csr.moveToFirst()) {
									cost = csr.getFloat(csr
											.getColumnIndex("cost")); // sum
								}
								csr.close();
							}
						} catch (SQLException _e) {
							Log.e("ECAS", _e.toString(), _e);
						}
						ContentValues cv = new ContentValues();
						cv.put("fcost", cost);
						try {
							database.update("meter", cv, "_id=" + _mid, null);
						} catch (SQLException _e) {
							Log.e("ECAS", _e.toString(), _e);
						}
					}
				}
				result = meterCursor;
			} else {
				meterCursor.close();
			}
		}
		return result;
	}

	/**
	 * exports all readings of a meter to a CSV file
	 * 
	 * @param _mid
	 *            the ID of the meter to be exported
	 * @param _filename
	 *            the file name
	 * @return true in case of success, false if there are no readings or
	 *         there was an error while the file was written
	 */
	public boolean exportCsv(long _mid, String _filename) {
		boolean result = false;
		// readingsSince sorts newest first, so the loop walks backwards to write the oldest
		// reading first. With no readings the result is false and no file is written.
		Cursor dataCSR = readingsSince(_mid, null);
		if(dataCSR != null) {
			if(dataCSR.getCount() == 0) {
				dataCSR.close();
			} else {
				try (CsvWriter cw = new CsvWriter(_filename, ',',
							Charset.forName("UTF-8"))) {
					cw.setNewline("\r\n"); //force windows style newlines

					int vidx = dataCSR.getColumnIndexOrThrow("value");
					int didx = dataCSR.getColumnIndexOrThrow("date");
					int cidx = dataCSR.getColumnIndexOrThrow("comment");
					// iterate backwards to get all values in date order: by
					// starting with
					// the oldest value
					dataCSR.moveToLast();
					do {
						float v = dataCSR.getFloat(vidx);
						String d = dataCSR.getString(didx);
						String c = dataCSR.getString(cidx);
						// continue in a do-while jumps to the moveToPrevious condition, so
						// skipping a row does not end the loop.
						if (d == null || c == null)
							continue;

						// The stored timestamp is split at 'T' into the date and time columns that
						// importCsv joins back.
						StringTokenizer st = new StringTokenizer(d, "T");
						String isoDate = st.nextToken();
						String isoTime = st.nextToken();

						cw.writeField(isoDate);
						cw.writeField(isoTime);
						cw.writeField(Float.toString(v));
						cw.writeField(c);
						cw.endRecord();
					} while (dataCSR.moveToPrevious());
					cw.close();

					result = true;
				} catch (Exception _e) {
					_e.printStackTrace();
				} finally {
					dataCSR.close();
				}
			}
		}
		return result;
	}

	/**
	 * calculates the ordinal position of a meter in the list of meters
	 * 
	 * @param _mid
	 *            ID of the meter
	 * @return index in the list of meters (0..n-1)
	 */
	public int positionOf(long _mid) {
		// A meter that is not found, or an empty list, yields 0, the same as the first position.
		int result = 0;
		Cursor allMeters = listMeters(); // sorted by comment and name
		if (allMeters != null) {
			if(allMeters.moveToFirst()) {
				// search for _mid
				int idIDX = allMeters.getColumnIndex("_id");
				int i = 0;
				while (allMeters.getLong(idIDX) != _mid) {
					++i;
					if (!allMeters.moveToNext()) {
						break; // not found
					}
				}
				// i is the index of the found item
				if (i < allMeters.getCount())
					result = i;
			}
			allMeters.close();
		}
		return result;
	}

	/**
	 * imports all readings of a meter from the specified file. This method
	 * applies all changes into the database. If the file cannot be read no
	 * data is written. The CSV file format is as follows:
	 * <ul>
	 * <li>column 1: date (yyyy-mm-dd)</li>
	 * <li>column 2: time (HH:MM:SS)</li>
	 * <li>column 3: value</li>
	 * <li>column 4: comment (optional)</li>
	 * </ul>
	 * 
	 * @param _mid
	 *            ID of the meter to be imported
	 * @param _filename
	 *            the file name
	 * @return true in case of success, false if there was an error while the
	 *         file was being read.
	 */
	public boolean importCsv(long _mid, String _filename) {
		boolean result = true;

		// cv is reused for every row. meterid and color stay fixed, while date, value and comment
		// are overwritten each time. first, cost, vcor and ccor are never set, so replaced rows
		// get their defaults.
		ContentValues cv = new ContentValues();
		cv.put("meterid", _mid);
		cv.put("color", 0);

		// The whole import is one transaction. Bad lines are skipped, but an I/O or charset error
		// rolls back every row already written.
		database.beginTransaction();
		try (CsvReader cr = new CsvReader(_filename, ',',
					Charset.forName("UTF-8"))) {
			Date d = null;
			double v = 0;
			String comment = "";
			while (cr.hasNextRecord()) {
				if (cr.fieldCount() < 3) {
					// skip incomplete lines
					continue;
				}

				// parse the date (field 1 and field 2 must contain the
				// date...)
				try {
					String dval = cr.field(0) + "T" + cr.field(1);
					d = dateFormat.parse(dval);
				} catch (Exception _e) {
					// skip invalid values
					continue;
				}

				try {
					v = Double.parseDouble(cr.field(2));
				} catch (NumberFormatException nfe) {
					continue;
				}

				if (cr.fieldCount() < 4) {
					// skip empty comment field
					comment = "";
				} else {
					comment = cr.field(3);
				}

				// write the line:
				cv.put("date", dateFormat.format(d));
				cv.put("value", v);
				cv.put("comment", comment);
				try {
					// REPLACE overwrites an existing reading of this meter with the same
					// timestamp. No recalculation is started here.
					database.replace("reading", null, cv);
				} catch (SQLException _e) {
					Log.e("ECAS", _e.toString(), _e);
				}
			}
			cr.close();
			database.setTransactionSuccessful();
			app.requestBackup();
		} catch (IllegalCharsetNameException _e) {
			_e.printStackTrace();
			result = false;
		} catch (UnsupportedCharsetException _e) {
			_e.printStackTrace();
			result = false;
		} catch (FileNotFoundException _e) {
			_e.printStackTrace();
			result = false;
		} catch (IOException _e) {
			_e.printStackTrace();
			result = false;
		} finally {
			database.endTransaction();
		}
		return result;
	}

	/**
	 * re-calculates the readings in a virtual meter (_vmid) from the given date
	 * (_date). The data is calculated starting from the last value before the
	 * given date. If there is no such value, all readings of the virtual
	 * meter are recalculated.
	 * 
	 * @param _vmid
	 *            ID of the meter for which the detailed data is calculated
	 * @param _fromDate
	 *            starting date for the recalculation
	 */
	public void recomputeVirtualMeter(long _vmid,
			String _fromDate) {

		// load virtual meter
		Cursor meterCursor = loadMeter(_vmid);
		if (meterCursor != null) {
			// retrieve virtual meter setup string which defines the used meters
			// and their factor

			String vmsetup = null;

			if(meterCursor.moveToFirst()) {
				vmsetup = meterCursor.getString(meterCursor.getColumnIndex("vmsetup"));
			}
			meterCursor.close();
			meterCursor = null;

			if (vmsetup == null || vmsetup.length() == 0)
				return;

			// cleared below if the virtual meter has no reading to start from
			boolean hasFromDate = _fromDate.length() > 0;

			//prepare condition for readings not older than one hour before _fromDate
			String lessThanOneHourBeforeFrom = "";
			// _fromDate must not be null, because its length is read; an empty value means a full
			// rebuild. strftime('%s') turns the ISO text into Unix seconds, so the offset is
			// computed numerically: with _fromDate at 10:00, every virtual reading from 09:00 on
			// is deleted and rebuilt.
			if(hasFromDate) {
				lessThanOneHourBeforeFrom = "strftime('%s',date) >= strftime('%s','"+_fromDate+"','-1 hour')";
			}

			// read the full setup (which meters with which factor participate in the
			// calculations)
			HashMap<Long,MeterState> mids = new HashMap<Long,MeterState>();

			//create condition for WHERE clause
			String mids_where = "";

			//tokenize vmsetup string to extract ID and scaling factor for each meter
			//necessary for calculating the total volume
			StringTokenizer tk = new StringTokenizer(vmsetup, "|");
			while (tk.hasMoreTokens()) {
				// read meter id:
				Long pmid = null;
				try {
					// The setup is read as ID/factor pairs, as in recalculate. Pairs with a null
					// ID or a zero factor are ignored. A meter listed twice keeps only its last
					// factor in mids.
					pmid = Long.decode(tk.nextToken());
				} catch (NumberFormatException e) {
					//ignored
				}
				if (tk.hasMoreTokens()) {
					// read factor:
					float factor = 0f;
					try {
						factor = Float.parseFloat(tk.nextToken());
					} catch (NumberFormatException e) {
						//ignored
					}

					// validate the ID and the factor
					if (pmid != null && factor != 0) {

						// remember tariff and factor of the meter
						mids.put(pmid, new MeterState(createTariff(pmid), factor));

						// extend WHERE clause
						if (mids_where.length() > 0) {
							mids_where = mids_where + " OR ";
						}
						mids_where = mids_where + "reading.meterid=" + pmid;
					}
				}
			}

			// The delete and the rebuild share one transaction. Any exception before
			// setTransactionSuccessful rolls both back and leaves the previous readings in place.
			database.beginTransaction();
			try {
				String whereClause = "DELETE FROM reading WHERE meterid=" + _vmid;
				if(hasFromDate) {
					//delete only readings since one hour before _fromDate
					whereClause += " AND "+lessThanOneHourBeforeFrom;
				}
				database.execSQL(whereClause);

				// retrieve cost and value of last as reference
				double aggregateValue = 0;
				double aggregateCost = 0;
				double correctedValue = 0;
				double correctedCost = 0;
				Cursor csr = null;

				// Date representing last point of time
				String valueTimestamp = "";

				if (hasFromDate) {
					//read the latest remaining reading of the virtual meter
					csr = database.query(
							"reading",
							new String[] { "_id", "value", "date", "cost", "vcor", "ccor" },
							"meterid=" + _vmid, null, null, null,
							"date DESC LIMIT 1");
					if(csr != null) {
						if (csr.moveToFirst()) {
							//retrieve the last reading values
							double vmAggregateValue = csr.getDouble(csr.getColumnIndex("value"));
							double vmAggregateCost = csr.getDouble(csr.getColumnIndex("cost"));
							//store the last date of the virtual meter
							valueTimestamp = csr.getString(csr.getColumnIndex("date"));
							//get corrections of the last reading
							double vmCorrectedBefore = csr.getDouble(csr.getColumnIndex("vcor"));
							double cmCorrectedBefore = csr.getDouble(csr.getColumnIndex("ccor"));
							//remove corrections from the last value
							aggregateValue = vmAggregateValue - vmCorrectedBefore;
							aggregateCost = vmAggregateCost - cmCorrectedBefore;
						}
						csr.close();
					}

					//read the last readings of all meters from mids
					if (valueTimestamp.length() > 0) {
						Iterator<Map.Entry<Long, MeterState>> i = mids.entrySet().iterator();
						while (i.hasNext()) {
							Map.Entry<Long, MeterState> e = i.next();
							Long pmid = e.getKey();
							if (pmid != null) {
								// Each participating meter is seeded with its last reading at or
								// before the reference timestamp, as index 0. The query below
								// loads only later readings, and these become its next readings.
								csr = lastReadingBefore(pmid, valueTimestamp);
								if (csr != null) {
									if (csr.moveToFirst()) {
										MeterState st = e.getValue();
										// retrieve values for
										// last reading per meter
										double v = csr.getDouble(csr.getColumnIndex("value"));
										// Scaled here to match the reading.value * meter.scaling
										// column of the query below.
										v *= getScaling(pmid);
										// The unit cost of the meter, as in the query below.
										Cursor meter = loadMeter(pmid);
										double c = meter.getDouble(meter.getColumnIndex("cost"));
										meter.close();
										boolean first = csr.getInt(csr.getColumnIndex("first")) > 0;
										//the reference reading becomes the current reading
										st.addReading(v, c, parseDate(csr.getString(csr.getColumnIndex("date"))), first);
										st.index = 0;
									}
									csr.close();
								}
							}
						}
					} else {
						//no reading before _fromDate -> recalculate everything
						hasFromDate = false;
					}
				}

				if(hasFromDate) {
					if(mids_where.length() > 0) {
						// The parentheses keep the OR list from binding to the date condition.
						mids_where = "("+mids_where+") AND ";
					}
					mids_where += "date > '"+valueTimestamp+"'";
				}

				Cursor setupCSR = null;
				// With no valid pair and no date condition no readings are loaded, but the delete
				// above still commits.
				if(mids_where.length() > 0) {
					try {
						setupCSR = database.query("reading LEFT OUTER JOIN meter "
										+ "ON meter._id = reading.meterid",
								new String[] { "reading._id AS _id",
										"reading.value * meter.scaling AS value",
										"reading.date AS date",
										"reading.comment AS comment",
										"reading.color AS color",
										"reading.first AS first",
										"meter.units AS units",
										"meter.cost AS cost",
										"meter._id AS meterid", }, mids_where,
								null, null, null, "reading.date ASC");
					} catch (SQLException e) {
						Log.e("ECAS", e.toString(), e);
					}
				}

				if (setupCSR != null) {
					if(setupCSR.moveToFirst()) {

						int valueIndex = setupCSR.getColumnIndex("value");
						int dateIndex = setupCSR.getColumnIndex("date");
						int pmidIndex = setupCSR.getColumnIndex("meterid");
						int costIndex = setupCSR.getColumnIndex("cost");
						int firstIndex = setupCSR.getColumnIndex("first");

						if (!hasFromDate) {
							//without a reference reading a zero reading is written
							//at the date of the first reading of the participating meters
							ContentValues cv = new ContentValues();
							cv.put("meterid", _vmid);
							cv.put("value", 0.0);
							cv.put("date", setupCSR.getString(dateIndex));
							cv.put("cost", 0.0);
							cv.put("vcor", 0.0);
							cv.put("ccor", 0.0);
							database.replace("reading", null, cv);
						}

						//ids which have to be updated
						ArrayList<Long> pmids = new ArrayList<Long>();

						// iterate over all readings
						do {
							// pmids records the owning meter of each row in ascending date order,
							// so the loop below can advance each meter one reading at a time.
							long pmid = setupCSR.getLong(pmidIndex);
							double v = setupCSR.getDouble(valueIndex);
							double c = setupCSR.getDouble(costIndex);
							boolean first = setupCSR.getInt(firstIndex) > 0;

							final String fmtDate = setupCSR.getString(dateIndex);

							// register readings into metersetup
							mids.get(pmid).addReading(v, c, parseDate(fmtDate), first);

							//remember which meters have to be checked
							pmids.add(pmid);
						} while (setupCSR.moveToNext());

						//step and time of the reading which is last added to the database
						ReadingPoint lastValue = new ReadingPoint(0.0, 0.0, null, false);

						//iterate over all readings and recompute the
						//totals (cost and value)
						//for each row two readings are used (current/next)
						//and the delta between them is
						//evaluated and added to the total sums
						int piter = 0;
						int psize = pmids.size();
						// Each step advances only the meter that owns the current row. Its index
						// moves from current to next, so (current, next) is the interval ending at
						// that row. Without a seed the index starts at -1, and the meter's first
						// reading only sets a baseline.
						while(piter < psize) {
							Long pmid = pmids.get(piter);
							++piter;
							//retrieve all values for the current meter
							MeterState ms = mids.get(pmid);
							//retrieve current reading and the next element if possible
							ReadingPoint current = ms.current();
							ReadingPoint next = ms.next();

							ms.index++;

							//without a current or next reading there is no
							//difference to add for this meter
							if(current == null || next == null) {
								continue;
							}

							// Example: factor 0.5, delta 10 and meter cost 0.2 add 5 to the value
							// and 2 to the cost. The cost uses only the sign of the factor, not
							// its size.
							final double delta = deltaCost(ms.tariff, current, next);
							if (delta != 0) {
								aggregateValue += ms.factor * delta;
								aggregateCost +=
										delta * next.cost * Math.signum(ms.factor);
							}

							//write a temporary value here to fill the chart and compensate for
							//meters which have no readings between the aggregate up to cp and "time"
							if (lastValue.date != null
									&& next.date.getTime() - lastValue.date.getTime() > 60 * 60 * 1000) {
								// insert a value here:
								ContentValues cv = new ContentValues();
								// This point is written only when the current reading is more than
								// one hour (3,600,000 ms) after the previous point. It stores the
								// previous point's aggregate plus the interpolated change of the
								// other meters, and keeps that correction in vcor/ccor so a later
								// restart can remove it. A reading less than an hour before the
								// next one is never written on its own.
								cv.put("meterid", _vmid);
								cv.put("value", lastValue.value + correctedValue);
								cv.put("date", formatDate(lastValue.date));
								cv.put("cost", lastValue.cost + correctedCost);
								//aggregate for time since last reading
								cv.put("vcor", correctedValue);
								cv.put("ccor", correctedCost);
								database.replace("reading", null, cv);
							}

							//use next as current value and go for the next iteration
							//to add next values of other meters and to do a final write
							lastValue.value = aggregateValue;
							lastValue.cost = aggregateCost;
							lastValue.date = next.date;

							//add the interpolated change of all other meters
							//since their current reading
							correctedCost = 0;
							correctedValue = 0;
							Iterator<Map.Entry<Long, MeterState>> i = mids.entrySet().iterator();
							while (i.hasNext()) {
								Map.Entry<Long, MeterState> e = i.next();

								Long pmidNeighbor = e.getKey();
								if(pmidNeighbor == null || pmidNeighbor.equals(pmid)) {
									continue;
								}
								ms = e.getValue();
								ReadingPoint cr = ms.current();
								ReadingPoint nr = ms.next();
								if (cr == null || nr == null) {
									continue;
								}
								// get the delta between "current" and "next" since this is
								// the latest value we know about
								long dt = nr.date.getTime() - cr.date.getTime();
								if (dt <= 0) {
									continue;
								}
								//interpolate the change up to the date of lastValue
								long elapsed = lastValue.date.getTime() - cr.date.getTime();
								// This is the linear share of another meter's pending interval.
								// Example: cr at 0 h, nr at 10 h, delta 20 and lastValue at 4 h
								// give 8. Rows are consumed in date order, so cr is at or before
								// lastValue.date and nr at or after it, keeping elapsed between 0
								// and dt.
								double partialDelta = deltaCost(ms.tariff, cr, nr) * elapsed / dt;
								if (partialDelta != 0) {
									correctedValue += ms.factor * partialDelta;
									correctedCost += partialDelta * cr.cost * Math.signum(ms.factor);
								}
							}
						}

						//finally, write the data
						//here date is not null when at least one reading was processed in the loop
						//before
						if (lastValue.date != null) {
							// The final point carries no correction, because every participant
							// reading up to its date has been applied.
							ContentValues cv = new ContentValues();
							cv.put("meterid", _vmid);
							cv.put("value", lastValue.value);
							cv.put("date", formatDate(lastValue.date));
							cv.put("cost", lastValue.cost);
							cv.put("vcor", 0.0);
							cv.put("ccor", 0.0);
							database.replace("reading", null, cv);
						}
					}
					setupCSR.close();
				}

				database.setTransactionSuccessful();
				app.requestBackup();
			} catch (SQLException _e) {
				Log.e("ECAS", _e.toString(), _e);
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * calculates the change of values between two readings while
	 * considering negative values and the tariff of the specified meter
	 *
	 * @param _me
	 *            tariff of the meter
	 * @param _cre
	 *            the first reading value
	 * @param _nre
	 *            the second reading value
	 * @return the difference between the two values
	 */
	public double deltaCost(
			final ChartFlags _me, ReadingPoint _cre, ReadingPoint _nre) {
		double delta = 0;
		// A reading flagged first, after a meter replacement, restarts the counter, so the
		// interval ending at it contributes 0.
		if(!_nre.first) {
			delta = _me.wrappedDelta(_cre.value, _nre.value);
			if (delta < 0) {
				// Negative changes are kept only for sensor (type 1), virtual and bidirectional
				// meters. For all other meters they are clamped to 0.
				if (!(_me.isSensor() || _me.isVirtual() || _me.isBidirectional())) {
					delta = 0;
				}
			}
		}
		return delta;
	}

	/**
	 * checks if the meter is a virtual (calculated) meter
	 * 
	 * @param _mid
	 *            ID of the meter
	 * @return true if the meter is a virtual meter
	 */
	public boolean hasVirtualSetup(long _mid) {
		boolean result = false;
		Cursor meterCursor = loadMeter(_mid);
		if (meterCursor != null) {
			if (meterCursor.moveToFirst()) {
				String vmsetup = meterCursor.getString(meterCursor
						.getColumnIndex("vmsetup"));
				result = vmsetup != null && vmsetup.length() > 0;
			}
			meterCursor.close();
		}
		return result;
	}

	/**
	 *
	 * @param _mid
	 *            ID of the meter
	 * @return a ChartFlags instance
	 */
	public ChartFlags createTariff(long _mid) {
		// A meter that cannot be loaded gets no flag set here. A type other than 0 or 1 sets
		// neither costs nor sensor.
		ChartFlags me = new ChartFlags();
		Cursor meterCursor = loadMeter(_mid);
		if (meterCursor != null) {
			if (meterCursor.moveToFirst()) {
				// read data from cursor
				int type = meterCursor.getInt(meterCursor.getColumnIndex("type"));
				boolean invert = meterCursor.getInt(meterCursor
						.getColumnIndex("invert")) != 0;

				final boolean biDirectional =
						meterCursor.getInt(meterCursor.getColumnIndex("bidir")) != 0;
				final boolean isProducerMeter =
						meterCursor.getInt(meterCursor.getColumnIndex("prod")) != 0;

				String vmsetup = meterCursor.getString(meterCursor
						.getColumnIndex("vmsetup"));
				boolean virtual = vmsetup != null && vmsetup.length() > 0;
				// costs: meter type 0
				if (type == 0)
					me.setCosts();
				// sensor: meter type 1
				if (type == 1) {
					me.setSensor();
				}
				// virtual meter
				if (virtual) {
					me.setVirtual();
				}
				// invert
				if (invert) {
					me.setInverted();
				}
				if(biDirectional) me.setBidirectional();
				if(isProducerMeter) me.setProduction();
			}
			meterCursor.close();
		}
		return me;
	}

	/**
	 * retrieves the scaling factor of a meter.
	 *
	 * @param _mid
	 *            ID of the meter
	 * @return the scaling factor, 1.0 if the meter was not found
	 */
	public double getScaling(long _mid) {
		double result = 1.0;
		Cursor meterCursor = loadMeter(_mid);
		if (meterCursor != null) {
			if (meterCursor.moveToFirst()) {
				// read data from cursor
				result = meterCursor.getDouble(meterCursor.getColumnIndex("scaling"));
			}
			meterCursor.close();
		}
		return result;
	}

	/**
	 * load specific reading
	 * 
	 * @param _rid
	 *            ID of the reading
	 * @return the cursor pointing to the reading
	 */
	public Cursor loadReading(long _rid) {
		Cursor result = null;
		try {
			result = database.query("reading", new String[] { "*" },
					"reading._id=" + _rid, null, null, null, null);
			// A query without rows gives an empty cursor; null is returned only after an
			// SQLException. The caller closes the cursor.
			result.moveToFirst();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		return result;
	}

	/**
	 * returns the most recent reading for the meter with ID _mid
	 * 
	 * @param _mid
	 *            ID of the meter
	 * @return a Cursor object pointing to the reading that contains only one
	 *         reading
	 */
	public Cursor latestReading(long _mid) {
		Cursor result = null;
		try {
			result = database.query("reading", new String[] { "*" }, "meterid="
					+ _mid, null, null, null, "date DESC LIMIT 1");
			result.moveToFirst();
		} catch (SQLException _e) {
			Log.e("ECAS", _e.toString(), _e);
		}
		return result;
	}

	/*
	 * contains reading point information (value, cost, date, first flag)
	 */
	public class ReadingPoint {
		/**
		 * The fields are mutable, and recomputeVirtualMeter reuses one instance as its running
		 * last point.
		 */
		public double value;
		public double cost;
		public Date date;
		public boolean first;

		public ReadingPoint(double _value, double _cost, Date _date, boolean _first) {
			this.value = _value;
			this.cost = _cost;
			this.date = _date;
			this.first = _first;
		}
	}

	/*
	 * contains meter information (readings, index, tariff, factor)
	 */
	public class MeterState {
		/**
		 * count mirrors readings.size(), and index -1 means before the first reading.
		 */
		public ArrayList<ReadingPoint> readings;
		public ChartFlags tariff;
		public float factor;
		public int index;
		public int count;

		public MeterState(ChartFlags _tariff, float _factor) {
			this.readings = new ArrayList<ReadingPoint>();
			this.tariff = _tariff;
			this.factor = _factor;
			this.index = -1;
			this.count = 0;
		}

		/**
		 * returns the reading at the current index or null
		 * if the index is out of range
		 * @return the current reading or null
		 */
		public ReadingPoint current() {
			if(count > 0) {
				if(index >= 0 && index < count) {
					return readings.get(index);
				}
			}
			return null;
		}

		/**
		 * appends another reading to the readings of this cursor
		 * @param v value of the reading
		 * @param c cost of the reading
		 * @param d date of the reading
		 * @param first indicates whether this reading is the first after a meter replacement
		 */
		public void addReading(double v, double c, Date d, boolean first) {
			this.readings.add(new ReadingPoint(v, c, d, first));
			++count;
		}

		/**
		 * returns the reading following the current index
		 * without changing the index
		 * @return the next reading or, if one does not
		 * exist, the last reading
		 */
		public ReadingPoint next() {
			if(count > 0) {
				// At or past the end the last reading is returned again, so current and next
				// coincide and the interval has length 0. null is returned only for an empty list.
				if(index >= -1) {
					if(index+1 < count) {
						return readings.get(index+1);
					} else {
						// stay at the last reading
						return readings.get(count-1);
					}
				}
			}
			return null;
		}
	}
}
