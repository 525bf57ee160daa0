/*
 * Handles a tap in a color list dialog. It saves the picked color under the host's preference key
 * and warns when the foreground and background contrast is too low. It then refreshes the settings
 * summaries, posts a recreate of the settings fragment and closes the dialog.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lvcompass.R;

import androidx.appcompat.app.AlertDialog;

public final class ColorPickListener implements AdapterView.OnItemClickListener {

	public final ColorPickerClick host;
	public final AlertDialog dialog;

	public ColorPickListener(ColorPickerClick host, AlertDialog dialog) {
		this.host = host;
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		int color;
		// Position 0 stands for no color and stores 0. Later positions are shifted by one into the
		// palette, so position 3 stores palette[2].
		if (position == 0) {
			color = 0;
		} else {
			color = CloudCache.palette[position - 1];
		}
		SettingsFragment settingsFragment = host.host;
		String key = host.key;
		Context context = settingsFragment.requireContext();
		String prefsName = context.getPackageName() + "_preferences";
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, color).apply();
		int foregroundColor = CloudCache.getForegroundColor(settingsFragment.requireContext());
		int backgroundColor = CloudCache.getBackgroundColor(settingsFragment.requireContext());
		// Example: luminances 1.0 and 0.0 give (1.0 + 0.05) / (0.0 + 0.05) = 21, well above the
		// 4.5 limit. The warning only informs; the color stays saved either way.
		double foregroundLuminance = CloudCache.relativeLuminance(foregroundColor);
		double backgroundLuminance = CloudCache.relativeLuminance(backgroundColor);
		// Contrast ratio below 4.5:1 is considered too low.
		if (!((Math.max(foregroundLuminance, backgroundLuminance) + 0.05d) / (Math.min(foregroundLuminance, backgroundLuminance) + 0.05d) >= 4.5d)) {
			Toast.makeText(settingsFragment.requireContext(), R.string.color_contrast_low, Toast.LENGTH_LONG).show();
		}
		settingsFragment.refreshSummaries();
		// Recreation is posted after refreshSummaries, so the current pass finishes first.
		settingsFragment.requireView().post(new RecreateTask(settingsFragment, 2));
		this.dialog.dismiss();
	}
}
