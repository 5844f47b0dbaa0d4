/*
 * A Service that, while alive, listens for incoming SMS through its own nested receiver. onCreate
 * registers that receiver for SMS_RECEIVED, and onDestroy unregisters it, so codes are picked up
 * only between those two calls. onBind returns null, so the service can be started but not bound.
 * The nested receiver parses messages like the top-level ReciveSMS, but writes the code to this
 * class's static codigo instead of that class's.
 */
package py.gov.ande.droid.app.ande.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import py.gov.ande.droid.app.ande.activities.RegistrarCelularActivity;

public class ServiceCommunicator extends Service {

    /**
     * Inside this class, ReciveSMS names the nested class below, not the same-named class in this
     * package.
     */
    private ReciveSMS mSMSreceiver;
    private IntentFilter mIntentFilter;
    /**
     * Separate from ReciveSMS.codigo. Only the nested receiver here writes it.
     */
    public static String codigo = "";


    @Override
    public void onCreate() {
        super.onCreate();
        mSMSreceiver = new ReciveSMS();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // A dynamic registration, so messages arrive only while this service exists. It must be
        // matched by the unregisterReceiver call in onDestroy.
        registerReceiver(mSMSreceiver, mIntentFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mSMSreceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients can only start and stop the service.
        return null;
    }

    /**
     * Inner, not static, so each instance belongs to one service and its writes to codigo reach
     * ServiceCommunicator's field.
     */
    public class ReciveSMS extends BroadcastReceiver {
        final SmsManager sms = SmsManager.getDefault();
        String mobile;
        String body;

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
                        // Same whitespace-to-'+' rewrite as the top-level receiver, so
                        // substring(7,11) reads the four characters after "CODIGO+" when the word
                        // starts the text.
                        body = message.replaceAll("\\s","+");;

                        Log.i("SmsReceiver", "senderNum: "+ phoneNumber + "; message: " + body);

                        if(body.contains("CODIGO")){
                            codigo = (body.substring(7,11));

                            Log.e("ReciveSMS",codigo);
                            RegistrarCelularActivity.CODIGO_CONFIRMACION = Integer.parseInt(codigo);
                            RegistrarCelularActivity rc = new RegistrarCelularActivity();
                            rc.txt_codigoConfirmacion.setText(codigo);
                        }

                        // Show alert
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, "senderNum: "+ mobile + ", message: " + message, duration);
                        toast.show();

                    }// end for loop
                }

            } catch (Exception e) {
                // Any failure in parsing or in the code-handling block ends the processing of that
                // broadcast and is only logged.
                Log.e("SmsReceiver", "Exception smsReceiver" +e);
            }
        }
    }
}
