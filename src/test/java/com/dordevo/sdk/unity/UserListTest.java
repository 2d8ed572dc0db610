package com.dordevo.sdk.unity;

import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

	@Before
	public void startGame() {
		UnityHost.start();
	}

	@Test
	public void userListComesBackOnlyWithItsPassword() throws Exception {
		// Loading with any password other than the one the list was saved with answers null
		// instead of the list.
		PersistentService.saveUserList("[\"alice\",\"bob\"]", "secret");
		assertEquals("[\"alice\",\"bob\"]", PersistentService.loadUserList("secret"));
		assertNull(PersistentService.loadUserList("wrong"));
	}

	@Test
	public void environmentsAndTheOldListAreKeptApart() throws Exception {
		PersistentService.saveUserList("old", "pw");
		// Environments 0 and 1 each keep their own list, apart from the one saved by saveUserList.
		PersistentService.saveUserListWithEnvironment("production", "pw", 0);
		PersistentService.saveUserListWithEnvironment("development", "pw", 1);
		assertEquals("production", PersistentService.loadUserListWithEnvironment("pw", 0));
		assertEquals("development", PersistentService.loadUserListWithEnvironment("pw", 1));

		assertFalse(PersistentService.IsConvertedV024());
		// Removing the old list and marking the conversion leaves both environment lists as they
		// were, and only the old list then reads back null.
		PersistentService.RemoveV024UserList();
		PersistentService.SetV024IsConverted();
		assertTrue(PersistentService.IsConvertedV024());
		assertNull(PersistentService.loadUserList("pw"));
		assertEquals("production", PersistentService.loadUserListWithEnvironment("pw", 0));
		assertEquals("development", PersistentService.loadUserListWithEnvironment("pw", 1));
	}

	@Test
	public void backupAgentBacksTheSettingsUp() throws Exception {
		// RequestBackup's work is run by idling the main looper before the backup manager's
		// changed flag is read.
		new TheBackupAgent().RequestBackup();
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
		assertTrue(shadowOf(new BackupManager(RuntimeEnvironment.getApplication())).isDataChanged());

		TheBackupAgent agent = Robolectric.buildBackupAgent(TheBackupAgent.class).create().get();
		// mHelpers, the dispatcher's map of helpers keyed by name, is read by reflection to check
		// that one is registered under PREFS_BACKUP_KEY.
		Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		assertTrue(helpers.get(TheBackupAgent.PREFS_BACKUP_KEY) instanceof SharedPreferencesBackupHelper);

		File state = File.createTempFile("state", null);
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);
		// One descriptor of a temporary file serves as both the data output and the new state,
		// with a null old state as on a first backup; the "Backup files..." log line shows that
		// onBackup ran.
		agent.onBackup(null, new BackupDataOutput(fd.getFileDescriptor()), fd);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("Backup files...")));
	}
}
