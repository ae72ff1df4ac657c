/*
 * Shows the stored message history from the Zgodovina table of the app's SQLite database one
 * record at a time, and can appear over the lock screen. runSQL turns each query into the queryRes
 * text and the rowsAffected count, and pokaziSMS parses these to fill the message, time and
 * position labels. The fields lastRec, recNo and allRec hold the shown record's Rec key, its
 * position counted from the oldest, and the total, and they must stay in step because each step
 * queries the neighbour of lastRec. One button deletes the shown record after a hold of defCasG
 * milliseconds, the other two step to a newer or older record, and the Back key closes the screen.
 */
package com.GarsaTo.smspozivnik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PozivnikHistory extends Activity {
    /**
     * Time in ms of the latest press of the Back key or any button; all of them share it, so each
     * release is compared with the most recent press.
     */
    private long casG = 0;
    /**
     * Minimum hold in ms for deleting, set to 1000 in onCreate and also substituted for %ms in the
     * hold hint.
     */
    private int defCasG;
    /**
     * Rec key of the record on screen; the previous and next queries look for the nearest Rec
     * below or above it, so gaps left by deletes are skipped.
     */
    private int lastRec = 0;
    private int allRec = 0;
    /**
     * Position of the shown record from 1 (oldest) to allRec (newest), or 0 when nothing is shown.
     */
    private int recNo = 0;
    private Context context;
    private Toast toast;
    private SharedPreferences nastavitve;
    /**
     * When false, the digital font is applied and the message is drawn at 26 sp.
     */
    private Boolean normalFont;

    //povezava z SQL bazo
    private SQLiteDatabase DB = null;
    /**
     * Text result of the last runSQL: for an ordinary SELECT, the column names joined by '~', then
     * '|', then each row's values joined by '~' and ended by '|'; after an error, the message
     * followed by '|'.
     */
    private String queryRes = "";
    /**
     * Count from the last runSQL, which is -1 after an error or when the database could not be
     * opened.
     */
    private int rowsAffected = 0;

    @Override
    protected void onStart() {
        super.onStart();
        pokaziOglas();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            casG = System.currentTimeMillis();
        }
		return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The screen closes when the release time is not earlier than the stamp taken on
            // press; the hint branch runs only if the clock reads earlier than that stamp.
            if(System.currentTimeMillis() >= casG) {
                zapri();
                // Returning false without calling super keeps the base class's Back handling from
                // also running, and closing goes through zapri so a pending toast is cancelled.
                return false;
            } else {
                quickMsg(getResources().getString(R.string.sHoldTouch).replace("%ms", String.valueOf(defCasG)));
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // DB is opened lazily by runSQL; if opening failed it is still null here, and the
            // exception from close is ignored.
            DB.close();
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        Window window = getWindow();
        // These flags let the screen show above the lock screen, dismiss a non-secure keyguard,
        // wake the display and hide the status bar.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // requestWindowFeature must come before setContentView, which would otherwise make it
        // throw.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pozivnik);
        nastavitve = getSharedPreferences("SMSpozivnik", Context.MODE_PRIVATE);
        normalFont = nastavitve.getBoolean("NormalFont", false);
        defCasG = 1000;
        (findViewById(R.id.ivDelete)).setVisibility(View.VISIBLE);
        (findViewById(R.id.ivPrevious)).setVisibility(View.VISIBLE);
        (findViewById(R.id.ivNext)).setVisibility(View.VISIBLE);
        // Must follow setContentView because pokaziSMS looks up views; mode 0 counts the rows and
        // shows the newest, so with 5 records the label reads 5/5.
        pokaziSMS (0);
        ((TextView) findViewById(R.id.tbDa)).setText("");
        ((TextView) findViewById(R.id.tbKasneje)).setText("");
        ((TextView) findViewById(R.id.tbNe)).setText("");
        final ImageButton btnDa = (ImageButton) findViewById(R.id.bDa);
        // Each listener swaps to the pressed image on ACTION_DOWN and stamps casG, then restores
        // the image and checks the hold on ACTION_UP; returning false leaves the touch unconsumed.
        btnDa.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                switch (m.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        btnDa.setImageResource(R.drawable.gumb_gd);
                        casG = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        btnDa.setImageResource(R.drawable.gumb_g);
                        // A press at t released at t+1200 ms deletes, while a release at t+800 ms
                        // only shows the hold hint.
                        if(System.currentTimeMillis()>=casG+defCasG) {
                            if (allRec != 0) {
                                runSQL("DELETE FROM Zgodovina WHERE Rec="+String.valueOf(lastRec));
                                // pokaziSMS(2) refreshes allRec but also overwrites recNo with the
                                // new total, so both values are saved and restored to step from
                                // the deleted record's place.
                                int tRecNo=recNo, tLastRec=lastRec;
                                pokaziSMS(2);
                                recNo=tRecNo;lastRec=tLastRec;
                                // If the deleted record was at position 1 (the oldest), there is
                                // nothing older. If any remain, setting recNo to 0 lets the forward
                                // step land on position 1 with the next newer Rec. Otherwise step
                                // back, for example deleting item 3 of 5 shows the older neighbour
                                // as 2/4.
                                if (recNo==1 && allRec>0) {
                                    recNo=0;
                                    pokaziSMS (1);
                                } else {
                                    // When the only record was deleted, allRec is 0 and this query
                                    // finds nothing, so the text is empty and the label reads 0/0.
                                    pokaziSMS (-1);
                                }
                            }
                        } else {
                            quickMsg(getResources().getString(R.string.sHoldTouchH));
                        }
                        break;
                }
                return false;
            }
        });
        final ImageButton btnKasneje = (ImageButton) findViewById(R.id.bKasneje);
        btnKasneje.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                switch (m.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        btnKasneje.setImageResource(R.drawable.gumb_yd);
                        casG = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        btnKasneje.setImageResource(R.drawable.gumb_y);
                        // No minimum hold applies here; the release is only compared with the
                        // press stamp.
                        if(System.currentTimeMillis()>=casG) {
                            // recNo equal to allRec means the newest is shown, so at 5/5 no step
                            // is taken.
                            if (recNo!=allRec) pokaziSMS (1);
                        } else {
                            quickMsg(getResources().getString(R.string.sHoldTouch).replace("%ms", String.valueOf(defCasG)));
                        }
                        break;
                }
                return false;
            }
        });
        final ImageButton btnNe = (ImageButton) findViewById(R.id.bNe);
        btnNe.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                switch (m.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        btnNe.setImageResource(R.drawable.gumb_rd);
                        casG = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        btnNe.setImageResource(R.drawable.gumb_r);
                        if(System.currentTimeMillis()>=casG) {
                            // Position 1 is the oldest record, so stepping back stops there.
                            if (recNo > 1) pokaziSMS (-1);
                        } else {
                            quickMsg(getResources().getString(R.string.sHoldTouch).replace("%ms", String.valueOf(defCasG)));
                        }
                        break;
                }
                return false;
            }
        });
    }
    
    private void zapri() {
        // Cancels the current toast so it does not stay visible after the activity finishes.
        if (toast != null) toast.cancel();
        finish();
    }

    /**
     * Mode 0 counts the records and shows the newest; mode 2 only recounts, setting allRec and
     * recNo to the total, and returns without drawing; -1 steps to the older neighbour of lastRec;
     * any other value steps to the newer one.
     */
    private void pokaziSMS(int x) {
        String pozivnikText = "";
        // Defaults shown when no row is found: empty text and the current time.
        Long pozivnikUra = System.currentTimeMillis();
        if (x == 0 || x == 2) { //št zapisov v bazi
            runSQL("SELECT COUNT(Rec) FROM Zgodovina");
            if (rowsAffected>0) {
                // The count result reads like "COUNT(Rec)|5|", so splitting on '|' puts "5" at
                // index 1.
                allRec = Integer.parseInt(queryRes.split("\\|")[1]);
                recNo = allRec;
                if (x == 2) return;
                if (allRec == 0)
                    quickMsg(getResources().getString(R.string.sNoHistory),true);
            } else {
                quickMsg(getResources().getString(R.string.sNoHistory),true);
            }
            // With zero records this finds no row, so the defaults above are drawn.
            runSQL("SELECT Sporocilo,DatumUra,Stevilka,Rec FROM Zgodovina ORDER BY Rec DESC LIMIT 1");
        } else if (x == -1) { //vzemi prejšnji zapis iz baze
            runSQL("SELECT Sporocilo,DatumUra,Stevilka,Rec FROM Zgodovina WHERE Rec<" + String.valueOf(lastRec) + " ORDER BY Rec DESC LIMIT 1");
            // The position moves by one whether or not a row is found; the button handlers check
            // the bounds before calling.
            recNo--;
        } else { //vzemi naslednji zapis iz baze
            runSQL("SELECT Sporocilo,DatumUra,Stevilka,Rec FROM Zgodovina WHERE Rec>" + String.valueOf(lastRec) + " ORDER BY Rec LIMIT 1");
            recNo++;
        }
        // rowsAffected is -1 after an error, so error text left in queryRes is never parsed here.
        if (rowsAffected>0) {
            // Only the message may hold '|' or '~', so the row is what lies between the header's '|'
            // and the last '|', and its fields are split at the last three '~'.
            String qRes = queryRes.substring(queryRes.indexOf("|") + 1, queryRes.length() - 1);
            String sender="";
            try { 
                // For the row "a~b~1000~555~7", only tildes followed by at most two more split,
                // giving "a~b", "1000", "555" and "7".
                String[] polja = qRes.split("~(?=[^~]*(~[^~]*){0,2}$)");
                pozivnikText = polja[0];
                pozivnikUra = Long.parseLong(polja[1]);
                sender = polja[2];
                lastRec = Integer.parseInt(polja[3]);
                // If a field fails to parse, the fields assigned before it keep their values, the
                // rest keep their defaults, and no sender line is added.
                pozivnikText+="\n"+getResources().getString(R.string.sSenderH)+" "+sender;
            } catch (Exception e) {}
        }

        TextView pozivnikTekst = (TextView) findViewById(R.id.pozivnikText);

        // The font asset is loaded on each call but applied only when normalFont is false.
        Typeface typeFace = Typeface.createFromAsset(getAssets(),"ds-digi.ttf");
        if (!normalFont) {
            pozivnikTekst.setTypeface(typeFace);
            pozivnikTekst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
        pozivnikTekst.setText(pozivnikText);
        pozivnikTekst.setFocusableInTouchMode(true);
        // Lets a long message scroll inside the TextView.
        pozivnikTekst.setMovementMethod(new ScrollingMovementMethod());

        pozivnikTekst = (TextView) findViewById(R.id.tUra);
        if (!normalFont) pozivnikTekst.setTypeface(typeFace);
        Date d = new Date(pozivnikUra);
        // The pattern comes from a string resource and uses the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.sPDateTimeFormat));
        pozivnikTekst.setText(sdf.format(d));

        pozivnikTekst = (TextView) findViewById(R.id.tRecNo);
        if (!normalFont) pozivnikTekst.setTypeface(typeFace);
        // Shows the position over the total, for example 2/4.
        pozivnikTekst.setText(String.valueOf(recNo)+"/"+String.valueOf(allRec));
    }

    private void quickMsg(String msg) {
        try {
            // Cancelling the previous toast makes a new message replace it instead of queuing
            // behind it.
            if (toast != null) toast.cancel();
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {}
    }

    private void quickMsg(String msg, Boolean dolgo) {
        try {
            if (toast != null) toast.cancel();
            // dolgo selects the long display time; otherwise this matches the one-argument
            // version.
            if(dolgo) {
                toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {}
    }

    //izvede sql [sqlStr] in vrne število vrnjenih ali spremenjenih vrstic
    private Integer runSQL(String sqlStr) {
        // Opens the database on first use and reopens it if closed; if opening fails, DB stays
        // null, queryRes keeps its old text and the count stays -1.
        if (DB == null || !DB.isOpen()) {
            try {
                DB = openOrCreateDatabase("SMSPozivnik", Context.MODE_PRIVATE, null);
            } catch (SQLiteException e2) {
                e2.printStackTrace();
            }
        }
        Integer rowsAffectedint = -1;
        try {
            if (DB != null && !sqlStr.isEmpty()) {
                queryRes = "";
                // The first six characters decide the kind of statement, and text shorter than six
                // throws and is reported by the generic handler; a SELECT mentioning ERRORLOG
                // formats each row like "-a (b (c)" plus a newline, with no header.
                if (sqlStr.substring(0, 6).toUpperCase().contains("SELECT") && sqlStr.toUpperCase().contains("ERRORLOG")) {
                    Cursor c = DB.rawQuery(sqlStr, null);
                    int cc = c.getColumnCount();
                    if (c.moveToFirst()) {
                        if (c != null) {
                            do {
                                for (int i = 0; i < cc; i++) {
                                    if (i == 0) queryRes += "-";
                                    queryRes += c.getString(i);
                                    if (i < cc - 1) queryRes += " (";
                                }
                                queryRes += ")\n";
                            } while (c.moveToNext());
                        }
                    }
                    rowsAffectedint = c.getCount();
                    c.close();
                } else if (sqlStr.substring(0, 6).toUpperCase().contains("SELECT")) {
                    Cursor c = DB.rawQuery(sqlStr, null);
                    int cc = c.getColumnCount();
                    if (c.moveToFirst()) {
                        if (c != null) {
                            for (int i = 0; i < cc; i++) {
                                queryRes += c.getColumnName(i);
                                if (i < cc - 1) queryRes += "~";
                            }
                            queryRes += "|";
                            do {
                                for (int i = 0; i < cc; i++) {
                                    queryRes += c.getString(i);
                                    if (i < cc - 1) queryRes += "~";
                                }
                                queryRes += "|";
                            } while (c.moveToNext());
                        }
                    }
                    // getCount gives the number of result rows, 0 when none match.
                    rowsAffectedint = c.getCount();
                    c.close();
                } else {
                    // Non-SELECT text may hold several statements separated by "<br>", run in
                    // order, with empty pieces skipped.
                    String[] arrSqlStr = sqlStr.split("<br>");
                    for (int i = 0; i < arrSqlStr.length; i++) {
                        if (!arrSqlStr[i].isEmpty()) {
                            DB.execSQL(arrSqlStr[i]);
                        }
                    }
                    // Changes() reports the rows changed by the most recently completed statement,
                    // so with several statements only the last one is counted.
                    sqlStr = "SELECT Changes()";
                    Cursor c = DB.rawQuery(sqlStr, null);
                    rowsAffectedint = 0;
                    if (c.moveToFirst()) {
                        if (c != null)
                            rowsAffectedint = c.getInt(0);
                    }
                    c.close();
                }
            }
        } catch (SQLiteException e) {
            // Errors from statements containing ALTER TABLE are silent and leave queryRes empty;
            // for other errors, quotes are stripped from the message.
            if (!sqlStr.contains("ALTER TABLE")) {
                e.printStackTrace();
                queryRes = e.getMessage().replace("\"", "").replace("'", "");
                queryRes += "|";
            }
        } catch (Exception e) {
            e.printStackTrace();
            queryRes = e.getMessage().replace("\"", "").replace("'", "");
            queryRes += "|";
        }
        rowsAffected = rowsAffectedint;
        return rowsAffectedint;
    }

    private void pokaziOglas(){
        // Runs on every start through onStart, passing this activity and a null second argument.
        new Reklame(this, null);
        Reklame.pokaziReklame();
    }
}
