/*
 * A YgInfo that also carries a vCard's user line and first and last names, as the profile screens
 * show them. The parcel holds code and body from the parent, then user, first name and last name.
 * The Parcel constructor must keep that order, or the fields would shift into one another.
 */
package cc.jaldafen.www.smackclient;

import android.os.Parcel;

public class YgVCard extends YgInfo {

    private String user;
    private String firstName;
    private String lastName;

    public YgVCard() {
    }

    protected YgVCard(Parcel in) {
        super(in);
        user = in.readString();
        firstName = in.readString();
        lastName = in.readString();
    }

    /**
     * Hides YgInfo's CREATOR so a parcelled YgVCard is rebuilt as a YgVCard.
     */
    public static final Creator<YgVCard> CREATOR = new Creator<YgVCard>() {
        @Override
        public YgVCard createFromParcel(Parcel in) {
            return new YgVCard(in);
        }

        @Override
        public YgVCard[] newArray(int size) {
            return new YgVCard[size];
        }
    };

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(user);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }
}
