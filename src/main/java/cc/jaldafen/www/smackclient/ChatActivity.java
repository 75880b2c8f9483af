/*
 * Shows one conversation with a single peer and sends typed text to it. The peer's jid, its
 * display name and the user's own name come from the starting intent, and an optional initial
 * message in the "msg" extra is shown first. Outgoing text goes through the bound AIDL service. On
 * a 200 reply it is appended locally with To set to the own name, which makes ChatAdapter draw it
 * in the own-message layout. Incoming messages arrive as "MsgRecerver" broadcasts caught by
 * ChatMsgReceiver, which is registered in onCreate and unregistered in onDestroy.
 */
package cc.jaldafen.www.smackclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;
import cc.jaldafen.www.smackclient.aidl.SmackServiceListener;

import java.util.ArrayList;

public class ChatActivity extends AppCompatActivity {

    private static final String TAG = "ChatActivity";
    private TextView toUser;
    private ListView chatBox;


    private ServiceConn conn;
    private Button send;
    private EditText content;

    /**
     * Own name from the "myname" extra; ChatAdapter compares each message's To against it to
     * choose the row layout.
     */
    private String myjid;
    /**
     * Peer jid. Incoming broadcasts are matched against its part before '@'.
     */
    private String toJid;

    private IServiceAidlInterface smackService;
    private SmackServiceListener smackServiceListener;

    private ChatAdapter chatAdapter;

    private ChatMsgReceiver msgReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle("Chat");

        toUser = (TextView) findViewById(R.id.toUser);
        chatBox = (ListView) findViewById(R.id.chatbox);
        send = (Button) findViewById(R.id.send);
        content  = (EditText) findViewById(R.id.content);

        Intent i = getIntent();
        myjid = i.getStringExtra("myname");
        toUser.setText(i.getStringExtra("name"));
        toJid = i.getStringExtra("jid");


        conn = new ServiceConn();
        Intent intent_Service = new Intent("android.intent.action.SMACK_CLIENT_SERVICE");
        intent_Service.setPackage("cc.jaldafen.www.smackclient");
        bindService(intent_Service, conn, Service.BIND_AUTO_CREATE);


        // The adapter owns this list from here on, and messages are only ever appended to it
        // through addChat.
        chatAdapter = new ChatAdapter(getApplicationContext(),new ArrayList<YgMessage>(),myjid);
        chatBox.setAdapter(chatAdapter);

        // Set when the activity is opened from MsgReceiver's notification, so the message that
        // triggered it is shown first.
        if(i.getParcelableExtra("msg") != null)
            chatAdapter.addChat((YgMessage)i.getParcelableExtra("msg"));

        msgReceiver = new ChatMsgReceiver();
        IntentFilter filter =new IntentFilter("MsgRecerver");
        // Priority 1000 places this receiver early in the ordered broadcast, so it can claim a
        // message before lower-priority receivers see it.
        filter.setPriority(1000);

        registerReceiver(msgReceiver,filter);

        event();
    }



    private void event(){
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(smackService != null) {
                    String msg = content.getText().toString();
                    // Empty input is ignored and the service is not called.
                    if(!msg.equals("")) {
                        try {
                            YgInfo rst =smackService.sendChatText(toJid, msg);
                            // Only code 200 counts as sent. Otherwise the text stays in the input
                            // box and the reply body is only logged.
                            if(rst.getCode()==200){
                                YgMessage ygMessage = new YgMessage();
                                // To is set to the own name so that ChatAdapter's equality check
                                // picks chat_item_m for this echo.
                                ygMessage.setTo(myjid);
                                ygMessage.setBody(msg);
                                chatAdapter.addChat(ygMessage);
                                content.setText("");
                                Log.d(TAG, "send success");
                            }else{
                                Log.d(TAG, rst.getBody());
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 110 is matched in onOptionsItemSelected and opens UserDetailsActivity with no
        // extras.
        menu.add(1,110,1,"详细信息");
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 110:
                Intent intent = new Intent(getApplicationContext(),UserDetailsActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG,"finish");
            this.finish();
        }

        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both teardown calls pair with onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unbindService(conn);
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    private class ServiceConn implements ServiceConnection{


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG,"连接服务器成功");
            smackService = IServiceAidlInterface.Stub.asInterface(iBinder);
            try {
                // Hands smackServiceListener to the service each time the binding comes up.
                smackService.setSmackListener(smackServiceListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "连接服务失败");
            smackService = null;
        }
    }



    private class ChatMsgReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            YgMessage ygMessage = intent.getParcelableExtra("msg");
            Log.i(TAG,"received message");
            // Only the part before '@' is compared, so "alice@host/phone" matches a peer jid of
            // "alice@host". Messages from anyone else fall through untouched.
            if(ygMessage.getFrom().split("@")[0].equals(toJid.split("@")[0])) {
                chatAdapter.addChat(ygMessage);
                // Aborting stops lower-priority receivers of this ordered broadcast from also
                // handling a message already shown here.
                this.abortBroadcast();
            }
        }
    }
}
