/*
 * Reads account login settings from an XML configuration as parse events arrive and keeps them in
 * fields for later queries. The parent XmlConfig drives the parser and calls processXml for each
 * event. Each path array here is checked against the current position with isCurrentPath. Start
 * tags are used only to read the UseDefault attribute of display-text elements, while end tags
 * supply element text and booleans through getText and getBoolean. Any setting whose element is
 * absent keeps its field's initial value.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;
import java.util.ArrayList;

import lk.dialog.wifi.Util.StringUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccountsXml extends XmlConfig {
	public static final String FILENAME = "Accounts.XML";
	
	private String mPrefix = "";
	/**
	 * Gets one entry appended per Value element under Domain/List, in document order. Duplicates
	 * are kept and the list is never cleared here, so parsing a second document adds to the same
	 * list.
	 */
	private ArrayList<String> mDomainList = new ArrayList<String>();
	private boolean mShowDomain = true;
	private boolean mShowPrefix = false;
	private boolean mAllowModifyUsername = true;
	private boolean mAllowModifyDomain = true;
	private boolean mAllowModifyPassword = true;
	private boolean mAllowModifyPrefix = false;
	private boolean mAllowEditCache = true;
	private boolean mUseDefaultUserLabel = false;
	private boolean mUseDefaultPasswordLabel = false;
	private boolean mUseDefaultDomainLabel = false;
	private String mPrefixDisplayText = "";
	private String mUsernameDisplayText = "";
	private String mDomainDisplayText = "";
	private String mPasswordDisplayText = "";
	private boolean mUsingPrefix = false; // set once a prefix Show element has been read
	private String mUsernameDefaultValue = "";
	private String mPasswordDefaultValue = "";
	/**
	 * Used when no AuthFormat element is present; this class returns it as stored and never
	 * interprets it.
	 */
	private String mAuthFormat = "%a%u@%d";
	private String mAccountDisplayText = "";
	
	// Tag names
	private final String ACCOUNT = "Account";
	private final String ACCOUNTS = "Accounts";
	private final String ALLOW_EDIT_CACHE = "AllowEditCache";
	private final String ALLOW_MODIFY = "AllowModify";
	private final String ATTRIBUTES = "Attributes";
	private final String AUTH_FORMAT = "AuthFormat";
	private final String CACHE = "Cache";
	private final String DEFAULT_VALUE = "DefaultValue";
	private final String DISPLAY = "Display";
	private final String DISPLAY_TEXT = "DisplayText";
	private final String DOMAIN = "Domain";
	private final String LIST = "List";
	private final String NAME = "Name";
	private final String PASSWORD = "Password";
	private final String PREFIX = "Prefix";
	private final String SHOW = "Show";
	private final String TYPE = "Type";
	private final String USERNAME = "Username";
	private final String VALUE = "Value";
	private final String USE_DEFAULT = "UseDefault";
	
	// path arrays
	private final String[] ACCOUNT_DISPLAY_TEXT_PATH = new String[] {ACCOUNTS,ACCOUNT,DISPLAY_TEXT};
	/**
	 * Each array spells out the element names from the root Accounts element down to one setting,
	 * for matching with isCurrentPath.
	 */
	private final String[] PREFIX_SHOW_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PREFIX,DISPLAY,SHOW};
	private final String[] PREFIX_ALLOW_MODIFY_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PREFIX,DISPLAY,ALLOW_MODIFY};
	private final String[] PREFIX_DISPLAY_TEXT_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PREFIX,DISPLAY,DISPLAY_TEXT};
	private final String[] PREFIX_DEFAULT_VALUE_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PREFIX,DEFAULT_VALUE};
	private final String[] USERNAME_DEFAULT_VALUE_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,USERNAME,DEFAULT_VALUE};
	private final String[] PASSWORD_DEFAULT_VALUE_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PASSWORD,DEFAULT_VALUE};
	
	private final String[] DOMAIN_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,DOMAIN,LIST,VALUE};
	private final String[] SHOW_DOMAIN_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,DOMAIN,DISPLAY,SHOW};
	private final String[] AUTH_FORMAT_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,AUTH_FORMAT};
	
	private final String[] ALLOW_MODIFY_USERNAME_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,USERNAME,DISPLAY,ALLOW_MODIFY};
	private final String[] ALLOW_MODIFY_DOMAIN_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,DOMAIN,DISPLAY,ALLOW_MODIFY};
	private final String[] ALLOW_MODIFY_PASSWORD_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PASSWORD,DISPLAY,ALLOW_MODIFY};
	
	/**
	 * The edit-cache flag sits under Password/Cache, not under Display like the other modify
	 * flags.
	 */
	private final String[] ALLOW_EDIT_CACHE_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PASSWORD,CACHE,ALLOW_EDIT_CACHE};
	
	private final String[] USERNAME_DISPLAY_TEXT_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,USERNAME,DISPLAY,DISPLAY_TEXT};
	private final String[] DOMAIN_DISPLAY_TEXT_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,DOMAIN,DISPLAY,DISPLAY_TEXT};
	private final String[] PASSWORD_DISPLAY_TEXT_PATH = new String[] {ACCOUNTS,ACCOUNT,ATTRIBUTES,PASSWORD,DISPLAY,DISPLAY_TEXT};
	
	public String getPrefix(){
		return mPrefix;
	}
	
	public String getAuthFormat(){
		return mAuthFormat;
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later additions and can change this
	 * object's state.
	 */
	public ArrayList<String> getDomainList(){
		return mDomainList;
	}
	
	public boolean showDomain(){
		return mShowDomain;
	}
	
	public boolean showPrefix(){
		return mShowPrefix;
	}
	
	public boolean allowModifyUsername(){
		return mAllowModifyUsername;
	}
	
	public boolean allowModifyPassword(){
		return mAllowModifyPassword;
	}
	
	public boolean allowModifyDomain(){
		return mAllowModifyDomain;
	}
	
	public boolean allowModifyPrefix(){
		return mAllowModifyPrefix;
	}
	
	public boolean allowEditCache(){
		return mAllowEditCache;
	}
	
	public boolean allowDefaultUserlabel(){
		return mUseDefaultUserLabel;
	}
	
	public boolean allowDefaultPasswordlabel(){
		return mUseDefaultPasswordLabel;
	}
	
	public boolean allowDefaultDomainlabel(){
		return mUseDefaultDomainLabel;
	}
	
	public String prefixDisplayText(){
		return mPrefixDisplayText;
	}
	
	/**
	 * True once any prefix Show element has been read, whatever its value; showPrefix gives the
	 * value itself.
	 */
	public boolean usingPrefix(){
		return mUsingPrefix;
	}
	
	public String usernameDefaultValue(){
		return mUsernameDefaultValue;
	}
	
	public String passwordDefaultValue(){
		return mPasswordDefaultValue;
	}
	
	public String usernameDisplayText(){
		return mUsernameDisplayText;
	}
	
	public String domainDisplayText(){
		return mDomainDisplayText;
	}
	
	public String passwordDisplayText(){
		return mPasswordDisplayText;
	}
	
	public String accountDisplayText(){
		return mAccountDisplayText;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException{
		// Only START_TAG and END_TAG events are handled; text and all other events fall to the
		// default branch and are ignored here.
		switch (parser.getEventType()) {
		// Attributes are read at the start tag, so the UseDefault flag is set here before the
		// matching end tag decides whether to take the element's text.
		case XmlPullParser.START_TAG:
			if (isCurrentPath(USERNAME_DISPLAY_TEXT_PATH)){
				mUseDefaultUserLabel = useDefaultLabel(parser);
			}
			else if (isCurrentPath(DOMAIN_DISPLAY_TEXT_PATH)){
				mUseDefaultDomainLabel = useDefaultLabel(parser);
			}
			else if (isCurrentPath(PASSWORD_DISPLAY_TEXT_PATH)){
				mUseDefaultPasswordLabel = useDefaultLabel(parser);
			}
			break;
		// The paths are all distinct, so at most one branch of this chain runs for a given end
		// tag.
		case XmlPullParser.END_TAG:
			if (isCurrentPath(PREFIX_DEFAULT_VALUE_PATH)){
				mPrefix = getText();
			}
			else if (isCurrentPath(DOMAIN_PATH)){
				mDomainList.add(getText());
			}
			else if (isCurrentPath(SHOW_DOMAIN_PATH)){
				mShowDomain = getBoolean();
			}
			else if (isCurrentPath(ALLOW_MODIFY_USERNAME_PATH)){
				mAllowModifyUsername = getBoolean();
			}
			else if (isCurrentPath(ALLOW_MODIFY_DOMAIN_PATH)){
				mAllowModifyDomain = getBoolean();
			}
			else if (isCurrentPath(ALLOW_MODIFY_PASSWORD_PATH)){
				mAllowModifyPassword = getBoolean();
			}
			else if (isCurrentPath(PREFIX_SHOW_PATH)){
				mUsingPrefix = true;
				mShowPrefix = getBoolean();
			}
			else if (isCurrentPath(PREFIX_ALLOW_MODIFY_PATH)){
				mAllowModifyPrefix = getBoolean();
			}
			else if (isCurrentPath(PREFIX_DISPLAY_TEXT_PATH)){
				mPrefixDisplayText =  getText();
			}
			else if (isCurrentPath(USERNAME_DEFAULT_VALUE_PATH)){
				mUsernameDefaultValue = getText();
			}
			else if (isCurrentPath(PASSWORD_DEFAULT_VALUE_PATH)){
				mPasswordDefaultValue = getText();
			}
			else if (isCurrentPath(USERNAME_DISPLAY_TEXT_PATH)){
				// Relies on the start tag having set the flag first: with UseDefault="YES" the
				// text is skipped and the display text keeps its earlier value, empty unless an
				// earlier element set it.
				if (!mUseDefaultUserLabel) {
					mUsernameDisplayText = getText();
				}
			}
			else if (isCurrentPath(DOMAIN_DISPLAY_TEXT_PATH)){
				if (!mUseDefaultDomainLabel){
					mDomainDisplayText = getText();
				}
			}			
			else if (isCurrentPath(PASSWORD_DISPLAY_TEXT_PATH)){
				if (!mUseDefaultPasswordLabel){
					mPasswordDisplayText = getText();
				}
			}
			else if (isCurrentPath(ALLOW_EDIT_CACHE_PATH)){
				mAllowEditCache = getBoolean();
			}
			else if (isCurrentPath(AUTH_FORMAT_PATH)){
				mAuthFormat = getText();
			}
			else if (isCurrentPath(ACCOUNT_DISPLAY_TEXT_PATH)){
				mAccountDisplayText = getText();
			}
				break;
		default:
			break;
		}
		// Returns true for every event, whether or not anything matched.
		return true;
	}

	/**
	 * Reads the UseDefault attribute of the current start tag. A missing or empty attribute gives
	 * false; otherwise the value is upper-cased and compared with YES, so "yes" or "Yes" give true
	 * while "true" or "1" give false.
	 */
	private boolean useDefaultLabel(XmlPullParser parser) {
		boolean useDefault = false;
		String useDefaultValue = parser.getAttributeValue(null, USE_DEFAULT);
		if (!StringUtil.isNullOrEmpty(useDefaultValue)){
			useDefault = useDefaultValue.toUpperCase().equals("YES");
		}
		return useDefault;
	}

}
