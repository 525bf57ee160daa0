/*
 * Keeps downloaded cloud files under the Lv dir, whose root follows privateStorage, while the
 * index and the entry files stay in the internal cloud dir whatever the root. getOrCreateFile
 * picks and indexes a name, writeStreamToFile fills the file through a temp file, isCached and
 * openCachedStream read it back, removeCachedFile drops it and migrateFile moves it after the root
 * changes. The same class resolves custom colours from preferences, falling back to theme colours,
 * and builds the busy dialog, the toolbar search box, the position rows and the detail text.
 */
package app.dorrilio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.lvcompass.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tender.ArchiveItem;

/**
 * Offline copies of cloud files, the app's colours, the busy dialog, the search box and the
 * position rows. Cloud path → file names relative to the Lv dir are kept in a Properties index;
 * every read-modify-write of it holds the CloudCache.class lock.
 */
public final class CloudCache {

    /** Set from pref_private_storage before any move; background tasks read it. */
    public static volatile boolean privateStorage;

    /** The colour grid after its "default" cell; 0 means unset, so no entry is 0. */
    public static final int[] palette = {
            0xFFFFFFFF, 0xFF000000, 0xFF607D8B, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548,
    };

    /**
     * getOrCreateSecretKey has no Context: getCloudCacheDir keeps the application context here,
     * and App.onCreate calls it at every start, before anything can store or read a password.
     */
    private static Context appContext;

    /**
     * The Lv dir sits under the external files dir, or under the internal files dir when
     * privateStorage is set or getExternalFilesDir gives null. mkdirs runs on every call.
     */
    public static File getLvDir(Context ctx) {
        File root = privateStorage ? null : ctx.getExternalFilesDir(null);
        File dir = new File(root != null ? root : ctx.getFilesDir(), "LV");
        dir.mkdirs();
        return dir;
    }

    /** Never switched between roots; only the entry files (*.lv) and the index live here. */
    public static File getCloudCacheDir(Context ctx) {
        // Every call refreshes appContext, so getOrCreateSecretKey can only run after this has run
        // at least once.
        appContext = ctx.getApplicationContext();
        // Always the internal files dir, so the index, the entry files and the key never move with
        // privateStorage.
        File dir = new File(ctx.getFilesDir(), "cloud");
        dir.mkdirs();
        return dir;
    }

    public static String sha1Hex(String text) {
        try {
            // BigInteger(1, …) reads the 20-byte digest as positive, and %040x pads it to 40 hex
            // digits, so a digest starting with a zero byte keeps its leading zeros in the name.
            return String.format("%040x", new BigInteger(1,
                    MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /** A fresh copy each call; empty when the index is missing or unreadable. */
    public static synchronized Properties loadIndex(Context ctx) {
        // Static synchronized methods lock CloudCache.class, so this read cannot interleave with
        // saveIndex, getOrCreateFile or removeCachedFile.
        Properties index = new Properties();
        try (InputStream in = new FileInputStream(new File(getCloudCacheDir(ctx), "index.properties"))) {
            index.load(in);
        } catch (IOException ignored) {
        }
        return index;
    }

    public static synchronized void saveIndex(Context ctx, Properties index) {
        try {
            // Stored to memory first and then written through writeStreamToFile, so a failed write
            // leaves the previous index file as it was.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            index.store(out, null);
            writeStreamToFile(new File(getCloudCacheDir(ctx), "index.properties"), new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException ignored) {
        }
    }

    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Moves an indexed file from the other root into the current Lv dir. Nothing happens when it
     * is already there or gone, so an interrupted move is finished at the next start.
     */
    public static void migrateFile(Context ctx, String cloudPath) {
        String rel = loadIndex(ctx).getProperty(cloudPath);
        if (rel == null) return;
        File target = new File(getLvDir(ctx), rel);
        // The other root is the opposite of getLvDir's choice. When external storage is
        // unavailable, both fall back to the internal files dir, so source and target are the same
        // file and the exists check below returns.
        File otherRoot = privateStorage ? ctx.getExternalFilesDir(null) : ctx.getFilesDir();
        File source = new File(new File(otherRoot != null ? otherRoot : ctx.getFilesDir(), "LV"), rel);
        if (!source.exists() || target.exists()) return;
        target.getParentFile().mkdirs();
        try {
            // Renames, or copies and deletes when the roots lie on different filesystems.
            Files.move(source.toPath(), target.toPath());
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public static boolean isCached(Context ctx, String cloudPath) {
        // Needs both an index entry and the file; an entry whose file was deleted counts as not
        // cached.
        String rel = loadIndex(ctx).getProperty(cloudPath);
        return rel != null && new File(getLvDir(ctx), rel).exists();
    }

    public static InputStream openCachedStream(Context ctx, String cloudPath) throws IOException {
        String rel = loadIndex(ctx).getProperty(cloudPath);
        // An unindexed path throws with the cloud path as its message; an indexed but missing file
        // throws FileNotFoundException from FileInputStream.
        if (rel == null) throw new FileNotFoundException(cloudPath);
        return new FileInputStream(new File(getLvDir(ctx), rel));
    }

    /**
     * The indexed file, or a new unique name from the last path segment ("stem (2).ext" when
     * taken), indexed at once. Neither the file nor its folder is created.
     */
    public static synchronized File getOrCreateFile(Context ctx, String cloudPath) {
        Properties index = loadIndex(ctx);
        String rel = index.getProperty(cloudPath);
        if (rel == null) {
            // Takes the last path segment, URL-decodes it, replaces the characters \ / : * ? " < >
            // | with _ and trims the ends; "docs/Plan%3A%20A.pdf" gives "Plan_ A.pdf".
            String name = Uri.decode(cloudPath.substring(cloudPath.lastIndexOf('/') + 1))
                    .replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            int dot = name.lastIndexOf('.');
            // Without a dot the whole name is the stem and the suffix is empty, so "notes" becomes
            // "notes (2)".
            String stem = dot < 0 ? name : name.substring(0, dot);
            rel = name;
            // Each candidate is tested against the index loaded inside this method's lock, so two
            // calls cannot pick the same name: the second one loads the index after the first one
            // saved it.
            for (int i = 2; new CachedFileFilter(ctx, index).test(rel); i++) {
                // Each candidate is built from the original stem and suffix, not from the previous
                // candidate: "Plan.pdf" tries "Plan (2).pdf", then "Plan (3).pdf".
                rel = stem + " (" + i + ")" + name.substring(stem.length());
            }
            // The name is indexed and saved before any file exists, so a later call for the same
            // cloud path returns this name even if the download never happened.
            index.setProperty(cloudPath, rel);
            saveIndex(ctx, index);
        }
        return new File(getLvDir(ctx), rel);
    }

    /**
     * Copies in (left open) to a temporary sibling of its own and renames it over file, so file is
     * never half written, also when two downloads write it at once; the part is deleted on failure.
     */
    public static void writeStreamToFile(File file, InputStream in) throws IOException {
        // The temp file is created in the target's own folder, which must already exist, so the
        // final move stays inside one directory.
        File part = File.createTempFile("part", null, file.getParentFile());
        try {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file no longer exists and this delete does nothing;
            // after a failure it removes the partial copy.
            part.delete();
        }
    }

    public static void writeEntryFile(Context ctx, FileRecord rec) throws IOException {
        // The entry file is named by the SHA-1 of the title, so each title has one entry file, and
        // rewriting it replaces the old one.
        writeStreamToFile(new File(getCloudCacheDir(ctx), sha1Hex(rec.title) + ".lv"),
                new ByteArrayInputStream(rec.serialize().getBytes(StandardCharsets.UTF_8)));
    }

    /** Drops the index entry and its file; the entry file is the caller's. */
    public static synchronized void removeCachedFile(Context ctx, String cloudPath) {
        Properties index = loadIndex(ctx);
        // Properties.remove returns null for an unknown path; then the index is not rewritten and
        // no file is deleted.
        Object rel = index.remove(cloudPath);
        if (rel == null) return;
        saveIndex(ctx, index);
        // The index is saved before the delete, so the index never keeps an entry for a file this
        // method removed.
        new File(getLvDir(ctx), String.valueOf(rel)).delete();
    }

    /** The stored records, each stored offline when its file is present. */
    public static ArrayList<FileRecord> listCachedFiles(Context ctx) {
        ArrayList<FileRecord> records = new ArrayList<>();
        File[] files = getCloudCacheDir(ctx).listFiles(new LvFileFilter(1));
        // A null listing from an unreadable cloud dir gives an empty list.
        for (int i = 0; files != null && i < files.length; i++) {
            FileRecord rec = FileRecord.parse(readFile(files[i]));
            if (rec != null) {
                // isCached reads the index file again for every record.
                rec.storedOffline = isCached(ctx, rec.title);
                records.add(rec);
            }
        }
        return records;
    }

    /** AES key for the stored cloud password, kept in the app's private storage. */
    public static synchronized SecretKey getOrCreateSecretKey() throws Exception {
        // synchronized, so two first calls cannot each generate and store a different key. The key
        // file holds the raw encoded bytes: 32 for the 256-bit key made below.
        File file = new File(getCloudCacheDir(appContext), "password.key");
        if (file.exists()) return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // Written through writeStreamToFile, so a reader never finds a partly written key.
        writeStreamToFile(file, new ByteArrayInputStream(key.getEncoded()));
        return key;
    }

    /** WCAG 2.x relative luminance of the RGB channels, 0..1. */
    public static double relativeLuminance(int color) {
        double[] weight = {0.2126, 0.7152, 0.0722};
        double luminance = 0;
        // White 0xFFFFFFFF has every channel at 1.0, so each term equals its weight and the sum is
        // 1.0. Grey 0xFF808080 gives 128/255 ≈ 0.502 per channel, and ((0.502+0.055)/1.055)^2.4 ≈
        // 0.216 in total.
        for (int i = 0; i < 3; i++) {
            // The shift picks red at bit 16, green at 8 and blue at 0; alpha is ignored. Each
            // channel is linearised by the sRGB curve before weighting.
            double channel = (color >> (16 - 8 * i) & 0xFF) / 255.0;
            luminance += weight[i] * (channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4));
        }
        return luminance;
    }

    /** Above 0.179 black gives more contrast than white. */
    public static boolean isLightColor(int color) {
        // 0.179 is where the contrast ratios against black, (L+0.05)/0.05, and against white,
        // 1.05/(L+0.05), are equal: (L+0.05)² = 0.0525 gives L ≈ 0.179. Grey 0x808080, at about
        // 0.216, counts as light.
        return relativeLuminance(color) > 0.179;
    }

    public static int getBackgroundColor(Context ctx) {
        int color = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_color_bg", 0);
        // 0 is the unset value, so fully transparent black can never be kept as a custom colour;
        // unset falls back to the theme's colorBackground.
        return color != 0 ? color : ImportHelper.getThemeColor(ctx, android.R.attr.colorBackground);
    }

    public static int getForegroundColor(Context ctx) {
        int color = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_color_fg", 0);
        // Same fallback as the background, here to the theme's textColorPrimary.
        return color != 0 ? color : ImportHelper.getThemeColor(ctx, android.R.attr.textColorPrimary);
    }

    /** The foreground's RGB at alpha 0xB3 (about 70%). */
    public static int getSecondaryTextColor(Context ctx) {
        // A foreground of 0xFF212121 gives 0xB3212121; 0xB3 is 179 of 255.
        return (getForegroundColor(ctx) & 0x00FFFFFF) | 0xB3000000;
    }

    public static boolean hasCustomColors(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Any one of the bar, background or foreground colours being set counts.
        return prefs.getInt("pref_color_bar", 0) != 0 || prefs.getInt("pref_color_bg", 0) != 0
                || prefs.getInt("pref_color_fg", 0) != 0;
    }

    /**
     * Texts under view that are not yet in the custom colours take them: summaries the secondary
     * colour, the rest the text colour, hints the secondary. Buttons keep their own colours, and
     * the app bar is coloured by ThemedActivity.setContentView.
     */
    public static void applyTextColors(View view, Context ctx) {
        // The app bar's whole subtree is skipped, since the recursion never enters it.
        if (view.getId() == R.id.app_bar || view instanceof Button) return;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) applyTextColors(group.getChildAt(i), ctx);
        } else if (view instanceof TextView text && text.getCurrentTextColor() != getForegroundColor(ctx)
                && text.getCurrentTextColor() != getSecondaryTextColor(ctx)) {
            // Texts already in either custom colour are left alone, so a summary already in the
            // secondary colour is not turned to the foreground colour on a later pass. EditTexts
            // are TextViews, so they get the hint colour too.
            text.setTextColor(text.getId() == android.R.id.summary ? getSecondaryTextColor(ctx) : getForegroundColor(ctx));
            text.setHintTextColor(getSecondaryTextColor(ctx));
        }
    }

    /** Shown at once; without onCancel it cannot be cancelled, otherwise Cancel and Back run it. */
    public static AlertDialog showBusyDialog(Context ctx, int res, Runnable onCancel) {
        ProgressBar bar = new ProgressBar(ctx);
        bar.setIndeterminate(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(ctx.getText(res))
                .setView(bar).setCancelable(onCancel != null);
        // Without onCancel the dialog also ignores Back and outside touches, so code must dismiss
        // it, for example through dismissSafely.
        if (onCancel != null) {
            builder.setNegativeButton(android.R.string.cancel, new ClickHandler(0, onCancel))
                    .setOnCancelListener(dialog -> onCancel.run());
        }
        // show() builds and shows the dialog in one step; the returned dialog is what
        // dismissSafely takes.
        return builder.show();
    }

    /** Safe to call twice and after the window is gone. */
    public static void dismissSafely(AlertDialog dialog) {
        try {
            // Any RuntimeException from dismissing, such as when the dialog's window is already
            // detached, is swallowed.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (RuntimeException ignored) {
        }
    }

    /** Opens the search box in the toolbar; the title is cleared to give it the room. */
    public static void showSearchBox(Activity activity) {
        // Does nothing in layouts without search_box. Otherwise the activity must be an
        // AppCompatActivity with a support action bar, or the cast and the title call throw.
        EditText box = activity.findViewById(R.id.search_box);
        if (box == null) return;
        box.setVisibility(View.VISIBLE);
        box.requestFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(box, 0);
        ((AppCompatActivity) activity).getSupportActionBar().setTitle("");
    }

    /** Closing clears the text first, so the list is unfiltered again, then restores title. */
    public static void toggleSearch(Activity activity, String title, Menu menu) {
        EditText box = activity.findViewById(R.id.search_box);
        // The box's visibility is the only state: visible means close, anything else means open.
        if (box != null && box.getVisibility() == View.VISIBLE) {
            box.setText("");
            box.setVisibility(View.GONE);
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(box.getWindowToken(), 0);
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
            // Closing shows the action items again; opening hides them so the box has the toolbar.
            setActionItemsVisible(menu, true);
        } else {
            showSearchBox(activity);
            setActionItemsVisible(menu, false);
        }
    }

    /**
     * Every item but the search toggle; expand-all is left to PositionsActivity.updateExpandAllItem.
     */
    public static void setActionItemsVisible(Menu menu, boolean visible) {
        // A null menu is a no-op.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() != R.id.action_search && item.getItemId() != R.id.action_expand_all) {
                item.setVisible(visible);
            }
        }
    }

    /** One position row; collapsed is null for rows without an arrow, TRUE shows ▶, FALSE ▼. */
    public static View bindPositionView(View convertView, Context ctx, ViewGroup parent, ArchiveItem item,
            String highlight, Boolean collapsed) {
        // Reuses convertView when the list offers one, so every field below must be set on each
        // bind.
        View view = convertView != null ? convertView
                : LayoutInflater.from(ctx).inflate(R.layout.item_file, parent, false);
        TextView titleView = view.findViewById(R.id.file_title);
        TextView subtitleView = view.findViewById(R.id.file_subtitle);
        // Only the number and short text are trimmed, and the arrow is put in front afterwards: an
        // empty number and "Wall" with collapsed TRUE give "▶ Wall".
        SpannableString title = new SpannableString((collapsed == null ? "" : collapsed ? "\u25b6 " : "\u25bc ")
                + (item.displayNumber + " " + item.shortText).trim());
        // The filter trims its term, so the highlight does too.
        SearchHighlighter.highlight(title, highlight == null ? null : highlight.trim());
        titleView.setText(title);
        // Read at every bind: the prices toggle only notifies the adapter.
        subtitleView.setText(quantityAndPrices(ctx, item));
        // The custom colours are global, so either all rows take them or all keep the layout's
        // colours.
        if (hasCustomColors(ctx)) {
            titleView.setTextColor(getForegroundColor(ctx));
            subtitleView.setTextColor(getSecondaryTextColor(ctx));
        }
        return view;
    }

    /** Quantity, and unit and total price while pref_show_prices is on, joined by dots. */
    private static String quantityAndPrices(Context ctx, ArchiveItem item) {
        // A missing preference counts as on. Quantity "3 m" with prices "10.00" and "30.00" gives
        // "3 m · 10.00 · 30.00"; with prices off it gives "3 m". Empty parts are dropped along
        // with their separator.
        boolean prices = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_show_prices", true);
        return Stream.of(item.quantity, prices ? item.unitPrice : "", prices ? item.totalPrice : "")
                .filter(part -> !part.isEmpty()).collect(Collectors.joining(" \u00b7 "));
    }

    /** Fills detail_text inside container with the header and the HTML long text of item. */
    public static void showDetail(Activity activity, View container, FileRecord project, ArchiveItem item,
            String highlight) {
        TextView text = container.findViewById(R.id.detail_text);
        View hint = container.findViewById(R.id.detail_hint);
        if (hint != null) hint.setVisibility(View.GONE);
        // Only the header is HTML-escaped; the long text goes in as HTML, so its markup and
        // embedded images render.
        String header = "<b>" + TextUtils.htmlEncode((item.displayNumber + " " + item.shortText).trim()) + "</b><br>"
                + TextUtils.htmlEncode(quantityAndPrices(activity, item)) + "<br><br>";
        // Images come embedded as src="data:<type>;base64,<data>".
        SpannableString body = new SpannableString(Html.fromHtml(header + item.longText, Html.FROM_HTML_MODE_LEGACY, source -> {
            try {
                // Everything after the first comma is decoded; a source without a comma is decoded
                // whole, since indexOf gives -1 and +1 makes it 0.
                byte[] data = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
                Drawable image = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                return image;
            } catch (IllegalArgumentException e) {
                // Invalid Base64 makes Base64.decode throw IllegalArgumentException, and Html then
                // gets null in place of a drawable.
                return null;
            }
        }, null));
        SearchHighlighter.highlight(body, highlight == null ? null : highlight.trim());
        text.setText(body);
        // The colours are set here even without custom colours, falling back to the theme's.
        text.setTextColor(getForegroundColor(activity));
        text.setBackgroundColor(getBackgroundColor(activity));
    }
}
