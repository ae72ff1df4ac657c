/*
 * Tests the history screen the launcher opens. Each test writes rows straight into the Zgodovina
 * table of the SMSPozivnik database, opens the screen through the intent MainActivity starts, and
 * drives it with the shared press helper. The checks read the position label, the message text and
 * the latest hint toast.
 */
package com.GarsaTo.smspozivnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.GarsaTo.smspozivnik.SmsPagerTest.press;
import static com.GarsaTo.smspozivnik.SmsPagerTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** J4 history, opened by the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PozivnikHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Rows get rising Rec ids in argument order, times a minute apart and numbers "04100000" plus
     * the index; the third row (i = 2) has time 1700000000000 + 120000 = 1700000120000 and number
     * 041000002.
     */
    private SQLiteDatabase history(String... messages) {
        SQLiteDatabase db = app.openOrCreateDatabase("SMSPozivnik", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Zgodovina (Rec INTEGER PRIMARY KEY, DatumUra INTEGER, Sporocilo TEXT, Stevilka TEXT)");
        for (int i = 0; i < messages.length; i++) {
            db.execSQL("INSERT INTO Zgodovina (DatumUra,Sporocilo,Stevilka) VALUES (?,?,?)",
                    new Object[] {1700000000000L + i * 60000L, messages[i], "04100000" + i});
        }
        return db;
    }

    private PozivnikHistory open() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the intent the launcher really starts, so it sees the same
        // extras as in use.
        return Robolectric.buildActivity(PozivnikHistory.class, started).setup().get();
    }

    @Test
    public void launcherOpensHistory() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(app, MainActivity.context);
        assertEquals(PozivnikHistory.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void browsesNewestFirstAndDeletesOnHold() throws Exception {
        SQLiteDatabase db = history("prvo", "drugo", "tretje");
        PozivnikHistory screen = open();

        // The newest row is shown first, so three rows give the label 3/3.
        assertEquals("3/3", text(screen, R.id.tRecNo));
        assertEquals("tretje\n" + app.getString(R.string.sSenderH) + " 041000002", text(screen, R.id.pozivnikText));
        assertEquals(new SimpleDateFormat(app.getString(R.string.sPDateTimeFormat)).format(new Date(1700000120000L)),
                text(screen, R.id.tUra));
        // For browsing a plain tap is enough: bNe steps to the older row and bKasneje back to the
        // newer one.
        press(screen, R.id.bNe, 0);
        assertEquals("2/3", text(screen, R.id.tRecNo));
        assertTrue(text(screen, R.id.pozivnikText).startsWith("drugo\n"));
        press(screen, R.id.bKasneje, 0);
        assertEquals("3/3", text(screen, R.id.tRecNo));
        press(screen, R.id.bNe, 0);

        // A tap on bDa only shows the hold hint; the row count stays 3.
        press(screen, R.id.bDa, 0);
        assertEquals(app.getString(R.string.sHoldTouchH), ShadowToast.getTextOfLatestToast());
        assertEquals(3, db.rawQuery("SELECT * FROM Zgodovina", null).getCount());

        // Held for a second, bDa deletes the shown row. Deleting drugo at 2/3 leaves 1/2 on prvo,
        // its older neighbour; deleting prvo at 1/2 leaves 1/1 on tretje, the only row left.
        press(screen, R.id.bDa, 1000);
        assertEquals("1/2", text(screen, R.id.tRecNo));
        assertTrue(text(screen, R.id.pozivnikText).startsWith("prvo\n"));
        press(screen, R.id.bDa, 1000);
        assertEquals("1/1", text(screen, R.id.tRecNo));
        assertTrue(text(screen, R.id.pozivnikText).startsWith("tretje\n"));
        assertEquals(1, db.rawQuery("SELECT * FROM Zgodovina", null).getCount());
    }

    @Test
    public void messageWithPipeAndTildeShowsWholeAndBrowses() throws Exception {
        // The text holds | and ~, yet it must still be shown in full and browsed like any other
        // message.
        history("prvo", "Požar | Kje ~ kdaj");
        PozivnikHistory screen = open();

        assertEquals("Požar | Kje ~ kdaj\n" + app.getString(R.string.sSenderH) + " 041000001", text(screen, R.id.pozivnikText));
        press(screen, R.id.bNe, 0);
        assertEquals("1/2", text(screen, R.id.tRecNo));
        assertTrue(text(screen, R.id.pozivnikText).startsWith("prvo\n"));
    }

    @Test
    public void emptyHistorySaysSo() {
        // The table is created with no rows, so the screen opens on an empty history.
        history();
        PozivnikHistory screen = open();

        assertEquals("0/0", text(screen, R.id.tRecNo));
        assertEquals(app.getString(R.string.sNoHistory), ShadowToast.getTextOfLatestToast());
    }
}
