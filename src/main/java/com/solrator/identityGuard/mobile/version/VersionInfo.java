package com.solrator.identityGuard.mobile.version;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads information about the version of the AndroidSTC library from the build properties.
 * 
 */
public class VersionInfo
{
	private static final String VERSION_PROPERTIES_FILE = "com/solrator/identityGuard/mobile/version/version.properties"; //$NON-NLS-1$
	
	private static final String PROP_BUILD_MAJOR = "BL_BUILD_MAJOR"; //$NON-NLS-1$
	private static final String PROP_BUILD_MINOR = "BL_BUILD_MINOR"; //$NON-NLS-1$
	private static final String PROP_BUILD_INCREMENT = "BL_BUILD_INCREMENT"; //$NON-NLS-1$
	private static final String PROP_BUILD_NUMBER = "BL_BUILD_NUMBER"; //$NON-NLS-1$
	
	private static final String DEFAULT_SHORT_VERSION = "2.0.0"; //$NON-NLS-1$
	private static final String DEFAULT_FULL_VERSION = "2.0.0.0"; //$NON-NLS-1$
	
	private int m_major = 0;
	private int m_minor = 0;
	private int m_increment = 0;
	
	private String m_build = "";
	private String m_version = "";

	/**
	 * Any failure while loading or parsing leaves m_version and m_build null, so the getters fall
	 * back to their defaults. A missing resource hands Properties.load a null stream, and a
	 * non-numeric part fails to parse. Int parts parsed before the failure keep their values.
	 */
	public VersionInfo()
	{
		try 
		{
			Properties p = new Properties();
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(VERSION_PROPERTIES_FILE);
			try { p.load(in); } finally { if (in != null) { in.close(); } }
			
			// parse the build properties file into relevant fields
			String s = (m_version = p.getProperty(PROP_BUILD_MAJOR));
			
			if (s == null) { s = m_version = ""; } //$NON-NLS-1$
			else {m_major = Integer.parseInt(m_version); } 
			
			// Each part that is present extends the dotted string, e.g. 2, 0 and 27 give "2.0.27".
			// An absent part is skipped and its int stays 0.
			if ( (s = p.getProperty(PROP_BUILD_MINOR)) != null)
			{
				m_version+= "." + s; //$NON-NLS-1$
				m_minor = Integer.parseInt(s);
			}
			if ( (s = p.getProperty(PROP_BUILD_INCREMENT)) != null)
			{
				m_version += "." + s; //$NON-NLS-1$
				m_increment = Integer.parseInt(s);
			}
			// May be null when the property is absent, in which case getBuildNumber reports "0".
			m_build = p.getProperty(PROP_BUILD_NUMBER);
		} 
		catch (Exception e) 
		{
			// This is non fatal
			m_version = null;
			m_build = null;
		}
	}

	/**
	 * Gets the short version of the AndroidSTC library e.g. 2.0.0
	 * 
	 * @return Major, minor, and incremental version parts.
	 */
	public String getVersion()
	{
		return m_version == null ? DEFAULT_SHORT_VERSION : m_version;
	}
	
	/**
	 * Gets the full version of the AndroidSTC library e.g. 2.0.0(26)
	 * 
	 * @return Major, minor, incremental version parts, and build number.
	 */
	public String getFullVersion()
	{
		// Appends the build number, e.g. "2.0.27(26)", or "2.0.0(0)" when loading failed.
		return getVersion() == null ? DEFAULT_FULL_VERSION : getVersion() + "(" + getBuildNumber() + ")"; //$NON-NLS-1$
	}
	
	/**
	 * Gets the build number e.g. 26, or 0 if none is available.
	 * 
	 * @return Build number, or 0 if none could be loaded.
	 */
	public String getBuildNumber() 
	{
		return m_build == null ? "0" : m_build;
	}
	
	/**
	 * Gets the major version.
	 * 
	 * @return Major version part e.g. 2, or 0 if not available.
	 */
	public int getMajorVersion()
	{
		return m_major;
	}
	
	/**
	 * Gets the minor version.
	 * 
	 * @return Minor version part e.g. 0, or 0 if not available.
	 */
	public int getMinorVersion() 
	{
		return m_minor;
	}
	
	/**
	 * Gets the increment version.
	 * 
	 * @return Incremental version part e.g. 27, or 0 if not available.
	 */
	public int getIncrementVersion() 
	{
		return m_increment;
	}
}
