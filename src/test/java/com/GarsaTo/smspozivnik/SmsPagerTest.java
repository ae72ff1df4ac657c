/*
 * Tests the path from a received SMS to the pager screen and its answer buttons. Each test stages
 * preferences on one shared editor, which receive commits just before it broadcasts a PDU built by
 * Phone.sms. The receiver's decision shows as the started intent, or as null when nothing starts.
 * pager builds that Pozivnik, and the checks read its views, the Zgodovina and ErrorLog tables,
 * the static player and the vibrator.
 */
package com.GarsaTo.smspozivnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.GarsaTo.smspozivnik.Phone.player;
import static com.GarsaTo.smspozivnik.Phone.ringing;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;

/** J1 SMS to pager, J2 pager screen, J3 answer buttons. */
@RunWith(RobolectricTestRunner.class)
public class SmsPagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One editor serves the whole test: its puts reach the preferences only when receive commits
     * them, so a test can override setUp's values before it receives.
     */
    private final SharedPreferences.Editor prefs = app.getSharedPreferences("SMSpozivnik", Context.MODE_PRIVATE).edit();
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs.putString("SMSno", "041111222");
        // Static fields keep their values from test to test, so whatever nastavitve and DB hold
        // from an earlier test is cleared and the receiver starts fresh.
        for (String name : new String[] {"nastavitve", "DB"}) {
            Field field = SmsReceiver.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private Intent receive(String sender, String text) {
        prefs.commit();
        app.sendBroadcast(Phone.sms(sender, text));
        // Idling runs the queued broadcast, and the next started activity is the receiver's
        // result, or null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Pozivnik pager(String sender, String text) {
        return Robolectric.buildActivity(Pozivnik.class, receive(sender, text)).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private Cursor query(String sql) {
        return app.openOrCreateDatabase("SMSPozivnik", Context.MODE_PRIVATE, null).rawQuery(sql, null);
    }

    /** Presses a button and holds it for holdMs before releasing it. */
    static void press(Activity screen, int id, long holdMs) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(holdMs);
        screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void smsFromSetSenderStartsPager() {
        // SMSno lists numbers separated by a comma and a space; the sender's international form
        // +38641111222 still matches the local entry 041111222.
        prefs.putString("SMSno", "031999888, 041111222");
        Intent started = receive("+38641111222", "Požar");

        assertEquals(Pozivnik.class.getName(), started.getComponent().getClassName());
        assertEquals("+38641111222", started.getStringExtra("number"));
        assertEquals("Požar", started.getStringExtra("message"));
        assertEquals("Default", started.getStringExtra("profile"));
    }

    @Test
    public void wrongSenderStartsNothing() {
        // the trailing comma leaves an empty entry, which matches no sender
        prefs.putString("SMSno", "041111222, ");
        assertNull(receive("041111333", "Požar"));
    }

    @Test
    public void keywordsMustBeThereAndMinusWordVetoes() {
        // ReCOt lists keywords. With SamoReCO set, a keyword must appear, and a word with a
        // leading minus blocks the page even when a keyword is there.
        prefs.putString("ReCOt", "Požar,-vaja").putBoolean("SamoReCO", true);
        assertNull(receive("041111222", "Nesreča"));
        assertNull(receive("041111222", "Požar, to je vaja"));
        assertEquals(Pozivnik.class.getName(), receive("041111222", "Požar").getComponent().getClassName());
    }

    @Test
    public void inactiveUntilLaterStartsNothingAndLogs() {
        // NeaktivenDo holds a time in milliseconds; one hour ahead keeps the receiver inactive,
        // and the refusal is written to ErrorLog.
        prefs.putLong("NeaktivenDo", System.currentTimeMillis() + 3600000);
        assertNull(receive("041111222", "Požar"));

        Cursor log = query("SELECT Log FROM ErrorLog");
        assertTrue(log.moveToFirst());
        assertTrue(log.getString(0).contains(app.getString(R.string.rec_NotActive)));
    }

    @Test
    public void pagerShowsStoresRingsAndVibrates() throws Exception {
        // Only the part of DAt before the comma, Prihajam, becomes the button label; KASNEJEt is
        // unset, so that label stays empty.
        prefs.putString("DAno", "041111222").putString("DAt", "Prihajam,Na poti");
        Pozivnik pager = pager("041111222", "Požar v hiši");

        // The shown and stored text lose their diacritics, so Požar v hiši becomes Pozar v hisi.
        assertEquals("Pozar v hisi\n" + app.getString(R.string.sSenderH) + " 041111222", text(pager, R.id.pozivnikText));
        assertTrue(text(pager, R.id.tUra).matches("\\d\\d:\\d\\d"));
        assertEquals("Prihajam", text(pager, R.id.tbDa));
        assertEquals("", text(pager, R.id.tbKasneje));
        Cursor history = query("SELECT Sporocilo, Stevilka FROM Zgodovina");
        assertEquals(1, history.getCount());
        history.moveToFirst();
        assertEquals("Pozar v hisi", history.getString(0));
        assertEquals("041111222", history.getString(1));
        assertTrue(ringing());
        assertTrue(vibrating());
    }

    @Test
    public void numberWithFiveZerosIsNotStored() {
        // This sender has five zeros in a row, so the text is shown without the sender line and no
        // history row is written.
        prefs.putString("SMSno", "+38600000123");
        Pozivnik pager = pager("+38600000123", "Test");

        assertEquals("Test", text(pager, R.id.pozivnikText));
        assertEquals(0, query("SELECT * FROM Zgodovina").getCount());
    }

    @Test
    public void maxVolumePlaysAtFullGain() throws Exception {
        prefs.putBoolean("MaxVolume", true);
        pager("041111222", "Požar");

        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);
    }

    @Test
    public void unreadableToneFilePlaysBundledTone() throws Exception {
        prefs.putString("Melodija", "zvonec.mp3");
        // the file is missing, so the player fails to open it as a phone's does
        Uri tone = Uri.parse(app.getApplicationInfo().dataDir + "/files/zvonec.mp3");
        // Opening that path now throws FileNotFoundException, yet the pager must still ring with
        // its bundled tone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, tone), new FileNotFoundException());
        pager("041111222", "Požar");

        assertTrue(ringing());
    }

    @Test
    public void volumeKeySilences() throws Exception {
        Pozivnik pager = pager("041111222", "Požar");

        assertTrue(pager.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(ringing());
        assertFalse(vibrating());
    }

    @Test
    public void ringTimeOneStopsAfterTenSeconds() throws Exception {
        // CasZvonjenja 1 gives ten seconds: the tone still plays at 9900 ms, and tone and
        // vibration have stopped at 10000 ms.
        prefs.putInt("CasZvonjenja", 1);
        pager("041111222", "Požar");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(ringing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ringing());
        assertFalse(vibrating());
    }

    @Test
    public void oneBeepPlaysOnceWhateverTheRingTime() throws Exception {
        // With SamoBeep the 1000 ms tone plays once and is over by 1100 ms, even with CasZvonjenja
        // 3.
        prefs.putBoolean("SamoBeep", true).putInt("CasZvonjenja", 3);
        pager("041111222", "Požar");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(ringing());
    }

    @Test
    public void backMustBeHeldToClose() throws Exception {
        prefs.putString("PridrziGumb", "200");
        Pozivnik pager = pager("041111222", "Požar");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Down and up at once leave the screen open, and the hint shows 200 in place of %ms.
        pager.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        pager.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertFalse(pager.isFinishing());
        assertEquals(app.getString(R.string.sHoldTouch).replace("%ms", "200"), ShadowToast.getTextOfLatestToast());

        pager.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // 220 ms is more than the 200 ms hold, so Back closes the pager and stops the tone.
        Thread.sleep(220);
        pager.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(pager.isFinishing());
        assertFalse(ringing());
    }

    @Test
    public void heldButtonsCallTextOrOpenLinkThenClose() throws Exception {
        // The target picks the action: a plain number is called; an SMS: prefix opens a text with
        // the part of KASNEJEt after the comma as its body; a link is opened with the part of NEt
        // after the comma added as its query.
        prefs.putString("DAno", "041111222")
                .putString("KASNEJEno", "SMS:041111222").putString("KASNEJEt", "KASNEJE,Prihajam")
                .putString("NEno", "http://127.0.0.1/odziv").putString("NEt", "NE,status=ne");
        // One received intent feeds three fresh pagers, one for each button; a 120 ms hold is
        // enough with PridrziGumb unset.
        Intent sms = receive("041111222", "Požar");

        Pozivnik pager = Robolectric.buildActivity(Pozivnik.class, sms).setup().get();
        press(pager, R.id.bDa, 120);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:041111222", call.getDataString());
        assertTrue(pager.isFinishing());

        pager = Robolectric.buildActivity(Pozivnik.class, sms).setup().get();
        press(pager, R.id.bKasneje, 120);
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals("sms:041111222", text.getDataString());
        assertEquals("Prihajam", text.getStringExtra("sms_body"));
        assertTrue(pager.isFinishing());

        pager = Robolectric.buildActivity(Pozivnik.class, sms).setup().get();
        press(pager, R.id.bNe, 120);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/odziv?status=ne", link.getDataString());
        assertTrue(pager.isFinishing());
    }

    @Test
    public void shortPressShowsHintAndStartsNothing() throws Exception {
        prefs.putString("DAno", "041111222").putString("PridrziGumb", "500");
        Pozivnik pager = pager("041111222", "Požar");

        // A tap shorter than the 500 ms hold starts nothing, leaves the screen and the ringing on,
        // and shows the hint with 500.
        press(pager, R.id.bDa, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(pager.isFinishing());
        assertEquals(app.getString(R.string.sHoldTouch).replace("%ms", "500"), ShadowToast.getTextOfLatestToast());
        assertTrue(ringing());
    }
}
