package de.braridex.dorrilio;

import android.os.Bundle;

import androidx.fragment.app.a_2;
import androidx.fragment.app.p0_2;
import androidx.fragment.app.z_2;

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

		// On recreation the fragment is restored from saved state, so adding it again would stack
		// a second settings fragment.
		if (savedInstanceState == null) {
			p0_2 manager = ((z_2) t_3.b).d;
			a_2 transaction = new a_2(manager);
			// Operation 2 replaces the content of the container.
			transaction.e(R.id.content_frame, new SettingsFragment(), null, 2);
			transaction.d(false);
		}
	}
}
