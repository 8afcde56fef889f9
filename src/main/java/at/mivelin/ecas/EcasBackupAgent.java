package at.mivelin.ecas;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;

/**
 * Backs up the database file; the files directory is redirected to the
 * database directory so FileBackupHelper can find it.
 */
public class EcasBackupAgent extends BackupAgentHelper
{
	@Override
	public File getFilesDir()
	{
		File	file = getDatabasePath("ecas");
		File	dir  = file.getParentFile();

		return dir;
	}

	@Override
	public void onCreate()
	{
		// The name "ecas" resolves against getFilesDir, so the database file is backed up under
		// key "dbs".
		FileBackupHelper	myStuff = new FileBackupHelper(this, "ecas");

		addHelper("dbs", myStuff);
	}
}
