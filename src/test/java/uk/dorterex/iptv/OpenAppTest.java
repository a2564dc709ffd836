/*
 * Starts MainActivity as on a phone and checks what creation sets up: the packed page loaded from
 * assets, Bridge registered as AndroidNative, a built player, a fullscreen window, and the app's
 * name and theme.
 */
package uk.dorterex.iptv;

import static org.junit.Assert.*;

import android.view.WindowManager;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    @Test public void opensThePageWithTheBridge() throws Exception {
        MainActivity a = Launch.start(false).get();
        ShadowWebView sw = Shadows.shadowOf((WebView) ReflectionHelpers.getField(a, "web"));
        assertEquals("file:///android_asset/www/index.html", sw.getLastLoadedUrl());
        assertTrue(sw.getJavascriptInterface("AndroidNative") instanceof MainActivity.Bridge);
        assertNotNull(Launch.player(a));
        // FLAG_FULLSCREEN is tested as one bit among the window's flags, so other flags may also
        // be set.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("Dorterex IPTV", a.getString(R.string.app_name));
        assertEquals(R.style.AppTheme, a.getApplicationInfo().theme);
        a.getAssets().open("www/index.html").close(); // the page is packed
    }
}
