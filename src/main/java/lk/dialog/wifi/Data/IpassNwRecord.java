/*
 * Holds one secured network's access data: SSID, username prefix and suffix, primary and alternate
 * auth methods, security mode and key, source, priority and directory id, plus an access
 * timestamp. Both constructors stamp the access time, and callers can refresh it through
 * updateAccessTime. The other members are plain getters and setters. getAuthInfo flattens the
 * credential fields into one colon-joined string, and toString renders them as a labeled block.
 */
package lk.dialog.wifi.Data;

import java.io.Serializable;

/*
 * IpassNwRecord - information related to accessing secured iPass networks
 *                 including credentials and security flags.
 */

public class IpassNwRecord implements Serializable
{
    /**
     * Keeps serialized instances readable after compatible class changes; changing this value
     * makes previously serialized records fail to deserialize.
     */
    private static final long    serialVersionUID = -9133289049976131397L;

    public enum Source { UNKNOWN, DIRECTORY, WIFIENTRY } 
    
    private String   mSsid;
	private String   mPrefix;
	private String   mSuffix;
	private String   mAuthMethod;
	private String   mAltAuthMethod;
	private String   mSecurity;
	private String   mSecurityKey;
	private Source   mSource;
    private int      mPriority;
    private String   mDirectoryId;
	private boolean  mFromDirectory;
	/**
	 * Milliseconds since the epoch, set at construction and on each updateAccessTime call; there
	 * is no setter for it.
	 */
	private long     mLastAccessTime;

	public IpassNwRecord() { updateAccessTime(); }
    public void updateAccessTime()
    {
        mLastAccessTime = System.currentTimeMillis();
    }
	public IpassNwRecord(String ssid, String prefix, String suffix, String authMethod, 
					    String altAuthMethod, String security, String securityKey, Source source, 
					    int priority, String dirid) 
	{
		updateAccessTime();
		mSsid = ssid;
		mPrefix = prefix;
		mSuffix = suffix;
		mAuthMethod = authMethod;
		mAltAuthMethod = altAuthMethod;
		mSecurity   = security;
		mSecurityKey= securityKey;
		mSource = source;
		mPriority = priority;
		mDirectoryId = dirid;
	}
	

	/**
	 * An entry with no auth method, null or empty, counts as personal; any non-empty value, even a
	 * single space, makes it non-personal.
	 */
	public boolean isPersonal() 
	{
		return mAuthMethod == null  ||  mAuthMethod.length() == 0;
	}

	public String getSsid() { return mSsid; }
	public void   setSsid(String ssid) { mSsid = ssid; }
	
	public String getPrefix() { return mPrefix; }
	public void   setPrefix(String prefix) { mPrefix = prefix; }
	
	public String getSuffix() { return mSuffix; }
	public void   setSuffix(String suffix) { mSuffix = suffix; }
	
	public String getAuthMethod() { return mAuthMethod; }
	public void   setAuthMethod(String authMethod) { mAuthMethod = authMethod; }

	public String getAltAuthMethod() { return mAltAuthMethod; }
	public void   setAltAuthMethod(String authMethod) { mAltAuthMethod = authMethod; }

	public String getSecurityKey() { return mSecurityKey; }
	public void   setSecurityKey(String securityKey) { mSecurityKey = securityKey; }
	
	public String getSecurityMode() { return mSecurity; }
	public void   setSecurityMode(String secmode) { mSecurity = secmode; }

	public Source getSource() { return mSource; }
	public void   setSource(Source source) { mSource = source; }
	
	public void setPriority(int priority) { mPriority = priority; }
	public int  getPriority() { return mPriority; }

    public long getLastAccessTime() { return mLastAccessTime; }
	
	public void   setDirectoryId(String dirId) { mDirectoryId = dirId; }
	public String getDirectoryId() { return mDirectoryId; }
	

	@Override
	public String toString() 
	{
		StringBuffer buf = new StringBuffer();
		buf.append("\nWifiNetworkRecord [");
		buf.append("\n   Prefix       = ").append(mPrefix);
		buf.append("\n   Suffix       = ").append(mSuffix);
		buf.append("\n   Security     = ").append(mSecurity);
		buf.append("\n   AuthMethod   = ").append(mAuthMethod);
		buf.append("\n   AltAuthMethod= ").append(mAltAuthMethod);
		buf.append("\n   SecurityKey  = ").append(mSecurityKey);
		buf.append("\n]");
		
		return buf.toString();
	}

	/**
	 * Joins prefix, suffix, auth method, security mode and key with colons, leaving out the SSID,
	 * alternate method and priority. Null fields print as null, so prefix a, suffix b, no method,
	 * mode WPA and key k give a:b:null:WPA:k.
	 */
	public String getAuthInfo() 
	{
		return String.format("%s:%s:%s:%s:%s",
							 mPrefix,
							 mSuffix,
							 mAuthMethod,
							 mSecurity,
							 mSecurityKey);
	}
}
