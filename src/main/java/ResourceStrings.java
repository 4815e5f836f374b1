/*
 * Holds process-wide static settings: the locale and its message bundles, the code base, the file
 * separator, the standalone-or-applet mode, OS-dependent fonts and archive flags. init must run
 * first. It records the applet and frame, decides the mode and calls initPlatform to pick the OS
 * row and the separator. It then derives the code base and language from applet parameters or
 * system properties and ends by calling setLanguage. lookupString and its wrappers read the loaded
 * bundles in order and fall back to Resources.getString, while getFont builds fonts lazily from
 * the table row chosen by osIndex.
 */
import java.applet.Applet;
import java.awt.Font;
import java.awt.Frame;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 * Provides localized strings, platform dependent settings and global data of the application.
 * The English strings are the fall back.
 */
public final class ResourceStrings {
	/** Authors of JavaView. */
	public final static String[] authors = new String[] {
			"Anna Berger",
			"Max Keller",
			"Lena Vogt",
			"Paul Winter"
	};
	
	/** Minimal sizes. */	
	public final static int[] minSteps = new int[] { 2, 0, 3 };
	/** Default sizes. */
	public final static int[] defaultSteps = new int[] { 1, 10, 1 };
	/** Maximal sizes. */
	public final static int[] maxSteps = new int[] { 0, 99, 8 };
	
	/** Current locale. */
	public static Locale locale;
	/** Resources for the different locales. */
	public static ResourceBundle[] resourceBundles;
	
	/** Code base used as resource path. */
    public static String codeBase = null;
    
    // system dependencies
    /** File separator character. */
    public static char fileSeparator = '/';
    
    /** Flag whether the program runs standalone rather than as applet. */
    public static boolean standalone = true;

    /** Applet parameter. */
    public static Applet applet;
    
    /** Optional frame passed at initialization. */
    public static Frame frame;
    /** Main frame, created on demand. */
    public static Frame mainFrame;
    
    /** Operation system index. */
    public static int osIndex = 0;
    /** Operation system name. */
    public static String osName = null;
    
    /** Fonts used in JavaView GUIs. */
    public static Font[] fonts = new Font[5];
    /** Font names for fonts used in JavaView GUIs. */
    public static String[][] fontNames = {
			/* windows */		{ "SansSerif", "Monospaced", "SansSerif",	    "SansSerif",    "SansSerif" },
			/* irix    */		{ "SansSerif", "Monospaced", "SansSerif",	    "SansSerif",    "SansSerif" },
			/* solaris */		{ "SansSerif", "Monospaced", "SansSerif",	    "SansSerif",    "SansSerif" },
			/* linux   */		{ "SansSerif", "Monospaced", "SansSerif",	    "SansSerif",    "SansSerif" },
			            		{ "SansSerif", "Monospaced", "SansSerif",	    "SansSerif",    "SansSerif" },
    };
    /** Font styles for fonts used in JavaView GUIs. */
    public static int[][] fontStyles = {
			/* windows */		{ 0,           0,            Font.BOLD,	    Font.BOLD,      Font.BOLD },
			/* irix    */		{ 0,           0,            Font.BOLD,	    Font.BOLD,      Font.BOLD },
			/* solaris */		{ 0,           0,            Font.BOLD,	    Font.BOLD,      Font.BOLD },
			/* linux   */		{ 0,           0,            Font.BOLD,	    Font.BOLD,      Font.BOLD },
			            		{ 0,           0,            Font.BOLD,	    Font.BOLD,      Font.BOLD }
    };
    /** Font sizes for fonts used in JavaView GUIs. */
    public static int[][] fontSizes = {
			/* windows */		{ 12,          12,           12,             14,             12 },
			/* irix    */		{ 8,           8,            10,             10,             8  },
			/* solaris */		{ 12,          12,           14,             14,             12 },
			/* linux   */		{ 10,          10,           12,             12,             10 },
			            		{ 8,           8,            10,             10,             8  }
    };
    
    /** Archive names, also used as suffixes of the message bundles. */
    public final static String[] bundleNames = new String[] {
    		"jv",
    		"jvx",
    		"vgp",
    		"dev",
    };
    /** Flags whether an archive has been checked. */
    public static boolean[] bundleChecked = new boolean[] { false, false, false, true };
	/** Flags whether an archive is available. */
    public static boolean[] bundleAvailable = new boolean[bundleChecked.length];
	/** Message bundle names. */
    public final static String[] bundleKeys = bundleNames;

	/**
	 * The value defaults to '/'. initPlatform replaces it with the first char of the
	 * file.separator property only in standalone mode, so applets keep '/'. setCodeBase uses it as
	 * the trailing separator of the code base, and init uses it when searching the class path.
	 */
	public static char getFileSeparator() { return fileSeparator; }


// ********************************* GETTERS *********************************	
    
	/** Returns the copyright notice. */
	public static String getCopyright() {
		return "\u00a9 1999-2006";
	}
    
    /** Returns whether the program runs standalone. */
    public static boolean isStandalone() {
        return standalone;
    }
    
	/** Returns the font associated with the specified index */
	public static Font getFont(final int fontIndex) {
		// Indices outside 0 to 4 fall back to font 0 instead of failing, so getFont(7) returns the
		// same font as getFont(0).
		int fontIndex_ = fontIndex;
		if ((fontIndex_ < 0) || (fontIndex_ >= 5))
			fontIndex_ = 0;
		// initPlatform sets fonts to null after reading the OS name, so the cache may have to be
		// recreated here before any slot is used.
		if (fonts == null)
			fonts = new Font[5];
		// Each slot is built once from the row of osIndex; for example, with osIndex 3, index 3
		// yields bold SansSerif at size 12. A slot already filled is not rebuilt for a new osIndex
		// unless the array has been reset.
		if (fonts[fontIndex_] == null) {
			fonts[fontIndex_] = new Font(	fontNames[osIndex][fontIndex_],
											fontStyles[osIndex][fontIndex_],
											fontSizes[osIndex][fontIndex_]);
		}
		return fonts[fontIndex_];
	}
	
    
    /** Initialized the singleton. */
    public static void init(final Applet applet_, final Frame frame) {
        applet = applet_;
        ResourceStrings.frame = frame;
        locale = Locale.ENGLISH;
        
    	// A given frame forces standalone mode even when an applet is also passed, and with
    	// neither the program is standalone too. This must come before initPlatform, which reads
    	// isStandalone to choose between system properties and applet parameters.
    	setStandalone(ResourceStrings.frame != null || applet == null);
    	
    	initPlatform();
    	
		String language = null;
    	String s;
    	
    	if (!isStandalone()) {
			if ((s = applet.getAppletInfo()) != null)
				s.replace('\n', '\t').replace('\r', '\n');	
	    	// In applet mode the code base and language come only from the applet; no system
	    	// properties are consulted.
	    	setCodeBase(applet.getCodeBase().toString());
	    	language = applet.getParameter("language");		
    	} else {
    		String userdir = null;
    		try {
    			// Each system property read has its own try block, so a SecurityException skips
    			// only that one source instead of aborting initialization.
    			userdir = System.getProperty("user.dir");
    			if (userdir != null) {
    	    		userdir = DepthBuffer.toDirectoryPath(userdir, true);
    	    		applyUserDir(userdir);
    			}
    		} catch (SecurityException se) {
    			// ignore userdir, if it is not accessible
    		}
    		
    		String installDir = null;
    		try {
	    		String pathSeparator = System.getProperty("path.separator");
	    		s = System.getProperty("java.class.path");
	    		if (pathSeparator != null && s != null) {
	    			// The class path is split at the platform path separator and scanned in order.
	    			// The first entry containing jars/javaview.jar or javaview.exe wins, and the
	    			// text before the match becomes the install directory, e.g.
	    			// /opt/jv/jars/javaview.jar gives /opt/jv/.
	    			String v[] = StringUtils.splitString(s, pathSeparator.charAt(0));
	    			for (int i = 0; i < v.length; i++) {
	    				// getFileSeparator already holds the platform value here, because
	    				// initPlatform ran earlier in init.
	    				int jx = v[i].indexOf("jars" + getFileSeparator() + "javaview.jar"); 	
		    			if (jx > -1) {
		    				installDir = v[i].substring(0, jx);
		    				break;
		    			}
	    				jx = v[i].indexOf("javaview.exe"); 	
		    			if (jx > -1) {
		    				installDir = v[i].substring(0, jx);
		    				break;
		    			}
	    			}
	    			if (installDir != null)
	    				installDir = DepthBuffer.toDirectoryPath(installDir, true);
	    		}
    		} catch (SecurityException se) {
    			// ignore installDir, if it is not accessible
    		}
    		
    		// Try to get the code base. Order: (1) current code base, 
    		// (2) system property "codebase", (3) directory of 
    		// javaview.jar or javaview.exe, (4) user dir.
    		s = getCodeBase();
    		// Only an empty code base is filled in, so a code base set before init is kept. The
    		// first non-empty source in the order listed above is passed to setCodeBase for
    		// normalization.
    		if (StringUtils.isEmpty(s)) {
        		try {
        			s = System.getProperty("codebase");
        		} catch (SecurityException se) {
            		// not accessible so ignore
            	}
        		if (StringUtils.isEmpty(s) && installDir != null)
        			s = installDir;
        		if (StringUtils.isEmpty(s) && userdir != null)
        			s = userdir;
        		if (!StringUtils.isEmpty(s))
        			setCodeBase(s);
    		}
    		
    		try {
        		// A missing or unreadable language property leaves language null, which is handled
        		// below.
        		language = System.getProperty("language");		
    		} catch (SecurityException se) {
        		// not accessible so ignore
        	}
    	}

		// English is the default. setLanguage handles "en" by dropping all bundles, so every
		// lookup goes to the fallback.
		if (language == null)
    		language = "en";
    	setLanguage(language);
    }

	public static void applyUserDir(String userDir) {
	}
    
    /** Sets the language and loads the corresponding message bundles. */
    public static void setLanguage(final String lang_) {
        // Returning here sets the locale back to English.
        if (lang_ == null || lang_.equalsIgnoreCase("en")) {
        	resourceBundles = null;
        	locale = Locale.ENGLISH;
        	return;
        }
        // Known two-letter codes map to the Locale constants, and "jp" maps to Locale.JAPANESE,
        // whose language is "ja". Any other code, e.g. "es", builds a plain Locale with no
        // country.
        locale = Locale.ENGLISH;
        if (lang_.equalsIgnoreCase("de")) {
            locale = Locale.GERMAN;
        } else if (lang_.equalsIgnoreCase("fr")) {
            locale = Locale.FRENCH;
        } else if (lang_.equalsIgnoreCase("zh")) {
            locale = Locale.CHINESE;
        } else if (lang_.equalsIgnoreCase("it")) {
            locale = Locale.ITALIAN;
        } else if (lang_.equalsIgnoreCase("jp")) {
            locale = Locale.JAPANESE;
        } else
        	locale = new Locale(lang_, "");
        // Only the first three bundleKeys (jv, jvx, vgp) are loaded, and the fourth key gets no
        // message bundle. The index order is also the lookup order used by lookupString.
        resourceBundles = new ResourceBundle[3];
        String name;
        for (int i=0; i<resourceBundles.length; i++) {
	        // The bundle name is rsrc/Messages_ plus the key, e.g. rsrc/Messages_jvx for index 1.
	        name = "rsrc/Messages_"+bundleKeys[i];
	        try {
	            resourceBundles[i] = ResourceBundle.getBundle(name, locale);
	            // avoid fall back to English
	            if (resourceBundles[i] != null) {
	            	// ResourceBundle.getBundle falls back to the default locale or the base bundle
	            	// when no file exists for the requested locale. Comparing the bundle's
	            	// _language entry with locale.getLanguage() drops such fallbacks. A bundle
	            	// without a _language key throws MissingResourceException, and the catch below
	            	// drops it.
	            	if (!locale.getLanguage().equals(resourceBundles[i].getString("_language"))) {
	            		resourceBundles[i] = null;
	            	}
	            }
	        } catch (MissingResourceException e) {
	            resourceBundles[i] = null;
	        }
        }   
        // clean up if main resources were not found
        if (resourceBundles[0] == null) {
    		// Without the main jv bundle the optional bundles are discarded as well, so lookupString
    		// falls back entirely to Resources.
    		resourceBundles = null;    	
    	}
    }
	
    /** Returns the main frame, creating it if needed. */
    public static Frame getMainFrame() { 
    	if (mainFrame == null) {
    		// The frame is created lazily and cached, with a title joining the app name and the
    		// trimmed version, e.g. JavaView v3.96.024. clearReferences resets the cache, so the
    		// next call builds a new frame.
    		mainFrame = new Frame(getAppName() + " v" + getVersion());
    	}
    	return mainFrame; 
    }

    /** Initializes the platform dependent settings. */
    public static void initPlatform() {
        try {
	    	// Matching uses lower-case prefixes, so "Windows 10" gives 0 and "SunOS" gives 2. A
	    	// name that matches none leaves osIndex at its previous value, which starts at 0.
	    	if ((osName = System.getProperty("os.name")) != null) {
	    	    osName = osName.toLowerCase();
	            if (osName.startsWith("win"))
	            	osIndex = 0;
	            else if (osName.startsWith("irix"))
	            	osIndex = 1;
	            else if (osName.startsWith("sun"))
	            	osIndex = 2;
	            else if (osName.startsWith("linux"))
	            	osIndex = 3;
	    	    // Dropping the cache makes getFont rebuild fonts from the newly chosen row.
	    	    fonts = null;
		    }
	        if (isStandalone()) {
	            String s = System.getProperty("file.separator");
	            if (s != null && s.length() != 0)
	                fileSeparator = s.charAt(0);
	    	    // Only the presence of archive.dev matters, not its value. It sets the
	    	    // availability flag for index 3, whose checked flag starts as true.
	    	    if (System.getProperty("archive.dev") != null)
	    	    	bundleAvailable[3] = true;     
	        } else {
	        	if (applet != null && applet.getParameter("archive.dev") != null)
	        		bundleAvailable[3] = true;     
	        }
        } catch (SecurityException ex) {
            // keep the Windows default
        	System.out.println("... not succeeded to access OS.NAME !!!\nException = " + ex.toString());
        }
    }
	
	/** Returns the current locale. */
	public static Locale getLocale() {
	    // This guards calls made before init, which is the first method that assigns locale.
	    if (locale == null)
	    	return Locale.ENGLISH;
	    return locale;
	}

	/** Returns the applet. */
	public static Applet getApplet() { return applet; }
	
	/** Returns the application name. */
	public static String getAppName() { return "JavaView"; }

	/** Clears all object references. */
    public static void clearReferences() {
    	// The static fields would otherwise keep the applet and frames reachable for as long as
    	// the class stays loaded.
    	applet = null;
    	frame = null;
    	mainFrame = null;
    }
	
	/** Returns operational system index. */
	public static int getOsIndex() { return osIndex; }

	/** Returns the authors of JavaView as list. */
	public static String getAuthors() { 
		// Joins all entries with a comma and a blank. authors must not be empty, since entry 0 is
		// read unconditionally.
		String auth = authors[0];
		for (int i=1; i<authors.length; i++)
			auth += ", " + authors[i];
		return auth; 
	}
	/** Returns whether the archive with the given index is available. The result is cached. */
    public static boolean hasPlugin(final int arch) {
    	if (arch < 0 || arch >= bundleNames.length)
    		return false;
    	if (bundleChecked[arch])
    		return bundleAvailable[arch];
    	bundleChecked[arch] = true;
    	String name =bundleNames[arch]+".rsrc.PsResource";
		Class p=null;
		try {
		    p = Class.forName(name);
		} catch (ClassNotFoundException e) {
		    return false;
		} catch (SecurityException e) {
		    return false;
		} catch (Exception e) {
		    return false;
		}
		bundleAvailable[arch] = (p != null);
		return bundleAvailable[arch];
    }
	
    /** Sets the code base as the resource path to remote files. */
    public static void setCodeBase(final String newCodeBase) {
    	ResourceStrings.codeBase = newCodeBase;
    	if (ResourceStrings.codeBase == null)
    		return;
        // Only file: URLs are decoded, and only the %20 escape. For file:/a%20b/, the loop appends
        // the text before each %20 plus a blank, then the rest after the last match, giving
        // file:/a b/. With no %20, s stays empty and the code base is kept as it is.
        if (ResourceStrings.codeBase.startsWith("file:")) {
            // expand URL encoded blanks
            String s = "";
            int pos = 0, pos2 = 0;
            while ((pos2= ResourceStrings.codeBase.indexOf("%20", pos)) >= pos) {
                s += ResourceStrings.codeBase.substring(pos, pos2)+" ";
                pos = pos2+3;
            }
            if ((pos > 0) && (pos < ResourceStrings.codeBase.length()))
                s += ResourceStrings.codeBase.substring(pos, ResourceStrings.codeBase.length());
	        if ("".equals(s) == false)
	            ResourceStrings.codeBase = s;   
        }
        // A non-null code base always ends in the file separator: '/' in applet mode, or the
        // platform separator in standalone mode.
        if (ResourceStrings.codeBase.endsWith( String.valueOf(getFileSeparator())) == false)
            ResourceStrings.codeBase += getFileSeparator();
    }

    /** Runs the garbage collector until the used memory no longer shrinks or the passes are used up. */
    public static void runGcPasses(final Runtime r, final int passes) throws Exception {
    	// oldUsed starts at Long.MAX_VALUE, so the first pass always runs when passes is positive.
    	long oldUsed = Long.MAX_VALUE, usedMemory = r.totalMemory() - r.freeMemory();
    	int t=0;
		// The loop stops as soon as a pass frees nothing. For example, with passes 3 and used
		// memory going 50, then 40, then 40, it ends after two passes, because 40 is not below 40.
		while (usedMemory < oldUsed && t < passes) {
			oldUsed = usedMemory;
			// Pending finalizers run before gc, so objects they release can be reclaimed in the
			// same pass.
			r.runFinalization();
			r.gc();
			Thread.yield();
		    usedMemory = r.totalMemory() - r.freeMemory();
		    t++;
		}
    }
    
    /** Cleanup memory by running the garbage collector. */
    public static void collectGarbage(final int rounds, final int passes) {
    	MemoryUtil.recordStartTime();
		Runtime r = Runtime.getRuntime();
		try {
			// This performs rounds separate series of up to passes collections each. Any exception
			// ends the cleanup quietly without reaching the caller.
			for (int i=0; i<rounds; i++)
				runGcPasses(r, passes);
		} catch (Exception e) {
			// return on all errors: this must be safe
			return;
		}
    }

    /** Cleanup memory by a single garbage collector pass. */
    public static void collectGarbage() {
        collectGarbage(1, 1);
    }
    
    /** Returns code base. */
    public static String getCodeBase() {  return codeBase; }
  
    /** Returns the version without a trailing ".000". */
    public static String getVersion() { 
    	// 3.96.024 contains no .000, so it is returned unchanged; a version such as 4.00.000 would
    	// be shortened to 4.00.
    	final String v = "3.96.024";
    	int m; 
    	if ((m = v.lastIndexOf(".000")) == -1)
    		return v;
    	else
    		return v.substring(0, m);
    }
    
    /** Returns the string for the specified ID. */
    public static String lookupString(final String id) {
    	String s_res;
		// Bundles are searched in the order jv, jvx, vgp, and the first one holding the key wins.
		// Null slots left by setLanguage are skipped.
		if (resourceBundles != null) {
		    s_res = null;
	        for (int i=0; i<resourceBundles.length; i++) {
		    	if (resourceBundles[i] != null) {
		            try {
		                // getString throws MissingResourceException for an absent key, which
		                // leaves s_res null so the next bundle is tried.
		                s_res = resourceBundles[i].getString(id);
		            } catch (Exception e) {
		            	/*usually this happen because a key is not found, -> ignore */  
		            }
				    if (s_res != null)
				    	break;
		    	}
	        }
	    } else
	    	s_res = null;
		// In English mode, or after a miss in every bundle, the lookup goes to
		// Resources.getString, which then decides the result for the key.
		if (s_res == null) {
		    s_res = Resources.getString(id);  
		}
		return s_res;
    }
    
    /** Returns a localed version of the specified string. */
    public static String getString(final boolean check, final int type, final String str) {
    	// When check is true, str is returned as it is without any lookup; only a false check
    	// localizes it.
    	if (!check)
    		return lookupString(str);
    	else
    		return str;
    }
    
    /** Returns a localized version of the specified string. */
    public static String getString(final int id) {
    	// A numeric id uses its decimal text as the key, e.g. 42 looks up "42".
        return lookupString(Integer.toString(id));
    }

    /** Shows the message with the given string id, of the given type: in the status line of the
     * applet, or on the console when standalone. An id without text shows nothing. */
    public static void showMessage(final int type, final int id) {
    	final String s = getString(id);
    	if (StringUtils.isEmpty(s))
    		return;
    	if (!isStandalone() && applet != null)
    		applet.showStatus(s);
    	else
    		System.out.println(s);
    }
	
	/** Returns the predefined size array of the given type. */
	public static int[] getSizeArray(final int arrayType) {
		// Returns the shared static arrays rather than copies, so a caller writing into them
		// changes the values for all later callers. Any type other than 11, 12 or 13 gives null.
		switch(arrayType) {
			case 11:
				return minSteps;
			case 12:
				return defaultSteps;
			case 13:
				return maxSteps;
			default:
				return null;
		}
	}
	
	 /** Controls whether the program runs as standalone application or as applet. */
	public static void setStandalone(final boolean state) { standalone = state; }
	
	/** Returns website */
	public static String getWebsite() {
		return "www.viewer.example";
	}
	
}
