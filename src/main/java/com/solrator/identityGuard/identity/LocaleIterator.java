package com.solrator.identityGuard.identity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Iterates over Locale when we
 * allow a default and fallback.
 * This is an encapsulation of
 * java.util.Iterator behaviour.
 */
public class LocaleIterator implements Iterator<String> {

	/**
	 * Construct the Iterator
	 * 
	 * @param locale The Locale
	 * @param defaultValue The default value for the locale
	 */
	public LocaleIterator(Locale locale, String defaultValue) {
		// Most specific first: en/US gives "en_US", "en-US", "en", then the default. Locale never
		// returns a null country, so an empty country still yields "en_" and "en-".
		ArrayList<String> list=new ArrayList<String>(3);
		if (locale!=null && locale.getLanguage()!=null) {
			if (locale.getCountry()!=null) {
				list.add(locale.getLanguage()+"_"+locale.getCountry()); //$NON-NLS-1$
				list.add(locale.getLanguage()+"-"+locale.getCountry()); //$NON-NLS-1$
			}
			list.add(locale.getLanguage());
		}
		if (defaultValue!=null) {
			list.add(defaultValue);
		}
		it=list.iterator();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return it.hasNext();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public String next() {
		return it.next();
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		// Affects only this iterator's own list of names.
		it.remove();
	}

	private Iterator<String> it;
}
