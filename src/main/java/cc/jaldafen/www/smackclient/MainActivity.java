/*
 * Main screen after sign-in: lists the roster and turns incoming chat callbacks into
 * notifications. onCreate only wires the list clicks and binds the service. Once ServiceConn
 * receives the AIDL proxy, it registers chatMessageListener and calls init. init puts the
 * account's username in the title and fills the list from getRoster through FriendsAdapter.
 * Tapping a friend starts ChatActivity with the own name, the friend's jid and the display name,
 * and the options menu opens AddActivity.
 */
package cc.jaldafen.www.smackclient;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.jaldafen.www.smackclient.aidl.ClientChatMessageListener;
import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private ListView friends;
    private ServiceConn conn;

    /**
     * Own user name, set by showInfo from the service and passed to ChatActivity as "myname".
     */
    private String user;

    private IServiceAidlInterface smackService;

    /**
     * Callback handed to the service. Each message posts a notification with id 5, the same id
     * MsgReceiver uses, so a new one replaces whichever is showing.
     */
    private ClientChatMessageListener chatMessageListener = new ClientChatMessageListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void receiveChatMessage(String from, String body) throws RemoteException {
            Log.d(TAG,from+":"+body);
            NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            // This notification sets no content intent, unlike the one MsgReceiver builds.
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentTitle("New Message")
                    .setContentText(body)
                    .setTicker(from)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            manager.notify(5, notification);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        friends = (ListView) findViewById(R.id.friends);

        friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Name and jid are read from the row's TextViews, so they are whatever
                // FriendsAdapter wrote into R.id.name and R.id.jid.
                TextView name = (TextView) view.findViewById(R.id.name);
                TextView jid = (TextView) view.findViewById(R.id.jid);
                String toUser = name.getText().toString();
                String tojid = jid.getText().toString();
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                // showInfo sets user before showFriends fills the list, so any row that exists has
                // it set. It stays null if getAccountAttribute failed or returned null.
                intent.putExtra("myname", user);
                intent.putExtra("jid", tojid);
                intent.putExtra("name",toUser);
                startActivity(intent);
            }
        });

        conn = new ServiceConn();
        Intent intent_Service = new Intent("android.intent.action.SMACK_CLIENT_SERVICE");
        intent_Service.setPackage("cc.jaldafen.www.smackclient");
        bindService(intent_Service, conn, Service.BIND_AUTO_CREATE);
    }


    /**
     * The order matters: showInfo sets user before showFriends shows the rows that pass it on.
     */
    private void init() {
        showInfo();
        showFriends();
    }

    /**
     * Does nothing without a service, and the title then keeps its default.
     */
    private void showInfo() {
        if (smackService != null) {
            try {
                user = smackService.getAccountAttribute("username");
                setTitle(user);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void showFriends() {
        if (smackService != null) {
            try {

                // Each call replaces the adapter, so a reconnect rebuilds the list from a fresh
                // roster.
                List<YgUser> roster = smackService.getRoster();
                friends.setAdapter(new FriendsAdapter(getApplicationContext(), roster));

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 110 is the one onOptionsItemSelected checks.
        menu.add(1,110,1,"添加好友");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId();
        Log.e(TAG, index + "");
        switch (index){
            case 110:
                Intent intent = new Intent(getApplicationContext(),AddActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "finish");
            this.finish();
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate.
        unbindService(conn);
        super.onDestroy();
    }

    class ServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "连接服务器成功");
            smackService = IServiceAidlInterface.Stub.asInterface(iBinder);
            try {
                // The listener is registered before init runs. It is registered again on every
                // reconnect, because this callback runs each time the binding comes up.
                smackService.setClientChatMessageListener(chatMessageListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // init runs here and not in onCreate, because the proxy does not exist until this
            // callback.
            init();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "连接服务失败");
            smackService = null;
        }

    }
}
