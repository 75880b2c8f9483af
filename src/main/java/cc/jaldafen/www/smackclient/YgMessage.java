/*
 * Parcelable copy of one chat message's sender, recipient, body and type, so a message can cross
 * the AIDL boundary as four strings. getFromMessage fills it from a Smack Message, stores the type
 * as its enum constant name, and returns the same object so the call can be chained. The Parcel
 * constructor must read the strings in exactly the order writeToParcel writes them: from, to,
 * body, type.
 */
package cc.jaldafen.www.smackclient;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Message;

public class YgMessage implements Parcelable {

    /**
     * Has no setter; it is filled only by getFromMessage or from a Parcel.
     */
    private String from;
    private String to;
    private String body;
    private String type;

    public YgMessage() {
    }

    protected YgMessage(Parcel in) {
        from = in.readString();
        to = in.readString();
        body = in.readString();
        type = in.readString();
    }

    public static final Creator<YgMessage> CREATOR = new Creator<YgMessage>() {
        @Override
        public YgMessage createFromParcel(Parcel in) {
            return new YgMessage(in);
        }

        @Override
        public YgMessage[] newArray(int size) {
            return new YgMessage[size];
        }
    };

    public YgMessage getFromMessage(Message message) {
        from = message.getFrom();
        to = message.getTo();
        body = message.getBody();
        type = message.getType().name();
        return this;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(body);
        dest.writeString(type);
    }
}
