package cc.jaldafen.www.smackclient.aidl;

import cc.jaldafen.www.smackclient.YgInfo;
import cc.jaldafen.www.smackclient.YgMessage;
import cc.jaldafen.www.smackclient.YgVCard;
import cc.jaldafen.www.smackclient.aidl.ClientChatMessageListener;
import cc.jaldafen.www.smackclient.aidl.SmackServiceListener;

interface IServiceAidlInterface {
    void basicTypes(in YgInfo info, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);

    YgInfo register(String name, String password);

    YgInfo createAccount(String name, String password, String userName, String email);

    YgInfo login(String name, String password);

    String getAccountAttribute(String name);

    List getRoster();

    YgVCard getVCard();

    YgVCard getOneVCard(String user);

    void setVCard();

    YgInfo sendChatText(String to, String msg);

    YgInfo sendChatMessage(String to, in YgMessage message);

    List searchUser(String search, boolean username, boolean name, boolean email);

    YgInfo setSubscriptionMode(String mode);

    void setClientChatMessageListener(ClientChatMessageListener listener);

    YgInfo addFriend(String user, String name, in String[] groups);

    void sendFile(String to, String path, String description);

    void setSmackListener(SmackServiceListener listener);

    void disconnect();
}
