/*
 * Builds a network access identifier by expanding a template of %-tokens with the values set
 * through the setters. naiString walks the template once, copying literal characters and
 * substituting %p, %a, %u, %d and %s. The configured format is always wrapped as %p...%s, so the
 * provider prefix and suffix frame every result. Fields start as empty strings, so unset parts
 * vanish from the output; isMandatoryParamsSet checks only the user name and domain.
 */
package lk.dialog.wifi.Util;

public class NaiString {
	private static String	TAG	= "OM.NaiString";

	private String mProviderPrefix = "";
	private String mUniqueId = "";			// SID/USID
	private String mCustomerPrefix = "";
	private String mUserName = "";
	private String mDomain = "";
	private String mProviderSuffix = "";
	private String mAuthFormat = "";		// e.g., %p/%u@%d
	private boolean mUsidEnabled = false;

	// return a NAI string constructed using the supplied parameters
	public String naiString()
	{
		StringBuffer output = new StringBuffer();

		String authFormat = "%p" + mAuthFormat + "%s";

		Log.d(TAG, "authFormat: " + authFormat);

		boolean foundPct = false;

		for (int i = 0; i < authFormat.length(); i++) {
			char c = authFormat.charAt(i);

			if (c == '%') {
				if (foundPct) {
					// if the previous char was also %, then write it
					output.append(c);
				}
			} else {
				if (foundPct) {

					if (c == 'p') {

						output.append(mProviderPrefix);
						if (mUsidEnabled && mUniqueId.length() > 0) {
							output.append(mUniqueId);
							output.append('/');
						}
					} else if (c == 'a') {

						output.append(mCustomerPrefix);

					} else if (c == 'u') {

						output.append(mUserName);

					} else if (c == 'd') {

						output.append(mDomain);

					} else if (c == 's') {

						output.append(mProviderSuffix);
					}

				} else {
					output.append(c);
				}
			}
			// foundPct is true only right after an unpaired %, so %% writes one % and clears the
			// flag; a % followed by anything other than p, a, u, d or s drops both characters, and
			// a trailing lone % is dropped.
			if (c == '%' && !foundPct) foundPct = true;
			else foundPct = false;

		}

		Log.d(TAG, "output: " + output.toString());
		return output.toString();
	}

	public void setUsidEnabled(boolean usidEnabled) { mUsidEnabled = usidEnabled; }


	/**
	 * @return true, if all the mandatory parameters for generating the NAI string are set
	 */
	public boolean isMandatoryParamsSet()
	{
		return (mUserName.length() > 0 && mDomain.length() > 0);
	}

	public void setProviderPrefix(String providerPrefix)
	{
		mProviderPrefix = providerPrefix;
	}

	public void setUniqueSID(String uniqueSID)
	{
		mUniqueId = uniqueSID;
	}

	public void setCustomerPrefix(String customerPrefix)
	{
		mCustomerPrefix = customerPrefix;
	}

	public void setUserName(String userName)
	{
		mUserName = userName;
	}

	public void setDomain(String domain)
	{
		mDomain = domain;
	}

	public void setProviderSuffix(String providerSuffix)
	{
		mProviderSuffix = providerSuffix;
	}

	public void setAuthFormat(String authFormat)
	{
		mAuthFormat = authFormat;
	}

	@Override
	public String toString() {

		return "authFormat= " + mAuthFormat + 
				" provPrefix=" + mProviderPrefix + 
				" usid=" + mUniqueId + 
				" custPrefix=" + mCustomerPrefix +
				" user=" + mUserName +
				" domain=" + mDomain +
				" provSuffix=" + mProviderSuffix;
	}
}
