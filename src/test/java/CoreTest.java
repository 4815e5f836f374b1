/*
 * JUnit checks for the matrix, vector and barycentric maths, the array and string helpers,
 * application start-up with its code base, locale, fonts and strings, a bounded integer slider and
 * a parent-and-child object tree. affine() builds one known rigid transform that several tests
 * reuse, and assertIdentity compares only an upper-left block, so a translation column can be left
 * out. start() runs the standalone entry point and disposes its frame, and each test that changes
 * a system property restores it in a finally block, so later tests start from the same state.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class CoreTest {
	/** Rotation by 90 degrees about z, then translation by (1, 2, 3). */
	static Matrix affine() {
		// With a 90 degree turn about z, column 0 is (0,1,0) and column 1 is (-1,0,0), so (1,0,0)
		// maps to (0,1,0)+(1,2,3) = (1,3,3); the determinant is 1.
		Matrix a = new Matrix(4);
		a.setIdentity();
		a.data[0][0] = 0; a.data[0][1] = -1; a.data[1][0] = 1; a.data[1][1] = 0;
		a.data[0][3] = 1; a.data[1][3] = 2; a.data[2][3] = 3;
		return a;
	}

	/**
	 * Checks only rows and columns below n, within 1e-12; callers pass 3 to leave the translation
	 * column out.
	 */
	static void assertIdentity(Matrix m, int n) {
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				assertEquals(i == j ? 1 : 0, m.data[i][j], 1e-12, i + "," + j);
	}

	@Test
	void matrixInverseProductsTransposeDeterminantAndPrinting() {
		// a times the affine inverse must give the 4x4 identity.
		Matrix a = affine(), inv = new Matrix(4), p = new Matrix(4);
		assertTrue(inv.invertAffine(a));
		p.multiplyInto(a, inv);
		assertIdentity(p, 4);
		Matrix b = Matrix.copyOf(a);
		// The general inverse must match the affine one entry by entry.
		assertTrue(b.invert());
		for (int i = 0; i < 4; i++)
			assertArrayEquals(inv.data[i], b.data[i], 1e-12);
		Matrix right = Matrix.copyOf(a), left = Matrix.copyOf(a);
		right.multiplyBy(inv);
		left.multiplyByLeft(inv);
		assertIdentity(right, 4);
		assertIdentity(left, 4);
		Matrix t = new Matrix(4);
		// The transpose moves a[0][3] = 1 to t[3][0] and a[0][1] = -1 to t[1][0].
		t.transposeFrom(a);
		assertEquals(1, t.data[3][0]);
		assertEquals(-1, t.data[1][0]);
		// with a block length only the upper-left block is multiplied: the translation stays
		right = Matrix.copyOf(a);
		// The rotation block is orthonormal, so R times its transpose is the 3x3 identity, while
		// row 1 keeps its translation 2.
		right.multiplyBy(t, 3);
		left = Matrix.copyOf(a);
		left.multiplyByLeft(t, 3);
		assertIdentity(right, 3);
		assertIdentity(left, 3);
		assertEquals(2, right.data[1][3]);
		// The last row is (0,0,0,1), so the determinant is the rotation's, 1.
		assertEquals(1, a.determinant(), 1e-12);
		assertEquals(1, a.calcDeterminant(), 1e-12);
		Matrix two = new Matrix(2), m2 = new Matrix(2);
		// det = 4*6 - 7*2 = 10, so the inverse's first row is (6, -7) / 10 = (0.6, -0.7).
		m2.data[0][0] = 4; m2.data[0][1] = 7; m2.data[1][0] = 2; m2.data[1][1] = 6;
		assertTrue(two.invertFrom(m2));
		assertArrayEquals(new double[] {0.6, -0.7}, two.data[0], 1e-12);
		// Each row prints as its index in brackets, width 4, then its entries in braces.
		assertTrue(a.toString().contains("[   0] = { 0.0, -1.0, 0.0, 1.0}"));
	}

	@Test
	void singularMatrixAndBlockInverse() {
		Matrix s = new Matrix(3);
		// Row 1 is twice row 0, so the matrix is singular; a failed invert leaves the identity
		// behind.
		s.data[0] = new double[] {1, 2, 3};
		s.data[1] = new double[] {2, 4, 6};
		s.data[2][2] = 1;
		assertFalse(s.invert());
		assertIdentity(s, 3);
		Matrix s4 = new Matrix(4);
		s4.data[0][0] = 1;
		assertFalse(s4.invert());
		assertIdentity(s4, 4);

		Matrix m = affine(), n = new Matrix(4);
		m.data[0][1] = 0; m.data[1][0] = 0;
		// Scales 2, 4 and 8 on the diagonal; the block inverse gives 0.5 and 0.125, and the row-3
		// entry 5 and the translation 2 stay as they are.
		m.data[0][0] = 2; m.data[1][1] = 4; m.data[2][2] = 8; m.data[3][0] = 5;
		assertTrue(n.invertBlock(m, 3));
		assertEquals(0.5, n.data[0][0]);
		assertEquals(0.125, n.data[2][2]);
		assertEquals(5, n.data[3][0]);
		assertEquals(2, n.data[1][3]);
		// A zero on the diagonal makes the block singular: false, with the target reset to the
		// identity.
		m.data[2][2] = 0;
		assertFalse(n.invertBlock(m, 3));
		assertIdentity(n, 4);
		// A 2x2 target cannot hold a 3x3 block, so the call fails.
		assertFalse(new Matrix(2).invertBlock(m, 3));
		assertFalse(n.invertAffine(m));
	}

	@Test
	void matrixAndVectorGrowKeepingTheirEntries() {
		Matrix m = affine();
		// Column 5 lies past the 4 columns, so the matrix grows to 6 columns, keeps 4 rows and
		// keeps its old entries.
		m.setElement(1, 5, 7);
		assertEquals(4, m.getRows());
		assertEquals(6, m.getCols());
		assertEquals(7, m.data[1][5]);
		assertEquals(3, m.data[2][3]);
		PdVector v = new PdVector(1, 2);
		// Two entries from source index 1 go to index 1, which grows the 2-entry vector to {1, 6,
		// 7}.
		assertTrue(v.copyRange(1, new PdVector(5, 6, 7), 1, 2));
		assertArrayEquals(new double[] {1, 6, 7}, v.data);
	}

	@Test
	void vectorsAndBarycentricCoordinates() {
		PdVector x = new PdVector(1, 0, 0), y = new PdVector(0, 1, 0), z = new PdVector(0, 0, 1);
		assertEquals(z, PdVector.crossProduct(x, y));
		assertEquals(0, PdVector.dot(x, y));
		assertEquals(90, PdVector.angleDegrees(x, y), 1e-12);
		assertEquals(Math.PI / 2, PdVector.angleAround(x, y, z), 1e-12);
		// The angle is signed about the axis: y to x about z is the negative quarter turn.
		assertEquals(-Math.PI / 2, PdVector.angleAround(y, x, z), 1e-12);
		assertEquals(new PdVector(2, 3, 0), PdVector.linearCombination(2, x, 3, y));
		PdVector v = new PdVector(1, 2, 2);
		assertEquals(3, v.length(), 1e-12);
		// (1,2,2) + x = (2,2,2), minus y = (2,1,2), times 2 = (4,2,4).
		v.add(x);
		v.subtract(y);
		v.scale(2);
		assertEquals(new PdVector(4, 2, 4), v);
		assertTrue(v.normalize());
		assertEquals(1, v.length(), 1e-12);
		PdVector p = new PdVector(3);
		// The flag applies the translation: (1,0,0) turns to (0,1,0), then shifts to (1,3,3).
		p.multiplyMatrixVector(affine(), x, true);
		assertEquals(new PdVector(1, 3, 3), p);
		Matrix r = new Matrix(3);
		// r is the inverse rotation, which turns y back onto x.
		r.invertBlock(affine(), 3);
		p = new PdVector(0, 1, 0);
		p.transform(r);
		assertArrayEquals(new double[] {1, 0, 0}, p.data, 1e-12);
		p.mapFromPlane(1, 0);
		assertArrayEquals(new double[] {1, 0, 0}, p.data, 1e-12);
		p.mapFromPlane(2, 3);
		assertEquals(1, p.length(), 1e-12);

		PdVector[] tri = {new PdVector(0, 0, 0), new PdVector(1, 0, 0), new PdVector(0, 1, 0)};
		BaryCoords b = new BaryCoords(3);
		// For (0.25, 0.25) the coordinates are (1 - 0.25 - 0.25, 0.25, 0.25).
		BaryCoords.computeBarycentric(b, new PdVector(0.25, 0.25, 0), tri);
		assertArrayEquals(new double[] {0.5, 0.25, 0.25}, b.coords, 1e-12);
		assertTrue(b.isInside());
		// At (1,1) the first coordinate is 1 - 1 - 1 = -1, and a negative coordinate means
		// outside.
		BaryCoords.computeBarycentric(b, new PdVector(1, 1, 0), tri);
		assertEquals(-1, b.coords[0], 1e-12);
		assertFalse(b.isInside());
	}

	@Test
	void arraysAndStrings() {
		// Growing pads with zero or with the given value; a shorter length cuts the tail.
		assertArrayEquals(new double[] {1, 2, 0}, ArrayUtils.resize(new double[] {1, 2}, 3));
		assertArrayEquals(new int[] {1, 7, 7}, ArrayUtils.resize(new int[] {1}, 3, 7));
		assertArrayEquals(new boolean[] {true}, ArrayUtils.resize(new boolean[] {true, false}, 1));
		assertEquals(3, StringUtils.countFields("a,,b", ','));
		assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.splitString("a,,b", ','));
		// The tab moves to column 4, so three blanks follow "a".
		assertEquals("a    b", StringUtils.expandTabs("a\tb", 4));
		// Lines break at blanks and at the newline within width 8, and the trailing blank makes no
		// extra line.
		assertArrayEquals(new String[] {"hello", "world", "x"}, StringUtils.wrapText("hello world\nx ", 8));
		// Matches are taken from the left without overlap: "aa" becomes "b" and the last "a"
		// stays.
		assertEquals("ba", StringUtils.replaceAll("aaa", "aa", "b"));
		// A value too wide for 3 characters gives "-999"; a short one is padded with leading
		// blanks.
		assertEquals("-999", StringUtils.formatInt(-12345, 3));
		assertEquals("  7", StringUtils.formatInt(7, 3));
	}

	@Test
	void blankDelimiterMergesBlanks() {
		// With a blank as delimiter a run of blanks counts as one separator.
		assertEquals(2, StringUtils.countFields("a  b", ' '));
		assertArrayEquals(new String[] {"a", "b"}, StringUtils.splitString("a  b", ' '));
		// A leading blank gives no empty first field, yet a trailing one gives an empty last
		// field.
		assertArrayEquals(new String[] {"a"}, StringUtils.splitString(" a", ' '));
		assertArrayEquals(new String[] {"a", "b", ""}, StringUtils.splitString("a b ", ' '));
	}

	/** Runs the start without an applet, with the given arguments. */
	static void start(String... args) throws Exception {
		// Without the applet property the start takes the standalone path; the null code base
		// makes it work the base out afresh.
		System.clearProperty("applet");
		ResourceStrings.setCodeBase(null);
		AppFrame.main(args);
		// Disposing the frame keeps a window from outliving the test.
		ResourceStrings.frame.dispose();
		System.clearProperty("codebase");
		System.clearProperty("language");
	}

	@Test
	void startInitializesStringsAndResources() throws Exception {
		// The code base from the argument gets a trailing separator.
		start("codebase=" + File.separator + "lessons", "language=en");
		assertTrue(ResourceStrings.frame instanceof AppFrame);
		assertTrue(ResourceStrings.isStandalone());
		assertEquals(File.separator + "lessons" + File.separator, ResourceStrings.getCodeBase());
		assertEquals(Locale.ENGLISH, ResourceStrings.getLocale());
		assertEquals("OK", ResourceStrings.getString(24137));
		// A key with no entry gives the empty string, while the overload with a default returns
		// that default.
		assertEquals("", ResourceStrings.getString('\u5e7f'));
		assertEquals("Min", ResourceStrings.getString(true, '\u5dc0', "Min"));
		assertEquals("3.96.024", ResourceStrings.getVersion());
		assertTrue(ResourceStrings.getCopyright().endsWith("1999-2006"));
		String os = System.getProperty("os.name");
		try {
			// The platform fonts are read again under a faked OS name; the finally block puts the
			// real name back and reads again.
			System.setProperty("os.name", "Windows 10");
			ResourceStrings.initPlatform();
			assertEquals(new Font("SansSerif", Font.BOLD, 14), ResourceStrings.getFont(3));
			assertSame(ResourceStrings.getFont(0), ResourceStrings.getFont(7));
		} finally {
			System.setProperty("os.name", os);
			ResourceStrings.initPlatform();
		}
		PsObject o = new PsObject();
		assertTrue(o.toString().contains(" by " + String.join(", ", ResourceStrings.authors)));
		ResourceStrings.collectGarbage(2, 3);
		assertTrue(MemoryUtil.startTime > 0);
		assertTrue(MemoryUtil.usedMemory() > 0);
		PrintStream out = System.out;
		// System.out is captured so that the out-of-memory report and the message can be checked,
		// and is put back even when a call throws.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true));
			MemoryUtil.reportOutOfMemory(new OutOfMemoryError());
			ResourceStrings.showMessage(4, 24135);
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s.startsWith("Out of memory occurred!"));
		assertTrue(s.contains("memory of VM = "));
		assertTrue(s.endsWith("Error" + System.lineSeparator()));
	}

	@Test
	void archiveFlagOfTheStartIsReported() throws Exception {
		try {
			start("archive.dev=1");
			assertTrue(ResourceStrings.hasPlugin(3));
			assertFalse(ResourceStrings.hasPlugin(0));
		} finally {
			System.clearProperty("archive.dev");
			// The flag set by the start is cleared by hand so that other tests see no plugin.
			ResourceStrings.bundleAvailable[3] = false;
		}
	}

	@Test
	void codeBaseFromPropertyClassPathOrUserDir() throws Exception {
		String sep = File.separator, cp = System.getProperty("java.class.path");
		String install = sep + "opt" + sep + "lessons" + sep;
		try {
			System.setProperty("java.class.path", "x.jar" + File.pathSeparator + install + "jars" + sep
				+ ResourceStrings.getAppName().toLowerCase() + ".jar");
			// With no argument, a class-path entry ending in jars and the lower-case application
			// name yields the folder above jars.
			start();
			assertEquals(install, ResourceStrings.getCodeBase());
			// An explicit codebase argument wins over the class path.
			start("codebase=" + sep + "srv");
			assertEquals(sep + "srv" + sep, ResourceStrings.getCodeBase());
			System.setProperty("java.class.path", "x.jar");
			// With no matching class-path entry, the base falls back to user.dir.
			start();
			assertEquals(System.getProperty("user.dir") + sep, ResourceStrings.getCodeBase());
		} finally {
			System.setProperty("java.class.path", cp);
		}
		// The %20 in the URL is decoded to a blank, and a trailing separator is added.
		ResourceStrings.setCodeBase("file:/a%20b/c");
		assertEquals("/a b/c/", ResourceStrings.getCodeBase().substring(5).replace(sep, "/"));
	}

	@Test
	void languageWithoutBundleFallsBackToEnglish() throws Exception {
		// With no German bundle, the bundles stay null and strings come from the English defaults.
		start("language=de");
		assertEquals(Locale.GERMAN, ResourceStrings.getLocale());
		assertNull(ResourceStrings.resourceBundles);
		assertEquals("Cancel", ResourceStrings.getString(24138));
		// Sets English again so that later tests read English strings.
		ResourceStrings.setLanguage("en");
	}

	@Test
	void intSliderBoundsDefaultRangeEnableAndReset() {
		IntSlider s = new IntSlider("offset", null);
		assertEquals(0, s.getValue());
		// The default upper bound is 10, so 20 is clamped to 10.
		s.setValue(20, s);
		assertEquals(10, s.getValue());
		// Applying a value above the bound raises the bound to it.
		s.applyValue(15);
		assertEquals(15, s.upperBound);
		assertEquals(15, s.getValue());
		s.setDefault(40);
		assertEquals(40, s.configuredMax);
		// The first argument becomes the default value.
		s.setLimits(30, 0, 100, 100);
		assertEquals(30, s.defaultValue);
		assertEquals(3, s.majorStep);
		// init resets the lower bound to 0 and the value to the default 30.
		s.init();
		assertEquals(0, s.lowerBound);
		assertEquals(30, s.getValue());
		s.setEnabled(false);
		assertFalse(s.enabled);
		assertEquals("offset", s.getName());
	}

	@Test
	void psObjectNamesChildrenTagsCloneAndPropagation() {
		Object[] heard = new Object[1];
		// The parent records which source propagated to it.
		Notifiable parent = new Notifiable() {
			public String getName() { return "parent"; }
			public boolean propagate(Object source) { heard[0] = source; return true; }
		};
		PsObject o = new PsObject();
		// An empty name gets a generated name beginning with Object_ in init.
		o.setName("");
		o.init();
		assertTrue(o.getName().startsWith("Object_"));
		o.setName("box");
		o.setParent(parent);
		o.setTag(3);
		ChildPanel shown = new ChildPanel(), hidden = new ChildPanel();
		assertTrue(o.addChild("a", shown));
		assertTrue(o.addChild("b", hidden));
		// A second child under a taken key is refused.
		assertFalse(o.addChild("a", hidden));
		assertSame(o, hidden.parent);
		// Each child but the source is marked outdated, and the parent hears from this object, not
		// from the child.
		assertTrue(o.propagate(shown));
		assertTrue(hidden.outdated);
		assertFalse(shown.outdated);
		assertSame(o, heard[0]);
		// A source that is not a child is not propagated.
		assertFalse(o.propagate("other"));
		// The clone copies the name and its own copy of the tags, but has no parent and no
		// children.
		PsObject c = (PsObject) o.clone();
		assertEquals("box", c.getName());
		assertTrue(c.tags.get(3));
		assertNotSame(o.tags, c.tags);
		assertNull(c.parent);
		assertFalse(c.hasChild("a"));
	}
}
