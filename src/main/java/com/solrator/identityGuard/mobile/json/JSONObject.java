package com.solrator.identityGuard.mobile.json;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A JSON Object that contains key/value pairs.  The key is a string and the value can be any of the other json types, or
 * one of the valid object types (boolean/int/long/double/etc- see the getters/setters for more details)
 * 
 */
public class JSONObject implements JSON {
	
	///The Null Object that we will store if our value is null
	static final Object NULL = new Object();
	
	///The hashTable that will hold the key/value pairs
	private Hashtable table;
	
	/**
	 * Create a JSONObject without any key/Value pairs
	 */
	public JSONObject()	{
		table = new Hashtable();
	}
	
	/**
	 * Adds a key/value pair to the JSONObject.  NOTE: if the value is null then it is stored as a JSONObject.NULL object
	 * 
	 * @param name The name of the key (cannot be null)
	 * @param value the value of the key
	 * @throws JSONException thrown if the key is null
	 */
	public void put(String name, Object value) throws JSONException	{
		// Hashtable rejects null values, so null is stored as the NULL sentinel. get and opt turn
		// the sentinel back into null.
		if(value == null)
			value = NULL;
		// Hashtable also rejects null keys, and this check reports that as a JSONException.
		// Putting an existing key replaces its value.
		if(name != null)
			this.table.put(name, value);
		else
			throw new JSONException("Null key: " + name);
	}
	/**
	 * Adds a key/value pair to the JSONObject.
	 * 
	 * @param name The name of the key (cannot be null)
	 * @param value the value of the key
	 * @throws JSONException thrown if the key is null
	 */
	public void put(String name, int value) throws JSONException	{
		if(name != null)
			this.table.put(name, new Integer(value));
		else
			throw new JSONException("Null key: " + name);
	}
	
	/**
	 * Adds a key/value pair to the JSONObject.
	 * 
	 * @param name The name of the key (cannot be null)
	 * @param value the value of the key
	 * @throws JSONException thrown if the key is null
	 */
	public void put(String name, long value) throws JSONException	{
		if(name != null)
			this.table.put(name, new Long(value));
		else
			throw new JSONException("Null key: " + name);
	}

	/**
	 * Adds a key/value pair to the JSONObject.
	 * 
	 * @param name The name of the key (cannot be null)
	 * @param value the value of the key
	 * @throws JSONException thrown if the key is null
	 */
	public void put(String name, boolean value) throws JSONException	{
		if(name != null)
			this.table.put(name, new Boolean(value));
		else
			throw new JSONException("Null key: " + name);
	}
	
	/** 
	 * Is there an entry for the specified key?
	 * 
	 * @param name The key to lookup
	 * @return True if there is a key, False otherwise
	 */
	public boolean has(String name)	{
		return this.table.containsKey(name);
	}
	
	/**
	 * Get the key/Value pair for the specified key
	 * 
	 * @param name The key to lookup
	 * @return The associated object
	 * @throws com.solrator.identityGuard.mobile.json.JSONException Thrown if there is no entry for that key, or key is null
	 */
	public Object get(String name) throws JSONException	{
		if(name != null)	{
			Object value = this.table.get(name);
			// A missing key is an error here, while a stored null comes back as null.
			if(value == null)
				throw new JSONException("No such value for key: " + name);
			if(value == NULL)
				value = null;
			return value;
		}
		else	{
			throw new JSONException("Null key: " + name);
		}
	}
	
	/**
	 * Returns the value for a specified key, but does not throw an error if there is no mapping for the key
	 * @param name The key to lookup
	 * @return the object or null if null was stored
	 */
	public Object opt(String name)	{
		// Returns null both for a missing key and for a stored null.
		Object theValue = this.table.get(name);
		if(theValue == NULL)
			theValue = null;
		return theValue;
	}

	public String getString(String key)	throws JSONException {
		Object value = opt(key);
		if(value instanceof String)	{
			return (String)value;
		}
		else	{
			throw new JSONException("No string for key: " + key);
		}
	}

	public int getInt(String key) throws JSONException	{
		Object value = opt(key);
		if(value instanceof Integer)	{
			return ((Integer)value).intValue();
		}
		else if (value instanceof Long) {
			Long longVal = (Long) value;
			// Long is narrowed through double, which saturates: 5000000000L gives 2147483647 and
			// -5000000000L gives -2147483648.
			return (int) longVal.doubleValue();
		}
		else	{
			throw new JSONException("No int for key: " + key);
		}
	}

	public boolean getBoolean(String key) throws JSONException {
		Object value = opt(key);
		if(value instanceof Boolean){
			return ((Boolean)value).booleanValue();
		}else{
			throw new JSONException("No boolean for key: "+key);
		}
	}
	
	public long getLong(String key) throws JSONException	{
		Object value = opt(key);
		if(value instanceof Long)	{
			return ((Long)value).longValue();
		}else if(value instanceof Integer){
		    // Integer widens to long without loss, so both whole-number types the parser produces
		    // are accepted.
		    return ((Integer)value).longValue();
		}
		else{
			throw new JSONException("No long for key: " + key);
		}
	}
	
	public JSONObject getJSONObject(String key) throws JSONException {
		Object value = opt(key);
		if(value instanceof JSONObject)	{
			return (JSONObject) value;
		}
		else	{
			throw new JSONException("No JSONObject for key: " + key);
		}
	}
	
	public JSONArray getJSONArray(String key) throws JSONException	{
		Object value = opt(key);
		if(value instanceof JSONArray)	{
			return (JSONArray)value;
		}
		else	{
			throw new JSONException("No JSONArray for key: " + key);
		}
	}

	/**
	 * Get an enumeration of all of the keys in the hashMap
	 * @return An enumeration of all of the keys in the hashMap
	 */
	public Enumeration keys()	{
		return this.table.keys();
	}
	
	/**
	 * Get the size of the hashTable (how many key/value pairs have been stored)
	 * @return The size of the hashTable (how many key/value pairs have been stored)
	 */
	public int size()	{
		return this.table.size();
	}
	
	/**
	 * Key order follows Hashtable enumeration, not insertion order, so the member order in the
	 * output is unspecified.
	 */
	public String toString()	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		
		int count = 0;
		
		Enumeration keys = keys();
		while(keys.hasMoreElements())	{
			Object currentKey = keys.nextElement();
			if(count != 0)
				buffer.append(",");
			// Keys are always written as quoted, escaped JSON strings.
			appendJsonString(buffer, currentKey.toString());
			buffer.append(':');
			
			Object value = this.table.get(currentKey);
			if(value instanceof String)	{
				appendJsonString(buffer, (String)value);
			}
			else	{
				if(value == NULL)	{
					buffer.append("null");
				}
				else	{
					// Nested JSON values print through their own toString. Boolean, Integer, Long
					// and Double print bare.
					buffer.append(value.toString());
				}
			}
			
			count++;	
		}
		
		buffer.append("}");
		
		return buffer.toString();
	}
	
	/**
	 * Add the json string into the buffer
	 * 
	 * @param buffer the buffer to add to
	 * @param stringValue The string value to add to the buffer
	 */
	static void appendJsonString(StringBuffer buffer, String stringValue)	{
		int stringValueLength = stringValue.length();
		
		// Reserves room for the text plus two quotes. Escapes may still grow the buffer further.
		buffer.ensureCapacity(buffer.length() + stringValueLength + /*quotes*/2); 
		buffer.append("\"");
		for(int i=0; i<stringValueLength; i++)	{
			char currentChar = stringValue.charAt(i);
			switch(currentChar)	{
				//characters that have to be escaped
				case '"': 
					buffer.append("\\\"");
					break;
				case '\\':
					buffer.append("\\\\");
					break;
				case '\b':
					buffer.append("\\b");
					break;
				case '\f':
					buffer.append("\\f");
					break;
				case '\n':
					buffer.append("\\n");
					break;
				case '\r':
					buffer.append("\\r");
					break;
				case '\t':
					buffer.append("\\t");
					break;
				// The forward slash is written as \/, which JSON permits and which reads back as
				// /.
				case '/':
					buffer.append("\\/");
					break;
				
					//everything else can be added without any detrimental effects
				default:
					// All other characters, including other control characters and non-ASCII, are
					// copied unchanged.
					buffer.append(currentChar);
					break;	
			}
		}
		buffer.append("\"");
	}
	
	/**
	 * A missing key or a stored null gives the fallback. A present value of another type is not
	 * converted, and the cast throws ClassCastException.
	 */
	public boolean optBoolean(java.lang.String name) {
		Object value = this.table.get(name);
		if(value == null || value == NULL)		
			value = new Boolean(false);
		return ((Boolean)value).booleanValue();
	}
	
	public boolean optBoolean(java.lang.String name, boolean defaultValue) {
		Object value = this.table.get(name);
		if(value == null || value == NULL)	
			value = new Boolean(defaultValue);
		return ((Boolean)value).booleanValue();
	}
	
	public int optInt(java.lang.String name) {
		Object value = this.table.get(name);
		if(value == null || value == NULL)	
			value = new Integer(0);
		return ((Integer)value).intValue();
	}
	
	public int optInt(java.lang.String name, int defaultValue)  {
		Object value = this.table.get(name);
		if(value == null || value == NULL) 
			value = new Integer(defaultValue);
		return ((Integer)value).intValue();
	}
	
	public long optLong(java.lang.String name) {
		Object value = this.table.get(name);
		if(value == null || value == NULL)	
			value = new Long(0);
		return ((Number)value).longValue();
	}
	
	public long optLong(java.lang.String name, long defaultValue) {
		Object value = this.table.get(name);
		if(value == null || value == NULL)	
			value = new Long(defaultValue);
		return ((Number)value).longValue();
	}
	
	/**
	 * A missing key or a stored null yields the empty string. Any other non-String value makes the
	 * cast throw ClassCastException.
	 */
	public java.lang.String optString(java.lang.String name) {
		Object value = this.table.get(name);
		if(value == null || value == NULL)
			value = "";
		return (String)value;
	}
	
	public java.lang.String optString(java.lang.String name, java.lang.String defaultValue) {
		Object value = this.table.get(name);
		if(value == null || value == NULL)
			value = defaultValue;
		return (String)value;
	}
}
