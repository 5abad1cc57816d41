package com.solrator.identityGuard.mobile.json;

/**
 * Recursive parser that builds JSONObject and JSONArray trees. Each range runs from its opening
 * delimiter to an end bound, and every scan also stops at the array length.
 */
public class JSONParser {
	
	private static final String MISSING_COMMA = "Missing ',' at character ";
	private static final char OPEN_BRACKET = '{';
	/**
	 * Negative, so it can never be mistaken for a real index.
	 */
	private static final int NOT_FOUND = -54;
	private static final char CLOSE_BRACKET = '}';
	private static final char COLON = ':';
	private static final char SPACE = ' ';
	private static final char NEW_LINE = '\n';
	private static final char CARRIAGE_RETURN = '\r';
	private static final char FORM_FEED = '\f';
	private static final char TAB = '\t';
	private static final char COMMA = ',';
	private static final char OPEN_SQUARE_BRACKET = '[';
	private static final char CLOSE_SQUARE_BRACKET = ']';
	private static final char QUOTE = '\'';
	private static final char DOUBLE_QUOTE ='"';
	private static final char ESCAPE = '\\';
	
	public static JSON parseJSON(String jsonInput) throws JSONException	{
		JSONParser instance = new JSONParser();
		return instance.parse(jsonInput);
	}
	
	public JSON parse(String jsonInput) throws JSONException	{
		JSON theJson = null;
		// Null, empty and all-whitespace input return null rather than throwing.
		if( (jsonInput != null) &&
			(jsonInput.length() > 0) )	{
			jsonInput = jsonInput.trim();
			if(jsonInput.length() > 0)	 {
				theJson = parseJson(jsonInput.toCharArray());
			}
		}

		return theJson;
	}
	
	/**
	 * Parse the character array 
	 * @param currentJson the array to parse
	 * @return JSONObject or JSON Array depending on what was specified
	 * @throws com.solrator.identityGuard.mobile.json.JSONException If some error occurs while parsing
	 */
	private JSON parseJson(char[] currentJson) throws JSONException	{
		JSON theJSON = null;
		
		//figure out if we are a JSON Object, JSON array, or neither
		if( (currentJson[0] == OPEN_BRACKET) && 
		    (currentJson[currentJson.length-1] == CLOSE_BRACKET) )	{
			theJSON = parseJSONObject(currentJson, /*start*/0, currentJson.length);
		}
		else if ( (currentJson[0] == OPEN_SQUARE_BRACKET) &&
				  (currentJson[currentJson.length-1] == CLOSE_SQUARE_BRACKET) )	{
			theJSON = parseJSONArray(currentJson, /*start*/0, currentJson.length);
		}
		else	{
			throw new JSONException("Could not recognize the provided json as either a JSON Object or a JSON Array");
		}
		
		return theJSON;
	}

	/**
	 * Parse a json array
	 * @param currentJson a json array to parse
	 * @param start The start index (should be the location of the open square bracket)
     * @param end The end index (one past the location of the close square bracket)
	 * @return A JSONArray of all of the values that were parsed
	 * @throws com.solrator.identityGuard.mobile.json.JSONException If some error occurs while parsing
	 */
	private JSONArray parseJSONArray(char[] currentJson, int start, int end) throws JSONException	{
		JSONArray theArray = new JSONArray();

		StringBuffer buffer = null;
		// True while a value has just been read and a comma is still owed. A comma clears it, so
		// repeated or trailing commas are tolerated.
		boolean commaFound = false;

		//iterate through the array contents to find the values
		for(int i=start+1; (i < end-1) && (i < currentJson.length-1); i++)	{
			Object theObject = null;

			//compare the character case-insensitively
			char currentChar = currentJson[i];
			// Lowercasing lets true, false and null match in any case. Quotes, brackets and digits
			// are unaffected.
			currentChar = Character.toLowerCase(currentChar);
			
			if (currentChar == DOUBLE_QUOTE)	{
				if(commaFound)
					throw new JSONException(MISSING_COMMA +i);
				int end2 = findNextDoubleQuote(currentJson, end, i);

				if(end2 == NOT_FOUND)
					throw new JSONException("Found non-terminated \" character at " + i);

				theObject = parseString(currentJson, i, end2 - i);
				// Resume at the closing quote; the loop increment steps past it.
				i = end2;
			}
			else if(currentChar == OPEN_BRACKET)	{
				if(commaFound)
					throw new JSONException(MISSING_COMMA +i);
				int end2 = findEndBracket(currentJson, i, end, OPEN_BRACKET, CLOSE_BRACKET);

				if(end2 == NOT_FOUND)
					throw new JSONException("Found non-terminated { character at " + i);

				theObject = parseJSONObject(currentJson, i, end2+1);
				i = end2;
			}
			else if(currentChar == OPEN_SQUARE_BRACKET)	{
				if(commaFound)
					throw new JSONException(MISSING_COMMA +i);
				int end2 = findEndBracket(currentJson, i, end-1, OPEN_SQUARE_BRACKET, CLOSE_SQUARE_BRACKET);

				if(end2 == NOT_FOUND)
					throw new JSONException("Found non-terminated [ character at " + i);

				// parseJSONArray takes end as one past the closing bracket, hence end2 + 1.
				theObject = parseJSONArray(currentJson, i, end2+1);
				i = end2;
			}
			else if( (currentChar == 't') &&
					 ((i + 3) < end) &&
					 ((i + 3) < currentJson.length) )	{
				
				if(commaFound)
					throw new JSONException(MISSING_COMMA +i);
				
				theObject = handleTrueCase(currentJson, i);
				// Lands on the final 'e'; the loop increment steps past it.
				i = i + 3;
			}
			else if( (currentChar == 'f') &&
					 ((i + 4) < end) &&
					 ((i + 4) < currentJson.length) )	{
				if(commaFound)
					throw new JSONException(MISSING_COMMA +i);
				
				theObject = handleFalseCase(currentJson, i);
				i = i + 4;
			}
			else if( (currentChar == 'n') &&
					 ((i + 3) < end) &&
					 ((i + 3) < currentJson.length) )	{
				if(commaFound)
					throw new JSONException(MISSING_COMMA +i );
				
				theObject = handleNullCase(currentJson, i);
				i = i + 3;
			}
			else if( (currentChar == '-') ||
					 Character.isDigit(currentChar) )	{
				if(commaFound)
					throw new JSONException(MISSING_COMMA +i);
				
				// One buffer is reused for every number in this array and cleared after each.
				if(buffer == null) 
					buffer = new StringBuffer();
				
				// Returns the index of the last numeric character, so the loop increment lands on
				// the next one.
				i = scanForNumber(currentJson, end, buffer, i);
				
				theObject = parseNumber(buffer);
				
				buffer.setLength(0);
			}
			else if (currentChar == ',') {
				commaFound = false;
			}
			else if(!isWhitespaceChar(currentChar))	{
				throw new JSONException("Was expecting a JSON Value (String/Array/Object) starting with (\",[,{)) respectively.  Yet found: " + currentChar);
			}
			
			if(theObject != null) {
				// A parsed null arrives as the sentinel and is stored as a real null, which
				// JSONArray accepts.
				if(theObject == JSONObject.NULL){
					theObject = null;
				}
				theArray.add(theObject);
				commaFound = true;
			}
		}

		
		return theArray;
	}

	/**
	 * Parse a json object
	 * @param currentJson the json document to search
	 * @param start the location of the open bracket
	 * @param end one past the location of the close bracket
	 * @return The parsed JSONObject
	 * @throws com.solrator.identityGuard.mobile.json.JSONException if there was some error going through the parsing
	 */
	private JSONObject parseJSONObject(char[] currentJson, int start, int end) throws JSONException	{
		// Pairs go in through put, so a repeated key keeps its last value.
		JSONObject theObject = new JSONObject();

		boolean commaFound = false;
		
		//iterate through the object contents to find the keys
		for(int i=start+1; (i < end-1) && (i < currentJson.length-1); i++)	{
			char currentChar = currentJson[i];
			
			//ok, we found a key.  We just have to go find value
			if(currentChar == DOUBLE_QUOTE)	{
				if(commaFound)
					throw new JSONException("Expected comma, found a quote!");
				
				int end2 = findNextDoubleQuote(currentJson, end, i);
				if(end2 == NOT_FOUND)
					throw new JSONException("Found non-terminated \" characer at " + i);
				// Returns the index of the value's last character, so the loop continues right
				// after it.
				i = getKeyAndValue(currentJson, end, theObject, end2, i);
				commaFound = true;
			}
			else if (currentChar == COMMA)	{
				commaFound = false;
					
			}
			else if(!isWhitespaceChar(currentChar)) {
				throw new JSONException("Invalid character found while parsing object: " + currentChar);
			}
		}
		
		
		return theObject;
	}
	
	/**
	 * Once the start of a json key has been found, this method will retrieve the value associated with it
	 * @param currentJson the json document to search
	 * @param end the end of the array to search in
	 * @param theObject the JSONObject that the key/value pair will be inserted into
	 * @param end2 the location of the second double quote in the key
	 * @param i the location of the first double quote in the key
	 * @return The end of the key/value so that we can start parsing from this area
	 * @throws com.solrator.identityGuard.mobile.json.JSONException thrown if there is some exception while parsing the json
	 */
	private int getKeyAndValue(char[] currentJson, int end,
			JSONObject theObject, int end2, int i) throws JSONException {

		Object theValue = null;
		int oldPosition = 0;
		StringBuffer buffer = null;
		String theKey = parseString(currentJson, i, end2 - i);
		
		//now, we need to find the colon to know where to start
		int colonPosition = findNextCharAfterColon(currentJson, end2, end);
		if(colonPosition == NOT_FOUND)
			throw new JSONException("Expected ':' after key " + theKey);
		i = colonPosition;
		while( (i<end) &&
			   (i<currentJson.length))	{
			char currentChar = currentJson[i];
			//compare the character case-insensitively
			currentChar = Character.toLowerCase(currentChar);

			//ok, there is some sort of value, figure it out
			if(currentChar == DOUBLE_QUOTE)	{
				
				int end3 = findNextDoubleQuote(currentJson, end, i);
				if(end3 == NOT_FOUND)
					throw new JSONException("Found non-terminated \" character at " + i);
				theValue = parseString(currentJson, i, end3 - i);
				i = end3;
				break;
			}
			else if(currentChar == OPEN_BRACKET)	{
				int end3 = findEndBracket(currentJson, i, end-1, OPEN_BRACKET, CLOSE_BRACKET);
				if(end3 == NOT_FOUND)
					throw new JSONException("Found non-terminated { character at " + i);
				theValue = parseJSONObject(currentJson, i, end3+1);
				i = end3;
				break;
			}
			else if(currentChar == OPEN_SQUARE_BRACKET)	{
				int end3 = findEndBracket(currentJson, i, end, OPEN_SQUARE_BRACKET, CLOSE_SQUARE_BRACKET);
				
				if(end3 == NOT_FOUND)
					throw new JSONException("Found non-terminated [ character at " + i);
				theValue = parseJSONArray(currentJson, i, end3+1);
				i = end3;
				break;
			}
			else if( (currentChar == 't') &&
					 ((i + 3) < end) &&
					 ((i + 3) < currentJson.length) )	{

				theValue = handleTrueCase(currentJson, i);
				i = i + 3;
				break;
			}
			else if( (currentChar == 'f') &&
					 ((i + 4) < end) &&
					 ((i + 4) < currentJson.length) )	{
				
				theValue = handleFalseCase(currentJson, i);
				i = i + 4;
				break;
			}
			else if( (currentChar == 'n') &&
					 ((i + 3) < end) &&
					 ((i + 3) < currentJson.length) )	{
				
				theValue = handleNullCase(currentJson, i);
				i = i + 3;
				break;
			}
			else if( (currentChar == '-') ||
					 Character.isDigit(currentChar) )	{
				
				if(oldPosition == 0) 
					buffer = new StringBuffer();
				
				i = scanForNumber(currentJson, end, buffer, i);
				
				theValue = parseNumber(buffer);
				
				buffer.setLength(0);
				break;
			}
			else if(currentChar == CLOSE_BRACKET)	{
				break;
			}
			else if(isWhitespaceChar(currentChar))	{
				//skip whitespace before the value
				i++;
			}
			else	{
				throw new JSONException("Was expecting a JSON Value (String/Array/Object) starting with (\",[,{)) respectively.  Yet found: " + currentChar);
			}
		}

		// A parsed null is the NULL sentinel, not Java null, so "key": null passes this check and
		// the sentinel is stored.
		if(theValue == null) {
			throw new JSONException("Could not find a value for " + theKey);
		}
		
		theObject.put(theKey, theValue);
		
		return i;
	}
	
	/**
	 * Scan the buffer for a number
	 * @param currentJson The characters to search in
	 * @param end the end of the segment that we are allowed to scan
	 * @param number the buffer that we will use to scan
	 * @param i The current position in the input
	 * @return the updated position in the input
	 */
	private int scanForNumber(char[] currentJson, int end,
			StringBuffer number, int i) throws JSONException{

		char currentChar = currentJson[i];
		
		//we found the first minus sign or digit
		number.append(currentChar);
		
		i++;
		//we are a number.  We need to scan forward
		while( (i<end) &&
				(i<currentJson.length))	{
			currentChar = currentJson[i];
			
			//it is not a numeric char, break out of the loop
			if( (currentChar != '-') &&
					!Character.isDigit(currentChar) &&
					(currentChar != '.') &&
					(currentChar != 'E') &&
					(currentChar != 'e') )	{
				break;
			}

			number.append(currentChar);
			i++;
		}
		// Step back to the last appended character. For '1','2',',' at 5,6,7, starting at 5,
		// scanning stops at 7 and 6 is returned.
		i--;
		return i;
	}
	
	/**
	 * Take a StringBuffer that has been scanned for a matching number, and turn it into a Java Object
	 * @param jsonNumber the string to convert
	 * @return Object Either an Integer, Long, or Double.  It will not be NULL
	 * @throws com.solrator.identityGuard.mobile.json.JSONException if the number cannot be parsed into the 3 types above
	 */
	private Object parseNumber(StringBuffer jsonNumber) throws JSONException {
		
		// Rejects a leading zero followed by anything but '.', such as 01 or 00. 0 alone and 0.5
		// pass.
		if( (jsonNumber.length() > 1) &&
			(jsonNumber.charAt(0) == '0') &&
			(jsonNumber.charAt(1) != '.'))	{
			throw new JSONException("Could not parse number: " + jsonNumber + " due to leading zeroes");
		}
		
		Object value = null;
		String theNumberString = jsonNumber.toString();
		// Tries the narrowest type first: 42 gives Integer, 3000000000 overflows int and gives
		// Long, and 1.5 or 1e3 gives Double.
		try	{
			value = Integer.valueOf(theNumberString);
		} catch (Exception e) {
			//not an integer
			try {
				value = new Long(Long.parseLong(theNumberString));
			} catch (Exception longException) {
				//not an long
				try {
					value = new Double(Double.parseDouble(theNumberString));
				} catch (Exception exception3) {
					//not an int, long or double. throw an exception 
					throw new JSONException("Could not parse number " + theNumberString);
				}
			}
		}
		return value;
	}
	
	/**
	 * Once we found an open bracket, find the matching close bracket
	 * @param currentJson char[] The json document / segment we will search through
	 * @param start the location of the open bracket
	 * @param end the location in the char[] that we are allowed to go to (we will not go further)
	 * @param open the character of the open bracket (either open curly or open square)
	 * @param ending the character that signifies the end of the bracketed area (either close curly or close square)
	 * @return The location of the ending of the bracket, or NOT_FOUND if a match could not be found
	 */
	private int findEndBracket(char[] currentJson, int start, int end,
			char open, char ending) {

		///Keeps track of all of the open brackets.  If this is not down to 0 by the end, then there is a mismatch
		int openBracketCount = 1;
		// Brackets inside strings must not count, so quotes toggle this flag and escapes are
		// skipped while it is set.
		boolean betweenQuotes = false;
		int endIndex = NOT_FOUND;
		//brackets inside strings are ignored
		for(int i=start+1; (i < end) && (i < currentJson.length); i++)	{
			char currentChar = currentJson[i];
			if(currentChar == DOUBLE_QUOTE)	{
				if(!betweenQuotes)	{
					betweenQuotes = true;
				}
				else	{
					betweenQuotes = false;
				}
			}
			else if(betweenQuotes){
				// Skips the character after a backslash so an escaped quote does not end the
				// string.
				if(currentChar == ESCAPE){
					i++;
				}
			}
			else if(currentChar == ending){
				openBracketCount--;
				if(openBracketCount == 0){
					endIndex = i;
					break;
				}
			}
			else if(currentChar == open)	{
				openBracketCount++;
			}
		}
		
		return endIndex;
	}
	
	/**
	 * Sees if the next characters are a match for "false" (regardless of case)
	 * @param currentJson the array of characters
	 * @param i the index that we should start looking at
	 * @return Boolean FALSE 
	 * @throws com.solrator.identityGuard.mobile.json.JSONException if a mismatch occurs
	 */
	private Object handleFalseCase(char[] currentJson, int i) throws JSONException {
		// The caller has checked that i + 4 is in range. The match ignores case.
		if(! ((Character.toLowerCase(currentJson[i+1]) == 'a') &&
			  (Character.toLowerCase(currentJson[i+2]) == 'l') &&
			  (Character.toLowerCase(currentJson[i+3]) == 's') &&
			  (Character.toLowerCase(currentJson[i+4]) == 'e')) )	{
			throw new JSONException("Excepted to read \"false\" but could not complete it");
		}

		return Boolean.FALSE;
	}

	/**
	 * Sees if the next characters are a match for "true" (regardless of case)
	 * @param currentJson the array of characters
	 * @param i the index that we should start looking at
	 * @return Boolean True
	 * @throws com.solrator.identityGuard.mobile.json.JSONException if a mismatch occurs
	 */
	private Object handleTrueCase(char[] currentJson, int i) throws JSONException {
		if(! ((Character.toLowerCase(currentJson[i+1]) == 'r') &&
			  (Character.toLowerCase(currentJson[i+2]) == 'u') &&
			  (Character.toLowerCase(currentJson[i+3]) == 'e')) )	{
			throw new JSONException("Excepted to read \"true\" but could not complete it");
		}

		return Boolean.TRUE;
	}

	/**
	 * Sees if the next characters are a match for "null" (regardless of case)
	 * @param currentJson the array of characters
	 * @param i the index that we should start looking at
	 * @return The JSONObject.NULL type
	 * @throws com.solrator.identityGuard.mobile.json.JSONException if a mismatch occurs
	 */
	private Object handleNullCase(char[] currentJson, int i) throws JSONException {
		if( !((Character.toLowerCase(currentJson[i+1]) == 'u') &&
		      (Character.toLowerCase(currentJson[i+2]) == 'l') &&
			  (Character.toLowerCase(currentJson[i+3]) == 'l')))	{
			throw new JSONException("Excepted to read \"null\" but could not complete it");
		}

		// Returns the sentinel rather than null, because callers treat null as no value parsed.
		return JSONObject.NULL;
	}

	/**
	 * Finds the position right after the next colon following the specified start.
	 * 
	 * @param currentJson the document to search
	 * @param start the position after which the colon should appear
	 * @param end the end of the segment that may be searched
	 * @return The index of the character after the colon, or NOT_FOUND
	 * @throws com.solrator.identityGuard.mobile.json.JSONException if a non-whitespace character appears before the colon
	 */
	private int findNextCharAfterColon(char[] currentJson, int start, int end) throws JSONException {
		//look for the next colon
		int theColon = NOT_FOUND;

		//only whitespace may appear before the colon
		for(int i=start+1; (i < end) && (i < currentJson.length); i++)	{
			char currentChar = currentJson[i];
			if(currentChar == COLON)	{
				// Points past the colon, where the scan for the value starts.
				theColon = i + 1;
				break;
			}
			else if(!isWhitespaceChar(currentChar)) {
				throw new JSONException("Found: " + currentChar + " but expected: ':' near character " + i);
			}
		}

		return theColon;
	}
	
	/**
	 * Search through the current Json for the next unescaped double-quote
	 * @param characters the full JSON array
	 * @param end what the array should be searched until
	 * @param i the beginning to search from
	 * @return -54 for a NOT_FOUND, or the number for the first unescaped double-quote
	 */
	private static int findNextDoubleQuote(char[] characters, int end, int i)	{

		int endIndex = NOT_FOUND;
		boolean lastCharacterEscape = false;
		
		// A backslash escapes only the next character. In \\" the first backslash escapes the
		// second, so the quote ends the string.
		for(int j=i+1; (j < end) && (j < characters.length); j++)	{
			char currentChar = characters[j];
			
			if( (currentChar == DOUBLE_QUOTE) &&
				!lastCharacterEscape)	{
				endIndex = j;
				break;
			}
			
			if( (currentChar == ESCAPE) &&
				(!lastCharacterEscape) )	{
				lastCharacterEscape = true;
			}
			else	{
				lastCharacterEscape = false;
			}
		}
		
		return endIndex;
	}

	/**
	 * Is the char a space, new line, carriage return, or tab?
	 * @param aChar the character to test
	 * @return true if the character is one of those above
	 */
	private static boolean isWhitespaceChar(char aChar)	{
		// Form feed is not treated as whitespace here, so a form feed between tokens is rejected.
		return ((aChar == SPACE) ||
				(aChar == NEW_LINE) ||
				(aChar == CARRIAGE_RETURN) ||
				(aChar == TAB));
	}

	/**
	 * retrieve an escaped string
	 * @param characters The character array to scan
	 * @param offset The offset of the opening quote within the array
	 * @param length the distance from the opening quote to the closing quote
	 * @return The string
	 */
	private static String parseString(char[] characters, int offset, int length) throws JSONException{
		StringBuffer buffer = new StringBuffer();
		
		// end is the closing quote's index, and the quote is excluded from the result.
		int end = offset + length;
		
		for(int i=offset+1; (i < end) && (i < characters.length); i++)	{
			char currentChar = characters[i];
			
			if(currentChar == ESCAPE)	{
				int j = i + 1;
				if((j >= end) || (j >= characters.length)){
					throw new JSONException("Excepted \" but found an escape character "+ESCAPE);
				}
				char escapedChar = characters[j];
				int escapedCharLength = 1;
				
				//we found an escaped character, handle the escape and move the index forward 1 letter
				switch(escapedChar)	{
					
					//the 7 non-dynamic cases
					case DOUBLE_QUOTE: 
						buffer.append(DOUBLE_QUOTE);
						break;
					case ESCAPE:
						buffer.append(ESCAPE);
						break;
					case 'b':
						buffer.append('\b');
						break;
					case 'f':
						buffer.append(FORM_FEED);
						break;
					case 'n':
						buffer.append(NEW_LINE);
						break;
					case 'r':
						buffer.append(CARRIAGE_RETURN);
						break;
					case 't':
						buffer.append(TAB);
						break;
						
					//The 1 dynamic case
					case 'u':
						if( ((j + 4) < end) &&
							((j + 4) < characters.length) )	{
							
							char theHexChar = (char)Integer.parseInt(new String(characters, j+1, 4), 16);
							
							buffer.append(theHexChar);
							escapedCharLength = 5;
						}
						break;
						
					//we reached the default case, meaning that we should add this escaped character as a normal character (the slash is dropped)
					default:
						buffer.append(escapedChar);
						break;
				}
				
				i = j + (escapedCharLength -1);
			}
			else	{
				// Raw newline, carriage return, form feed or tab inside a string is rejected. They
				// must be escaped.
				if( (currentChar == NEW_LINE) ||
					(currentChar == CARRIAGE_RETURN) ||
					(currentChar == FORM_FEED) ||
					(currentChar == TAB) )	{
					throw new JSONException("Unterminated JSON String near character " + i);
				}
				buffer.append(currentChar);
			}
		}
		
		return buffer.toString();
	}
}
