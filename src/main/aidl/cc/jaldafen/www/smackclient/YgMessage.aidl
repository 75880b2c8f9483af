package cc.jaldafen.www.smackclient;

parcelable YgMessage;
