/*
 * The application object opens one shared MeterDatabase at startup, exposes it through getStore,
 * and asks the backup service to schedule a backup.
 */
package at.mivelin.ecas;

import android.app.Application;
import android.app.backup.BackupManager;

public class EcasApp extends Application
{
	private MeterDatabase store;

	public void requestBackup()
	{
		(new BackupManager(this)).dataChanged();
	}

	public MeterDatabase getStore()
	{
		return store;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		store = new MeterDatabase(this);
		store.open();
	}
}
