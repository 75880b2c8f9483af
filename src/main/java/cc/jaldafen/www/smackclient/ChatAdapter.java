/*
 * Backs the chat ListView with an in-memory list of YgMessage and draws each message with one of
 * two row layouts. addChat appends a message and triggers a redraw. getView picks chat_item_m when
 * the message's To equals the owner name given to the constructor, and chat_item for any other
 * non-null To.
 */
package cc.jaldafen.www.smackclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
    private Context context;

    private String myname;

    private List<YgMessage> list;

    public ChatAdapter(Context context, List<YgMessage> list,String name) {
        this.context = context;
        this.list = list;
        this.myname = name;
    }

    public void addChat(YgMessage chat){
        list.add(chat);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        MyHolder myHolder;

        // A message with a null To gets no fresh row, and the view passed in is returned as it is.
        if(list.get(i).getTo() != null) {
            if (list.get(i).getTo().equals(myname)) {
                // A new row is inflated on every call, and the holder objects are only local, so
                // nothing is reused between calls.
                view = LayoutInflater.from(context).inflate(R.layout.chat_item_m, viewGroup, false);

                myHolder = new MyHolder();


                myHolder.chat = (TextView) view.findViewById(R.id.chat);


                myHolder.chat.setText(list.get(i).getBody());
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.chat_item, viewGroup, false);

                holder = new Holder();

                holder.chat = (TextView) view.findViewById(R.id.chat);


                holder.chat.setText(list.get(i).getBody());
            }
        }
        return view;
    }

    static class MyHolder  {
        TextView chat;
    }

    static class Holder {

        TextView chat;
    }
}
