/*
 * Robolectric tests check that the colour scheme and custom colour preferences reach the rendered
 * activities. Each test first writes preferences with commit(), so they are stored before an
 * activity is built and reads them in its lifecycle callbacks. It then inspects theme attributes,
 * view backgrounds, text colours and the system bar appearance through the window insets
 * controller. The last test checks the luminance and custom-colour helpers directly.
 */
package com.lvcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;

import de.braridex.dorrilio.LicenseActivity;
import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.PositionsActivity;
import de.braridex.dorrilio.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ThemingTest {
    /**
     * Both fields come from the Robolectric application, so every activity built in a test reads
     * the same default preferences that the test wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The scheme is committed before buildActivity, because the activity reads it while it is
     * being created; postCreate(null) runs the remaining setup steps before the views are
     * inspected.
     */
    private MainActivity mainWith(String scheme) {
        prefs.edit().putString("pref_color_scheme", scheme).commit();
        return Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
    }

    /**
     * The controller reports the status and navigation bar icon appearance that the activity chose
     * for its window.
     */
    private static WindowInsetsControllerCompat bars(Activity a) {
        return WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
    }

    /// Sepia and negativ give their theme colours, night mode, toolbar popup and system bars.
    @Test
    public void schemesGiveTheirTheme() {
        MainActivity sepia = mainWith("sepia");
        assertEquals(0xFF795548, ImportHelper.getThemeColor(sepia, R.attr.colorPrimary));
        assertEquals(0xFFF4ECD8, ImportHelper.getThemeColor(sepia, android.R.attr.colorBackground));
        assertEquals(0xFFF4ECD8, ((ColorDrawable) sepia.findViewById(R.id.root).getBackground()).getColor());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(R.style.ThemeOverlay_AppCompat_Light, ((Toolbar) sepia.findViewById(R.id.toolbar)).getPopupTheme());
        // With sepia, a light status bar appearance is expected to be off and a light navigation
        // bar appearance on.
        assertFalse(bars(sepia).isAppearanceLightStatusBars());
        assertTrue(bars(sepia).isAppearanceLightNavigationBars());
        MainActivity negativ = mainWith("negativ");
        assertEquals(0xFF000000, ImportHelper.getThemeColor(negativ, R.attr.colorPrimary));
        assertEquals(0xFF000000, ImportHelper.getThemeColor(negativ, android.R.attr.colorBackground));
        assertEquals(0xFFFFFFFF, ImportHelper.getThemeColor(negativ, android.R.attr.textColorPrimary));
        assertEquals(0xFF000000, ((ColorDrawable) negativ.findViewById(R.id.root).getBackground()).getColor());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, ((Toolbar) negativ.findViewById(R.id.toolbar)).getPopupTheme());
        assertFalse(bars(negativ).isAppearanceLightStatusBars() || bars(negativ).isAppearanceLightNavigationBars());
    }

    /// Custom bar, background and text colours reach toolbar, search box, root, position rows and system bars.
    @Test
    public void customColoursReachBarsAndRows() throws Exception {
        File f = TestSupport.importSample(app, "Test.X83", "Farben.X83");
        // A white bar, a dark grey background and a green text colour are chosen so that each
        // expected value below can only come from one of these three settings.
        prefs.edit().putInt("pref_color_bar", 0xFFFFFFFF).putInt("pref_color_bg", 0xFF202020)
                .putInt("pref_color_fg", 0xFF00C000).commit();
        Intent intent = new Intent(app, PositionsActivity.class)
                .putExtra("file", new FileRecord(f.getPath(), f.getName(), "Importiert", false));
        PositionsActivity a = Robolectric.buildActivity(PositionsActivity.class, intent).create().start().postCreate(null).get();
        // settle() is called before the toolbar, list and bars are read, so work started during
        // startup has a chance to finish first.
        TestSupport.settle();
        Toolbar bar = a.findViewById(R.id.toolbar);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(0xFF202020, ((ColorDrawable) a.findViewById(R.id.root).getBackground()).getColor());
        // Counts the toolbar's child TextViews that show the title in black text. Black text is
        // expected because the bar is white, and the count must be exactly one.
        int titles = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView t && t.getText().equals(bar.getTitle()) && t.getCurrentTextColor() == 0xFF000000) titles++;
        }
        assertEquals(1, titles);
        EditText search = a.findViewById(R.id.search_box);
        assertEquals(0xFF000000, search.getCurrentTextColor());
        assertEquals(0xB3000000, search.getCurrentHintTextColor());
        ListView list = a.findViewById(R.id.list);
        // Passing a null convertView makes the adapter inflate and bind a fresh row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(0xFF00C000, ((TextView) row.findViewById(R.id.file_title)).getCurrentTextColor());
        assertEquals(0xB300C000, ((TextView) row.findViewById(R.id.file_subtitle)).getCurrentTextColor());
        // The white bar makes a light status bar appearance expected, while the dark 0xFF202020
        // background leaves the navigation bar appearance dark.
        assertTrue(bars(a).isAppearanceLightStatusBars());
        assertFalse(bars(a).isAppearanceLightNavigationBars());
    }

    /// A light custom background with dark text under negativ reaches the licence texts and hints (buttons
    /// keep theirs) and every settings row, whose titles each fit one line on a 320 dp wide screen.
    @Test
    @Config(qualifiers = "w320dp-h2000dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customTextColoursReachLicenceAndSettings() throws Exception {
        // Negativ is combined with a white background and black text, so the test can show the
        // custom colours win over the scheme's own black background and white text.
        prefs.edit().putString("pref_color_scheme", "negativ").putInt("pref_color_bg", 0xFFFFFFFF)
                .putInt("pref_color_fg", 0xFF000000).commit();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        TestSupport.settle();
        assertEquals(0xFF000000, ((TextView) licence.findViewById(R.id.license_status)).getCurrentTextColor());
        assertEquals(0xB3000000, ((EditText) licence.findViewById(R.id.license_company)).getCurrentHintTextColor());
        // The activate button is expected to keep its own text colour, so black is ruled out for
        // it.
        assertNotEquals(0xFF000000, ((TextView) licence.findViewById(R.id.license_activate)).getCurrentTextColor());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().start().postCreate(null).visible().get();
        TestSupport.settle();
        List<TextView> titles = new ArrayList<>(), summaries = new ArrayList<>();
        collect(settings.findViewById(R.id.content_frame), titles, summaries);
        // The minimum counts guard against a collect pass that finds almost nothing, which would
        // make the loops below pass without checking anything.
        assertTrue(titles.size() > 20 && summaries.size() > 5);
        for (TextView t : titles) {
            assertEquals(t.getText().toString(), 0xFF000000, t.getCurrentTextColor());
            // The single-line width from measureText must fit within the view width minus its
            // padding. On the w320dp screen with native graphics, a longer title would fail this
            // check.
            assertTrue(t.getText().toString(), t.getPaint().measureText(t.getText().toString()) <= t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight());
        }
        for (TextView t : summaries) assertEquals(t.getText().toString(), 0xB3000000, t.getCurrentTextColor());
    }

    /**
     * The walk is depth-first and only collects leaf views. Hidden views are skipped, and a title
     * or summary id is assumed to belong to a TextView, so the cast is unchecked.
     */
    private static void collect(View view, List<TextView> titles, List<TextView> summaries) {
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), titles, summaries);
        } else if (view.getVisibility() == View.VISIBLE && view.getId() == android.R.id.title) {
            titles.add((TextView) view);
        } else if (view.getVisibility() == View.VISIBLE && view.getId() == android.R.id.summary) {
            summaries.add((TextView) view);
        }
    }

    /// Colour rules: luminance of black and white, the light threshold, and which prefs count as custom colours.
    @Test
    public void colourRules() {
        assertEquals(0.0, CloudCache.relativeLuminance(0xFF000000), 1e-9);
        assertEquals(1.0, CloudCache.relativeLuminance(0xFFFFFFFF), 1e-9);
        // A fully transparent grey gives the same luminance as an opaque grey, so the alpha byte
        // is ignored.
        assertEquals(CloudCache.relativeLuminance(0xFF808080), CloudCache.relativeLuminance(0x00808080), 1e-12);
        // 0x76 grey counts as light while 0x75 grey does not, which fixes where the light
        // threshold lies. Pure green counts as light and pure blue does not.
        assertTrue(CloudCache.isLightColor(0xFF767676));
        assertFalse(CloudCache.isLightColor(0xFF757575));
        assertTrue(CloudCache.isLightColor(0xFF00FF00));
        assertFalse(CloudCache.isLightColor(0xFF0000FF));
        // With no colour preferences stored, nothing counts as custom.
        assertFalse(CloudCache.hasCustomColors(app));
        for (String key : new String[] {"pref_color_bar", "pref_color_bg", "pref_color_fg"}) {
            // clear() first leaves only the current key stored, so each key alone must be enough
            // for hasCustomColors to report true.
            prefs.edit().clear().putInt(key, 0xFF123456).commit();
            assertTrue(key, CloudCache.hasCustomColors(app));
        }
    }
}
