/*
 * Wraps an SDK Identity together with its display and server metadata: name, config and
 * transaction URLs, colour, list order, two graphics, deleted and activated flags, and last and
 * max times. A record is rebuilt from stored JSON by the package-private constructor and written
 * back by toJSONObject, while create and createOnline build new ones from an IGConfig. Graphics
 * are kept as raw bytes and turned into Drawables only when first requested, and that cached
 * Drawable is dropped whenever new bytes are set. The transaction registration status is an int
 * code that getRegistrationError turns into a localized message.
 */
package com.solrator.identityGuard.identity;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solrator.identityGuard.mobile.R;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.softtoken.client.ClientUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Object defining an {@link Identity} plus associated
 * meta-data including the server url, thumbnail graphics and display name.
 */
@SuppressWarnings("WeakerAccess")
public class TokenIdentity {

	/**
	 * Registration status codes. Codes with no case of their own in getRegistrationError (6, 7, 8,
	 * 11, 12, 14) all show the generic failure message.
	 */
	public static final int REGSTATUS_UNAUTHORIZED = 4;
	public static final int REGSTATUS_NO_NETWORK = 1;
	public static final int REGSTATUS_SSL_FAILURE = 2;
	public static final int REGSTATUS_OK = 0;
	public static final int REGSTATUS_UNSUPPORTED_VERSION = 5;
	public static final int REGSTATUS_ERROR = 6;
	public static final int REGSTATUS_CONNECT_FAILURE = 3;
	public static final int REGSTATUS_ACTIVATION_CODE_EXPIRED = 8;
	public static final int REGSTATUS_UNSECURED_DEVICE = 9;
	public static final int REGSTATUS_NO_SERVER_TEE_LICENSE = 10;
	@SuppressWarnings("unused")
	public static final int REGSTATUS_TEE_UNKNOWN = 11;
	@SuppressWarnings("unused")
	public static final int REGSTATUS_TEE_NO_HARDWARE = 12;
	public static final int REGSTATUS_TEE_NO_LICENSE = 13;
	public static final int REGSTATUS_TEE_NO_STORAGE = 14;
	public static final int REGSTATUS_TEE_NO_ACCEPT = 15;
	public static final int REGSTATUS_TEE_NO_SECURE_TRANSFER = 16;
	public static final int REGSTATUS_NA = 7;

	public static final String LOG_COMPONENT = TokenIdentity.class.getName();
	/**
	 * JSON keys shared by the JSON constructor and toJSONObject; renaming one stops previously
	 * stored records from loading that field.
	 */
	private static final String ATTR_DEFAULT = "defaultIdentity";
	private static final String ATTR_TRANSACTION_URL = "transactionURL";
	private static final String ATTR_CONFIG_URL = "configURL";
	private static final String ATTR_COLOR = "color";
	private static final String ATTR_SMALL_GRAPHIC = "smallgraphic";
	private static final String ATTR_MEDIUM_GRAPHIC = "mediumgraphic";
	private static final String ATTR_ORDER = "order";
	private static final String ATTR_IS_DELETED = "isDeleted";
	private static final String ATTR_IS_ACTIVATED = "isActivated";
	private static final String ATTR_LAST_TIME = "lastTime";
	private static final String ATTR_MAX_TIME = "maxTime";
	/**
	 * Drawables decoded lazily from the byte arrays below; null until the matching getter first
	 * runs, and reset to null by the matching setter.
	 */
	private Drawable mediumgraphicDrawable;
	private Drawable smallgraphicDrawable;
	/**
	 * Raw image bytes, stored in JSON as base64 text.
	 */
	private byte[] smallgraphic;
	private byte[] mediumgraphic;

	/**
	 * Used only by the factory methods; every field starts at its Java default until they set it.
	 */
	private TokenIdentity() {}

	private String name;
	private Identity identity;
	private boolean isDefaultIdentity;
	private String configURL;
	/**
	 * Not written by toJSONObject, so a restored or new object starts at 0, which is REGSTATUS_OK.
	 */
	private int transactionRegistrationStatus;
	private static final String ATTR_NAME = "name";
	private static final String ATTR_ID = "id";
	private String color;
	private int order;
	private String transactionURL;
	private boolean isDeleted;
	private boolean isActivated;
	private long lastTime;
	private long maxTime;
	/**
	 * Not persisted; always false after construction.
	 */
	private boolean timeChecked;

	/*
	 * Restores an identity from its JSON form.
	 */
	TokenIdentity(final JSONObject obj) throws Exception {
		// name, id, defaultIdentity and order are required: the JSONObject getters throw when a
		// key is missing, so the constructor fails. The optional string keys read as "" when
		// absent, and convert turns that into null.
		name = obj.getString(ATTR_NAME);
		identity = new Identity(obj.getJSONObject(ATTR_ID));
		isDefaultIdentity = obj.getBoolean(ATTR_DEFAULT);
		order = obj.getInt(ATTR_ORDER);
		configURL = convert(obj.optString(ATTR_CONFIG_URL));
		transactionURL = convert(obj.optString(ATTR_TRANSACTION_URL));
		smallgraphic = loadGraphic(obj, ATTR_SMALL_GRAPHIC);
		mediumgraphic = loadGraphic(obj, ATTR_MEDIUM_GRAPHIC);
		// When the key is absent a record is treated as not deleted and activated; maxTime falls
		// back to lastTime so that maxTime is never below lastTime.
		isDeleted = obj.optBoolean(ATTR_IS_DELETED, false);
		isActivated = obj.optBoolean(ATTR_IS_ACTIVATED, true);
		lastTime = obj.optLong(ATTR_LAST_TIME, 0);
		maxTime = obj.optLong(ATTR_MAX_TIME, lastTime);
		color = convert(obj.optString(ATTR_COLOR));
	}

	/**
	 * Trims the value and maps null, empty or blank input to null; for example "  a " gives "a"
	 * and "   " gives null.
	 */
	private static String convert(final String value) {
		return (value == null || value.trim().isEmpty()) ? null : value.trim();
	}

	/**
	 * A missing or blank attribute gives null, so no graphic is stored rather than an empty array.
	 */
	private byte[] loadGraphic(final JSONObject obj, final String attrName) {
		final String encoded = convert(obj.optString(attrName));
		return (encoded != null) ? ClientUtils.base64Decode(encoded) : null;
	}

	/**
	 * Generates a new Identity through IdentityProvider, and any failure there propagates. A
	 * non-null config supplies the URLs, colour and graphics and takes priority over configURL.
	 * Without a config, only the config URL is set, from configURL. Order stays 0 and the default
	 * flag stays false.
	 */
	public static TokenIdentity create(final String name, final String deviceId,
			final String serialNumber, final String activationCode, final URL configURL,
			final IGConfig config, final MobileSecurityPolicy policy)
			throws Exception {
		final TokenIdentity ti = new TokenIdentity();

		final Identity identity = IdentityProvider.generate(deviceId, serialNumber,
				activationCode, policy);

		ti.setIdentity(identity);
		ti.setName(name);
		ti.setIsDeleted(false);
		ti.setIsActivated(true);

		if (config != null) {
			ti.setConfigURL(config.getConfigURL());
			ti.setTransactionURL(config.getTransactionURL());
			ti.setColor(config.getColor());
			ti.setSmallGraphic(config.getSmallGraphic());
			ti.setMediumGraphic(config.getMediumGraphic());
		} else if (configURL != null) {
			ti.setConfigURL(configURL.toString());
		}

		return ti;
	}

	/**
	 * config must be non-null, because the config getters are called on it directly. Unlike
	 * create, this uses an existing Identity and takes the next list position from the Identities
	 * singleton.
	 */
	public static TokenIdentity createOnline(final String name,
			final Identity identity, final IGConfig config) {
		final TokenIdentity ti = new TokenIdentity();

		ti.setIdentity(identity);
		ti.setName(name);
		ti.setConfig(config);

		ti.setConfigURL(config.getConfigURL());
		ti.setTransactionURL(config.getTransactionURL());
		ti.setColor(config.getColor());
		ti.setSmallGraphic(config.getSmallGraphic());
		ti.setMediumGraphic(config.getMediumGraphic());

		ti.setIsDeleted(false);
		ti.setIsActivated(true);
		ti.setOrder(Identities.getInstance().getNextOrder());

		return ti;
	}

	/**
	 * Null optional fields are left out, and the constructor reads them back as null through
	 * convert. The registration status and timeChecked are not written.
	 */
	JSONObject toJSONObject() throws Exception {
		final JSONObject obj = new JSONObject();
		obj.put(ATTR_NAME, name);
		// identity must already be set, or this throws a NullPointerException.
		obj.put(ATTR_ID, identity.toJSON());
		obj.put(ATTR_DEFAULT, isDefaultIdentity);
		if (configURL != null) {
			obj.put(ATTR_CONFIG_URL, configURL);
		}
		if (transactionURL != null) {
			obj.put(ATTR_TRANSACTION_URL, transactionURL);
		}
		obj.put(ATTR_ORDER, order);
		if (smallgraphic != null) {
			// Produces base64 text that loadGraphic decodes on the next load.
			obj.put(ATTR_SMALL_GRAPHIC,
					ClientUtils.base64Encode(smallgraphic, false, 0x4B));
		}
		if (mediumgraphic != null) {
			obj.put(ATTR_MEDIUM_GRAPHIC,
					ClientUtils.base64Encode(mediumgraphic, false, 0x4B));
		}
		if (color != null) {
			obj.put(ATTR_COLOR, color);
		}
		obj.put(ATTR_IS_DELETED, isDeleted);
		obj.put(ATTR_IS_ACTIVATED, isActivated);
		obj.put(ATTR_LAST_TIME, lastTime);
		obj.put(ATTR_MAX_TIME, maxTime);
		return obj;
	}

	/**
	 * Delegates to the SDK, signing the transaction with this object's identity.
	 */
	public String getConfirmCode(final Transaction trans) throws Exception {
		return TransactionProvider.getConfirmationCode(identity, trans);
	}

	public static String getUnlockChallenge() throws Exception {
		return Identity.getUnlockChallenge();
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/*
	 * Returns the base Java SDK Identity associated with this object.
	 */
	public Identity getBaseIdentity() {
		return identity;
	}

	private void setIdentity(Identity identity) {
		this.identity = identity;
	}

	/**
	 * Indicates whether this is the default Identity.
	 */
	public boolean isDefaultIdentity() {
		return isDefaultIdentity;
	}

	public void setDefaultIdentity(final boolean isDefaultIdentity) {
		this.isDefaultIdentity = isDefaultIdentity;
	}

	/**
	 * Maps the current registration status to a localized string; a null context is rejected up
	 * front.
	 */
	public String getRegistrationError(final Context context) {
		String registrationError;

		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		switch (getTransactionRegistrationStatus()) {
			case REGSTATUS_OK:
				registrationError = context.getString(R.string.ok);
				break;
			case REGSTATUS_NO_NETWORK:
				registrationError = context.getString(R.string.regfailure_no_network);
				break;
			case REGSTATUS_SSL_FAILURE:
				registrationError = context.getString(R.string.regfailure_ssl_failure);
				break;
			case REGSTATUS_UNAUTHORIZED:
				registrationError = context.getString(R.string.regfailure_unauthorized);
				break;
			case REGSTATUS_UNSUPPORTED_VERSION:
				registrationError = context.getString(R.string.regfailure_unsupported_version);
				break;
			case REGSTATUS_CONNECT_FAILURE:
				registrationError = context.getString(R.string.regfailure_connect_failure);
				break;
			case REGSTATUS_UNSECURED_DEVICE:
				registrationError = context.getString(R.string.unsecured_device_activation);
				break;
			case REGSTATUS_NO_SERVER_TEE_LICENSE:
				registrationError = context.getString(R.string.no_server_tee_license);
				break;
			case REGSTATUS_TEE_NO_LICENSE:
				registrationError = context.getString(R.string.tee_error_no_license);
				break;
			case REGSTATUS_TEE_NO_ACCEPT:
				registrationError = context.getString(R.string.tee_error_user_reject);
				break;
			case REGSTATUS_TEE_NO_SECURE_TRANSFER:
				registrationError = context.getString(R.string.tee_error_no_secure_transfer);
				break;
			// Any code without its own case, including unknown values, gets the generic
			// registration-failure text.
			default:
				registrationError = context.getString(R.string.regfailure_error);
				break;
		}

		return registrationError;
	}

	/**
	 * Decodes the bytes on first use and caches the result. If decoding yields null, nothing is
	 * cached and the next call tries again.
	 */
	public Drawable getSmallGraphic() {
		if (smallgraphicDrawable == null && smallgraphic != null) {
			smallgraphicDrawable = Drawable.createFromStream(new ByteArrayInputStream(smallgraphic), ATTR_ID);
		}
		return smallgraphicDrawable;
	}

	public void setSmallGraphic(final byte[] smallGraphic) {
		// Clears the cached Drawable so the next getSmallGraphic decodes the new bytes. The array
		// is kept by reference, not copied.
		smallgraphicDrawable = null;
		smallgraphic = smallGraphic;
	}

	public Drawable getMediumGraphic() {
		if (mediumgraphicDrawable == null && mediumgraphic != null) {
			mediumgraphicDrawable = Drawable.createFromStream(new ByteArrayInputStream(mediumgraphic), ATTR_ID);
		}
		return mediumgraphicDrawable;
	}

	/**
	 * Same cache reset as setSmallGraphic, for the medium graphic.
	 */
	public void setMediumGraphic(final byte[] mediumGraphic) {
		mediumgraphicDrawable = null;
		mediumgraphic = mediumGraphic;
	}

	public int getTransactionRegistrationStatus() {
		return transactionRegistrationStatus;
	}

	public void setTransactionRegistrationStatus(final int transactionRegistrationStatus) {
		this.transactionRegistrationStatus = transactionRegistrationStatus;
	}

	public String getColor() {
		return color;
	}

	public void setColor(final String color) {
		this.color = color;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(final int order) {
		this.order = order;
	}

	public String getConfigURL() {
		return configURL;
	}

	public void setConfigURL(final String configURL) {
		this.configURL = configURL;
	}

	public String getTransactionURL() {
		return transactionURL;
	}
	
	/**
	 * True only when a non-null transaction URL is set; values loaded from JSON are already
	 * trimmed, and blank ones are stored as null.
	 */
	public boolean hasTransactionURL() {
		return transactionURL != null;
	}

	public void setTransactionURL(final String transactionURL) {
		this.transactionURL = transactionURL;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(final boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean getIsActivated() {
		return isActivated;
	}

	public void setIsActivated(final boolean isActivated) {
		this.isActivated = isActivated;
	}

	public long getLastTime() {
		return lastTime;
	}

	/**
	 * maxTime only ever rises here. With maxTime at 100, setting 50 leaves it at 100, and setting
	 * 150 raises it to 150.
	 */
	public void setLastTime(final long lastTime) {
		this.lastTime = lastTime;
		if (this.lastTime > this.maxTime) {
			this.maxTime = this.lastTime;
		}
	}

	public long getMaxTime() {
		return maxTime;
	}

	public boolean getTimeChecked() {
		return timeChecked;
	}

	public void setTimeChecked(final boolean timeChecked) {
		this.timeChecked = timeChecked;
	}

	/**
	 * A null config clears all five config-derived fields, while a non-null one overwrites them.
	 * Both graphic setters also drop their cached Drawables.
	 */
	public void setConfig(final IGConfig config) {
		if (config != null) {
			setConfigURL(config.getConfigURL());
			setTransactionURL(config.getTransactionURL());
			setColor(config.getColor());
			setSmallGraphic(config.getSmallGraphic());
			setMediumGraphic(config.getMediumGraphic());
		} else {
			setConfigURL(null);
			setTransactionURL(null);
			setColor(null);
			setSmallGraphic(null);
			setMediumGraphic(null);
		}
	}
}
