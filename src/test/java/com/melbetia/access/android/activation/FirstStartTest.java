package com.melbetia.access.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.ScrActivation;
import com.melbetia.access.android.ui.ScrEula;
import com.melbetia.access.android.ui.ScrSplash;
import com.melbetia.access.android.ui.ScrUserFlowSignInSignUp;
import com.melbetia.access.android.ui.SettingsGeneralTab;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A fresh install: EULA, activation against the stand-in, the sign-in / sign-up screen; the EULA from settings. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void acceptingTheEulaActivatesTheDeviceAndOpensSignInSignUp() {
        TestHost.device();
        Robolectric.buildActivity(ScrSplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ScrEula eula = TestHost.expectStarted(ScrEula.class, 20000).get();
        // A mail link on the page goes to the mail app whole, its subject too.
        String mail = "mailto:help@example.com?subject=Re:%20EULA";
        WebView page = eula.findViewById(R.id.eulaWebView);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mail));
        Intent view = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(mail, view.getDataString());
        eula.findViewById(R.id.accept).performClick();
        assertTrue(PolicyStore.isEulaAccepted());
        assertTrue(eula.isFinishing());

        TestHost.expectStarted(ScrActivation.class, 20000);
        TestHost.expectStarted(ScrUserFlowSignInSignUp.class, 30000);
        assertTrue(PolicyStore.isDeviceActivated());
        assertTrue(TestHost.server.device(PolicyStore.getCommonName()).activated);
        assertTrue(TestHost.server.operations().containsAll(Arrays.asList("validate_activation_code",
                "generate_certificates", "get_policy", "put_cryptos", "update_attribute")));
    }

    @Test
    public void eulaOpenedFromSettingsOnlyShowsThePage() {
        SettingsGeneralTab settings = Robolectric.buildActivity(SettingsGeneralTab.class).setup().get();
        settings.findViewById(R.id.tncLink).performClick();
        ScrEula eula = TestHost.expectStarted(ScrEula.class, 20000).get();
        assertEquals(View.GONE, eula.findViewById(R.id.accept).getVisibility());
        assertEquals("file:///android_asset/eula.html",
                shadowOf((WebView) eula.findViewById(R.id.eulaWebView)).getLastLoadedUrl());
    }
}
