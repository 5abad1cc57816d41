package com.solrator.identityGuard.identity;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solrator.identityGuard.mobile.R;
import com.solrator.identityGuard.mobile.json.JSONObject;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.softtoken.client.ClientUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;

/**
 * The full representation of an Identity that is capable of creating internal representations, generating OTPs and confirmation codes, and load graphical resources for GUI display.
 *
 */
public class Identity 
{
	/**
	 * Transaction registration successful.
	 */
	public static final int REGSTATUS_OK = 0;

	/**
	 * Transaction registration failed due to not being able to access the network.
	 */
	public static final int REGSTATUS_NO_NETWORK = 1;

	/**
	 * Transaction registration failed due to failing an SSL trust check.
	 */
	public static final int REGSTATUS_SSL_FAILURE = 2;
	
	/**
	 * Transaction registration failed due to not being able to connect to the server.
	 */
	public static final int REGSTATUS_CONNECT_FAILURE = 3;
	
	/**
	 * Transaction registration failed because the server sent back an unauthorized response.
	 */
	public static final int REGSTATUS_UNAUTHORIZED = 4;
	
	/**
	 * Transaction registration failed because the server reports that it does not support this API.
	 */
	public static final int REGSTATUS_UNSUPPORTED_VERSION = 5;
	
	/**
	 * Transaction registration failed due to an error.
	 */
	public static final int REGSTATUS_ERROR = 6;
	
	/**
	 * Transaction registration was not attempted.
	 */
	public static final int REGSTATUS_NA = 7;

	/**
	 * These key strings name the fields of the stored JSON record, so renaming one makes
	 * previously saved identities lose that field on load.
	 */
	private static final String IDENTITY_NAME = "name";
	private static final String IDENTITY_ID = "id";
	private static final String IDENTITY_DEFAULT = "defaultIdentity";
	private static final String IDENTITY_SMALL_GRAPHIC = "smallgraphic";
	private static final String IDENTITY_MEDIUM_GRAPHIC = "mediumgraphic";
	private static final String IDENTITY_COLOR = "color";
	private static final String IDENTITY_ORDER = "order";
	private static final String IDENTITY_CONFIG_URL = "configURL";
	private static final String IDENTITY_TRANSACTION_URL = "transactionURL";
	private static final String IDENTITY_IS_DELETED="isDeleted";
	private static final String IDENTITY_IS_ACTIVATED="isActivated";
	private static final String IDENTITY_LAST_TIME="lastTime";
	private static final String IDENTITY_MAX_TIME="maxTime";
	private static final String IDENTITY_ONLINE_TRANSACTIONS="online";
	
	private com.solrator.identityGuard.mobile.sdk.Identity id;
	private boolean defaultIdentity;
	private String name;
	private byte[] smallgraphic;
	private byte[] mediumgraphic;
	private Drawable smallgraphicDrawable;
	private Drawable mediumgraphicDrawable;
	private String color;
	private int order;
	private String configURL;
	private String transactionURL;
	private boolean isDeleted;
	private boolean isActivated;
	private long lastTime;
	private long maxTime;
	private boolean timeChecked;
	private boolean onlineTransactions;
	/**
	 * This field is never written by toJSONObject, so it starts at 0 (REGSTATUS_OK) on every
	 * created or loaded instance until set.
	 */
	int transactionRegistrationStatus;

	/**
	 * Creates an empty Identity.
	 */
	public Identity()
	{
	}

	/**
	 * Gets the identity's transaction registration status.
	 *
	 * @return registration status.
	 */
	public int getTransactionRegistrationStatus() 
	{
		return transactionRegistrationStatus;
	}

	/**
	 * Sets the identity's transaction registration status.  This is not persisted to Storage.
	 *
	 * @param transactionRegistrationStatus registration status.
	 */
	public void setTransactionRegistrationStatus(int transactionRegistrationStatus) 
	{
		this.transactionRegistrationStatus = transactionRegistrationStatus;
	}

	/**
	 * Trims the value and maps an all-whitespace or empty result to null, so " abc " gives "abc"
	 * and "  " gives null; null stays null.
	 */
	private static String convert(String s)
	{
		if (s != null)
		{
			s = s.trim();
			if (s.length() == 0)
				s = null;
		}
		return s;
	}
	
	/**
	 * A missing or blank field yields null rather than an empty array; anything else is
	 * base64-decoded.
	 */
	byte[] loadGraphic(JSONObject json, String field)
	{
		String s = convert(json.optString(field));
		return (s != null) ? ClientUtils.base64Decode(s) : null;
	}
	
	/**
	 * Creates an Identity from the specified device id, serial number and activation code.
	 *
	 * @param ctxt Android context.
	 * @param name Identity name.
	 * @param deviceId device id.
	 * @param serialNumber serial number.
	 * @param activationCode activation code.
	 * @param configURL the configuration URL, used when no configuration is given.
	 * @param config configuration, can be null.
	 * @return the generated identity.  This identity is not stored; call the {@link Storage#add(Identity)} method to store it.
	 * @exception Exception if it fails to generate the Identity and its secrets.
	 */
	public static Identity create(Context ctxt, String name, String deviceId, String serialNumber, String activationCode, URL configURL, IGConfig config) throws Exception
	{
		// A supplied config wins over configURL; configURL is only used when config is null, and
		// then color, graphics and transaction URL stay null. Order stays 0 and defaultIdentity
		// stays false.
		Identity identity = new Identity();
		
		if (config != null)
		{
			config.getTransactionURL();
		}
		IdentityProvider idProvider=new IdentityProvider(Util.getPlatformDelegate(ctxt));
		// If generation throws, no identity is returned and none of the later setters run.
		identity.setIdentity(idProvider.generate(deviceId, serialNumber, activationCode));
		identity.setName(name);
			
		if (config != null)
		{

			identity.setConfigURL(config.getConfigURL());
			identity.setTransactionURL(config.getTransactionURL());
			identity.setColor(config.getColor());
			identity.setSmallGraphic(config.getSmallGraphic());
			identity.setMediumGraphic(config.getMediumGraphic());
		}
		else if (configURL!=null)
		{
			identity.setConfigURL(configURL.toString());
			
		}
		identity.setIsDeleted(false);
		identity.setIsActivated(true);
		return identity;
	}
	
	/**
	 * Creates an Identity for online use from the specified SDK identity and configuration.
	 *
	 * @param identityName Identity name.
	 * @param identity the SDK identity.
	 * @param config configuration.
	 * @return the created identity.  This identity is not stored; call the {@link Storage#add(Identity)} method to store it.
	 */
	public static Identity createOnline(String identityName, com.solrator.identityGuard.mobile.sdk.Identity identity, IGConfig config)
	{
		// config must be non-null here, because it is dereferenced directly after setConfig.
		Identity idt = new Identity();
		idt.setIdentity(identity);
		idt.setName(identityName);
		idt.setConfig(config);
		idt.setConfigURL(config.getConfigURL());
		idt.setTransactionURL(config.getTransactionURL());
		idt.setColor(config.getColor());
		idt.setSmallGraphic(config.getSmallGraphic());
		idt.setMediumGraphic(config.getMediumGraphic());
		idt.setIsDeleted(false);
		idt.setIsActivated(true);
		return idt;
	}

	private void setIdentity(com.solrator.identityGuard.mobile.sdk.Identity identity) {
		id = identity;
	}

	/**
	 * name, id, defaultIdentity and order are read with get* and must be present; every other
	 * field falls back to an opt* default. The cached drawables, timeChecked and the registration
	 * status are not restored.
	 */
	Identity(JSONObject json) throws Exception
	{
		name = json.getString(IDENTITY_NAME);
		id = new com.solrator.identityGuard.mobile.sdk.Identity(json.getJSONObject(IDENTITY_ID));
		defaultIdentity = json.getBoolean(IDENTITY_DEFAULT);
		order = json.getInt(IDENTITY_ORDER);
		configURL = convert(json.optString(IDENTITY_CONFIG_URL));
		transactionURL = convert(json.optString(IDENTITY_TRANSACTION_URL));
		smallgraphic = loadGraphic(json, IDENTITY_SMALL_GRAPHIC);
		mediumgraphic = loadGraphic(json, IDENTITY_MEDIUM_GRAPHIC);		
		isDeleted=json.optBoolean(IDENTITY_IS_DELETED,false);
		isActivated=json.optBoolean(IDENTITY_IS_ACTIVATED,true);
		lastTime=json.optLong(IDENTITY_LAST_TIME,0);
		// lastTime is read first because it is the default for maxTime, so a record saved without
		// maxTime loads with maxTime equal to lastTime.
		maxTime=json.optLong(IDENTITY_MAX_TIME,lastTime);
		color=convert(json.optString(IDENTITY_COLOR));
		onlineTransactions=json.optBoolean(IDENTITY_ONLINE_TRANSACTIONS, false);
	}

	/**
	 * Serialize this object to JSON.
	 *
	 * @return the serialized representation of this object in JSON.
	 * @exception Exception if the object cannot be serialized.
	 */
	JSONObject toJSONObject() throws Exception
	{
		// Null optional fields are left out rather than written as empty values; on reload,
		// convert and loadGraphic turn their absence back into null. So a save and load keeps them
		// null.
		JSONObject json = new JSONObject();
		json.put(IDENTITY_NAME, name);
		// id must already be set; an instance built with the empty constructor and never given an
		// SDK identity cannot be serialized.
		json.put(IDENTITY_ID, id.toJSON());
		json.put(IDENTITY_DEFAULT, defaultIdentity);
		if (configURL != null)
			json.put(IDENTITY_CONFIG_URL, configURL);
		if (transactionURL != null)
			json.put(IDENTITY_TRANSACTION_URL, transactionURL);
		json.put(IDENTITY_ORDER, order);
		if (smallgraphic != null)
			json.put(IDENTITY_SMALL_GRAPHIC, ClientUtils.base64Encode(smallgraphic, false, 75));
		if (mediumgraphic != null)
			json.put(IDENTITY_MEDIUM_GRAPHIC, ClientUtils.base64Encode(mediumgraphic, false, 75));
		if (color != null)
			json.put(IDENTITY_COLOR, color);
		json.put(IDENTITY_IS_DELETED, isDeleted);
		json.put(IDENTITY_IS_ACTIVATED, isActivated);
		json.put(IDENTITY_LAST_TIME, lastTime);
		json.put(IDENTITY_MAX_TIME, maxTime);
		json.put(IDENTITY_ONLINE_TRANSACTIONS, onlineTransactions);
		return json;
	}

	/**
	 * Generates a Time-based/Event-based OTP using the specified time or event count.
	 *
	 * @param inTimeEvent time or event count.
	 * @return the generated OTP, if any.
	 */
	public String getOTP(long inTimeEvent)
	{
		return id.getOTP(inTimeEvent);
	}

	/**
	 * Generates a cryptographic transaction confirmation code for the specified transaction.
	 *
	 * @param transaction the transaction details.
	 * @return the generated confirmation code.
	 * @exception Exception if confirmation code generation failed.
	 */
	public String getConfirmCode(Transaction transaction) throws Exception
	{
		return TransactionProvider.getConfirmationCode(id, transaction);
	}

	/**
	 * Generate an unlock challenge.
	 *
	 * @return challenge.
	 */
	public static String getUnlockChallenge(Context ctxt) throws Exception
	{
		return com.solrator.identityGuard.mobile.sdk.Identity.getUnlockChallenge(Util.getPlatformDelegate(ctxt));
	}

	/**
	 * Confirms an unlock code.
	 *
	 * @param inChallenge challenge.
	 * @param inUnlockCode unlock code.
	 * @return true when unlock is confirmed, false otherwise.
	 */
	public boolean confirmUnlockCode(String inChallenge, String inUnlockCode)
	{
		return id.confirmUnlockCode(inChallenge, inUnlockCode);
	}

	/**
	 * Gets the Identity name.
	 *
	 * @return Identity name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the Identity name.
	 *
	 * @param inName Identity name.
	 */
	public void setName(String inName)
	{
		name = inName;
	}

	/**
	 * Gets the SDK identity.
	 *
	 * @return identity
	 */
	public com.solrator.identityGuard.mobile.sdk.Identity getIdentity()
	{
		return id;
	}

	/**
	 * Gets the Identity id.
	 *
	 * @return Identity id.
	 */
	public String getId()
	{
		return id.getIdentityId();
	}

	/**
	 * Gets the Identity serial number.
	 *
	 * @return Identity serial number.
	 */
	public String getSerialNumber()
	{
		return id.getSerialNumber();
	}

	/**
	 * Gets the Identity registration code.
	 *
	 * @return registration code.
	 */
	public String getRegistrationCode()
	{
		return id.getRegistrationCode();
	}
	/**
	 * Gets whether this is the default Identity for OTP generation.
	 *
	 * @return true if this is the default Identity, false otherwise.
	 */
	public boolean getDefaultIdentity()
	{
		return defaultIdentity;
	}
	/**
	 * Sets whether this is the default Identity for OTP generation.
	 *
	 * @param inDefaultIdentity true if this is the default Identity, false otherwise.
	 */
	public void setDefaultIdentity(boolean inDefaultIdentity)
	{
		defaultIdentity = inDefaultIdentity;
	}
	/**
	 * Gets whether this Identity requires a PIN.
	 *
	 * @return true if this Identity requires a PIN, false otherwise.
	 */
	public boolean getRequiresPIN()
	{
		return id.isPINRequired();
	}
	
	/**
	 * Gets the length in digits of OTPs generated for this Identity.
	 *
	 * @return the length of OTPs generated for this Identity.
	 */
	public int getOTPLength()
	{
		return id.getOTPLength();
	}

	/**
	 * Gets whether this Identity is registered for transactions.
	 *
	 * @return true if this Identity is registered for transactions, false otherwise.
	 */
	public boolean getRegisteredForTransactions()
	{
		return id.isRegisteredForTransactions();
	}
	
	/**
	 * Gets whether this Identity is registered for notifications.
	 *
	 * @return true if this Identity is registered for notifications, false otherwise.
	 */
	public boolean getRegisteredForNotifications()
	{
		return id.isRegisteredForNotifications();
	}
	
	/**
	 * Gets whether this Identity is registered for online transactions.
	 *
	 * @return true if this Identity is registered for online transactions, false otherwise.
	 */
	public boolean getRegisteredForOnlineTransactions()
	{
		return id.isRegisteredForOnlineTransactions();
	}
	
	/**
	 * Sets whether this Identity supports online transactions.
	 *
	 * @param onlineSupported true if this Identity supports online transactions, false otherwise.
	 */
	public void setIsOnlineTransactionsSupported(boolean onlineSupported)
	{
		// This is the locally stored flag; it is separate from getRegisteredForOnlineTransactions,
		// which asks the SDK identity.
		onlineTransactions = onlineSupported;
	}
	
	/**
	 * Gets whether this Identity supports online transactions.
	 *
	 * @return true if this Identity supports online transactions, false otherwise.
	 */
	public boolean getIsOnlineTransactionsSupported()
	{
		return onlineTransactions;
	}

	/**
	 * Gets the transaction registration error message.
	 *
	 * @return error message.
	 */
	public String getRegistrationError(Context ctxt) 
	{
		String s;
		// REGSTATUS_ERROR, REGSTATUS_NA and any value outside the constants all map to the generic
		// error message.
		switch (getTransactionRegistrationStatus()) 
		{
		case REGSTATUS_OK:
			s = ctxt.getString(R.string.ok);
			break;
		case REGSTATUS_NO_NETWORK:
			s = ctxt.getString(R.string.regfailure_no_network);
			break;
		case REGSTATUS_SSL_FAILURE:
			s = ctxt.getString(R.string.regfailure_ssl_failure);
			break;
		case REGSTATUS_CONNECT_FAILURE:
			s = ctxt.getString(R.string.regfailure_connect_failure);
			break;
		case REGSTATUS_UNAUTHORIZED:
			s = ctxt.getString(R.string.regfailure_unauthorized);
			break;
		case REGSTATUS_UNSUPPORTED_VERSION:
			s = ctxt.getString(R.string.regfailure_unsupported_version);
			break;
		default:
			s = ctxt.getString(R.string.regfailure_error);
			break;
		}
		return s;
	}
	
	/**
	 * Gets the small graphic associated with this Identity, if any.
	 *
	 * @return small graphic associated with this Identity, if any.
	 */
	public Drawable getSmallGraphic()
	{
		// The decoded Drawable is built on first use and cached. If decoding yields null, nothing
		// is cached and the next call tries again.
		if ((smallgraphicDrawable == null) && (smallgraphic != null))
		{
			smallgraphicDrawable = Drawable.createFromStream(new ByteArrayInputStream(smallgraphic), "id");
		}
		
		return smallgraphicDrawable;
	}

	/**
	 * Sets the small graphic associated with this Identity.
	 *
	 * @param inSmallGraphic small graphic.
	 */
	public void setSmallGraphic(byte[] inSmallGraphic)
	{
		// Clearing the cached Drawable first makes the next getSmallGraphic decode the new bytes
		// instead of returning the old image.
		smallgraphicDrawable = null;
		smallgraphic = inSmallGraphic;
	}

	/**
	 * Gets the medium graphic associated with this Identity, if any.
	 *
	 * @return medium graphic associated with this Identity.
	 */
	public Drawable getMediumGraphic()
	{
		if ((mediumgraphicDrawable == null) && (mediumgraphic != null))
		{
			mediumgraphicDrawable = Drawable.createFromStream(new ByteArrayInputStream(mediumgraphic), "id");
		}
		
		return mediumgraphicDrawable;
	}

	/**
	 * Sets the medium graphic associated with this Identity.
	 *
	 * @param inMediumGraphic medium graphic.
	 */
	public void setMediumGraphic(byte[] inMediumGraphic)
	{
		// Clearing the cached Drawable first makes the next getMediumGraphic decode the new bytes
		// instead of returning the old image.
		mediumgraphicDrawable = null;
		mediumgraphic = inMediumGraphic;
	}
	
	/**
	 * Gets the color associated with this Identity, if any.
	 *
	 * @return color associated with this Identity.
	 */
	public String getColor()
	{
		return color;
	}

	/**
	 * Sets the color associated with this Identity.
	 *
	 * @param inColor color.
	 */
	public void setColor(String inColor)
	{
		color = inColor;
	}

	/**
	 * Gets the order of this Identity.
	 *
	 * @return Identity order.
	 */
	public int getOrder()
	{
		return order;
	}

	/**
	 * Sets the order of this Identity.
	 *
	 * @param inOrder Identity order.
	 */
	public void setOrder(int inOrder)
	{
		order = inOrder;
	}

	/**
	 * Gets the configuration URL from which this Identity was configured, if any.
	 *
	 * @return configuration URL.
	 */
	public String getConfigURL()
	{
		return configURL;
	}

	/**
	 * Sets the configuration URL from which this Identity was configured.
	 *
	 * @param inConfigURL configuration URL.
	 */
	public void setConfigURL(String inConfigURL)
	{
		configURL = inConfigURL;
	}

	/**
	 * Gets the transaction URL configured for this Identity, if any.
	 *
	 * @return transaction URL.
	 */
	public String getTransactionURL()
	{
		return transactionURL;
	}

	/**
	 * Sets the transaction URL configured for this Identity.
	 *
	 * @param inTransactionURL transaction URL.
	 */
	public void setTransactionURL(String inTransactionURL)
	{
		transactionURL = inTransactionURL;
	}
	

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean inIsDeleted)
	{
		isDeleted = inIsDeleted;
	}
	
	public boolean getIsActivated() {
		return isActivated;
	}

	public void setIsActivated(boolean inIsActivated)
	{
		isActivated = inIsActivated;
	}
	
	public long getLastTime() {
		return lastTime;
	}

	/**
	 * maxTime only ever rises: setting 100 and then 50 leaves lastTime at 50 and maxTime at 100.
	 */
	public void setLastTime(long inLastTime)
	{
		lastTime = inLastTime;
		if (lastTime > maxTime)
		{
			maxTime = lastTime;
		}
	}
	
	public long getMaxTime() {
		return maxTime;
	}
	
	/**
	 * This flag is not persisted; every loaded instance starts with false.
	 */
	public boolean getTimeChecked() {
		return timeChecked;
	}

	public void setTimeChecked(boolean inTimeChecked)
	{
		timeChecked = inTimeChecked;
	}
	
	/**
	 * A null config clears all five config-derived fields, including the cached graphic drawables,
	 * through their setters.
	 */
	public void setConfig(IGConfig config)
	{
		if (config != null)
		{
			setConfigURL(config.getConfigURL());
			setTransactionURL(config.getTransactionURL());
			setColor(config.getColor());
			setSmallGraphic(config.getSmallGraphic());
			setMediumGraphic(config.getMediumGraphic());
		}
		else
		{
			setConfigURL(null);
			setTransactionURL(null);
			setColor(null);
			setSmallGraphic(null);
			setMediumGraphic(null);
		}
	}
}
