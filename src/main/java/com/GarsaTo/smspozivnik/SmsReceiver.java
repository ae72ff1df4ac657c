/*
 * Handles an incoming SMS broadcast by reading a pause timestamp from shared preferences, opening
 * the app's SQLite database, rebuilding the message from its PDUs and checking the sender and text
 * against each stored profile. The Pozivnik activity is started for the first profile that
 * matches. All database work goes through runSQL, which leaves its results in static fields:
 * nastavitve holds the rows of the last SELECT and lastMenuItem the index of its last row, so the
 * profile loop relies on the SELECT run just before it. writeLog records each step in ErrorLog
 * through the same connection, which is closed before onReceive returns. When Profili cannot be
 * read, the table is created and seeded with a Default profile built from the older preference
 * keys.
 */
package com.GarsaTo.smspozivnik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Rows of the most recent successful SELECT, up to 20 columns each, with nulls turned into
     * empty strings; for Profili, column 0 is the profile name, 1 the comma-separated sender
     * numbers, 8 the keywords and 9 the keyword-only flag.
     */
    private static String[][] nastavitve;
	/**
	 * Epoch milliseconds until which the pager stays inactive; the default 0 is always in the
	 * past.
	 */
	private static long activePS;
	private static String queryRes="", imeProfila="";
	private static int lastMenuItem, rowsAffected;
	private static SQLiteDatabase DB;
	private Context cont;

	/**
	 * Any value containing "1" counts as true, so "1" and "10" give true while "0" and "" give
	 * false.
	 */
	private boolean strToBool(String strbool){
		return (strbool.contains("1"));
	}

	public void onReceive(Context context, Intent intent) {
		cont = context;
		Boolean activate=false;

		// Read again on every broadcast, so a newly set pause takes effect on the next message.
		activePS = context.getSharedPreferences("SMSpozivnik", Context.MODE_PRIVATE).getLong("NeaktivenDo", 0L);

		// odpremo bazo
		if (DB==null || !DB.isOpen()) {
			// Both tables are created here so that the ErrorLog inserts made by writeLog have a
			// target before the first message is logged.
			try {
				DB = cont.openOrCreateDatabase("SMSPozivnik", Context.MODE_PRIVATE, null);
				runSQL("CREATE TABLE IF NOT EXISTS ErrorLog (Rec INTEGER PRIMARY KEY, DatumUra TEXT, Log TEXT)");
				runSQL("CREATE TABLE IF NOT EXISTS Zgodovina (Rec INTEGER PRIMARY KEY, DatumUra INTEGER, Sporocilo TEXT, Stevilka TEXT)");
			}
			catch(SQLiteException e) {
				e.printStackTrace();
				// Priority 4 skips the ErrorLog insert, which could not run anyway when opening
				// failed.
				writeLog(e.getLocalizedMessage(), 4, true);
			}
		}

		Bundle bundle = intent.getExtras();

		// While paused, the message is logged and dropped before its PDUs are read.
		if (activePS>System.currentTimeMillis()) {
			Date date = new Date(activePS);
			SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.sPSDateFormat));
			writeLog(context.getString(R.string.rec_NotActive)+" "+sdf.format(date), 2, true);

			if (DB!=null && DB.isOpen())
				DB.close();

			return;
		}

		if (bundle != null) {

			writeLog(context.getString(R.string.rec_SMSReceived), 5, true);

			// preberemo prispelo sporocilo
			// ---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			// A long SMS arrives as several PDUs; each is decoded separately, and their bodies are
			// joined later into one message.
			SmsMessage[] msgs = new SmsMessage[pdus.length];

			for (int i = 0; i < msgs.length; i++) {

				// ---check the version of SDK---
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From Android M on, the "format" extra tells createFromPdu whether the PDUs
					// are 3GPP or 3GPP2.
					String format = bundle.getString("format");
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
				} else {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}

			}

			// preverimo nastavitve
			runSQL("SELECT * FROM Profili");

			// nastavitve is only replaced after rawQuery succeeds, so it is still null when this
			// SELECT fails, as it does while Profili does not exist.
			if (nastavitve==null) {
				// če tabela nastavitev ne obstaja, jo ustvarimo
				SharedPreferences pref = cont.getSharedPreferences("SMSpozivnik", Context.MODE_PRIVATE);

				// v novo tabelo preselimo obstoječe nastavitve
				runSQL("CREATE TABLE IF NOT EXISTS Profili (Profil TEXT PRIMARY KEY, SMSno TEXT," +
						"DAno TEXT," +
						"KASNEJEno TEXT," +
						"NEno TEXT," +
						"DAt TEXT," +
						"KASNEJEt TEXT," +
						"NEt TEXT," +
						"ReCOt TEXT," +
						"ReCOonly INTEGER," +
						"oneBeep INTEGER," +
						"ringTime INTEGER," +
						"ringRepeat INTEGER," +
						"vibrate INTEGER," +
						"volume INTEGER," +
						"isPhoneVolume INTEGER," +
						"MaxVolume INTEGER," +
						"normalFont INTEGER," +
						"holdButton STRING," +
						"melodija STRING)");

				// Each value falls back to a string resource when the old preference key was never
				// saved.
				String smsno = pref.getString("SMSno", cont.getResources().getString(R.string.sSMSNo));
				String DAno = pref.getString("DAno", cont.getResources().getString(R.string.sYesNo));
				String KASNEJEno = pref.getString("KASNEJEno", cont.getResources().getString(R.string.sLaterNo));
				String NEno = pref.getString("NEno", cont.getResources().getString(R.string.sNoNo));

				String DAt = pref.getString("DAt", cont.getResources().getString(R.string.sYesT));
				String KASNEJEt = pref.getString("KASNEJEt", cont.getResources().getString(R.string.sLaterT));
				String NEt = pref.getString("NEt", cont.getResources().getString(R.string.sNoT));
				String ReCOt = pref.getString("ReCOt", cont.getResources().getString(R.string.sRECO2));

				// Keyword-only matching defaults to true whenever a keyword text is present.
				final Boolean ReCOonly = pref.getBoolean("SamoReCO", !ReCOt.isEmpty());
				final Boolean oneBeep = pref.getBoolean("SamoBeep", false);

				// The default ring time is 0 in one-beep mode and 3 otherwise.
				final int ringTime=pref.getInt("CasZvonjenja", oneBeep?0:3);
				final int ringRepeat=pref.getInt("PonoviZvonjenje",0);
				final Boolean vibrate =pref.getBoolean("Vibriraj", true);
				int volume=pref.getInt("Volume",20);
				final Boolean isPhoneVolume =pref.getBoolean("PhoneVolume",false);
				final Boolean MaxVolume =pref.getBoolean("MaxVolume",false);
				// MaxVolume forces volume to 25, and the MaxVolume column is written as
				// volume==25, so a saved volume of 25 also stores it as 1.
				if (MaxVolume) volume=25;
				final Boolean normalFont =pref.getBoolean("NormalFont", false);
				String holdButton=pref.getString("PridrziGumb","100");
				String melodija=pref.getString("Melodija", "Privzeto");

				// apostrofe podvojimo, da ne pokvarijo SQL stavka
				runSQL("INSERT INTO Profili (Profil, SMSno,DAno,KASNEJEno,NEno,DAt,KASNEJEt,NEt,ReCOt,ReCOonly,oneBeep,ringTime,ringRepeat,vibrate,volume,isPhoneVolume,MaxVolume,normalFont,holdButton,melodija) VALUES ('Default','"+smsno.replace("'","''")+"','"+DAno.replace("'","''")+"','"+KASNEJEno.replace("'","''")+"','"+NEno.replace("'","''")+"','"+DAt.replace("'","''")+"','"+KASNEJEt.replace("'","''")+"','"+NEt.replace("'","''")+"','"+ReCOt.replace("'","''")+"',"+boolToInt(ReCOonly)+","+boolToInt(oneBeep)+","+String.valueOf(ringTime)+","+String.valueOf(ringRepeat)+","+
				boolToInt(vibrate)+","+String.valueOf(volume)+","+boolToInt(isPhoneVolume)+","+boolToInt(volume==25)+","+boolToInt(normalFont)+",'"+holdButton.replace("'","''")+"','"+melodija.replace("'","''")+"')");

				// Read again so that nastavitve and lastMenuItem describe the newly inserted
				// Default row.
				runSQL("SELECT * FROM Profili");

			}


			// pregledamo vse profile
			for (int i = 0; i < lastMenuItem+1; i++) {
				// Profiles are checked in table order, and the loop stops at the first one that
				// activates.
				imeProfila=nastavitve[i][0];

				// nastavljene številke pošiljateljev, ločene z vejico
				String SMSno = nastavitve[i][1];
				// ključne besede
				String RECO = nastavitve[i][8];
				// ali morajo biti ključne besede v sporočilu
				boolean ReCOonly = strToBool(nastavitve[i][9]);

				// The sender is taken from the first PDU only.
				String addr=msgs[0].getOriginatingAddress();
				String senderNo=phoneNumber(addr);
				String[] SMSnumbers=SMSno.split(",");

				writeLog(context.getString(R.string.rec_SenderNumber)+" "+senderNo, 1);
				writeLog(context.getString(R.string.rec_SetNumbers)+" "+SMSno, 1);

				// preverimo vse nastavljene številke
				for (int j = 0; j < SMSnumbers.length;j++) {
					// ali se pošiljatelj ujema s številko
					SMSno=phoneNumber(SMSnumbers[j]).trim();
					// Example: a configured "041 123 456" becomes "41123456", and a sender
					// "+38641123456" becomes "38641123456", which contains it, so they match; the
					// regex strips remaining leading zeros but keeps a lone "0".
					if (!SMSno.isEmpty() && (senderNo.contains(SMSno)||senderNo.contains(SMSno.replaceFirst("^0+(?!$)", "")))) {

						String message = "";
						for (int i1 = 0; i1 < msgs.length; i1++) {
							message += msgs[i1].getMessageBody().toString();
						}

						// besede so ločene z vejico; beseda z "-" prepreči sprožitev,
						// če je (brez "-") v sporočilu
						String[] words = RECO.split(",");
						// If ReCOonly is false, any word sets activate; otherwise only a word
						// found in the text sets it. A word with "-" resets activate and ends the
						// scan if it appears in the text without its dashes: with keywords
						// "fire,-test", the message "fire test" first activates and is then
						// blocked. An empty keyword list splits into one empty word, which every
						// message contains.
						for (int jh=0; jh<words.length; jh++) {
							if (!ReCOonly || message.contains(words[jh])) {
								activate=true;
							}
							if (words[jh].contains("-") && message.contains(words[jh].replace("-",""))) {
								activate=false;
								break;
							}
						}

                        if (!activate){
                            writeLog(imeProfila+": "+context.getString(R.string.rec_WrongWords)+" - "+ RECO,2);
                            continue;
                        }

						writeLog(imeProfila+": "+context.getString(R.string.rec_PagerActivated), 5);
						pokaziPozivnik(addr, message);
					}
					else
					{
						writeLog(imeProfila+": "+context.getString(R.string.rec_WrongSender)+" "+senderNo+"/"+SMSno, 2);
					}

					if (activate) break;
				}

				if (activate) break;
			}

			if (DB!=null && DB.isOpen())
				DB.close();
		}
	}

	/**
	 * Passes the raw sender address, the joined text and the profile name held in the static
	 * imeProfila; NEW_TASK is needed because the context belongs to a receiver, not an activity.
	 */
	private void pokaziPozivnik(String addr, String message) {
		Intent i = new Intent(cont, Pozivnik.class);
		i.putExtra("number", addr);
		i.putExtra("message", message);
		i.putExtra("profile", imeProfila);

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);

		cont.startActivity(i);
	}

	/**
	 * Keeps only digits and drops up to two leading zeros, so "+00 386" becomes "386" and "0041"
	 * becomes "41"; an address with no digits is returned unchanged.
	 */
	private String phoneNumber(String addr) {
		String number = addr.toUpperCase();
		number = number.replaceAll("[^0-9]+", "").trim();

		// odstranimo do dve vodilni ničli
		if (!number.isEmpty() && number.substring(0, 1).equals("0"))
			number = number.substring(1);
		if (!number.isEmpty() && number.substring(0, 1).equals("0"))
			number = number.substring(1);
		// brez številk vrnemo izvirni niz
		if (number.isEmpty())
			number = addr;

		return number;
	}

	private void writeLog(String msg, int priority) {
		writeLog(msg, priority, false);
	}

	/**
	 * Priorities 2, 3 and 5 wrap the text in font tags for HTML display, and priority 4 is wrapped
	 * but reaches neither logcat nor the table; isFirst puts a newline before the timestamp to
	 * separate events.
	 */
	private void writeLog(String msg, int priority, boolean isFirst) {
		// prioriteti sporocil:
		// 1 - obvestilo (Info)
		// 2 - opozorilo (Warning)
		// 3 - napaka (Error)
		// 4 - kriticna napaka (Fatal), se ne zapiše v bazo
		// 5 - pomembno obvestilo (Info)

		switch (priority) {
		case 1:
			Log.i("SMSpozivnik", msg);
			break;
		case 2:
			Log.w("SMSpozivnik", msg);
			msg="<font color='#FFEC4D'>"+msg+"</font>";
			break;
		case 3:
			Log.e("SMSpozivnik", msg);
			msg="<font color='#FF4040'>"+msg+"</font>";
			break;
		case 4:
			msg="<font color='red'>"+msg+"</font>";
			break;
		case 5:
			Log.i("SMSpozivnik", msg);
			msg="<font color='#4DB6FF'>"+msg+"</font>";
			break;
		}

		if (priority!=4) {
			// si zapomnemo čas dogodka
			Calendar ts = Calendar.getInstance();

			Date today = ts.getTime();

			java.text.SimpleDateFormat frm = new java.text.SimpleDateFormat(
					"dd.MM.yyyy HH:mm:ss");
			String formattedDate = frm.format(today);
			if (isFirst) formattedDate = "\n" + formattedDate;

			runSQL("INSERT INTO ErrorLog (DatumUra,Log) VALUES ('"
					+ formattedDate + "','"+msg.replaceAll("'","''") + "')");
		}
	}

	/**
	 * Returns -1 when the database is closed or a statement fails. A SELECT returns its row count
	 * and fills nastavitve. Any other text is split on "<br>", each part is executed in turn, and
	 * changes() gives the rows changed by the last part. An error message is stored in queryRes
	 * with quotes removed and "|" appended, and errors from ALTER TABLE are left out.
	 */
	private static Integer runSQL(String sql)
	{
		Integer ret=-1;

		if (DB==null || !DB.isOpen())
			return ret;

		try
		{
			if (DB!=null && !sql.isEmpty())
			{
				Cursor c=null;
				queryRes="";

				// The statement type is judged only by its first six characters.
				if (sql.substring(0,6).toUpperCase().contains("SELECT"))
				{
					c=DB.rawQuery(sql, null);

					// 20 columns is the column count of Profili.
					nastavitve = new String[c.getCount()][20];

					String[][] dbdata = new String[c.getCount()][20];

					int colCount=c.getColumnCount();
					int j=0;

					if (c.moveToFirst() && c != null)
					{
						do {
							for (int i=0;i<colCount;i++)
							{
								dbdata[j][i]=c.getString(i);
								if (dbdata[j][i] == null)
									dbdata[j][i]= "";
							}
							j++;
						} while(c.moveToNext());

						nastavitve =dbdata;
						// Left unchanged when the query returns no rows.
						lastMenuItem=j-1;
					}

					ret=c.getCount();
					c.close();
				}
				else
				{

					String sqlar[]=sql.split("<br>");
					for (String s:sqlar)
					{
						if (!s.isEmpty())
							DB.execSQL(s);
					}
					sql="SELECT Changes()";
					c=DB.rawQuery(sql, null);
					ret=0;
					if (c.moveToFirst()) ret=c.getInt(0);
					c.close();
				}
			}
		}
		catch (SQLiteException se)
		{
		if (!sql.contains("ALTER TABLE"))
		{
				se.printStackTrace();
				queryRes = se.getMessage().replace("\"","").replace("'","")+"|";
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			queryRes = e.getMessage().replace("\"","").replace("'","")+"|";
		}

		rowsAffected=ret;

		return ret;
	}

	private int boolToInt(boolean b)
	{
		return (b?1:0);
	}
}
