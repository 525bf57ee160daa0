/*
 * Base activity that applies the chosen colour scheme and custom colours before a screen builds
 * its views, and sends the user to the license screen when the profile is incomplete or the
 * license is locked. onCreate records the scheme and three colour preferences as one string.
 * onResume rebuilds that string and recreates the activity when it differs, so a change made on
 * another screen takes effect on return. Only the layout-id form of setContentView styles the
 * toolbar, root, app bar, search box and detail hint, skipping any the layout lacks.
 */
package app.dorrilio.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import com.lvcompass.R;

import de.braridex.dorrilio.LicenseActivity;

import listeners.ViewListener;

public abstract class ThemedActivity extends AppCompatActivity {

    /**
     * Scheme and colour preferences joined with "|" at creation, e.g. "sepia|0|0|0" when no custom
     * colours are set; onResume compares against it.
     */
    public String themeState;
    /**
     * Set when onResume leaves for the license screen or recreates; nothing in this class clears
     * it again.
     */
    public boolean redirecting;

    /**
     * The super constructor sets up the AppCompat delegate before onCreate runs.
     */
    public ThemedActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        themeState = ImportHelper.getColorScheme(this) + "|"
                + PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bar", 0) + "|"
                + PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bg", 0) + "|"
                + PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_fg", 0);
        int mode;
        // sepia forces light mode and negativ forces night mode, while any other scheme follows
        // the system setting.
        switch (ImportHelper.getColorScheme(this)) {
            case "sepia":
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case "negativ":
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            default:
                mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
        }
        AppCompatDelegate.setDefaultNightMode(mode);

        int theme;
        // The theme follows the same three-way choice as the night mode, so a scheme and its theme
        // always agree.
        switch (ImportHelper.getColorScheme(this)) {
            case "sepia":
                theme = R.style.Theme_DorriLio_Sepia;
                break;
            case "negativ":
                theme = R.style.Theme_DorriLio_Negativ;
                break;
            default:
                theme = R.style.Theme_DorriLio;
                break;
        }
        setTheme(theme);

        SystemBarStyle statusBarStyle;
        // A stored 0, the default, falls back to the theme's primary colour; a light bar colour
        // gets the light style, whose icons are dark so they stay readable.
        int rawColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bar", 0);
        int topColor = rawColor == 0 ? ImportHelper.getThemeColor(this, R.attr.colorPrimary) : rawColor;
        if (CloudCache.isLightColor(topColor)) {
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT);
        } else {
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT);
        }
        SystemBarStyle navigationBarStyle;
        // The navigation bar judges lightness by the background colour instead of the bar colour.
        int rawNavigationColor = CloudCache.getBackgroundColor(this);
        if (CloudCache.isLightColor(rawNavigationColor)) {
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT);
        } else {
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT);
        }

        EdgeToEdge.enable(this, statusBarStyle, navigationBarStyle);

        // Night mode, theme and edge-to-edge are set before super.onCreate so the window and
        // AppCompat delegate are built with them.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Without custom colours the theme's own icon tints stay; with them, black or white is
        // chosen against the bar colour, so a light bar gives black icons.
        if (CloudCache.hasCustomColors(this)) {
            int raw = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bar", 0);
            int barColor = raw == 0 ? ImportHelper.getThemeColor(this, R.attr.colorPrimary) : raw;
            int tint = CloudCache.isLightColor(barColor) ? Color.BLACK : Color.WHITE;
            Toolbar activityToolbar = findViewById(R.id.toolbar);
            if (activityToolbar != null) {
                if (activityToolbar.getNavigationIcon() != null) {
                    activityToolbar.getNavigationIcon().setTint(tint);
                }
                if (activityToolbar.getOverflowIcon() != null) {
                    activityToolbar.getOverflowIcon().setTint(tint);
                }
            }
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getIcon() != null) {
                    // mutate gives the item its own drawable state, so the tint does not spread to
                    // other users of the same icon.
                    menu.getItem(i).getIcon().mutate().setTint(tint);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The license screen itself is exempt, otherwise it would keep restarting itself.
        if (!(this instanceof LicenseActivity)
                && (LicenseManager.isProfileIncomplete(this) || LicenseManager.getLicenseStatus(this).isLocked())) {
            redirecting = true;
            startActivity(new Intent(this, LicenseActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        String state = ImportHelper.getColorScheme(this) + "|"
                + PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bar", 0) + "|"
                + PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bg", 0) + "|"
                + PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_fg", 0);
        // Any change to the scheme or to one of the three colours makes the strings differ, and
        // recreate runs onCreate again, which stores the new string.
        if (!themeState.equals(state)) {
            redirecting = true;
            recreate();
        }
    }

    @Override
    public final void setContentView(int layout) {
        super.setContentView(layout);
        final Toolbar activityToolbar = findViewById(R.id.toolbar);
        if (activityToolbar != null) {
            boolean lightBackground;
            // With custom colours the popup follows the lightness of the chosen background.
            if (CloudCache.hasCustomColors(this)) {
                lightBackground = CloudCache.isLightColor(CloudCache.getBackgroundColor(this));
            } else {
                String scheme = ImportHelper.getColorScheme(this);
                // Without custom colors only negativ or system night (the night bits of uiMode)
                // gives a dark popup.
                lightBackground = scheme.equals("sepia") || (!scheme.equals("negativ")
                        && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES);
            }
            // Overflow popups use the light overlay on light backgrounds and the dark one
            // otherwise.
            activityToolbar.setPopupTheme(lightBackground
                    ? R.style.ThemeOverlay_AppCompat_Light : R.style.ThemeOverlay_AppCompat_Dark);
            setSupportActionBar(activityToolbar);
        }

        View rootView = findViewById(R.id.root);
        View appBarLayout = findViewById(R.id.app_bar);
        // Layouts without a root view get neither custom colours nor the insets listener, though
        // the toolbar setup above still applies.
        if (rootView == null) {
            return;
        }
        if (CloudCache.hasCustomColors(this)) {
            int raw = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bar", 0);
            final int barColor = raw == 0 ? ImportHelper.getThemeColor(this, R.attr.colorPrimary) : raw;
            int rawForIcon = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bar", 0);
            int rawIconColor = rawForIcon == 0 ? ImportHelper.getThemeColor(this, R.attr.colorPrimary) : rawForIcon;
            final int iconColor = CloudCache.isLightColor(rawIconColor) ? Color.BLACK : Color.WHITE;
            rootView.setBackgroundColor(CloudCache.getBackgroundColor(this));
            // Rows and texts that the screens do not colour themselves take the custom text colours
            // at every layout, so rows added later are coloured too.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> CloudCache.applyTextColors(rootView, this));
            if (appBarLayout != null) {
                appBarLayout.setBackgroundColor(barColor);
            }
            if (activityToolbar != null) {
                activityToolbar.setBackgroundColor(barColor);
                activityToolbar.setTitleTextColor(iconColor);
            }
            EditText activitySearchBox = findViewById(R.id.search_box);
            if (activitySearchBox != null) {
                activitySearchBox.setTextColor(iconColor);
                // Keeps the icon colour's RGB and sets its alpha to 0xB3, about 70 percent, so
                // white 0xFFFFFFFF becomes 0xB3FFFFFF.
                activitySearchBox.setHintTextColor((iconColor & 0x00FFFFFF) | 0xB3000000);
            }
            TextView activityDetailHint = findViewById(R.id.detail_hint);
            if (activityDetailHint != null) {
                activityDetailHint.setTextColor(CloudCache.getSecondaryTextColor(this));
            }
        }
        // Insets are handled on the root with the app bar passed along, whether or not custom
        // colours are on.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new ViewListener(3, appBarLayout));
    }
}
