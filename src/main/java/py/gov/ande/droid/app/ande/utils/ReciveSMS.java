/*
 * Receives SMS broadcasts, rebuilds each message from the "pdus" extra and toasts its sender and
 * text. When a body contains "CODIGO", four characters are taken as a confirmation code and stored
 * both in the static codigo and, as an int, in RegistrarCelularActivity.CODIGO_CONFIRMACION, where
 * the registration screen can read it.
 */
package py.gov.ande.droid.app.ande.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import py.gov.ande.droid.app.ande.activities.RegistrarCelularActivity;

public class ReciveSMS extends BroadcastReceiver {
	
    final SmsManager sms = SmsManager.getDefault();
    String mobile;
    String body;
	/**
	 * Static, so the last code received is visible app-wide until the next one overwrites it.
	 */
	public static String codigo = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		 
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
 
        try {
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                 
                for (int i = 0; i < pdusObj.length; i++) {	
                	SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();
                     
                    mobile = phoneNumber.replaceAll("\\s","");;
                    // Each whitespace becomes '+', so "CODIGO 1234" turns into "CODIGO+1234", and
                    // characters 7 to 10 then give "1234". This works only when the word starts
                    // the text and is followed by exactly one separator.
                    body = message.replaceAll("\\s","+");;

					Log.i("SmsReceiver", "senderNum: "+ phoneNumber + "; message: " + body);					

					if(body.contains("CODIGO")){
						codigo = (body.substring(7,11));

						Log.e("ReciveSMS",codigo);
						RegistrarCelularActivity.CODIGO_CONFIRMACION = Integer.parseInt(codigo);
					}
 
                    // Show alert
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, "senderNum: "+ mobile + ", message: " + message, duration);
                    toast.show();
                     
                  }// end for loop
              }
  
        } catch (Exception e) {
            // Also catches a missing "pdus" extra, a body too short for the substring and a
            // non-numeric code. The rest of that broadcast is then skipped.
            Log.e("SmsReceiver", "Exception smsReceiver" +e);
             
        }
	}

}
