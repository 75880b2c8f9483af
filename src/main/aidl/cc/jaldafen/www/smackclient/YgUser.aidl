package cc.jaldafen.www.smackclient;

parcelable YgUser;
