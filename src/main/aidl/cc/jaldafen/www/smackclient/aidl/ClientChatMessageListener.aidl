package cc.jaldafen.www.smackclient.aidl;

interface ClientChatMessageListener {
    void receiveChatMessage(String from, String body);
}
