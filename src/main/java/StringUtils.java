/*
 * Static string helpers for counting and splitting delimited fields, tab expansion, word wrapping,
 * emptiness checks, copying of string tables, substring replacement and fixed-width integer
 * formatting. splitString sizes its result with countFields, so both apply the same rule that a
 * blank delimiter merges consecutive blanks. wrapText expands tabs through expandTabs before it
 * breaks lines. No method keeps state between calls.
 */
import java.util.Vector;

/**
 * String tools. Provides some functionality missing in the String class.
 */
public abstract class StringUtils {

	/**
     * Counts the fields of a string separated by the specified delimiter. If the delimiter
     * is a blank, consecutive blanks count as one delimiter.
     *
     * @param txt String to be examined.
     * @param delimiter Delimiter for split positions.
     * @return Number of fields or 0 if the string is "null".
     */
    public static int countFields(final String txt, final char delimiter) {
        // The count starts at one field and adds one per delimiter. With a blank delimiter, a
        // blank directly after the previous blank, or at position 0, adds nothing. So "a,,b" with
        // ',' counts 3, "a  b" with ' ' counts 2, and an empty string counts 1.
        int count=1;
        if (txt == null)
            return 0;
        final boolean skipEmpty = (delimiter == ' ');
        String s = txt;
        for (int i = s.length(); s.lastIndexOf(delimiter) == i; i--, s = s.substring(0, i));
        for (int oldPos = -1, pos = -1; (pos = s.indexOf(delimiter, oldPos+1)) != -1; oldPos = pos)
        	if (!(skipEmpty && pos == oldPos+1))
        		count++;
        return count;
    }

    /**
     * Replaces all tabs with the specified number of spaces.
     */
    public static String expandTabs(String text, final int numberOfSpaces) {
    	if (text == null)
    		return null;
    	// A negative width yields null, and a width of zero deletes the tabs.
    	if (numberOfSpaces < 0)
    		return null;
       	int p = text.indexOf('\t');
    	if (p == -1)
    		return text;
    	String spaces = "";
    	for (int i=0; i<numberOfSpaces; i++)
    		spaces += " ";
    	// Each tab becomes the same number of blanks whatever its column, e.g. a, tab, b with
    	// width 4 gives a followed by four blanks and b. The search restarts from the beginning
    	// after each replacement.
    	while (p != -1) {
    		text = (new StringBuffer(text.substring(0, p)).append(spaces).append(text.substring(p+1, text.length()))).toString();
    		p = text.indexOf('\t');
    	}
    	return text;
    }
    
    /**
     * Wraps text contained in the given string to the specified maximum number of chars per line.
     * 
     * All tabs are expanded to four spaces before splitting the text into lines.
     *  
     * @param text Input text.
     * @param maxCharsPerString Number of letters in string >0.
     * @return Array of usual (one-line having at most maxCharsPerString chars) strings.
     */
    public static String[] wrapText(String text, int maxCharsPerString) {
        if (text == null)
            return null;
        if (maxCharsPerString <= 0)
            throw new IllegalArgumentException("maxCharsPerString="+maxCharsPerString+"<=0");
        
    	// remove trailing blanks:
        while (text.endsWith(" "))
            text = text.substring(0, text.length() - 1);
        // Blanks are stripped on both sides of one trailing line feed, so text ending in blank,
        // line feed, blank loses all three and yields no empty last line.
        if (text.length() > 0 && text.charAt(text.length() - 1) == '\n')
        	text = text.substring(0, text.length() - 1);
        while (text.endsWith(" "))
            text = text.substring(0, text.length() - 1);
        
        String s = expandTabs(text, 4), s2;

        Vector v = new Vector();
        int pos;
        boolean last = false;
        do {
            // A segment becomes the final line only when it fits and holds no line feed, so an
            // empty text yields one empty line.
            if (s.length() > maxCharsPerString || s.indexOf('\n') != -1) {
                pos = -1;
                int posC = -1;
                char ch;
            	// Only the first maxCharsPerString chars are scanned. A line feed ends the scan at
            	// once; otherwise the last blank seen becomes the break point. A string shorter
            	// than the bound gets here only when it holds a line feed, and that line feed
            	// stops the scan before it passes the end.
            	for (int i=0; i<maxCharsPerString; i++) {
            		ch = s.charAt(i);
            		if (ch == '\n') {
            			posC = i;
            			break;
            		}
            		if (ch == ' ')
            			pos = i;
            	}
                // Without a line feed, the line ends after the last blank, or is cut hard at the
                // bound if there is no blank. For example, "hello world" with bound 8 breaks after
                // the blank at 5 and gives "hello" and "world".
                if (posC == -1) {
                    if (pos == -1)
                        pos = maxCharsPerString - 1;
                    s2 = s.substring(0, pos + 1);
                    s = s.substring(pos + 1, s.length());
                    // also ignore line feeds!
                    if (s.length() > 0 && s.charAt(0) == '\n')
                    	s = s.substring(1, s.length());
                    // remove multiple blanks:
                    while (s.length() > 0 && s.charAt(0) == ' ')
                    	s = s.substring(1, s.length());
               } else {
               		// At a line feed, the line is the text before it and the line feed itself is
               		// dropped. Leading blanks of the next line are kept in this branch.
               		s2 = s.substring(0, posC);
	               	if (s.length() > posC + 1)
	            		s = s.substring(posC + 1, s.length());
	            	else
	            		s = "";
               }
            	// remove trailing blanks:
                while (s2.endsWith(" "))
                    s2 = s2.substring(0, s2.length() - 1);
                v.addElement(s2);
            } else {
            	v.addElement(s);
                last = true;
            }
        } while (!last);

        int size = v.size();
        String[] ret = new String[size];
        for (int i = 0; i < size; i++)
			ret[i] = (v.elementAt(i)).toString();
		return ret;
    }
    
	/**
	 * Split a string into several strings at the positions of the specified delimiter.
	 * If the delimiter is a blank, consecutive blanks count as one delimiter.
	 *
	 * @param txt String to be split.
	 * @param delimiter Delimiter for split positions.
	 * @return Array of split strings or "null" if the string is "null".
	 */
	public static String[] splitString(final String txt, final char delimiter) {
        if (txt == null)
            return null;
		String[] ret = null;
		int oldPos, pos;
		// The array size comes from countFields, so both methods must treat delimiters alike.
		int mx = countFields(txt, delimiter);
		if (mx == 0)
			return new String[] {txt};
		int index = 0;
		final boolean skipEmpty = (delimiter == ' ');
		{
		    ret = new String[mx];
		    oldPos=pos=-1;
		    while (index < mx) {
		        // When no delimiter remains, the tail goes into the last slot. So "a,b" gives a
		        // and b, and "a b " split at blanks gives a, b and an empty string.
		        if ((pos=txt.indexOf(delimiter, oldPos+1))==-1) {
		            ret[mx-1]=txt.substring(oldPos+1);
		            break;
		        } else {
		        	// Consecutive blanks and a leading blank only advance oldPos and produce no
		        	// field; e.g. " a" split at blanks gives just "a".
		        	if (skipEmpty && pos == oldPos+1)
		        		oldPos = pos;
		        	else {
			            ret[index++]=txt.substring(oldPos+1, pos);
			            oldPos=pos;
		        	}
		        }
		    }
		}
        return ret;
	}

    /** Returns true if the string is empty. */
    public static boolean isEmpty(final String s) {
        if (s == null || s.length() == 0)
            return true;
        return false;
    }
    
    /** Returns a copy of the given array where all rows are newly allocated arrays. */
    public static String[][] deepCopy(final String[][] data) {
        if (data == null)
            return null;
        // The outer array and each non-null row are cloned, while the String objects, being
        // immutable, are shared. Null rows stay null.
        String[][] ret = data.clone();
        for (int i=0; i<data.length; i++)
            if (data[i] != null)
                ret[i] = data[i].clone();
        return ret;
    }
    
    /** Returns string c with all strings a replaced by b. */
    public static String replaceAll(final String c, final String a, final String b) {
		// A null or empty search string yields null, since an empty pattern would match
		// everywhere.
		if (c == null || a == null || "".equals(a))
			return null;
		int indexA = c.indexOf(a);
		if (indexA == -1)
			return c;
		final StringBuffer buf = new StringBuffer();
		final int lenA = a.length();
		int oldIndex=0;
		// Matches are replaced left to right without overlap, so replacing aa by b in aaa gives
		// ba. A null b is appended as the text null through string concatenation.
		while (indexA != -1) {
    	    buf.append(c.substring(oldIndex, indexA)+b);
    	    oldIndex = indexA + lenA;
    	    indexA = c.indexOf(a, oldIndex);
		}
		// append remaining part
		buf.append(c.substring(oldIndex));
		return buf.toString();
	}
    
    /** Formats a number right-aligned to the specified total number of digits. */
	public static String formatInt(long val, final int numberOfDigits) {
	    boolean negative = false;
		// The sign is removed first so the cap applies to the magnitude. The minus sign is then
		// put back and leading blanks pad the text to numberOfDigits. For example,
		// formatInt(-12345, 3) caps to 999 and returns -999, and formatInt(7, 3) returns two
		// blanks followed by 7.
		if (val < 0) { val *= (-1); negative = true; }
		if (val >= Math.pow(10, numberOfDigits))
			val = (int)Math.pow(10, numberOfDigits) - 1;
		String ret = Long.toString(val);
		if (negative)
			ret = '-' + ret;
		int len = ret.length();
		while (len < numberOfDigits) {
			ret = ' ' + ret;
			len = ret.length();
		}
		return ret;
	}

}
