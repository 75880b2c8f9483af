package cc.jaldafen.www.smackclient.aidl;

interface SmackServiceListener {
    void receiveChatMessage(String body);

    void sendingFileStatus(String status, double progress, String error);
}
