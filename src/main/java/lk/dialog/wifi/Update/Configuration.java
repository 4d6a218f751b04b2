package lk.dialog.wifi.Update;

import lk.dialog.wifi.Data.AccountsXml;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Util.Log;

public class Configuration
{
  private static final String TAG="OM.Configuration";

  /**
   * A null field means the parameter was not supplied. The field then falls back to the stored
   * user preference. An empty string counts as supplied.
   */
  String mParamPrefix=null; //set to null if the prefix parameter is absent, if not it will be set to prefix value
  String mParamUsername=null;
  String mParamDomain=null; //set to null if the domain parameter is absent, if not it will be set to domain value
  String mParamPassword=null;

  //auto connect's presence
  boolean mAutoConnectSpecified;
  //auto-connect's boolean value
  boolean mAutoConnect;

  private final int MAX_USERNAME_LENGTH=100;
  private final int MAX_PASSWORD_LENGTH=64;


  /**
   * The password is never printed, only "null" or "*". The autoconnect value prints as empty when
   * it was not specified.
   */
  @Override
  public String toString()
  {
    return String.format("username=%s domain=%s password=%s autoconnect=%s",
        mParamUsername, mParamDomain, (mParamPassword==null?"null":"*"), (mAutoConnectSpecified? mAutoConnect:""));
  }

  public Configuration(String prefix, String username, String domain, String password,  boolean autoConnectSpecified, boolean autoconnect)
  {
    mParamPrefix=prefix;
    mParamUsername=username;
    mParamDomain=domain;
    mParamPassword=password;
    mAutoConnectSpecified=autoConnectSpecified;
    mAutoConnect=autoconnect;
  }

  /**
   * Check if any configuration data present
   * @return if any config data present
   */
  boolean isConfigured()
  {
    // True when any parameter was supplied or autoconnect was specified. Only an all-null,
    // autoconnect-unspecified configuration counts as empty.
    return !(null==mParamPrefix && null==mParamUsername && null==mParamDomain && null==mParamPassword && !mAutoConnectSpecified) ;
  }

  /**
   * Return if username parameter present in the config info.
   */
  private boolean isParamUsernamePresent()
  {
    return null!=mParamUsername;
  }


  /**
   * Return if password parameter present in the config info.
   */
  private boolean isParamPasswordPresent()
  {
    return null!=mParamPassword;
  }

  /**
   * Return if domain parameter present in the config info.
   */
  private boolean isParamDomainPresent()
  {
    return null!=mParamDomain;
  }

  /**
   * Return if prefix parameter present in the config info.
   */
  private boolean isParamPrefixPresent()
  {
    return null!=mParamPrefix;
  }

  /**
   * Check if the username is compatible
   * @return true if compatible false otherwise
   */
  private boolean isUsernameCompatible()
  {
    //username exceeds maximum limit
    if(isParamUsernamePresent() && mParamUsername.length() > MAX_USERNAME_LENGTH)
    {
      Log.e(TAG, String.format("INCOMPATIBLE_USERNAME - username is >= %d characters",
          MAX_USERNAME_LENGTH));
      return false;
    }

    return true;
  }

  /**
   * Check if the password is compatible
   */
  private boolean isPasswordCompatible(Config config)
  {
    // An empty password skips both checks. It therefore passes even when saving passwords is
    // disallowed.
    if(isParamPasswordPresent() && mParamPassword.length() >0)
    {
      //password exceeds max limit
      if(mParamPassword.length() > MAX_PASSWORD_LENGTH)
      {
        Log.e(TAG, String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters",MAX_PASSWORD_LENGTH));
        return false;
      }
      //password present when allowEdit is false
      if(!config.getAccounts().allowEditCache())
      {
        Log.e(TAG, String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
        return false;
      }
    }

    return true;
  }

  /**
   * Check if prefix is compatible
   * @param config the default configuration
   * @return true if compatible false otherwise
   */
  private boolean isPrefixCompatible(Config config, String effectivePrefix)
  {
    //prefix change is not allowed and a different prefix was specified
    AccountsXml account=config.getAccounts();
    // Rejects only an explicitly supplied, non-empty prefix that differs case-insensitively from
    // the account prefix while prefix changes are locked. A prefix inherited from the user
    // preference never fails here.
    if(!account.allowModifyPrefix() && effectivePrefix.length() > 0 && isParamPrefixPresent() && account.getPrefix().compareToIgnoreCase(effectivePrefix)!=0)
    {
      Log.e(TAG, "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
      return false;
    }
    return true;
  }

  /**
   * Check if the domain is compatible
   * @param config the default configuration
   * @return true if compatible false otherwise
   */
  private boolean isDomainCompatible(Config config, String effectiveDomain)
  {
    AccountsXml account=config.getAccounts();
    // An empty effective domain always passes, as does any domain when editing is allowed.
    if(account.allowModifyDomain()||effectiveDomain.length()<=0)
    {
      //modify of domain is allowed, it doesn't matter what param domain contains
      //  no need to check
      //or no domain specified, no need to check whether it is a change

      return true;
    }

    //if domain modify is disabled, can specify the default domain

    if(account.getDomainList().size()>1)
    {
      //there are more than one domain stored in config xml, if domain param is set,
      // it should one of those in the list

      boolean bFound=false;
      for( String item: account.getDomainList())
      {
        if(item.compareToIgnoreCase(effectiveDomain)==0)
        {
          bFound=true;
        }
      }
      // A domain that came from the user preference is accepted even when it is not in the list.
      // Only an explicitly supplied one is rejected.
      if(isParamDomainPresent() && !bFound)
      {
        Log.e(TAG, "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
        return false;
      }
    }
    else
    {
      //there is only one domain in config xml, domain param must be
      //  same as the one in config xml
      //  so cannot use this operation to switch domain,
      if(isParamDomainPresent() && account.getDomainList().get(0).compareToIgnoreCase(effectiveDomain)!=0)
      {
        Log.e(TAG, "INCOMPATIBLE_PREFIX - domain specified is not allowed");
        return false;
      }
    }

    return true;
  }

  /**
   * Apply the configuration, save to userpref
   * @param cfg the default configuration
   * @param up user preference
   * @return SUCCESS if no error, otherwise the incompatibility found
   */
  ProvisionManager.ProvisionResult apply(Config cfg, UserPref up)
  {
    // Username and password are checked on the raw parameters. Domain and prefix are checked on
    // their effective values, which fall back to the user preference when absent.
    if(!isUsernameCompatible())
      return ProvisionManager.ProvisionResult.INCOMPATIBLE_USERNAME;

    if(!isPasswordCompatible(cfg))
      return ProvisionManager.ProvisionResult.INCOMPATIBLE_PASSWORD;

    AccountsXml account=cfg.getAccounts();
    String effectiveUsername=isParamUsernamePresent()?mParamUsername:up.getUserName();
    // Without a supplied password, the stored one is kept only when cached passwords may be
    // edited. Otherwise it is replaced by an empty string.
    String effectivePassword=isParamPasswordPresent()?mParamPassword:(account.allowEditCache()?up.getPassword():"");
    String effectivePrefix=isParamPrefixPresent()?mParamPrefix:up.getPrefix();
    String effectiveDomain=isParamDomainPresent()?mParamDomain:up.getDomain();

    //we need to use default username and prefix if they are not specified, check if domain is allowed first
    if(!isDomainCompatible(cfg, effectiveDomain))
      return ProvisionManager.ProvisionResult.INCOMPATIBLE_DOMAIN;

    //we need to use default username and prefix if they are not specified, check if prefix is allowed first
    if(!isPrefixCompatible(cfg, effectivePrefix))
      return ProvisionManager.ProvisionResult.INCOMPATIBLE_PREFIX;

    //now we set to userpref since everything is compatible
    //feed username, prefix, domain in one call
    up.setPassword(effectivePassword);
    // Nothing is written to the user preference until every check above has passed, so a rejected
    // configuration leaves it untouched.
    up.setCredentials(effectivePrefix, effectiveUsername, effectiveDomain, account.allowEditCache());
    if(mAutoConnectSpecified)
    {
      up.setAutoconnect(mAutoConnect);
    }

    return ProvisionManager.ProvisionResult.SUCCESS;
  }
}
