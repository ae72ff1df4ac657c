/*
 * Shows a full-screen alert for an incoming message, rings and vibrates, and lets the user answer
 * with one of three held buttons. onCreate reads the message, sender and profile from the
 * launching intent, loads that profile's row through runSQL into the static nastavitve array,
 * copies its columns into static settings, and posts pozivnikTimerR, which rings through
 * zvoniInVibriraj and may reschedule itself. ugasniR stops a ring after the profile's ring time,
 * and ugasni stops it at once. kliciDa, kliciKasneje and kliciNe silence the ring, act on the
 * configured target by SMS, link or call, and close through zapri. The ring volume and
 * interruption filter are captured at start and restored when the ring stops or the activity is
 * destroyed.
 */
package com.GarsaTo.smspozivnik;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class Pozivnik extends Activity {
	private Toast toast;
	private Context context;
	private String versionName = "";
	private SQLiteDatabase DB = null;
	private static AudioManager audio;
	private static int originalVolume;
	private static int originalRingVolume;
	/**
	 * Set to "" before each statement runSQL runs; after a failure it holds the exception message
	 * with quotes removed and a trailing "|".
	 */
	private static String queryRes = "";
	private static int rowsAffected;
	/**
	 * Column values from the first row of the last SELECT, with SQL nulls turned into "". onCreate
	 * reads indexes 2 to 19 as the profile settings.
	 */
	private static String[] nastavitve;
	private static PendingIntent iRestart;
	/**
	 * 0 plays the tone once without looping. 1 to 4 loop and stop after 10 s, 30 s, 60 s or 1 h.
	 * Any other positive value loops until a button or key silences it.
	 */
	private static int ringTime;
	private static boolean isPhoneVolume;
	private static Boolean normalFont;
	/**
	 * Hold time in ms that buttons and the back key require, taken from profile column 18. It is 0
	 * until the profile is loaded.
	 */
	private static int defCasG = 0;
	/**
	 * Press-down time shared by all three buttons and the back key, so the most recent press sets
	 * the baseline for the next release.
	 */
	private static long casG =0;
	private static Boolean vibrate;
	private static int volume;
	private static MediaPlayer mpBeep;
	private static String DAt;
	private static String KASNEJEt;
	private static String KASNEJEt2;
	private static String NEt;
	private static String NEt2;
	private static String DAno;
	private static String NEno;
	private static String KASNEJEno;
	public static Vibrator vibro;
	/**
	 * Interruption filter that was active before onCreate switched to INTERRUPTION_FILTER_ALL.
	 * onDestroy puts it back.
	 */
	private int doNotDisturb;
	private static String melodija;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	@Override
	protected void onStart() {
		super.onStart();
		pokaziOglas();
	}

 @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the press time is recorded here. onKeyUp decides whether the hold was long enough.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	casG = System.currentTimeMillis();
    }
    // Volume down and up silence the ring and are consumed, so they don't change the volume.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
    	ugasni(true);
    	return true;
    	}
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    	ugasni(true);
    	return true;
    	}
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
		// With defCasG 500, releasing 300 ms after the press only shows the hint, while releasing
		// after 600 ms silences the ring and closes. Both paths return false.
		if (System.currentTimeMillis() >= (casG + defCasG)){
	    	ugasni(true);
			zapri();
			return false;
		}else{
			// The %ms placeholder in the resource text is replaced with the required hold time.
			quickMsg(getResources().getString(R.string.sHoldTouch).replace("%ms", String.valueOf(defCasG)));
			return false;
		}
    }
    return super.onKeyUp(keyCode, event);
  }

  
  @Override
  protected void onResume() {
	  super.onResume();
  }
  
  @TargetApi(Build.VERSION_CODES.M)
@Override
public void onDestroy() {
	  super.onDestroy();
	    // Restores the filter saved in onCreate. Any exception, such as a SecurityException when
	    // the app lacks notification policy access, is ignored.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.setInterruptionFilter(doNotDisturb);
			} catch (Exception e) {
			}
    	}

		// runSQL opens the database lazily, so it may still be null here.
		if (DB != null) {
			if (DB.isOpen()) {
				DB.close();
			}
		}
  }
  
  
@SuppressLint("NewApi")
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        
		context = getApplicationContext();
		
	    // Saves the current filter and lets every interruption through so the alert is heard.
	    // Failures leave the filter unchanged.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				doNotDisturb=notificationManager.getCurrentInterruptionFilter();
				notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
			} catch (Exception e) {
			}
    	}
        
		// show over the lock screen and wake the display
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
       // Must come before setContentView, which Android requires for window features.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.activity_pozivnik);
       
		// Copies the launching intent with its message, number and profile extras, so the crash
		// handler can relaunch this same alert.
		Intent Restart = new Intent(getIntent());
		iRestart = PendingIntent.getActivity(this, 0, Restart, 0);
		
	  	// Replaces the process-wide handler. Any uncaught exception starts a looping pager sound
	  	// at maximum ring volume on a new thread, shows a toast and logs an error. The crashing
	  	// thread then waits 10 s, stops the sound, restores the ring volume, schedules iRestart
	  	// one second later and exits with status 2.
	  	Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			// These fields are the handler's own and are separate from the activity's static audio
			// fields.
			private MediaPlayer mpBeepE;
			private int originalVolume;
			private AudioManager audio;
	  		
		    @Override
		    public void uncaughtException(Thread t, final Throwable e) {
		    	
				mpBeepE = MediaPlayer.create(context,R.raw.pager);
				audio =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				final Thread thread = new Thread() {
					@SuppressWarnings("unused")
					@SuppressLint("NewApi")
					public void run() {
						// Toast.makeText needs a Looper on the calling thread, and loop keeps this
						// thread alive so the toast can be shown.
						Looper.prepare();
				  	    try {
				         	originalVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
				            
				            try {
				        	    audio.setStreamVolume(
				        	    		AudioManager.STREAM_RING,
					        	        audio.getStreamMaxVolume(AudioManager.STREAM_RING),
					        	        0);
				            } catch (Exception e2) {}
				            mpBeepE.setVolume(1.0f,1.0f);
							mpBeepE.setLooping(true);
							mpBeepE.start();

							Toast.makeText(context, getResources().getString(R.string.app_name) + " " + versionName + ":\n" + getResources().getString(R.string.sError)+ "\n\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG)
				                .show();
				            
							writeLog(getString(R.string.pager_ErrorException) + e.getLocalizedMessage(),3, true);
							
							
				        } catch (Exception e1) {
				        }
						Looper.loop();
					}		    		    	
				};
				
		    	thread.start();
		    	
				try {
			        // Blocks the crashing thread so the beep plays for 10 s before the process
			        // ends.
			        Thread.sleep(10000);
					mpBeepE.stop();
					audio.setStreamVolume(AudioManager.STREAM_RING,originalVolume,0);
			    } catch (InterruptedException ie) {
			    }
		        try {
		    	    AlarmManager AM =  (AlarmManager) Pozivnik.this.getSystemService(ALARM_SERVICE);
		    	    // An RTC alarm, not a wakeup alarm, fires iRestart one second after the
		    	    // handler runs.
		    	    AM.set(AlarmManager.RTC, System.currentTimeMillis() + (1 * 1000), iRestart);
		    	    writeLog(getString(R.string.pager_AppRestart) ,3, true);
					System.exit(2);
		        } catch (Exception e1) {}
		    }	    	
		}); 
		
		Intent intent = getIntent();
		String Sporocilo = intent.getStringExtra("message");
		String Stevilka = intent.getStringExtra("number");
		String Profil = intent.getStringExtra("profile");
		
		// Loads the row whose Profil equals the intent's profile name. Every following nastavitve
		// read depends on this call having filled the array.
		runSQL("SELECT * FROM Profili WHERE Profil=?", new String[] { Profil });
		DAno=nastavitve[2];
		KASNEJEno=nastavitve[3];
		NEno=nastavitve[4];
		DAt=nastavitve[5];
		KASNEJEt=nastavitve[6];
		NEt=nastavitve[7];
		// The 3 is overwritten in either branch: column 10 set gives 0 (play once), otherwise
		// column 11 is used.
		ringTime=3;
		if (strToBool(nastavitve[10])) ringTime=0;
		else ringTime = strToInt(nastavitve[11]);
		ringRepeat = strToInt(nastavitve[12]);
		vibrate = strToBool(nastavitve[13]);
		volume = strToInt(nastavitve[14]);
		isPhoneVolume = strToBool(nastavitve[15]);
		
		// Forces 25, the top of the scale, which gives a player gain of 1.
		if (strToBool(nastavitve[16]))volume=25;
		
		normalFont = strToBool(nastavitve[17]);
		defCasG = strToInt(nastavitve[18]);
		melodija = nastavitve[19];

		audio =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Both values come from the ring stream. ugasni and ugasniR restore originalVolume, while
		// zvoniInVibriraj rescales originalRingVolume when isPhoneVolume is set.
		originalVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
		originalRingVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

	  	Calendar c = Calendar.getInstance(); 
	  	SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.sPTimeFormat));
	  	
        // Epoch milliseconds. The value is concatenated into the INSERT as a numeric literal,
        // while message and number are bound.
        String DatumUra = String.valueOf(c.getTimeInMillis());
        // strip accents and any other non-ASCII characters
        String normalizedForm = Normalizer.normalize(Sporocilo, Normalizer.Form.NFD);
         Pattern pattern = Pattern.compile("[^\\p{ASCII}]");
        // NFD splits a character such as "č" into "c" plus a combining caron, and the pattern then
        // removes the caron, leaving "c".
        String Sporocilo2 = pattern.matcher(normalizedForm).replaceAll("");
        
        String Sporocilo3 = Sporocilo2;
        
		// The history row and the sender line are added only when the version name has neither
		// LITE nor AD and the number does not contain "00000".
		if (!versionName.contains("LITE") && !versionName.contains("AD")) {
			if (!Stevilka.contains("00000")) {
	 			runSQL("INSERT INTO Zgodovina (DatumUra,Sporocilo,Stevilka) VALUES (" + DatumUra + ",?,?)",
	 					new String[] { Sporocilo2, Stevilka });
	 			Sporocilo3 += "\n" + getResources().getString(R.string.sSenderH) + " " +Stevilka;
			}
		}
		
        TextView PozivnikText = (TextView)findViewById(R.id.pozivnikText);
		// The asset font and the 26 sp size apply only when normalFont is false. tUra uses the
		// same rule.
		Typeface tf = Typeface.createFromAsset(getAssets(),"ds-digi.ttf"); 
        if (!normalFont) {
            PozivnikText.setTypeface(tf);
	        PozivnikText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
        PozivnikText.setText(Sporocilo3);
        // Together with ScrollingMovementMethod, this lets a long message scroll inside the view.
        PozivnikText.setFocusableInTouchMode(true);
        PozivnikText.setMovementMethod(new ScrollingMovementMethod());
        
        ImageView iv = (ImageView)findViewById(R.id.ivDelete);
        iv.setVisibility(View.INVISIBLE);
        iv = (ImageView)findViewById(R.id.ivPrevious);
        iv.setVisibility(View.INVISIBLE);
        iv = (ImageView)findViewById(R.id.ivNext);
        iv.setVisibility(View.INVISIBLE);

        TextView tUra = (TextView)findViewById(R.id.tUra);
		if (!normalFont) tUra.setTypeface(tf);
        tUra.setText(df.format(c.getTime()));
        
        // An empty target blanks its label. A label shows the text before the first comma, and
        // sendSMS and openLink use the text after it. For example, "OK,On my way" shows "OK" and
        // sends "On my way".
        if(DAno.isEmpty()) DAt="";
        TextView tbDA = (TextView)findViewById(R.id.tbDa);
        tbDA.setText(DAt.split(",")[0]);
        
        if(KASNEJEno.isEmpty()) KASNEJEt="";
        TextView tbKASNEJE = (TextView)findViewById(R.id.tbKasneje);
        tbKASNEJE.setText(KASNEJEt.split(",")[0]);
        
        if(NEno.isEmpty()) NEt="";
        TextView tbNE = (TextView)findViewById(R.id.tbNe);
        tbNE.setText(NEt.split(",")[0]);
        
        TextView tRecNo = (TextView)findViewById(R.id.tRecNo);
        tRecNo.setText("");

		// Posting with no delay makes the first ring start right after onCreate returns.
		pozivnikTimerT.post(pozivnikTimerR);
		
        

		// buttons must be held for defCasG ms before they act
		ImageButton btnDa = (ImageButton) findViewById(R.id.bDa);
	    btnDa.setOnTouchListener(new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // ACTION_MASK removes the pointer index bits, so multi-touch events still match
	            // DOWN and UP.
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	                btnDa.setImageResource(R.drawable.gumb_gd);
	                casG = System.currentTimeMillis();
					break;
	            case MotionEvent.ACTION_UP:
	            	btnDa.setImageResource(R.drawable.gumb_g);
	            	// Compares against the press time stored on ACTION_DOWN. With defCasG 0, every
	            	// release acts.
	            	if (System.currentTimeMillis() >= (casG + defCasG)){
		                kliciDa(v);
	            	}else{
	        			quickMsg(getResources().getString(R.string.sHoldTouch).replace("%ms", String.valueOf(defCasG)));
	            	}
	                break;
	            }
	            return false;
	        }
	    });
	   
	    
		ImageButton btnKasneje = (ImageButton) findViewById(R.id.bKasneje);
		btnKasneje.setOnTouchListener(new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	            	btnKasneje.setImageResource(R.drawable.gumb_yd);
	                casG = System.currentTimeMillis();
	                break;
	            case MotionEvent.ACTION_UP:
	            	btnKasneje.setImageResource(R.drawable.gumb_y);
	            	if (System.currentTimeMillis() >= (casG + defCasG)){
		                kliciKasneje(v);
	            	}else{
	        			quickMsg(getResources().getString(R.string.sHoldTouch).replace("%ms", String.valueOf(defCasG)));
	            	}
	                break;
	            }
	            return false;
	        }
	    });
		
		
		ImageButton btnNo = (ImageButton) findViewById(R.id.bNe);
		btnNo.setOnTouchListener(new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	            	btnNo.setImageResource(R.drawable.gumb_rd);
	                casG = System.currentTimeMillis();
	                break;
	            case MotionEvent.ACTION_UP:
	            	btnNo.setImageResource(R.drawable.gumb_r);
	            	if (System.currentTimeMillis() >= (casG + defCasG)){
		                kliciNe(v);
	            	}else{
	        			quickMsg(getResources().getString(R.string.sHoldTouch).replace("%ms", String.valueOf(defCasG)));
	            	}
	                break;
	            }
	            return false;
	        }
	    });
		
    }

	
	private void pokaziOglas(){
		new Reklame(null, this);
		Reklame.pokaziReklamePozivnik();
	}

	
	/**
	 * Profile column 12, which selects the repeat schedule in pozivnikTimerR.
	 */
	private int ringRepeat=0;
	/**
	 * Number of rings so far, counting the first.
	 */
	private int repeatCnt = 0;
    Handler pozivnikTimerT = new Handler();
        
    
	/**
	 * Every run after the first silences the previous ring, pauses, and rings again. Schedules: 1
	 * gives three rings a minute apart, 2 gives ten a minute apart, 3 and 4 the same counts five
	 * minutes apart, 5 repeats every five minutes and 6 every hour. Any other value rings once.
	 * With 1, the runs at 0, 60 and 120 s leave repeatCnt at 1, 2 and 3, and 3<3 stops the
	 * schedule.
	 */
	Runnable pozivnikTimerR = new Runnable() { 
	   public void run() {
			if (repeatCnt > 0) {
				ugasni(true);
				try {
					// The Handler was created on the main thread, so this pause blocks the UI for
					// a second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			zvoniInVibriraj();
			repeatCnt++;
			
			switch (ringRepeat) {
	        	case 1:
	        		if (repeatCnt<3) pozivnikTimerT.postDelayed(this,60000);
	        		break;
	        	case 2:
	        		if (repeatCnt<10) pozivnikTimerT.postDelayed(this,60000);
	        		break;
	        	case 3:
	        		if (repeatCnt<3) pozivnikTimerT.postDelayed(this,300000);
	        		break;
	        	case 4:
	        		if (repeatCnt<10) pozivnikTimerT.postDelayed(this,300000);
	        		break;
	        	case 5:
	        		pozivnikTimerT.postDelayed(this,300000);
	        		break;
	        	case 6:
	        		pozivnikTimerT.postDelayed(this,3600000);
	        		break;
        		default:
        	}
			
	   }
	};

	
	/**
	 * Raises the ring stream to its maximum, builds a new player for the chosen tone, sets its
	 * gain, starts it, schedules the timed stop for ringTime, and starts vibration.
	 */
	private void zvoniInVibriraj() {

		int nStreamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		int nStreamMaxRingVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        try {
    	    audio.setStreamVolume(
    	    		AudioManager.STREAM_RING,
	    	        nStreamMaxVolume,
	    	        0);
        } catch (Exception e1) {
        	e1.printStackTrace();
		}

		// Releases the previous ring's player before replacing it, so repeated rings don't keep
		// old players.
		if (mpBeep != null) mpBeep.release();
		mpBeep = new MediaPlayer();
		mpBeep.reset();
		
		// An empty name, "Privzeto" or a file that can't be read plays the bundled pager sound. Any
		// other name is read from the app's files directory.
		String tonePath = getApplicationInfo().dataDir+"/files/"+melodija;
		if (melodija.contentEquals("") || melodija.contentEquals("Privzeto") || !new File(tonePath).canRead()) {
	        try {
	        	Resources r = context.getResources();
	        	AssetFileDescriptor aFile = r.openRawResourceFd(R.raw.pager);
	        	// A raw resource lives inside the APK file, so both the start offset and the
	        	// length are needed.
	        	mpBeep.setDataSource(aFile.getFileDescriptor(), aFile.getStartOffset(), aFile.getDeclaredLength());
	        	aFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        	        		
		} else {
	        try {
				mpBeep.setDataSource(this, Uri.parse(tonePath));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Set before prepare, so playback follows the ring stream's volume.
		mpBeep.setAudioStreamType (AudioManager.STREAM_RING);


		try {
			mpBeep.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int maxVolume = 25;
		// Maps the 0..25 setting onto a logarithmic player gain. For example, volume 20 gives 1 -
		// ln(5)/ln(25) = 0.5, volume 24 and 25 give 1 and volume 0 gives 0.
		float logVolume = (float) (1 - (Math.log(Math.max(1, maxVolume - volume)) / Math.log(maxVolume)));
		
		// With phone volume, the ring stream goes back to its earlier level and the player runs at
		// full gain. Otherwise the ring stream stays at maximum and the setting controls the
		// player's gain.
		if (isPhoneVolume){
	        try {
	        	// Scales the level from one maximum to the other. Both maxima come from
	        	// STREAM_RING, so 5 of 7 stays 5.
	        	originalRingVolume = Math.round(((float) originalRingVolume/nStreamMaxRingVolume)*nStreamMaxVolume);
	    	    audio.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume, 0);
	        } catch (Exception e1) {}        
			mpBeep.setVolume(1.0f, 1.0f);
		} else {
			mpBeep.setVolume(logVolume, logVolume);
		}

		vibro = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// ringTime 0 plays the tone once. Otherwise it loops until ugasniR or ugasni stops it.
		mpBeep.setLooping(ringTime>0); 
		mpBeep.start();
		switch (ringTime) {
		case 0:
			break;
		case 1:
			ugasniT.postDelayed(ugasniR, 10000);
			break;
		case 2:
			ugasniT.postDelayed(ugasniR, 30000);
			break;
		case 3:
	    	ugasniT.postDelayed(ugasniR, 60000);
			break;
		case 4:
			ugasniT.postDelayed(ugasniR, 3600000);
			break;
		}

		// The pattern alternates pause and vibrate durations in ms, starting with no delay. A
		// repeat index of -1 plays it once, and 0 repeats it from the start until vibro.cancel.
		long pattern[] = {0, 100, 200, 300, 200, 100, 500, 200, 100};
		if (vibrate){
			if (ringTime==0) vibro.vibrate(pattern,-1);
			else vibro.vibrate(pattern,0);
		}
	}
	
	
	/**
	 * The timed stop ends only the current ring. It leaves pozivnikTimerR scheduled, so later
	 * repeats still ring.
	 */
	Handler ugasniT = new Handler();
    Runnable ugasniR = new Runnable() {
        public void run() {
			mpBeep.stop();
			try {
				audio.setStreamVolume(AudioManager.STREAM_RING,originalVolume,0);
			} catch (Exception e) {}
			vibro.cancel();	
        }
    };

    
    
    
	public void openLink(String Stev,String Txt){
		String TxtQuery="";
		if (Txt.contains(",")) TxtQuery=Txt.split(",", 2)[1];
		if (!TxtQuery.isEmpty()) {
			Stev=Stev+ "?" + TxtQuery ;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Stev.toLowerCase()));
		try {
	    	startActivity(i);
		} catch (Exception e1) {
			quickMsg(e1.getMessage());
		}		
	}
	
	/**
	 * When Build.MANUFACTURER matches the checked name and the model is not the excluded one, the
	 * number goes in an "address" extra with the mms-sms type. Otherwise "sms:041" is uppercased
	 * and then rewritten to "sms:041" as the URI. The body is the text after the first comma, or
	 * all of Txt if it has no comma.
	 */
	public void sendSMS(String Stev,String Txt){
		String scheme="";
		Intent i;
		if ((android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")) && !(android.os.Build.MODEL.contains("N975F"))) {
			Stev = Stev.toUpperCase();
			Stev = Stev.replace("SMS:", "");
			i = new Intent(android.content.Intent.ACTION_VIEW);
			i.putExtra("address", Stev);
			i.setType("vnd.android-dir/mms-sms");
		} else {
			scheme = Stev.toUpperCase();
			scheme = scheme.replace("SMS:", "sms:");
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
		}
		String TxtBody=Txt;
		if (Txt.contains(",")) TxtBody=Txt.split(",", 2)[1];
		i.putExtra("sms_body", TxtBody);
		startActivity(i);
	}
	
	/**
	 * Tries a direct CALL pinned first to the phone package, then to the telecom package. If both
	 * fail, it logs and shows the permission message, waits a second, and opens the dialer with
	 * the number instead.
	 */
	public void callPhone(String number) {
	    Intent toCall = new Intent("android.intent.action.CALL");
	    try {
	    	toCall.setPackage("com.android.phone");
		    toCall.setData(Uri.parse("tel:"+number));
	    	this.startActivity(toCall);
	    } 
	    catch(Exception e1){
	    	toCall.setPackage("com.android.server.telecom");
	    	toCall.setData(Uri.parse("tel:"+number));
	        try {
	        	this.startActivity(toCall);
	        } catch(Exception e2){
	    		writeLog(getString(R.string.pager_NoPermission),3, true);
    			quickMsg(getString(R.string.pager_NoPermission));
                try {
                    TextView tv1 = (TextView)findViewById(R.id.pozivnikText);
                    tv1.setText(getString(R.string.pager_NoPermission));
                    Thread.sleep(1000);
                    
	    			Intent i = new Intent(Intent.ACTION_DIAL);
	    			i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION|Intent.FLAG_ACTIVITY_NEW_TASK);
	    			i.setData(Uri.parse("tel:"+number));
	    			startActivity(i);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

	        }
	    }
	}

	
	/**
	 * SMS: is checked first, so a target containing both "sms:" and "http" is sent as SMS. An
	 * empty target does nothing, but the screen still closes.
	 */
	public void kliciDa(View v){
		ugasni(true);
		if (DAno.toUpperCase().contains("SMS:")) sendSMS(DAno,DAt);
		else if (DAno.toUpperCase().contains("HTTP")) openLink(DAno,DAt);
		else if (!DAno.isEmpty()) callPhone(DAno);
		zapri();
	}
	
	/**
	 * Same dispatch as kliciDa, using the NE target and text.
	 */
	public void kliciNe(View v){
		ugasni(true);
		if (NEno.toUpperCase().contains("SMS:")) sendSMS(NEno,NEt);
		else if (NEno.toUpperCase().contains("HTTP")) openLink(NEno,NEt);
		else if (!NEno.isEmpty()) callPhone(NEno);
		zapri();
	}
	
	/**
	 * Same dispatch as kliciDa, using the KASNEJE target and text.
	 */
	public void kliciKasneje(View v){
		ugasni(true);
		if (KASNEJEno.toUpperCase().contains("SMS:")) sendSMS(KASNEJEno,KASNEJEt);
		else if (KASNEJEno.toUpperCase().contains("HTTP")) openLink(KASNEJEno,KASNEJEt);
		else if (!KASNEJEno.isEmpty()) callPhone(KASNEJEno);
		zapri();
	}
	
    /**
     * Removing the pending repeat keeps pozivnikTimerR from ringing again after finish. Callers
     * run ugasni first to stop the current ring.
     */
    private void zapri() {
		pozivnikTimerT.removeCallbacks(pozivnikTimerR);
    	finish();
    }

    
    
    
	@SuppressWarnings("unused")
	private void ugasni(Boolean restoreVolume) {
			ugasniT.removeCallbacks(ugasniR);
			
	    	if (mpBeep!= null) {
	    		if (mpBeep.isPlaying()) mpBeep.stop();
	    		if (restoreVolume) try {
					audio.setStreamVolume(AudioManager.STREAM_RING, originalVolume, 0);
				} catch (Exception e) {}
				vibro.cancel();
	    	}
	}
    
	/**
	 * Null, empty or non-numeric input gives 0.
	 */
	private int strToInt(String s){
		int a=0;
		try {a=Integer.parseInt(s);} catch (Exception e) {}
		return a;
	}
	
	/**
	 * True when the text contains "1" anywhere, so "1" and "10" are true, while "0" and "" are
	 * false.
	 */
	private boolean strToBool(String s) {
		return (s.contains("1"));
	}

	
    public Integer runSQL (String sql) {
    	return runSQL(sql, null);
    }

    /**
     * Opens the database on first use. Statements starting with SELECT fill nastavitve and return
     * the row count, and other statements return SQLite's changes() count. Any failure returns -1,
     * and the result is also kept in rowsAffected.
     */
    private Integer runSQL (String sql, String[] bindArgs) {
    	if (DB==null || !DB.isOpen()) {
    	    try {
    	        DB = openOrCreateDatabase("SMSPozivnik", Context.MODE_PRIVATE, null);
    	    } catch (SQLiteException e) {
				e.printStackTrace();
				writeLog(e.getLocalizedMessage(),4, true);
    	    }
    	}
        
    	int ret = -1;
    	Cursor cur;
        try {
            if (DB!=null && !sql.isEmpty()) {
	            queryRes = "";
	            // Only the first six characters are checked, case-insensitively, so "select * ..."
	            // counts as a query and "INSERT ..." does not.
	            if (sql.substring(0,6).toUpperCase().contains("SELECT")){
	            	cur = DB.rawQuery(sql,bindArgs);
	            	// A new array for each SELECT, so a query that returns no row leaves all 20
	            	// entries null.
	            	nastavitve = new String[20];
		    		int colCount = cur.getColumnCount();
		    		if (cur.moveToFirst()) {
		    			if (cur != null) {
		    				for (int i=0;i<colCount;i++) {
		    					nastavitve[i]=(cur.getString(i) == null ? "" : cur.getString(i));
		    				}
		    			}
		    		}
	            	ret=cur.getCount();
	            	cur.close();
	            } else {
		            if (bindArgs != null) {
		                DB.execSQL(sql, bindArgs);
		            } else {
		                // several statements may be joined with <br>
		                String[] queryBatch = sql.split("<br>");
		                for (int i = 0; i < queryBatch.length; i++) {
		                    if (!queryBatch[i].isEmpty()) {
			                    DB.execSQL(queryBatch[i]);
		                    }
		                }
		            }
		            // changes() counts rows changed by the most recent statement, so after a <br>
		            // batch only the last statement is counted.
		            sql = "SELECT Changes()";
		            cur = DB.rawQuery(sql,null);
		            ret=0;
		    		if (cur.moveToFirst()) ret = cur.getInt(0);
		    		cur.close();
	            }
            }
        } catch (SQLiteException e) {
        	// Failures of ALTER TABLE statements leave queryRes empty and print nothing.
        	if (!sql.contains("ALTER TABLE")) {
	            e.printStackTrace();
	            queryRes = (e.getMessage().replace("\"", "").replace("'", "") + "|");
        	}
        } catch (Exception ex){
            ex.printStackTrace();
            queryRes = (ex.getMessage().replace("\"", "").replace("'", "") + "|");
        }
		rowsAffected = ret;
        return ret;
    }


	
	private void writeLog(String msg, int type) {
		writeLog(msg, type, false);
	}
	
	/**
	 * Types 1 and 5 log as info, 2 as warning and 3 as error, and 2, 3, 4 and 5 wrap the text in a
	 * font color tag. Type 4 writes neither to logcat nor to the table. newLine puts a line break
	 * before the timestamp.
	 */
	private void writeLog(String msg, int type, boolean newLine) {
		switch (type) {
			case 1:
				Log.i("SMSpozivnik", msg);
				break;
			case 2:
				Log.w("SMSpozivnik", msg);
				msg = "<font color='#FFEC4D'>" + msg + "</font>"; 
				break;
			case 3:
				Log.e("SMSpozivnik", msg);
				msg = "<font color='#FF4040'>" + msg + "</font>"; 
				break;
			case 4:
				msg = "<font color='red'>" + msg + "</font>"; 
				break;
			case 5:
				Log.i("SMSpozivnik", msg);
				msg = "<font color='#4DB6FF'>" + msg + "</font>"; 
				break;
		}

	    // runSQL reports a failure to open the database as type 4, and skipping the insert for
	    // that type keeps writeLog and runSQL from calling each other in a loop.
	    if (type!=4) {
		    Calendar c = Calendar.getInstance(); 
		    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		    String formattedDate = df.format(c.getTime());
            if (newLine) formattedDate = "\n" + formattedDate;
	
		    runSQL("INSERT INTO ErrorLog (DatumUra,Log) VALUES (?,?)",
		    		new String[] { formattedDate, msg });
	    }
	}

	/**
	 * Cancels the previous toast so quick repeated presses replace the message instead of queueing
	 * it. Exceptions are ignored.
	 */
	private void quickMsg(String message) {
		try{
			if(toast != null){
				toast.cancel();
			}
			toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.show();
		}
		catch(Exception e){
			
		}
	}	
    
}
