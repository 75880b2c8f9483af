/*
 * A YgInfo that also carries a user entry's name, first name and jid. Its parcel holds the
 * parent's code and body first, then the three strings. The Parcel constructor reads them back in
 * that same order.
 */
package cc.jaldafen.www.smackclient;

import android.os.Parcel;

public class YgUser extends YgInfo {

    private String name;
    private String firstName;
    private String jid;

    public YgUser() {
    }

    protected YgUser(Parcel in) {
        // Must come first because writeToParcel writes the parent's fields before this class's
        // fields.
        super(in);
        name = in.readString();
        firstName = in.readString();
        jid = in.readString();
    }

    /**
     * Declared again here so a parcelled YgUser comes back as a YgUser, not as a plain YgInfo.
     */
    public static final Creator<YgUser> CREATOR = new Creator<YgUser>() {
        @Override
        public YgUser createFromParcel(Parcel in) {
            return new YgUser(in);
        }

        @Override
        public YgUser[] newArray(int size) {
            return new YgUser[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(jid);
    }
}
