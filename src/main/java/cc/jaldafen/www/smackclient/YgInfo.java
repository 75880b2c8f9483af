/*
 * Result carrier for service calls, parcelled across the AIDL boundary: a numeric code and a text
 * body, set directly or copied from a Smack XMPPError. The Parcel constructor reads the two fields
 * in the same order writeToParcel writes them. Subclasses append their own fields after these two,
 * so this order is shared by all of them.
 */
package cc.jaldafen.www.smackclient;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.XMPPError;

public class YgInfo implements Parcelable {

    private int code;
    private String body;

    public YgInfo() {
    }

    protected YgInfo(Parcel in) {
        code = in.readInt();
        body = in.readString();
    }

    public static final Creator<YgInfo> CREATOR = new Creator<YgInfo>() {
        @Override
        public YgInfo createFromParcel(Parcel in) {
            return new YgInfo(in);
        }

        @Override
        public YgInfo[] newArray(int size) {
            return new YgInfo[size];
        }
    };

    /**
     * Overwrites both fields with the error's code and message; nothing else is touched.
     */
    public void getFromXMPPError(XMPPError error) {
        code = error.getCode();
        body = error.getMessage();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(body);
    }
}
