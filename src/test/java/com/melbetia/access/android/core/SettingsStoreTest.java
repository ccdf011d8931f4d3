package com.melbetia.access.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.AppDatabase;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.dataencryption.MasterKeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings are stored encrypted under the master key, which the native key calls make again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void aSettingReadsBackAfterTheMasterKeyIsLoadedAgain() {
        // The first start's migration runs in the background; settings are written after it.
        assertTrue(TestHost.migrated());
        PolicyStore.setLoginCode("login-code-42");
        String key = MasterKeyManager.getInstance().getMasterKey();

        Cursor c = AppDatabase.getInstance().query(true, "TAPolicy", new String[] {"value"},
                "key='login_code'", null, null, null, null, null);
        c.moveToFirst();
        assertFalse(new String(c.getBlob(0)).contains("login-code-42"));
        c.close();

        // A restart: the initial key is derived again and the stored master key decrypted with it.
        MasterKeyManager.getInstance().resetInitialKey();
        assertEquals(key, MasterKeyManager.getInstance().loadMasterKey());
        assertEquals("login-code-42", PolicyStore.getLoginCode());
    }
}
