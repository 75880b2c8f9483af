package cc.jaldafen.www.smackclient;

parcelable YgVCard;
