package com.dordevo.sdk.unity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

	@Before
	public void startGame() {
		UnityHost.start();
	}

	@Test
	public void userListComesBackOnlyWithItsPassword() throws Exception {
		PersistentService.saveUserList("[\"alice\",\"bob\"]", "secret");
		assertEquals("[\"alice\",\"bob\"]", PersistentService.loadUserList("secret"));
		assertNull(PersistentService.loadUserList("wrong"));
	}
}
