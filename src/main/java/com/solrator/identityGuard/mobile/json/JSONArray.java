/*
 * Keeps an ordered list of JSON values in a Vector, accepting only null, Boolean, Integer, Long,
 * Double, String or another JSON value, and writes them as a bracketed, comma-separated array.
 */
package com.solrator.identityGuard.mobile.json;

import java.util.Vector;

public class JSONArray implements JSON {
	
	private Vector vector = new Vector();
	
	public void add(Object object) throws JSONException	{
		
		// A null is stored as null itself, not as JSONObject.NULL; types such as Float are
		// rejected.
		if( (object == null) ||
		    (object instanceof Boolean) ||
		    (object instanceof Integer) ||
		    (object instanceof Long) ||
		    (object instanceof Double) ||
		    (object instanceof String) ||
		    (object instanceof JSON) )	{
			vector.addElement(object);
		}
		else	{
			throw new JSONException("not a valid JSON type");
		}
	}
	
	public Object get(int index) throws JSONException	{
		if( (index >= 0) &&
			(index < vector.size()) )	{
			return vector.elementAt(index);
		}
		else	{
			throw new JSONException("Index out of bounds: " + index);
		}
	}
		
	public int size()	{
		return vector.size();
	}
	
	public String toString()	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		for(int i=0; i<vector.size(); i++)	{
			// A comma goes before every element but the first, giving e.g. [1,"a",null].
			if(i != 0)
				buffer.append(",");
			
			Object toAppend = vector.elementAt(i);
			if(toAppend == null)	{
				buffer.append("null");
			}
			else if(toAppend instanceof String)	{
				// Strings go through JSONObject's escaper so quotes and control characters come
				// out escaped.
				JSONObject.appendJsonString(buffer, (String)toAppend);
			}
			else	{
				buffer.append(toAppend.toString());
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

	public int length() {
		return vector.size();
	}
	
	public JSONObject getJSONObject(int index) throws JSONException	{
		// A non-JSONObject element raises ClassCastException here, not JSONException.
		return (JSONObject)get(index);
	}

	public String getString(int index) throws JSONException	{
		Object value = opt(index);
		if( (value != null) &&
			(value instanceof String) ) {
			return (String)value;
		}
		else	{
			throw new JSONException("No string at index: "+index);
		}
	}

	public Object opt(int index)	{
		Object value = null;
		try {
			// An out-of-range index is caught and yields null, the same result as a stored null.
			value = vector.get(index);
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return value;
	}

	public void put(Object value) throws JSONException	{
		add(value);
	}


}
