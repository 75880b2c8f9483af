/*
 * Lets the user search for accounts and open one of the results. It binds to the app's chat
 * service by action and package, and keeps the returned AIDL proxy in smackService. The search
 * button sends the typed text to searchUser and shows the returned users through FriendsAdapter.
 * Tapping a result row reads its jid text and opens UserInfo with it. The proxy is usable only
 * between onServiceConnected and onServiceDisconnected, and the binding made in onCreate is
 * released in onDestroy.
 */
package cc.jaldafen.www.smackclient;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

import java.util.List;

public class AddActivity extends AppCompatActivity {

    private static final String TAG = "AddActivity";

    private EditText content;
    private ListView users;
    private Button search;

    private ServiceConn conn;
    /**
     * Null until the binding completes and again after the service disconnects, so every call
     * through it is guarded by a null check.
     */
    private IServiceAidlInterface smackService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        setTitle("添加好友");

        content = (EditText) findViewById(R.id.content);
        users = (ListView) findViewById(R.id.users);
        search = (Button) findViewById(R.id.search);


        conn = new ServiceConn();
        // The implicit action is limited to this app's package with setPackage, because newer
        // Android releases reject implicit intents passed to bindService.
        Intent intent_Service = new Intent("android.intent.action.SMACK_CLIENT_SERVICE");
        intent_Service.setPackage("cc.jaldafen.www.smackclient");
        bindService(intent_Service, conn, Service.BIND_AUTO_CREATE);

        initEvent();
    }


    private void initEvent(){
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String findText = content.getText().toString();
                Log.d(TAG,findText);
                // A tap before the service connects does nothing: no search runs and the user gets
                // no message.
                if(smackService!=null){
                    try {
                        // The three true flags are passed through unchanged, and each search
                        // builds a fresh adapter that replaces the previous result list.
                        List<YgUser> result = smackService.searchUser(findText, true, true, true);
                        users.setAdapter(new FriendsAdapter(getApplicationContext(),result));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The jid is read back from the row's own TextView, not from the adapter's data,
                // so it is whatever text FriendsAdapter put into R.id.jid.
                TextView user = (TextView) view.findViewById(R.id.jid);
                Log.d(TAG,user.getText().toString());
                Intent intent = new Intent(getApplicationContext(),UserInfo.class);
                intent.putExtra("jid",user.getText().toString());
                startActivity(intent);
            }
        });

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "finish");
            this.finish();
        }

        // Back finishes the activity explicitly, and returning false for every key reports the key
        // to the framework as unhandled.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate; unbinding a connection that was never bound
        // throws IllegalArgumentException.
        unbindService(conn);
        super.onDestroy();
    }

    private class ServiceConn implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG,"连接服务器成功");
            smackService = IServiceAidlInterface.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "连接服务失败");
            smackService = null;
        }
    }

}
