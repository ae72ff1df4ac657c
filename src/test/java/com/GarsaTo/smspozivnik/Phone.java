/*
 * Drives the whole app under Robolectric and prints what a user would see. run stores the allowed
 * senders in the app's preferences, broadcasts one SMS built from a real PDU by sms, and runs the
 * main looper so the receiver acts on it. It shows whatever activity that started, then starts the
 * launcher the same way. show follows activities that only hand on before it prints six views, and
 * for the pager it also reads the static player by reflection.
 */
package com.GarsaTo.smspozivnik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.android.internal.telephony.gsm.SmsMessage;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * The start runner: Robolectric plays the phone. With the set senders (-Dnumbers, by default the
 * sender), it delivers one SMS (-Dsender, -Dtext) as the phone does, shows the screen the app
 * opens for it, then starts the launcher and shows its screen.
 * Run it with: mvn -q test -Dtest=Phone -Dsender=041111222 "-Dtext=Požar v hiši"
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turns off CloseGuard's reports of resources that are never closed.
        CloseGuard.setEnabled(false);
        // Every media source gets a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play whatever tone the pager picks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Put back before the launcher runs, so a default handler set while the SMS screen ran
        // does not stay in place.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        String sender = System.getProperty("sender", "041111222");
        // the set senders, as the user enters them: -Dnumbers, or else the sender itself
        app.getSharedPreferences("SMSpozivnik", Context.MODE_PRIVATE).edit().putString("SMSno", System.getProperty("numbers", sender)).commit();
        app.sendBroadcast(sms(sender, System.getProperty("text", "Test")));
        // The broadcast is only queued; idling the main looper runs the receiver and anything it
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            System.out.println("The SMS started nothing.");
        } else {
            show(started);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        show(new Intent(app, MainActivity.class));
    }

    /** SMS_RECEIVED as the phone broadcasts it: an SMS-DELIVER PDU behind an empty SMSC. */
    static Intent sms(String sender, String text) {
        byte[] tpdu = SmsMessage.getDeliverPdu(null, sender, text, System.currentTimeMillis()).encodedMessage;
        // The array is one byte longer than the TPDU, and the copy starts at index 1, so pdu[0]
        // stays 0: the zero-length SMSC field a received PDU begins with.
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        // The "3gpp" format makes the PDU be parsed as GSM rather than CDMA.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu})
                .putExtra("format", "3gpp");
    }

    /** Starts the intent's activity, follows one that it hands on to, and prints the screen. */
    private static void show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // A screen that only hands on, as MainActivity does to the history, is skipped, so the
        // printed screen is the one left showing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            show(next);
            return;
        }
        System.out.println("== " + type.getSimpleName());
        // Ids are looked up by name at run time, so every shown screen must have all six views; a
        // missing one gives null and the print throws.
        for (String name : new String[] {"tUra", "tRecNo", "pozivnikText", "tbDa", "tbKasneje", "tbNe"}) {
            TextView view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            System.out.println(name + ": " + view.getText());
        }
        if (activity instanceof Pozivnik) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            System.out.println("rings: " + ringing() + ", vibrates: " + shadowOf(vibrator).isVibrating());
        }
    }

    /** The pager's player. */
    static MediaPlayer player() throws Exception {
        // getDeclaredField with setAccessible reads the field whatever its access; the null
        // instance works because it is static.
        Field player = Pozivnik.class.getDeclaredField("mpBeep");
        player.setAccessible(true);
        return (MediaPlayer) player.get(null);
    }

    /** Whether the pager's player is playing. */
    static boolean ringing() throws Exception {
        return player().isPlaying();
    }
}
