/*
 * Runs the app's main screen, where a bottom navigation bar swaps the meter list, reading list,
 * graph and stats fragments in one container. The activity holds the shared selection state (meter
 * id, graph position, zoom, page, torch) and pushes each change to whichever fragment is shown.
 * Menu items, confirm dialogs and fragment calls start editors or file pickers with numbered
 * request codes, and onActivityResult writes the returned extras into the meter database and
 * refreshes the fragment. Database and CSV import and export copy files through the cache
 * directory and share them as FileProvider URIs; CSV work runs in a background DataTask that
 * reports back through onTaskFinished. State survives rotation through the instance bundle and
 * survives restarts through the "settings" preferences.
 */
package at.mivelin.ecas;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements
        TaskListener, ConfirmDialogFragment.ConfirmDialogListener,
        BottomNavigation.OnMenuItemSelectionListener
{

    private EcasApp app;
    private MeterDatabase databaseHelper;
    private BottomNavigation bottomNavigation;
    private ActionBar actionBar;
    private FragmentManager fragmentManager;
    private View fragmentContainer;
    /**
     * Selected meter; -1 means none is selected, and the CSV menu items check for that value.
     */
    private long meterId = -1L;
    // menu item id of the page shown at start
    private long pageId = R.id.item_meters;
    /**
     * Graph position and zoom are only stored here and handed to fragments; 7 is the same value
     * the week button sets.
     */
    private long graphPos = 0;
    private float zoom = 7f;
    /**
     * Torch state; it picks the menu icon and is kept in the instance bundle only, not in
     * preferences.
     */
    private boolean flashOn = false;

    /**
     * Keys for the instance bundle. The preferences in onStart and onStop use separate short keys.
     */
    private static final String METER_ID = "at.mivelin.ecas.meter_id";
    private static final String PAGE_ID = "at.mivelin.ecas.page_id";
    private static final String GRAPH_POS = "at.mivelin.ecas.graph_pos";
    private static final String ZOOM = "at.mivelin.ecas.zoom";
    private static final String FLASH = "at.mivelin.ecas.flash";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (EcasApp) getApplication();
        databaseHelper = app.getStore();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomNavigation = (BottomNavigation) findViewById(R.id.BottomNavigation);
        if(bottomNavigation != null) {
            bottomNavigation.setOnMenuItemClickListener(this);
        }

        actionBar = getSupportActionBar();
        fragmentManager = getFragmentManager();
        fragmentContainer = findViewById(R.id.fragment_container);

        // The saved values must be restored before onMenuItemSelect below, so that the saved page,
        // not the meter list, is re-created.
        if(savedInstanceState != null) {
            meterId = savedInstanceState.getLong(METER_ID, -1L);
            pageId = savedInstanceState.getLong(PAGE_ID, R.id.item_meters);
            graphPos = savedInstanceState.getLong(GRAPH_POS, 0L);
            zoom = savedInstanceState.getFloat(ZOOM, 7f);
            flashOn = savedInstanceState.getBoolean(FLASH, false);
        }

        // Needs fragmentContainer, actionBar and fragmentManager, so it must run after they are
        // assigned above.
        onMenuItemSelect((int)pageId, 0);

        // With no meter restored, the first meter in the database becomes the selection.
        if(meterId < 0) {
            meterId = databaseHelper.idAt(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem torch = menu.findItem(R.id.item_light);
        if (torch != null) {
            PackageManager pm = getPackageManager();
            boolean flashAvailable = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            // setTorchMode used by setTorch needs API 23 (M), so the item is hidden below that or
            // without a flash.
            if (!flashAvailable || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                torch.setVisible(false);
            } else {
                // The icon shows what a tap will do: while the torch is on, the "flash off" icon
                // appears.
                torch.setIcon(flashOn
                        ? R.drawable.ic_flash_off : R.drawable.ic_flash_on);
            }
        }
        return true;
    }

    void shareDatabase() {
        // Name is the current date in yyyy-MM-dd form followed by "-ecas-export.db", and it is
        // also sent as the share subject.
        String filename = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-ecas-export.db";
        File temp = new File(getCacheDir(), filename);
        // exportDatabase closes and reopens the helper around the copy; on failure nothing is
        // shared.
        if(!exportDatabase(temp)) {
            Toast.makeText(this, getResources().getText(R.string.export_fail),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // FileProvider can only build URIs for files under its configured paths; the copy is
        // placed in the cache directory for that.
        Uri contentUri = FileProvider.getUriForFile(getBaseContext(),
                "at.mivelin.ecas.fileprovider", temp);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setDataAndType(contentUri, getContentResolver().getType(contentUri));
        // The read grant lets the receiving app open the content URI without any storage
        // permission.
        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.putExtra(Intent.EXTRA_STREAM, contentUri);
        send.putExtra(Intent.EXTRA_SUBJECT, filename);

        Intent chooser = Intent.createChooser(send,
                getResources().getText(R.string.export_db));
        // Request code 5 returns to onActivityResult, which shows the export toast.
        startActivityForResult(chooser, 5);
    }

    public void addItem(int type) {
        Intent add = new Intent();
        add.setAction(Intent.ACTION_INSERT);
        add.setClass(this, AddMeterAct.class);
        // vsf and tsf start at 50, the same defaults readMeterValues falls back to.
        add.putExtra("at.mivelin.ecas.vsf", 50);
        add.putExtra("at.mivelin.ecas.tsf", 50);
        add.putExtra("at.mivelin.ecas.type", type);
        // -1 matches no meter id, so the map offered to the new meter lists every plain meter.
        putMeterMap(-1L, add);
        // Request code 0; the result is inserted as a new meter in onActivityResult.
        startActivityForResult(add, 0);
    }

    public void onBtnWeek(View v) {
        setZoom(null, 7f);
    }

    public void onBtnMonth(View v) {
        setZoom(null, 60f);
    }

    public void onBtnYear(View v) {
        setZoom(null, 365f);
    }

    /**
     * The three confirm helpers differ only in the action type; the id travels in the dialog and
     * comes back through onConfirmed.
     */
    public void confirmDeleteMeter(long id) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setPendingAction(ConfirmDialogFragment.ActionType.DEL_METER, id);
        dialog.show(fragmentManager, "YesNoDialogFragment");
    }

    public void confirmImportCsv(long id) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setPendingAction(ConfirmDialogFragment.ActionType.CSV_IMPORT, id);
        dialog.show(fragmentManager, "YesNoDialogFragment");
    }

    public void confirmDeleteReading(long id) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setPendingAction(ConfirmDialogFragment.ActionType.DEL_READING, id);
        dialog.show(fragmentManager, "YesNoDialogFragment");
    }

    @Override
    public void onDeclined(ConfirmDialogFragment.PendingAction action) {
        // nothing to do
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment.PendingAction action) {
        // Each action type maps to one handler; DB_IMPORT has an id of 0 because it does not
        // concern a meter.
        switch(action.action) {
            case DEL_METER:
                deleteMeter(action.id);
                break;
            case DEL_READING:
                deleteReading(action.id);
                break;
            case CSV_IMPORT:
                importCsv(action.id);
                break;
            case DB_EXPORT:
                shareDatabase();
                break;
            case DB_IMPORT:
                pickDatabaseFile();
                break;
        }
    }

    void deleteMeter(long id) {
        // Must be read before deleteMeter, because the row holding the virtual setup is gone
        // afterwards.
        boolean vmeter = databaseHelper.hasVirtualSetup(id);
        databaseHelper.deleteMeter(id);
        if(!vmeter) {
            // Only a plain meter's deletion triggers recalculate on its id; a virtual meter is
            // just removed.
            databaseHelper.recalculate(this, id, "", true, true);
        }
        refresh();
    }

    void deleteReading(long id) {
        databaseHelper.deleteReading(this, id);
        refresh();
    }

    void pickDatabaseFile() {
        // Request code 6 brings the chosen file to onActivityResult, which calls importDatabase.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT, null);
        pick.setType("application/octet-stream");
        pick.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooser = Intent.createChooser(pick,
                getResources().getText(R.string.import_db));
        startActivityForResult(chooser, 6);
    }

    void importCsv(long id) {
        // The picker returns only a file URI, so the target meter is kept in meterId for case 4 of
        // onActivityResult to read.
        meterId = id;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT, null);
        pick.setType("text/comma-separated-values");
        pick.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooser = Intent.createChooser(pick,
                getResources().getText(R.string.import_csv));
        startActivityForResult(chooser, 4);
    }

    public void exportCsv(long id) {
        Cursor cursor = databaseHelper.loadMeter(id);
        if(cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        String name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.close();
        // The CSV is named after the meter and written into the cache directory so FileProvider
        // can share it once the task ends.
        File temp = new File(getCacheDir(), name + ".csv");

        TaskParams params = new TaskParams(TaskParams.TaskType.EXPORT_CSV, temp);
        // The task gets the meter id and file path as strings; onTaskFinished with EXPORT_CSV
        // shares the file when it succeeds.
        new DataTask(app, this, params).execute(Long.toString(id), temp.getAbsolutePath());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Code 1 is the permission request made by both import paths when opening the picked file
        // fails.
        switch (requestCode) {
            case 1:
                // A grant does not restart the import; the user is only told to try again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getText(R.string.import_retry),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getText(R.string.import_fail),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        ContentValues values;
        String vmsetup;
        boolean vmeter;
        // Every case needs a RESULT_OK with an Intent. A cancel, or a result without data, leaves
        // the database untouched.
        boolean ok = resultCode == Activity.RESULT_OK && data != null;

        switch (requestCode) {
            // Request codes: 0 add meter, 1 edit meter, 2 add reading, 3 CSV share, 4 CSV import,
            // 5 database share, 6 database import, 7 edit reading.
            case 0: // add meter
                if(ok) {
                    values = readMeterValues(data);
                    vmsetup = values.getAsString("vmsetup");
                    long id = databaseHelper.insertMeter(values);
                    // A meter counts as virtual only when its vmsetup string is non-empty. Only
                    // then is the new id passed to recalculateMeters.
                    vmeter = vmsetup != null && vmsetup.length() > 0;
                    if(vmeter) {
                        databaseHelper.recalculateMeters(this, new long[] { id }, "", true);
                    }
                    refresh();
                }
                break;
            case 1: // edit meter
                if(ok) {
                    values = readMeterValues(data);
                    vmsetup = values.getAsString("vmsetup");
                    // The edited meter's id comes back in the result extras, the same key
                    // editMeter put into the request.
                    long id = data.getLongExtra("at.mivelin.ecas.id", -1L);
                    databaseHelper.updateMeter(id, values);
                    vmeter = vmsetup != null && vmsetup.length() > 0;
                    if(vmeter) {
                        databaseHelper.recalculateMeters(this, new long[] { id }, "", true);
                    } else {
                        // A plain meter is recalculated by id instead; this call differs from
                        // deleteMeter's by passing false as its fourth argument.
                        databaseHelper.recalculate(this, id, "", false, true);
                    }
                    refresh();
                }
                break;
            case 2: // add reading
            case 7: // edit reading
                if(ok) {
                    // Add and edit return the same extras; only the database call below differs.
                    Date date = (Date) data.getSerializableExtra("at.mivelin.ecas.date");
                    double value = data.getDoubleExtra("at.mivelin.ecas.value", 0);
                    int color = data.getIntExtra("at.mivelin.ecas.color", 0);
                    boolean first = data.getBooleanExtra("at.mivelin.ecas.first_reading", false);
                    String comment = data.getStringExtra("at.mivelin.ecas.comment");
                    long id = data.getLongExtra("at.mivelin.ecas.id", -1L);

                    if(requestCode == 2) {
                        // Code 2 comes from startAddReading and goes through replaceReading; code
                        // 7 from editReading goes through updateReading.
                        databaseHelper.replaceReading(this, id, date, value, comment, color, first);
                    } else {
                        databaseHelper.updateReading(this, id, date, value, comment, color, first);
                    }
                    refresh();
                }
                break;
            case 3: // export of CSV or database finished
            case 5:
                if(ok) {
                    Toast.makeText(this, getResources().getText(R.string.export_ok),
                            Toast.LENGTH_SHORT).show();
                } else if(resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(this, getResources().getText(R.string.export_fail),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 4: // import CSV
                if(ok) {
                    uri = data.getData();
                    ParcelFileDescriptor descriptor;
                    try {
                        // openFileDescriptor throws FileNotFoundException when the URI cannot be
                        // opened; that path asks for storage permission if it is missing.
                        descriptor = getContentResolver().openFileDescriptor(uri, "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        int hasPermission = ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{
                                            android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    1);
                        } else {
                            Toast.makeText(this, getResources().getText(R.string.import_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Leaves the switch, because there is no descriptor to read from.
                        break;
                    }

                    // The picked content is copied to a fixed cache file because the descriptor is
                    // closed right below while DataTask runs in the background and reads the copy
                    // by path. onTaskFinished deletes the copy when the task ends.
                    File temp = new File(getCacheDir(), "csv-import.csv");
                    FileDescriptor fd = descriptor.getFileDescriptor();
                    try {
                        copyFromDescriptor(fd, temp);
                        TaskParams params = new TaskParams(TaskParams.TaskType.IMPORT_CSV, temp);
                        // meterId was set by importCsv before the picker opened, so the rows go to
                        // the meter that was confirmed.
                        new DataTask(app, this, params).execute(Long.toString(meterId), temp.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getText(R.string.import_fail),
                                Toast.LENGTH_SHORT).show();
                        // On a copy failure the task never starts, so the partial copy is removed
                        // here.
                        temp.delete();
                    }
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 6: // import database
                if (ok) {
                    uri = data.getData();
                    ParcelFileDescriptor descriptor;
                    try {
                        descriptor = getContentResolver().openFileDescriptor(uri, "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        int hasPermission = ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    1);
                        } else {
                            Toast.makeText(this, getResources().getText(R.string.import_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    FileDescriptor fd = descriptor.getFileDescriptor();
                    // importDatabase runs on this thread and closes and reopens the helper itself,
                    // so the descriptor can be closed right after it.
                    importDatabase(fd);
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the parsed value, or defValue for null, empty or unparsable input: "2.5" gives 2.5,
     * "abc" or "" give defValue.
     */
    private double parseDoubleOr(String numberStr, double defValue) {
        if(numberStr != null && numberStr.length() > 0) {
            try {
                defValue = Double.parseDouble(numberStr);
            } catch (NumberFormatException ignore) {
            }
        }
        return defValue;
    }

    /**
     * Turns the extras returned by AddMeterAct into column values. The key names mirror those
     * editMeter sends, so an edit round-trips.
     */
    private ContentValues readMeterValues(Intent data) {
        int type = data.getIntExtra("at.mivelin.ecas.type", 0);

        String name = data.getStringExtra("at.mivelin.ecas.name");
        String units = data.getStringExtra("at.mivelin.ecas.units");

        String comment = data.getStringExtra("at.mivelin.ecas.comment");
        int vsf = data.getIntExtra("at.mivelin.ecas.vsf", 50);
        int tsf = data.getIntExtra("at.mivelin.ecas.tsf", 50);
        String cost = data.getStringExtra("at.mivelin.ecas.cost");
        String fcost = data.getStringExtra("at.mivelin.ecas.fcost");
        String vmSetup = data.getStringExtra("at.mivelin.ecas.vmsetup");
        String currency = data.getStringExtra("at.mivelin.ecas.currency");

        boolean prepaid = data.getBooleanExtra("at.mivelin.ecas.prepaid", false);
        boolean bidirectional = data.getBooleanExtra("at.mivelin.ecas.bidir", false);
        boolean production = data.getBooleanExtra("at.mivelin.ecas.prod", false);
        String scalingStr = data.getStringExtra("at.mivelin.ecas.scaling");
        String physUnits = data.getStringExtra("at.mivelin.ecas.phyunits");

        // An empty or unparsable scaling is stored as 1, the value editReading treats as unscaled.
        double scaling = parseDoubleOr(scalingStr, 1);

        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        values.put("units", units);
        values.put("comment", comment);
        values.put("vsf", vsf);
        values.put("tsf", tsf);
        values.put("cost", cost);
        values.put("fcost", fcost);
        // The "prepaid" extra is stored in the "invert" column; editMeter reads "invert" back into
        // "prepaid".
        values.put("invert", prepaid);
        values.put("bidir", bidirectional);
        values.put("prod", production);
        values.put("vmsetup", vmSetup);
        values.put("currency", currency);
        values.put("scaling", scaling);
        values.put("phyunits", physUnits);
        return values;
    }

    /**
     * Passes AddMeterAct a map of id to description of every plain (non-virtual) meter except
     * selectedId. For example, plain meters 1 and 2 and virtual meter 3, with meter 2 selected,
     * give {1: description of 1}.
     */
    private void putMeterMap(long selectedId, Intent intent) {
        HashMap<Long, String> meterMap;
        Cursor cursor = databaseHelper.listMeters();
        if(cursor != null) {
            // With no meters the extra is not added at all, rather than added as an empty map.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }

            meterMap = new HashMap<>(cursor.getCount());
            do {
                String vmSetup = cursor.getString(cursor.getColumnIndex("vmsetup"));
                // A meter with a non-empty vmsetup is virtual and is left out of the map.
                if(vmSetup == null || vmSetup.length() <= 0) {
                    String name = cursor.getString(cursor.getColumnIndex("description"));
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    if (id != selectedId) {
                        meterMap.put(id, name);
                    }
                }
            } while (cursor.moveToNext());

            cursor.close();
            intent.putExtra("at.mivelin.ecas.metermap", meterMap);
        }
    }

    /**
     * The helper is closed before its file is replaced and reopened afterwards. The picked file is
     * copied beside it first, so a copy that throws leaves the database as it was; the reopen and
     * refresh happen either way.
     */
    private void importDatabase(FileDescriptor fd) {
        databaseHelper.close();
        // The same database file name that exportDatabase copies from.
        File temp = getDatabasePath("ecas");
        // The ".import" copy sits in the database's own directory, so renameTo stays on one file
        // system.
        File copy = new File(temp.getPath() + ".import");
        try {
            copyFromDescriptor(fd, copy);
            if(!copy.renameTo(temp)) {
                throw new IOException("cannot replace " + temp);
            }
        } catch (IOException e) {
            e.printStackTrace();
            copy.delete();
            Toast.makeText(this, getResources().getText(R.string.import_fail),
                    Toast.LENGTH_SHORT).show();
        }
        databaseHelper.open();
        refresh();
    }

    /**
     * Re-applies the current meter id with a null source, so the shown fragment reloads and the
     * options menu is rebuilt.
     */
    private void refresh() {
        setMeterId(null, meterId);
    }

    private boolean exportDatabase(File dst) {
        // The helper is closed so the file is not written while it is copied; it is reopened and
        // the fragment refreshed whether or not the copy worked.
        databaseHelper.close();
        File src = getDatabasePath("ecas");
        boolean ok = true;
        try {
            copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        databaseHelper.open();
        setMeterId(null, meterId);
        return ok;
    }

    /**
     * Opens AddMeterAct in edit mode with the meter's stored columns as extras. The result comes
     * back under request code 1.
     */
    public void editMeter(long id) {
        Cursor cursor = databaseHelper.loadMeter(id);
        if(cursor != null && cursor.getCount() >= 1) {
            Intent edit = new Intent(this, AddMeterAct.class);
            edit.setAction(Intent.ACTION_EDIT);
            edit.putExtra("at.mivelin.ecas.id", id);
            edit.putExtra("at.mivelin.ecas.type",
                    cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            edit.putExtra("at.mivelin.ecas.name",
                    cursor.getString(cursor.getColumnIndexOrThrow("name")));
            edit.putExtra("at.mivelin.ecas.units",
                    cursor.getString(cursor.getColumnIndexOrThrow("units")));
            edit.putExtra("at.mivelin.ecas.cost",
                    cursor.getString(cursor.getColumnIndexOrThrow("cost")));
            edit.putExtra("at.mivelin.ecas.fcost",
                    cursor.getString(cursor.getColumnIndexOrThrow("fcost")));
            edit.putExtra("at.mivelin.ecas.comment",
                    cursor.getString(cursor.getColumnIndexOrThrow("comment")));
            edit.putExtra("at.mivelin.ecas.vsf",
                    cursor.getInt(cursor.getColumnIndexOrThrow("vsf")));
            edit.putExtra("at.mivelin.ecas.tsf",
                    cursor.getInt(cursor.getColumnIndexOrThrow("tsf")));
            edit.putExtra("at.mivelin.ecas.prepaid",
                    cursor.getInt(cursor.getColumnIndexOrThrow("invert")) != 0);
            edit.putExtra("at.mivelin.ecas.bidir",
                    cursor.getInt(cursor.getColumnIndexOrThrow("bidir")) != 0);
            edit.putExtra("at.mivelin.ecas.prod",
                    cursor.getInt(cursor.getColumnIndexOrThrow("prod")) != 0);
            edit.putExtra("at.mivelin.ecas.vmsetup",
                    cursor.getString(cursor.getColumnIndexOrThrow("vmsetup")));
            edit.putExtra("at.mivelin.ecas.currency",
                    cursor.getString(cursor.getColumnIndexOrThrow("currency")));
            edit.putExtra("at.mivelin.ecas.phyunits",
                    cursor.getString(cursor.getColumnIndexOrThrow("phyunits")));

            // Scaling is passed on as the stored text, and a separate flag tells whether it
            // differs from 1.
            String scaling = cursor.getString(cursor.getColumnIndexOrThrow("scaling"));
            edit.putExtra("at.mivelin.ecas.scaling", scaling);
            double scalingVal;
            try {
                scalingVal = Double.parseDouble(scaling);
            } catch (NumberFormatException nfe) {
                // Text that does not parse counts as 1.0, so the meter is not marked as scaled.
                // "0.001" gives true, "1" gives false.
                scalingVal = 1.0;
            }
            edit.putExtra("at.mivelin.ecas.scaled", scalingVal != 1.0);

            // The meter being edited is left out of the map it is offered.
            putMeterMap(id, edit);

            cursor.close();
            startActivityForResult(edit, 1);
        } else if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * A virtual meter is sent to its editor; only a plain meter gets a new reading, via request
     * code 2 handled in onActivityResult.
     */
    public void onMeterSelected(long id) {
        if(databaseHelper.hasVirtualSetup(id)) {
            editMeter(id);
        } else {
            databaseHelper.startAddReading(this, 2, id);
        }
    }

    /**
     * Reads both the current meter and the reading to fill AddReadingAct. It returns silently when
     * no meter is selected or either row is missing.
     */
    public void editReading(long id) {
        if(meterId < 0) {
            return;
        }
        Cursor cursor = databaseHelper.loadMeter(meterId);
        if(cursor == null) {
            return;
        }
        if(!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        Cursor record = databaseHelper.loadReading(id);
        if(record == null) {
            cursor.close();
            return;
        }
        if(!record.moveToFirst()) {
            cursor.close();
            record.close();
            return;
        }

        double value = record.getDouble(record.getColumnIndexOrThrow("value"));
        double scaling = cursor.getDouble(cursor.getColumnIndexOrThrow("scaling"));
        // A scaling of exactly 1 shows the meter's units; any other value, such as 0.001, shows
        // the phyunits column. The plain units always go along as logunits.
        int columnIx = scaling == 1 ? cursor.getColumnIndexOrThrow("units")
                : cursor.getColumnIndexOrThrow("phyunits");

        String units = cursor.getString(columnIx);

        String logUnits = cursor.getString(cursor.getColumnIndexOrThrow("units"));

        boolean first = record.getInt(record.getColumnIndexOrThrow("first")) > 0;
        // A null unit column becomes an empty string so the editor always receives a string.
        if(units == null) {
            units = "";
        }
        Date date = databaseHelper.parseDate(
                record.getString(record.getColumnIndex("date")));

        Intent edit = new Intent(this, AddReadingAct.class);
        edit.setAction(Intent.ACTION_EDIT);
        edit.putExtra("at.mivelin.ecas.id", id);
        edit.putExtra("at.mivelin.ecas.units", units);
        edit.putExtra("at.mivelin.ecas.logunits", logUnits);
        edit.putExtra("at.mivelin.ecas.date", date);
        edit.putExtra("at.mivelin.ecas.value", value);
        edit.putExtra("at.mivelin.ecas.scale", scaling);
        edit.putExtra("at.mivelin.ecas.manual_reset", true);
        edit.putExtra("at.mivelin.ecas.first_reading", first);
        edit.putExtra("at.mivelin.ecas.comment",
                record.getString(record.getColumnIndexOrThrow("comment")));
        edit.putExtra("at.mivelin.ecas.color",
                record.getInt(record.getColumnIndexOrThrow("color")));

        // Title is the meter name, a space, then the meter comment.
        String title = cursor.getString(cursor.getColumnIndexOrThrow("name")) + " ";
        title += cursor.getString(cursor.getColumnIndexOrThrow("comment"));
        edit.putExtra("at.mivelin.ecas.title", title);

        cursor.close();
        record.close();
        // Request code 7 routes the result to updateReading in onActivityResult.
        startActivityForResult(edit, 7);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong(METER_ID, meterId);
        savedInstanceState.putLong(PAGE_ID, pageId);
        savedInstanceState.putLong(GRAPH_POS, graphPos);
        savedInstanceState.putFloat(ZOOM, zoom);
        savedInstanceState.putBoolean(FLASH, flashOn);
    }

    @Override
    public void onStart() {
        // onStart runs after onCreate, so the meter id in preferences overrides the one from the
        // bundle. Graph position and zoom are always taken from preferences, falling back to 0 and
        // 7.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        meterId = prefs.getLong("meter_id", meterId);
        graphPos = prefs.getLong("graph_pos", 0L);
        zoom = prefs.getFloat("zoom", 7f);
        super.onStart();
    }

    @Override
    public void onStop() {
        // commit writes synchronously, so the values are on disk before the activity stops.
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putLong("meter_id", meterId);
        editor.putLong("graph_pos", graphPos);
        editor.putFloat("zoom", zoom);
        editor.commit();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.item_light:
                // invalidateOptionsMenu re-runs onCreateOptionsMenu, which swaps the torch icon to
                // match flashOn.
                flashOn = !flashOn;
                setTorch(flashOn);
                invalidateOptionsMenu();
                break;
            case R.id.item_add_meter:
                // Type 0 is used for a meter and type 1 for a sensor; AddMeterAct receives the
                // number unchanged.
                addItem(0);
                break;
            case R.id.item_add_sensor:
                addItem(1);
                break;
            case R.id.item_add_reading:
                // Uses the current selection, so a virtual meter opens its editor instead of a
                // reading form.
                onMeterSelected(meterId);
                break;
            case R.id.item_db_import:
                // Database import replaces the whole file, so it waits for confirmation; export
                // shares a copy at once.
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setPendingAction(ConfirmDialogFragment.ActionType.DB_IMPORT, 0);
                dialog.show(fragmentManager, "YesNoDialogFragment");
                break;
            case R.id.item_db_export:
                shareDatabase();
                break;
            case R.id.item_import_csv:
                // CSV import and export need a selected meter; -1 means none.
                if(meterId != -1) {
                    confirmImportCsv(meterId);
                }
                break;
            case R.id.item_export_csv:
                if(meterId != -1) {
                    exportCsv(meterId);
                }
                break;
            case R.id.item_exit:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public void setTorch(boolean state) {
        CameraManager camManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        try {
            // Every camera that reports a flash gets the same torch state.
            for (String cameraId : camManager.getCameraIdList()) {
                CameraCharacteristics characteristics = camManager.getCameraCharacteristics(cameraId);
                // A camera with no value for this key makes the unboxing throw, which the catch
                // below turns into a toast and which stops the loop.
                boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    camManager.setTorchMode(cameraId, state);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fragments read the shared state through these getters.
     */
    public long getMeterId() {
        return meterId;
    }

    public long getGraphPos() {
        return graphPos;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Navigation selection callback. pageId is recorded first so the page survives a restore. Each
     * selection puts a new fragment instance in the container. An unknown item id still commits
     * an empty transaction.
     */
    @Override
    public void onMenuItemSelect(int itemId, int position) {
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        pageId = itemId;

        switch (itemId) {
            case R.id.item_meters:
                fragmentTransaction.replace(R.id.fragment_container, new MeterListFragment());
                // The meter page keeps the action bar with the app bar scrolling behavior; the
                // other pages hide it and use FragmentBehavior.
                params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                actionBar.show();
                break;
            case R.id.item_readings:
                fragmentTransaction.replace(R.id.fragment_container, new ReadingListFragment());
                actionBar.hide();
                params.setBehavior(new FragmentBehavior());
                break;
            case R.id.item_graph:
                fragmentTransaction.replace(R.id.fragment_container, new GraphFragment());
                actionBar.hide();
                params.setBehavior(new FragmentBehavior());
                break;
            case R.id.item_stats:
                fragmentTransaction.replace(R.id.fragment_container, new StatsFragment());
                actionBar.hide();
                params.setBehavior(new FragmentBehavior());
                break;
            default:
                break;
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * source is the fragment that made the change; it is skipped so it is not told its own value
     * again. A null source, as from refresh, updates the fragment shown.
     */
    public void setMeterId(BaseEcasFragment source, long value) {
        meterId = value;
        BaseEcasFragment fragment =
                (BaseEcasFragment)fragmentManager.findFragmentById(R.id.fragment_container);
        if(fragment != source) {
            fragment.setMeterId(meterId);
        }
        // Rebuilds the options menu after the selected meter changes.
        invalidateOptionsMenu();
    }

    public void setGraphPos(BaseEcasFragment source, long value) {
        graphPos = value;
        BaseEcasFragment fragment =
                (BaseEcasFragment)fragmentManager.findFragmentById(R.id.fragment_container);
        if(fragment != source) {
            fragment.setGraphPos(graphPos);
        }
    }

    public void setZoom(BaseEcasFragment source, float value) {
        zoom = value;
        BaseEcasFragment fragment =
                (BaseEcasFragment)fragmentManager.findFragmentById(R.id.fragment_container);
        if(fragment != source) {
            fragment.setZoom(zoom);
        }
    }

    /**
     * Opens src only to get its descriptor and closes the stream afterwards, even when the copy
     * throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileInputStream fis = new FileInputStream(src);
        try {
            copyFromDescriptor(fis.getFD(), dst);
        } finally {
            fis.close();
        }
    }

    /**
     * Any file already at dst is deleted first. The source is read from position 0 up to its
     * channel size into dst, and both streams are closed in the finally block even on failure.
     */
    private static void copyFromDescriptor(FileDescriptor fd, File dst) throws IOException {
        dst.delete();
        FileInputStream fis = new FileInputStream(fd);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            FileChannel srcChannel = fis.getChannel();
            FileChannel dstChannel = fos.getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            srcChannel.close();
            dstChannel.close();
        } finally {
            fis.close();
            if(fos != null) {
                fos.close();
            }
        }
    }

    @Override
    public void onMenuItemReselect(int itemId, int position) {
        // nothing to do
    }

    @Override
    public void onTaskFinished(TaskParams params, boolean success) {
        Uri fileUri;
        Intent sendIntent;
        Intent shareIntent;

        switch (params.type) {
            case EXPORT_CSV:
                // A failed CSV export shows nothing. On success the file is shared, and request
                // code 3 reports the outcome.
                if(success) {
                    fileUri = FileProvider.getUriForFile(getBaseContext(),
                            "at.mivelin.ecas.fileprovider", params.file);
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.export_csv));

                    shareIntent = Intent.createChooser(sendIntent,
                            getResources().getText(R.string.export_csv));
                    startActivityForResult(shareIntent, 3);
                }
                break;
            case IMPORT_CSV:
                if(success) {
                    refresh();
                    Toast.makeText(this, getResources().getText(R.string.import_ok),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getResources().getText(R.string.import_fail),
                            Toast.LENGTH_SHORT).show();
                }
                // The temporary CSV copy made in onActivityResult is deleted whether or not the
                // import succeeded.
                if(params.file != null) {
                    params.file.delete();
                }
                break;
            case UPDATE_VMETER:
                // A virtual meter update only needs the shown fragment reloaded, and only when it
                // succeeded.
                if(success) {
                    refresh();
                }
                break;
            default:
                break;
        }
    }
}
