/*
 * Downloads an APK from the first URL given to execute into the app's files directory and then
 * asks the system to install it. setContext must be called before execute, because doInBackground
 * builds the file path from that context, while the install intent is started through
 * MainActivity.context. On Android N and later the file is offered through a FileProvider content
 * URI with read permission granted, and on older versions through a file URI. Any failure is only
 * logged.
 */
package com.GarsaTo.smspozivnik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateApp extends AsyncTask<String,Void,Void>{
    private Context context;
    public void setContext(Context contextf){
        context = contextf;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            Log.i("SMS pozivnik", "Nadgradnja - začetak nalaganja");

            String PATH = context.getFilesDir()+"/download/";
            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file, "UpdateSMSpozivnik.apk");
            if(outputFile.exists()){
            	outputFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(outputFile);

	    	Log.i("SMS pozivnik", "Nadgradnja - odgovor strežnika: "+c.getResponseMessage());
            InputStream is = c.getInputStream();

            // Copies the response in chunks of up to 65535 bytes until read returns -1.
            byte[] buffer = new byte[65535];
            int len1 = 0;
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();

            Log.i("SMS pozivnik", "Nadgradnja - datoteka naložena");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // dovolimo file:// URI
                try {
                    // Invoked by reflection; if the lookup or call fails, the stack trace is
                    // printed and installation goes on.
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File toInstall=new File(context.getFilesDir()+"/download", "UpdateSMSpozivnik.apk");
            Intent intent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a FileProvider declared for this package, and
                // files/download must be one of its shared paths.
                Uri apkUri = FileProvider.getUriForFile(MainActivity.context, "com.GarsaTo.smspozivnik.full.fileprovider", toInstall);
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                // setFlags replaces all flags, so NEW_TASK is added afterwards to keep the read
                // grant.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                Uri apkUri = Uri.fromFile(toInstall);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            MainActivity.context.startActivity(intent);

            Log.i("SMS pozivnik", "Nadgradnja - zagnan namestitveni program");
        } catch (Exception e) {
            Log.e("SMS pozivnik", "Napaka pri nadgradnji: " + e.getMessage());
        }
        return null;
    }

}
