/*
 * Resolves resource strings by key through one shared static table. getString fills the table from
 * defaultStrings on first use. While a key is missing, it loads the resource class of each plugin
 * bundle not yet tried and merges that class's key-value pairs into the table. If the key is still
 * absent, it returns the "???" entry. The loadedFlags and checkedFlags arrays follow the index
 * order of ResourceStrings.bundleNames.
 */
import java.util.Hashtable;

/** class Resources maintains key-value pairs
 * of the resources used.
 */

public class Resources {
	
	/**
	 * Keys and values alternate, with the key at an even index and its value next, so the array
	 * length must stay even.
	 */
	public static final String[] defaultStrings = {
		"12001",			"Parametrized Surfaces (initial version)",
		"12002",			"Coordinate Axes",
		"12003",			"Ruler (initial version)",
		"12004",			"Rivara Refinement (initial version)",
		"12005",			"WRL/VRML Filter (initial version)",
		"12006",			"PSGr PostScript Graphics (initial version)",
		"12007",			"Formula Parsing",
		"12008",			"Image Export",
		"12009",			"Message Boxes",
		"12017",			"Authors",
		"12018",			"Contributors",
		"21103",			"Close",
		"21153",			"Exit",
		"21167",			"Console",
		"21183",			"About",
		"21184",			"Major Modes",
		"21185",			"Rotate, Orbit",
		"21186",			"Scale",
		"21187",			"Translate",
		"21188",			"Pick Vertex",
		"21189",			"New Display",
		"21190",			"Save EPS ...",
		"21191",			"Control Panel",
		"21192",			"Help",
		"21226",			"Rotate, XY-Plane",
		"24133",			"Notify",
		"24134",			"Warning",
		"24135",			"Error",
		"24136",			"Clear",
		"24137",			"OK",
		"24138",			"Cancel",
		"24139",			"Hide",
		"24140",			"Close",
		"24162"			,	"Perspective",
		"24163"			,	"X-Y",
		"24164"			,	"X-Z",
		"24165"			,	"Y-Z",
		"24166"			,	"X-Y Projection",
		"24167"			,	"X-Z Projection",
		"24168"			,	"Y-Z Projection",
		"24317"			,	"About Applet",
		"24318"			,	"About",
		
		"28006"			,	"Missing applet info",
		"28009"			,	"Initializing ...",
		"???"			,	"",
	};
		
    	public static boolean[] loadedFlags;           // flag if resources loaded for plugins
    	public static boolean[] checkedFlags;

	public static void loadResource(int i) {
		if (loadedFlags[i]) {
			return;
		}
		
		// The flag is set before the plugin check, so each bundle index is tried at most once,
		// even when it has no plugin or its class fails to load.
		loadedFlags[i] = true;
		if (!ResourceStrings.hasPlugin(i)) return;

		// load the resource class of the plugin
		String resname = ResourceStrings.bundleNames[i] + ".rsrc.PsResource";

		Resources resource = (Resources)DepthBuffer.loadClassInstance(resname);
		if (resource == null) {
			return;
		} else {
			if (resource != null) {
				String[] resourceStrings = resource.getResourceStrings();

				for (int j = 0; j < resourceStrings.length; j += 2) {
					// A plugin array must also alternate key and value and have even length. A key
					// it repeats overwrites the earlier value, including a default.
					resources.put(resourceStrings[j] , resourceStrings[j+1]);
				}
			}
		}
	}

	public static void initTables() {
		loadedFlags = new boolean[ResourceStrings.bundleNames.length];
		checkedFlags = new boolean[ResourceStrings.bundleNames.length];
		for (int i = 0; i < loadedFlags.length; i++) {
			loadedFlags[i] = false;
			checkedFlags[i] = false;
		}
	}

    /**
     * resources to be implemented in derived resource classes
     */
	public String[] getResourceStrings ()
	{
		return null;
	}


	/** Hash table of resource strings. */
	public static Hashtable resources = null;
	public static boolean lookupBusy = false;

	public static String getString(String key)
	{
		Object res = null;

        if (loadedFlags  == null) {
		    initTables();
        }

		if (resources == null) {
			// The capacity is 0.6 of the array length, which is 1.2 slots per pair; an array of 10
			// entries (5 pairs) gives 6.
			int hashsize = (int)(Resources.defaultStrings.length * 0.6);
			resources = new Hashtable(hashsize);
			for (int i = 0; i < defaultStrings.length; i += 2) {
				resources.put(defaultStrings[i], defaultStrings[i + 1]);
			}
		}


		// lookup resource value
		res = resources.get(key);

		// The res == null test stops further loading once the key is found, so the remaining
		// bundles stay untried until a later miss.
		for (int i = 0; i < loadedFlags.length; i++) {
			if (res == null && loadedFlags[i] == false) {
				loadResource(i);
				if (ResourceStrings.hasPlugin(i)) {
					res = resources.get(key);
				}
			}
		}

		if (res == null) {
			if (lookupBusy == true) {
				return "???";
			}
			lookupBusy = true;
			lookupBusy = false;

			res = resources.get("???");

		}

		// Values stored by this class are all strings, so the cast holds for them.
		return (String) res;
	}



}
