package cc.jaldafen.www.smackclient;

parcelable YgInfo;
