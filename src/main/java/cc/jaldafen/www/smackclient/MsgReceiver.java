/*
 * Turns a "MsgRecerver" broadcast carrying a YgMessage into a notification that reopens the
 * conversation. It fills a ChatActivity intent with the own name, the sender's jid, the sender's
 * name and the message itself. It then wraps that intent in a PendingIntent, posts the
 * notification with id 5 and aborts the broadcast.
 */
package cc.jaldafen.www.smackclient;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class MsgReceiver extends BroadcastReceiver {

    private static final String TAG = "MsgRecerver";


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("MsgRecerver")){
            Log.i(TAG,"received message");


            YgMessage ygMessage = intent.getParcelableExtra("msg");

            NotificationManager manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);


            Intent i = new Intent(context,ChatActivity.class);
            // A message with no To falls back to the fixed own name "admin". Otherwise the part
            // before '@' is used, so "bob@host" gives "bob".
            if(ygMessage.getTo() == null) {
                i.putExtra("myname","admin");
            }else {
                i.putExtra("myname", ygMessage.getTo().split("@")[0]);
            }
            i.putExtra("jid", ygMessage.getFrom());
            // The display name is the sender's part before '@', so "alice@host/phone" shows as
            // "alice".
            i.putExtra("name", ygMessage.getFrom().split("@")[0]);
            i.putExtra("msg",ygMessage);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every such notification share one
            // PendingIntent, and the newest message overwrites its extras.
            PendingIntent pi = PendingIntent.getActivity(context,0,i,PendingIntent.FLAG_UPDATE_CURRENT);



            builder.setContentTitle("New Message")
                    .setContentText(ygMessage.getBody())
                    .setTicker(ygMessage.getFrom())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            builder.setContentIntent(pi);
            Notification notification = builder.build();
            // Id 5 is shared with MainActivity's notifications, so each post replaces the one
            // before.
            manager.notify(5,notification);
            // Ends delivery of the ordered broadcast here. When ChatActivity's receiver runs
            // first, it aborts for its own peer, so this branch handles the messages that receiver
            // did not claim.
            this.abortBroadcast();


        }
    }
}
