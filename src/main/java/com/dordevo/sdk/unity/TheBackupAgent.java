/*
 * Lets the Android backup service save and restore the "fgc_user_preferences" shared preferences,
 * and lets Unity script code ask for a backup or restore. The system creates this agent, calls
 * onCreate to register the preferences helper, and later calls onBackup or onRestore, which pass
 * the work to that helper. The three public methods post their work to the UI thread of Unity's
 * current activity.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class TheBackupAgent extends BackupAgentHelper
{
	// An arbitrary string used within the BackupAgentHelper implementation to
	// identify the SharedPreferenceBackupHelper's data.
	static final String PREFS_BACKUP_KEY = "fgc_prefs";
	/**
	 * Static, so it is shared by every instance; onBackup and onRestore both hold it, so within
	 * this process a backup pass and a restore pass never overlap.
	 */
	static final Object LOCK = new Object();

	@Override
	public void onCreate()
	{
		// The helper copies the whole named preferences file. The key under which it is added tags
		// its data in the backup set, so renaming the key leaves earlier backups unmatched on
		// restore.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
				this, "fgc_user_preferences");
		addHelper(PREFS_BACKUP_KEY, helper);
	}

	// Backup
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException
	{
		Log.d("Unity", "Backup files...");
		synchronized (LOCK)
		{
			// BackupAgentHelper hands the call on to each helper registered under its key.
			super.onBackup(oldState, data, newState);
		}
	}

	// Restore
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException
	{

		Log.d("Unity", "Restore files...");
		synchronized (LOCK)
		{
			super.onRestore(data, appVersionCode, newState);
		}

	}

	public void AddHelper()
	{
		Activity activity = UnityPlayer.currentActivity;
		// Needs UnityPlayer.currentActivity to be non-null when called; the Runnable runs later,
		// on the UI thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Context context = activity.getApplicationContext();
				SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
						context, "fgc_user_preferences");
				// Uses the same key as onCreate, so both registrations refer to the same slot in
				// the backup data.
				addHelper(PREFS_BACKUP_KEY, helper);

				Log.d("Unity", "Backup AddHelper");
			}
		});
	}

	public void RequestRestore()
	{

		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Context context = activity.getApplicationContext();

				Log.d("Unity", "Backup RequestRestore");

				BackupManager bm = new BackupManager(context);

				// The outcome is only logged; the observer passes 0 as the error on success.
				bm.requestRestore(new RestoreObserver()
				{
					@Override
					public void restoreFinished(int error)
					{
						super.restoreFinished(error);

						Log.d("Unity", "##### Restore finished, error = "
								+ error);
					}

					@Override
					public void restoreStarting(int numPackages)
					{
						super.restoreStarting(numPackages);
						Log.d("Unity", "##### RestoreStarting. numPackages = "
								+ numPackages);

					}

					@Override
					public void onUpdate(int nowBeingRestored,
							String currentPackage)
					{
						super.onUpdate(nowBeingRestored, currentPackage);
						Log.d("Unity",
								"##### Restore onUpdate. nowBeingRestored = "
										+ nowBeingRestored
										+ " , currentPackage = "
										+ currentPackage);
					}

				});

			}
		});
	}

	// Backup
	public void RequestBackup()
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Context context = activity.getApplicationContext();

				BackupManager bm = new BackupManager(context);
				// Only marks this package's data as changed; the system runs onBackup later, on
				// its own schedule.
				bm.dataChanged();

				Log.d("Unity", "Backup RequestBackup");
			}
		});
	}
}
