/*
 * Checks small library helpers on their own: startup initializer discovery from meta-data, the
 * compat helpers for cancellation, locales, suppressed exceptions and bundles, saved-state
 * parcelling, range and trace checks, okio prefix selection and line reading, and the ordering of
 * Styleables arrays. The initializer classes record each create call in the static list created,
 * which the test clears before running discovery.
 */
package com.lvcompass;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;
import androidx.startup.Initializer;
import androidx.startup.StartupException;

import app.compat.CancelListener;
import app.compat.CancellationSignal;
import app.compat.CompatUtils;
import app.compat.LocaleListCompat;
import app.compat.LocaleUtils;
import app.state.SavedState;
import app.state.StateCreator;
import app.styles.Styleables;
import app.trace.TraceHelper;
import startup.StartupInitializer;
import view.ViewState;
import widget.WidgetState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okio.Buffer;
import okio.ByteString;
import okio.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * This list is static and shared by all instances, so it must be cleared before each discovery
     * whose order is checked.
     */
    static final List<String> created = new ArrayList<>();

    /**
     * Has no dependencies and records "Base" when created.
     */
    public static class Base implements Initializer<String> {
        public String create(Context c) { created.add("Base"); return "base"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return List.of(); }
    }

    /**
     * Depends on Base, so discovery must create Base first.
     */
    public static class Top implements Initializer<String> {
        public String create(Context c) { created.add("Top"); return "top"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return List.of(Base.class); }
    }

    /**
     * Ping and Pong depend on each other and form a cycle. Both inherit create from Base.
     */
    public static class Ping extends Base {
        public List<Class<? extends Initializer<?>>> dependencies() { return List.of(Pong.class); }
    }

    public static class Pong extends Base {
        public List<Class<? extends Initializer<?>>> dependencies() { return List.of(Ping.class); }
    }

    /**
     * Builds a meta-data bundle that maps each class name to the same value, as manifest meta-data
     * entries do.
     */
    private static Bundle meta(String value, Class<?>... classes) {
        Bundle b = new Bundle();
        for (Class<?> c : classes) b.putString(c.getName(), value);
        return b;
    }

    /// Named initializers are created once, dependencies first; other meta-data, a cycle and a missing class.
    @Test
    public void startupInitializer() {
        Context ctx = RuntimeEnvironment.getApplication();
        String tag = ctx.getString(R.string.androidx_startup);
        StartupInitializer init = new StartupInitializer(ctx);
        // Top is listed before Base, yet the expected order below puts Base first, and each class
        // is created only once.
        Bundle b = meta(tag, Top.class, Base.class);
        // An entry with a value other than the startup tag is not treated as an initializer.
        b.putString(Ping.class.getName(), "other");
        created.clear();
        init.discoverInitializers(b);
        assertEquals(List.of("Base", "Top"), created);
        assertEquals("top", init.initialized.get(Top.class));
        assertFalse(init.initialized.containsKey(Ping.class));
        // The cycle error may be wrapped, so the loop walks down to the innermost cause before its
        // message is checked.
        Throwable cycle = assertThrows(StartupException.class, () -> new StartupInitializer(ctx).discoverInitializers(meta(tag, Ping.class)));
        while (cycle.getCause() != null) cycle = cycle.getCause();
        assertTrue(cycle.getMessage(), cycle.getMessage().endsWith("Cycle detected."));
        Bundle missing = new Bundle();
        // A class name that cannot be loaded also fails discovery with StartupException.
        missing.putString("com.lvcompass.Nirgends", tag);
        assertThrows(StartupException.class, () -> new StartupInitializer(ctx).discoverInitializers(missing));
    }

    /// Cancel listener, language tag lists, locale matching, suppressed exceptions and Bundle parcelables.
    @Test
    public void compatCalls() {
        CancellationSignal signal = new CancellationSignal();
        int[] calls = {0};
        CancelListener listener = () -> calls[0]++;
        // The signal is not cancelled yet, so the listener is stored but not called.
        signal.setOnCancelListener(listener);
        assertEquals(0, calls[0]);
        signal.canceled = true;
        // Setting the same listener again is not called, even though the signal is now cancelled.
        signal.setOnCancelListener(listener);
        assertEquals(0, calls[0]);
        // A different listener on a cancelled signal is called at once, so the count jumps to 10.
        signal.setOnCancelListener(() -> calls[0] += 10);
        assertEquals(10, calls[0]);
        signal.setOnCancelListener(null);
        assertNull(signal.listener);

        android.os.LocaleList list = LocaleListCompat.forLanguageTags("de-DE,en").impl.list;
        assertEquals(2, list.size());
        assertEquals(Locale.GERMANY, list.get(0));
        // An empty tag string returns the shared EMPTY instance rather than a new object.
        assertSame(LocaleListCompat.EMPTY, LocaleListCompat.forLanguageTags(""));
        // A trailing comma still yields two entries.
        assertEquals(2, LocaleListCompat.forLanguageTags("en,").impl.list.size());

        // en-US and en-GB count as the same locale. Different languages, the XA pseudo-region and
        // the two Chinese variants do not.
        assertTrue(LocaleUtils.areSameLocale(Locale.US, Locale.UK));
        assertFalse(LocaleUtils.areSameLocale(Locale.GERMAN, Locale.ENGLISH));
        assertFalse(LocaleUtils.areSameLocale(new Locale("en", "XA"), Locale.US));
        assertFalse(LocaleUtils.areSameLocale(Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE));

        Exception main = new Exception("main");
        Exception extra = new Exception("extra");
        CompatUtils.addSuppressed(main, extra);
        // Adding an exception to itself is ignored, so only the first suppressed exception
        // remains. A null one throws.
        CompatUtils.addSuppressed(main, main);
        assertArrayEquals(new Throwable[]{extra}, main.getSuppressed());
        assertThrows(NullPointerException.class, () -> CompatUtils.addSuppressed(main, null));

        Bundle bundle = new Bundle();
        Intent intent = new Intent("x");
        bundle.putParcelable("p", intent);
        bundle.putString("s", "text");
        assertSame(intent, CompatUtils.getParcelable(bundle, "p"));
        // A key that holds a value of another type gives null instead of throwing.
        assertNull(CompatUtils.getParcelable(bundle, "s"));
    }

    /**
     * Writes the state together with its class, then rewinds so that reading starts at the
     * beginning.
     */
    private static Parcel parcel(android.os.Parcelable state) {
        Parcel p = Parcel.obtain();
        p.writeParcelable(state, 0);
        p.setDataPosition(0);
        return p;
    }

    /// SavedState keeps its flag and nested super state through a parcel; StateCreator builds each kind.
    @Test
    public void savedStateRoundTrips() {
        // The inner state wraps EMPTY_STATE, so the round trip below checks two levels of nesting.
        SavedState inner = new SavedState(AbsSavedState.EMPTY_STATE);
        SavedState outer = new SavedState(inner);
        outer.checked = true;
        SavedState back = parcel(outer).readParcelable(getClass().getClassLoader(), SavedState.class);
        assertTrue(back.checked);
        assertFalse(((SavedState) back.getSuperState()).checked);
        assertSame(AbsSavedState.EMPTY_STATE, ((SavedState) back.getSuperState()).getSuperState());

        // Creator kind 2 builds a WidgetState, kind 3 a ViewState and kind 0 SavedState arrays.
        // Kind 1 turns a null parcel entry into EMPTY_STATE and rejects any other state with
        // IllegalStateException.
        WidgetState widget = (WidgetState) new StateCreator(2).createFromParcel(parcel(outer), getClass().getClassLoader());
        assertTrue(((SavedState) widget.getSuperState()).checked);
        assertTrue(new StateCreator(3).createFromParcel(parcel(inner)) instanceof ViewState);
        assertSame(AbsSavedState.EMPTY_STATE, new StateCreator(1).createFromParcel(parcel(null)));
        assertThrows(IllegalStateException.class, () -> new StateCreator(1).createFromParcel(parcel(inner)));
        assertTrue(new StateCreator(0).newArray(2) instanceof SavedState[]);
    }

    /// Range checks, trace state, singleton lists, okio prefix selection and line reading; Styleables sorted.
    @Test
    public void traceOkioAndStyleables() throws Exception {
        // The cases show the argument order (from, to, size): an empty range at 0 passes, a
        // negative from or a to beyond the size is out of bounds, and from greater than to is an
        // illegal argument.
        TraceHelper.checkRange(0, 0, 0);
        assertThrows(IndexOutOfBoundsException.class, () -> TraceHelper.checkRange(-1, 1, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> TraceHelper.checkRange(0, 4, 3));
        assertThrows(IllegalArgumentException.class, () -> TraceHelper.checkRange(2, 1, 3));
        assertEquals(android.os.Trace.isEnabled(), TraceHelper.isTraceEnabled());
        // Accepts a null element, and the list it returns cannot be modified.
        List<Object> one = TraceHelper.singletonList(null);
        assertEquals(Collections.singletonList(null), one);
        assertThrows(UnsupportedOperationException.class, () -> one.add("x"));

        // Option indexes are GET 0, POST 1 and PO 2.
        Options verbs = Options.of(ByteString.encodeUtf8("GET"), ByteString.encodeUtf8("POST"), ByteString.encodeUtf8("PO"));
        // For "POST /dav" the longer match POST wins over PO and gives 1. "POKE" matches only PO
        // and gives 2. "PUT" matches nothing and gives -1.
        assertEquals(1, app.io.BufferUtils.selectPrefix(new Buffer().writeUtf8("POST /dav"), verbs, false));
        assertEquals(2, app.io.BufferUtils.selectPrefix(new Buffer().writeUtf8("POKE"), verbs, false));
        assertEquals(-1, app.io.BufferUtils.selectPrefix(new Buffer().writeUtf8("PUT"), verbs, false));
        // With the truncated flag set, input that is only the start of an option gives -2.
        assertEquals(-2, app.io.BufferUtils.selectPrefix(new Buffer().writeUtf8("GE"), verbs, true));
        // Skipping 8190 bytes leaves "GET /" spanning the end of okio's 8192-byte first segment,
        // so the match has to continue across segments.
        Buffer split = new Buffer().writeUtf8("x".repeat(8190)).writeUtf8("GET /");
        split.skip(8190);
        assertEquals(0, app.io.BufferUtils.selectPrefix(split, verbs, false));

        // Each call reads up to the given newline index and drops a preceding carriage return. The
        // blank line comes back empty, and all input is used up at the end.
        Buffer lines = new Buffer().writeUtf8("Zeile 1\r\n\nZeile 3\n");
        assertEquals("Zeile 1", app.io.BufferUtils.readUtf8Line(lines.indexOf((byte) '\n'), lines));
        assertEquals("", app.io.BufferUtils.readUtf8Line(lines.indexOf((byte) '\n'), lines));
        assertEquals("Zeile 3", app.io.BufferUtils.readUtf8Line(lines.indexOf((byte) '\n'), lines));
        assertEquals(0, lines.size());

        // Every public Styleables field is an int array of attribute ids, and each one must
        // already be in ascending order.
        for (Field f : Styleables.class.getFields()) {
            int[] ids = (int[]) f.get(null);
            int[] sorted = ids.clone();
            Arrays.sort(sorted);
            assertArrayEquals(f.getName(), sorted, ids);
        }
    }
}
