/*
 * Holds the settings of one network directory as parsed from the engine configuration (ID, file
 * name, media, account, icon, auth format, and the USID and forced auto-connect flags), with a
 * getter and setter for each.
 */
package lk.dialog.wifi.Data;

import java.io.Serializable;

public class IpassDirectoryRecord implements Serializable{

    /**
     * Fixed version ID, so serialized records stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = -2823764235180295041L;
    private String mDirID;
    private String mDirFileName;
    private String mMedia;
    private String mAccount;
    private String mIcon;
    private boolean mUsidEnabled;
    private String mAuthFormat;
    private boolean mForcedAutoConnect;

    /**
     * Arguments are stored in order without checks, so any of the strings may be null, as
     * EngineXml passes when a Directory lacks a child element.
     */
    public IpassDirectoryRecord(String mDirID, String mDirFileName,
            String mMedia,
            String mAccount, String mIcon, boolean mUsidEnabled, String authFormat,
            boolean forcedAutoConnect) {
        super();
        this.mDirID = mDirID;
        this.mDirFileName = mDirFileName;
        this.mMedia = mMedia;
        this.mAccount = mAccount;
        this.mIcon = mIcon;
        this.mUsidEnabled = mUsidEnabled;
        mAuthFormat = authFormat;
        mForcedAutoConnect = forcedAutoConnect;
    }

    public String getDirectoryId() {
        return mDirID;
    }
    /**
     * Setters change the record in place. EngineXml keeps and hands out these same objects, so a
     * change is seen by later callers of getDirInfo and getDirectoryList.
     */
    public void setDirectoryId(String mDirID) {
        this.mDirID = mDirID;
    }
    public String getDirFileName() {
        return mDirFileName;
    }
    public void setDirFileName(String mDirFileName) {
        this.mDirFileName = mDirFileName;
    }
    public String getMedia() {
        return mMedia;
    }
    public void setMedia(String mMedia) {
        this.mMedia = mMedia;
    }
    public String getAccount() {
        return mAccount;
    }
    public void setAccount(String mAccount) {
        this.mAccount = mAccount;
    }
    public String getIcon() {
        return mIcon;
    }
    public void setIcon(String mIcon) {
        this.mIcon = mIcon;
    }
    public boolean isUsidEnabled() {
        return mUsidEnabled;
    }
    public void setUsidEnabled(boolean mUsidEnabled) {
        this.mUsidEnabled = mUsidEnabled;
    }

    public String getAuthFormat() {
        return mAuthFormat;
    }

    public void setAuthFormat(String auth) {
        mAuthFormat = auth;
    }

    public void setForcedAutoConnect(boolean forcedAutoConnect) {
        mForcedAutoConnect = forcedAutoConnect;
    }

    public boolean getForcedAutoConnect() {
        return mForcedAutoConnect;
    }
}
