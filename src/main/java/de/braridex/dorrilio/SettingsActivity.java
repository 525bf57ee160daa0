/*
 * Hosts the settings screen, a themed activity with an up button and a settings title whose
 * content frame holds a SettingsFragment.
 */
package de.braridex.dorrilio;

import android.os.Bundle;

import com.lvcompass.R;

import app.dorrilio.ui.SettingsFragment;
import app.dorrilio.ui.ThemedActivity;

public class SettingsActivity extends ThemedActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings);

		// The fragment is added only on first creation, because after a restore the fragment
		// manager brings back the existing one and its state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
		}
	}
}
