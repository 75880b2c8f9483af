/*
 * Shows a list of YgUser in a list view, one row per user inflated from friend_item, with the
 * user's name and jid in two text fields. The adapter holds the list reference it was given, so
 * count and rows follow that list whenever the view asks again.
 */
package cc.jaldafen.www.smackclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class FriendsAdapter extends BaseAdapter {
    private Context context;

    private List<YgUser> list;

    public FriendsAdapter(Context context, List<YgUser> list) {
        this.context = context;
        this.list = list;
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
        // Ids are positions, so they shift if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only a missing row is inflated; a recycled row is reused, and both fields are rewritten
        // below so no earlier user's text stays.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.friend_item, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.name)).setText(list.get(i).getName());
        ((TextView) view.findViewById(R.id.jid)).setText(list.get(i).getJid());
        return view;
    }
}
