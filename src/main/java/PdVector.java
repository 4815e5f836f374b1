/**
 * A vector of doubles held in the public data array, with in-place arithmetic, static helpers that
 * return new vectors or scalars, and polygon routines built on those helpers. Most mutators first
 * size an empty vector through resize, then require matching lengths and quietly return on null or
 * mismatched input instead of throwing. The static result builders difference, linearCombination,
 * crossProduct and copyOf allocate a fresh vector and delegate to combine, cross and copyFrom. The
 * polygon routines combine difference, normalize, dot and orthogonalComponent to get per-corner
 * angles, while state, selection and layer carry tags kept apart from the numeric data.
 */
public class PdVector extends VectorBase implements Cloneable {

	/**
	 * Components of the vector; the array length is the dimension, and resize replaces the array
	 * when that length changes.
	 */
	public double data[]; 

/** Compute Euclidean length. */
public static double arrayLength( int len, double values[] ) {
	double d = 0.0;
	// Only the first len entries are summed, so len may be shorter than the array; for (3,4) the
	// sum of squares is 25 and the result 5.
	for( int i = 0; i < len; i++ )
		d += values[i]*values[i];
	return Math.sqrt(d);
}
/**
 * Inverse stereographic projection of the plane point (x,y) onto the unit sphere, sending the
 * origin to (0,0,1) and distant points toward (0,0,-1). Only a 3-vector is written; other lengths
 * stay untouched. Example: x=1, y=0 gives denom 2 and the point (1,0,0).
 */
public void mapFromPlane( double x, double y )
{
	if( data.length!=3 )
		return;
	double denom = 1.0 + x*x + y*y;
	data[0] = 2.0*x/denom;
	data[1] = 2.0*y/denom;
	data[2] = (2.0-denom)/denom;
}
/**
 * Sets this to s*a + t*b componentwise; the lengths of this, a and b must already agree or nothing
 * changes. This may be a or b itself, since each index is read before it is written.
 */
public void combine( double s, PdVector a, double t, PdVector b )
{
	if ( a==null || b==null )
		return;

	if ( data.length != a.data.length || data.length != b.data.length )
		return;

	if ( data == null )
		resize( a.data.length );

	for ( int i = 0; i < data.length; i++ )
		data[i] =  (s * a.data[i] + t * b.data[i]);
}
/**
 * Returns a new vector va - vb over the shorter length, so sizes 3 and 2 give a 2-vector of the
 * first two differences; null input gives null.
 */
public static PdVector difference(PdVector va, PdVector vb) {
	if ( va == null || vb == null )
		return null;
	int n1 = va.size(), n2 = vb.size();
	if (n1 != n2)
		n1 = Math.min(n1, n2);
	PdVector vc = new PdVector(n1);
	for ( int i = 0; i < n1; i++ )
		vc.data[i] = va.data[i] - vb.data[i];
	return vc;
}
/**
 * Grows the vector to at least four entries when needed and overwrites the first four; a longer
 * vector keeps its later entries. The three- and two-value forms below follow the same rule.
 */
public void set( double x, double y, double z, double w ) {
	if ( data == null || data.length < 4 )
		resize(4);
	data[0] = x;
	data[1] = y;
	data[2] = z;
	data[3] = w;
}
public void set( double x, double y, double z ) {
	if ( data == null || data.length < 3 )
		resize(3);
	data[0] = x;
	data[1] = y;
	data[2] = z;
}
public void set( double x, double y ) {
	if ( data == null || data.length < 2 )
		resize(2);
	data[0] = x;
	data[1] = y;
}
/**
 * Starts empty and copies values element by element; null values leave the vector at length 0.
 */
public PdVector( double[] values ) {
	this();
	setFromArray(values);
}
public PdVector( double x, double y, double z, double w ) {
	this(4);
	data[0] = x;
	data[1] = y;
	data[2] = z;
	data[3] = w;
}
public PdVector( double x, double y, double z ) {
	this(3);
	data[0] = x;
	data[1] = y;
	data[2] = z;
}
public PdVector( double x, double y ) {
	this(2);
	data[0] = x;
	data[1] = y;
}
public PdVector( double x ) {
	this(1);
	data[0] = x;
}
/**
 * Allocates cnt zeros; the other constructors build on this one.
 */
public PdVector( int cnt ) {
	data = new double[cnt];
}
public PdVector() {
	this(0);
}
public void setFromArray( double values[] ) {
	if (values == null)
		return;
	setFromArrayRange(values, 0, values.length);
}
/**
 * Replaces the contents with srcdata[offset..offset+count-1], resized to exactly count entries. A
 * range past the end of srcdata leaves this unchanged: length 5 with offset 3 and count 3 is
 * rejected because 6 > 5.
 */
public void setFromArrayRange(double[] srcdata, int offset, int count) {
	if (srcdata == null || srcdata.length < offset + count)
		return;
	if (data == null || data.length != count)
		resize(count);
	for( int i = 0; i < count; i++ )
		data[i] = srcdata[offset+i];
}
public void scale( double s ) {
	for( int i = 0; i < data.length; i++ )
		data[i] *= s;
}
/**
 * Allocates a result of a's size and fills it through combine; if b's length differs, combine
 * leaves the result all zeros.
 */
public static PdVector linearCombination( double s, PdVector a, double t, PdVector b ) {
	if ( a==null || b==null )
		return null;
	PdVector c = new PdVector(a.size());
	c.combine(s, a, t, b);
	return c;
}
/**
 * Starts from Double.MAX_VALUE, which an empty vector therefore returns.
 */
public double min()
{
	double m = Double.MAX_VALUE;
	for( int i = 0; i < data.length; i++ )
		if ( data[i]<m )
			m = data[i];
	return m;
}
/**
 * Lowers each component to v's where v's is smaller, over the shorter of the two lengths; returns
 * false only for null v.
 */
public boolean minWith(PdVector v)
{
	if ( v== null )
		return false;
	int n = Math.min( size(), v.size() );
	double vdata[] = v.data;
	for ( int i = 0; i < n; i++ )
		if ( this.data[i] > vdata[i] )
			this.data[i] = vdata[i];
	return true;
}
/**
 * Writes into minv the componentwise minimum over the first n entries of vlist, skipping null
 * entries. minv's length fixes the result size: longer list vectors are cut to it, shorter ones
 * affect only their leading components. A too-short list, a null first entry or a minv without
 * data returns false and leaves minv untouched.
 */
public static final boolean minOf(PdVector minv, PdVector[] vlist, int n) {
	// check for null or empty array(s)
	if ( vlist == null || vlist.length == 0 )
		return (false);
	if ( vlist.length < n || vlist[0] == null )
		return (false);
	if ( minv == null || minv.data == null )
		return (false);

	// set minimum to max Double
	int nCount = minv.size();
	double min_data[] = minv.data;
	// The reset makes the first non-null vector win every comparison; fill writes into the array
	// captured above, so min_data stays current.
	minv.fill(Double.MAX_VALUE);

	// loop accumulating min
	for ( int i = 0; i < n; i++ ) {
		PdVector v = vlist[i];
		if ( v==null || v.data == null )
			continue;

		double this_list_data[] = v.data;
		int thisCount = this_list_data.length;
		if ( thisCount > nCount )
			thisCount = nCount;

		for ( int j = 0; j < thisCount; j++ )
			if ( min_data[j]>this_list_data[j] )
				min_data[j] = this_list_data[j];
	}

	return (true);
}
/**
 * Replaces this by T times this, only for a square matrix whose order equals the vector length;
 * otherwise nothing changes.
 */
public void transform( Matrix T ) {
	try
	{
		if ( T==null )
			return;
		if ( T.m_iSize != T.m_jSize || T.m_iSize != data.length )
			return;

		int n = data.length;
		// Every output entry needs all old values, so the product reads from a copy while
		// overwriting data.
		double data1[] = data.clone();
		for( int j=0; j<n; j++ ) {
			data[j] = 0.0;
			for( int k=0; k<n; k++ )
				data[j] += T.data[j][k]*data1[k];
		}
	}
	catch( Throwable throwable )
	{
		throw throwable;
	}
}
/** Copy another vector's values into this vector, truncating values that are outside the valid index range.
 *  If this Vector is not allocated, it is initialized to the same size as source Vector. <br>
 *  If source Vector is larger than this one, its data is truncated. <br>
 *  If source Vector is smaller than this one, its extra data will be set to zero. */
public void copyTruncated(PdVector v) {
	if( v==null )
		return;
	if( v.data==null )
		return;
	int len = v.data.length;
	if( data==null || data.length==0)
		resize(len);
	if( data.length>len ) {
		for( int i=len; i<data.length; i++ )
			data[i] = 0.0;
	} else {
		len = data.length;
	}

	// Lengths 1 to 3 fall through the cases from the highest index down; other lengths, including
	// 0, use arraycopy. Example: this of length 4 and v of length 2 zeroes indices 2 and 3, then
	// copies indices 1 and 0.
	switch( len ) {
	case 3:
		if( data[2]!=v.data[2] )
			data[2] = v.data[2];
	case 2:
		if( data[1]!=v.data[1] )
			data[1] = v.data[1];
	case 1:
		if( data[0]!=v.data[0] )
			data[0] = v.data[0];
		break;
	default:
		System.arraycopy( v.data, 0, data, 0, len );
	}
}
/**
 * Angle in degrees, from 0 to 180, via the clamped cosine; null or zero-length input gives 0.
 * Example: (1,0) and (0,1) give cosine 0 and 90 degrees.
 */
public static double angleDegrees(PdVector v1, PdVector v2)
{
	if ( v1==null||v2==null )
		return 0.0;

	double a2 = v1.length();
	double b2 = v2.length();
	if (a2 == 0 || b2 == 0)
		return 0.0;

	double cosangle = dot(v1, v2) / a2 / b2;
	// Rounding can push the quotient slightly outside [-1,1], where Math.acos returns NaN.
	if (cosangle < -1.0)
		cosangle = -1.0;
	else if (cosangle > 1.0)
		cosangle = 1.0;
	return (Math.acos(cosangle) * 180.0 / Math.PI);
}
/**
 * Sets this to va + vb, sizing an empty vector from va; a length differing from va's leaves this
 * unchanged. add, setDifference and subtract use the same sizing rule.
 */
public void setSum( PdVector va, PdVector vb )
{
	if ( va==null || vb==null )
		return;
	if ( data == null || data.length == 0 )
		resize(va.data.length);
	if ( this.data.length != va.data.length )
		return;
	for ( int i = 0; i < data.length; i++ )
		data[i] = va.data[i] + vb.data[i];
}
public void add( PdVector ptOther ) {
	if ( ptOther == null )
		return;
	if ( this.data == null || this.data.length == 0 )
		resize(ptOther.data.length);
	if ( this.data.length != ptOther.data.length )
		return;
	for ( int i = 0; i < this.data.length; i++ )
		this.data[i] += ptOther.data[i];
}
public void addScalar( double a )
{
	if ( data==null || data.length==0 )
		return;
	for ( int i = 0; i < data.length; i++ )
		data[i] += a;
}
/**
 * Scalar triple product (a × b) · c, the signed volume of three 3-vectors, with the cross product
 * expanded inline; other lengths return 0. Example: the unit axes x, y, z in that order give 1,
 * and swapping a and b gives -1.
 */
public static double tripleProduct( PdVector a, PdVector b, PdVector c )
{
	if ( a == null || b == null || c == null )
		return (0.0);
	if ( a.data.length != 3 || b.data.length != 3 || c.data.length != 3 )
		return (0.0);

	return (((a.data[1]*b.data[2]) - (a.data[2]*b.data[1])) * c.data[0] +
			((-a.data[0]*b.data[2]) + (a.data[2]*b.data[0])) * c.data[1] +
			((a.data[0]*b.data[1]) - (a.data[1]*b.data[0])) * c.data[2]);
}
public boolean normalize() { return( normalizeTo(1.0) ); }
/**
 * Null input and mismatched lengths both return 0.
 */
public static double dot( PdVector a, PdVector b )
{
	if ( a == null || b == null )
		return (0.0);
	if ( a.data.length != b.data.length )
		return (0.0);
	double s = 0.0;
	for ( int i = 0; i < a.data.length; i++ )
		s += a.data[i] * b.data[i];
	return (s);
}
/** Set this 3D vector to the cross product of two vectors; 2D vectors are treated as lying in the xy-plane. */
public boolean cross( PdVector va, PdVector vb )
{
	if ( va==null || vb==null )
		return false;
	if ( data.length != 3 )
		return false;

	int sizeA = va.size();
	int sizeB = vb.size();

	// Each mixed-size branch is the full formula with the 2D operand's missing z set to 0; for
	// va=(1,0) and vb=(0,1,0) only data[2]=1 remains. Unsupported size pairs return false and
	// leave this unchanged.
	if ( sizeA == 3 && sizeB == 3 ) {
		data[0] = (va.data[1] * vb.data[2]) - (va.data[2] * vb.data[1]);
		data[1] = (-va.data[0] * vb.data[2]) + (va.data[2] * vb.data[0]);
		data[2] = (va.data[0] * vb.data[1]) - (va.data[1] * vb.data[0]);
	} else if ( sizeA == 2 && sizeB == 3 ) {
		data[0] = va.data[1] * vb.data[2];
		data[1] = -va.data[0] * vb.data[2];
		data[2] = (va.data[0] * vb.data[1]) - (va.data[1] * vb.data[0]);
	} else if ( sizeA == 3 && sizeB == 2 ) {
		data[0] = -va.data[2] * vb.data[1];
		data[1] = va.data[2] * vb.data[0];
		data[2] = (va.data[0] * vb.data[1]) - (va.data[1] * vb.data[0]);
	} else if ( sizeA == 2 && sizeB == 2 ) {
		set( 0.0, 0.0, (va.data[0] * vb.data[1]) - (va.data[1] * vb.data[0]) );
	} else
		return (false);

	return (true);
}
/**
 * Returns exactly vecCount vectors of length vecSize each. An array of the right length is
 * repaired in place and returned; otherwise a new array keeps the leading existing vector objects,
 * resized as needed, and adds fresh ones, so shrinking drops the tail.
 */
public static PdVector[] ensureArray( PdVector[] v, int vecCount, int vecSize )
{
	if ( v == null || v.length != vecCount ) {
		PdVector va[] = new PdVector[vecCount];
		int nExist = 0;
		if ( v != null ) {
			nExist = Math.min( v.length, vecCount );
			System.arraycopy( v, 0, va, 0, nExist );
		}
		for ( int i = 0; i < nExist; i++ ) {
			if ( va[i] == null )
				va[i] = new PdVector(vecSize);
			else if ( va[i].data == null || va[i].data.length != vecSize )
				va[i].resize(vecSize);
		}
		for ( int i = nExist; i < vecCount; i++ )
			va[i] = new PdVector(vecSize);
		return (va);
	}

	for ( int i = 0; i < v.length; i++ ) {
		if ( v[i] == null )
			v[i] = new PdVector(vecSize);
		else if ( v[i].data == null || v[i].data.length != vecSize )
			v[i].resize(vecSize);
	}

	return (v);
}
public void fill(double a) {
	if ( data==null || data.length == 0 )
		return;
	for ( int i = data.length - 1; i >= 0; i-- )
		this.data[i] = a;
}
public static void fillAllWithVector( PdVector v[], PdVector new_val )
{
	if ( new_val==null || new_val.data == null )
		return;
	fillAllWithArray( v, new_val.data );
}
/**
 * The required length comes from v[0]; a mismatch with new_val leaves every vector unchanged.
 */
public static void fillAllWithArray( PdVector v[], double new_val[] )
{
	if ( v==null || v.length == 0 || v[0] == null )
		return;
	int nVecSize = v[0].data.length;
	if ( nVecSize != new_val.length )
		return;

	for ( int i = 0; i < v.length; i++ )
		for ( int j = 0; j < nVecSize; j++ )
			v[i].data[j] = new_val[j];
}
public static void fillAllWithScalar( PdVector v[], double new_val )
{
	if ( v==null || v.length == 0 || v[0] == null )
		return;
	for ( int i = 0; i < v.length; i++ )
		v[i].fill(new_val);
}
/** Copy the first count values of an array, setting any further entries of this vector to zero. */
public void copyFromArray( double va[], int count )
{
	if ( va == null )
		return;
	if ( data == null || data.length == 0 )
		resize(count);
	// An empty vector is first sized to count; a longer vector keeps its length with the tail
	// zeroed, while a shorter one copies only as many values as it holds.
	if ( data.length > count ) {
		for ( int i = count; i < data.length; i++ )
			data[i] = 0.0;
	} else
		count = data.length;
	switch ( count ) {
	case 3:
		data[2] = va[2];
	case 2:
		data[1] = va[1];
	case 1:
		data[0] = va[0];
		break;
	default:
		System.arraycopy( va, 0, data, 0, count );
	}
}
/**
 * Copies the values through copyTruncated, then passes the source to the base class's copyFrom; a
 * null source or one without data changes nothing.
 */
public void copyFrom(PdVector copya)
{
	if ( copya == null )
		return;
	if ( copya.data == null )
		return;
	copyTruncated(copya);
	super.copyFrom(copya);
}
/**
 * Copies nLength values from vSrc at nSrcIndex into this at nDstIndex, growing this first so the
 * target range fits.
 */
public boolean copyRange(int nDstIndex, PdVector vSrc, int nSrcIndex, int nLength ) {
	if ( data == null || data.length < nDstIndex + nLength )
		resize( nDstIndex + nLength );
	System.arraycopy( vSrc.data, nSrcIndex, data, nDstIndex, nLength );
	return (true);
}
/**
 * Copies nCount vectors with copyFrom, reusing the destination objects rather than replacing them.
 * A zero count succeeds before any null check; a range beyond either array returns false before
 * anything is copied.
 */
public static boolean copyVectors( PdVector vto[], int nToIndex, PdVector vfrom[], int nFromIndex, int nCount )
{
	if ( nCount == 0 )
		return (true);

	if ( vto == null || vto.length < nToIndex + nCount )
		return (false);
	if ( vfrom == null || vfrom.length < nFromIndex + nCount )
		return (false);

	for ( int i = 0; i < nCount; i++ )
		vto[nToIndex + i].copyFrom( vfrom[nFromIndex + i] );

	return (true);
}
public void setDifference( PdVector a, PdVector b )
{
	if ( a==null || b==null )
		return;
	if ( data == null || data.length == 0 )
		resize(a.data.length);
	if ( this.data.length != a.data.length )
		return;
	for ( int i = 0; i < data.length; i++ )
		data[i] = a.data[i] - b.data[i];
}
public void subtract( PdVector va ) {
	if ( va == null )
		return;
	if ( this.data == null || this.data.length == 0 )
		resize(va.data.length);
	if ( this.data.length != va.data.length )
		return;
	for ( int i = 0; i < this.data.length; i++ )
		this.data[i] -= va.data[i];
}
/**
 * Sum of squared component differences; null or mismatched lengths give 0. distance takes its
 * square root.
 */
public static double squaredDistance( PdVector va, PdVector vb )
{
	if ( va == null || vb == null )
		return (0.0);

	if ( va.data.length != vb.data.length )
		return (0.0);

	double diff = 0.0;
	for ( int i = 0; i < va.data.length; i++ )
		diff += (va.data[i] - vb.data[i]) * (va.data[i] - vb.data[i]);

	return (diff);
}
/**
 * Area from the Gram determinant |u|²|w|² - (u·w)² with u = p2 - p1 and w = p3 - p1, which holds
 * in any dimension; p1 sets the dimension. Example: (0,0), (2,0), (0,2) give 16 - 0 = 16 and area
 * sqrt(16)/2 = 2.
 */
public static double triangleArea(PdVector p1, PdVector p2, PdVector p3)
{
	if (p1 == null || p2 == null || p3 == null)
		return (0.0);

	int n = p1.size();
	double v21dot = 0.0f;
	double v2v3dot = 0.0f;
	double v3dot = 0.0f;

	for (int i = 0; i < n; i++) {
		v21dot += (p2.data[i] - p1.data[i]) * (p2.data[i] - p1.data[i]);
		v2v3dot += (p2.data[i] - p1.data[i]) * (p3.data[i] - p1.data[i]);
		v3dot += (p3.data[i] - p1.data[i]) * (p3.data[i] - p1.data[i]);
	}

	double det = (v21dot * v3dot) - v2v3dot * v2v3dot;
	// Collinear points give 0, and rounding can make it slightly negative, so both return 0
	// instead of taking a root.
	if (det <= 0.0f)
		return (0.0f);
	else
		return (Math.sqrt(det) / 2.0f);
}
/**
 * Starts at negative infinity, which an empty vector returns.
 */
public double max()
{
	double m = Double.NEGATIVE_INFINITY;
	for( int i = 0; i < data.length; i++ )
		if ( data[i]>m )
			m = data[i];
	return m;
}
public boolean maxWith(PdVector v)
{
	if ( v== null )
		return false;
	int n = Math.min( size(), v.size() );
	double vdata[] = v.data;
	for ( int i = 0; i < n; i++ )
		if ( this.data[i] < vdata[i] )
			this.data[i] = vdata[i];
	return true;
}
/**
 * Same as minOf for the componentwise maximum, except that a zero vcount sets maxv to zeros and
 * returns false.
 */
public static final boolean maxOf( PdVector maxv, PdVector[] vlist, int vcount )
{
	// check for null or empty array(s)
	if ( vlist == null || vlist.length == 0 )
		return (false);
	if ( vlist.length < vcount || vlist[0] == null )
		return (false);
	if ( maxv == null || maxv.data == null )
		return (false);

	if ( vcount == 0 ) {
		maxv.fill(0.0);
		return (false);
	}

	// set maximum to negative infinity
	int EntrySize = maxv.size();
	double max_data[] = maxv.data;
	maxv.fill(Double.NEGATIVE_INFINITY);

	// loop accumulating max
	for ( int i = 0; i < vcount; i++ ) {
		PdVector v = vlist[i];
		if ( v==null || v.data == null )
			continue;

		double this_list_data[] = v.data;
		int ThisEntrySize = this_list_data.length;
		if ( ThisEntrySize > EntrySize )
			ThisEntrySize = EntrySize;

		for ( int j = 0; j < ThisEntrySize; j++ )
			if ( max_data[j] < this_list_data[j] )
				max_data[j] = this_list_data[j];
	}

	return (true);
}
/**
 * Sets this to the unit normal of the triangle by crossing v1 - v2 with v1 - v3 and normalizing.
 * This must be a 3-vector for cross to succeed; a degenerate triangle ends in normalize's fallback
 * and false.
 */
public boolean computeNormal( PdVector v1, PdVector v2, PdVector v3 )
{
	if ( v1==null || v2==null || v3==null )
		return( false );
	PdVector v2m1 = PdVector.difference( v1, v2 );
	PdVector v3m1 = PdVector.difference( v1, v3 );
	if( !cross( v2m1, v3m1 ) )
		return( false );
	return( normalize() );
}
public String toString() {
	StringBuffer s = new StringBuffer( "" );
	s.append( super.toString() );
	s.append( "\t ******* PdVector ***********\n" );

	int n = size();
	s.append( "\t size\t = " + n + "\n" );

	if ( n > 0 ) {
		s.append( "\t m_data = (" + data[0] );
		for( int i = 1; i < n; i++ )
			s.append( ", "+data[i] );
		s.append( ")\n" );
	} else if ( data != null )
		s.append( "\t m_data = {}\n" );
	else
		s.append( "\t m_data = null\n" );

	return s.toString();
}

/** Scale vector to the given length. If the vector is nearly zero, it is set to (0,...,0,fScaleLen) and false is returned. */
public boolean normalizeTo( double fScaleLen ) {
	int nsize = size();
	if ( nsize == 0 )
		return (false);

	double l = length();
	// The 1e-10 threshold avoids dividing by a length that is zero or lost to rounding.
	if ( l < 1.0e-10 ) {	// failsafe #1
		fill(0.0);
		setAt(nsize-1,fScaleLen);
		return (false);
	}
	double s = fScaleLen / l;
	for ( int i = 0; i < nsize; i++ )
		data[i] *= s;

	return true;
}
public double length() { return arrayLength(data.length,data); }
/**
 * Same sum as arrayLength without the square root, for comparisons that need no true length.
 */
public double lengthSquared()
{
	double d = 0.0;
	for( int i = 0; i < data.length; i++ )
		d += data[i]*data[i];
	return d;
}
/**
 * Builds a new vector through copyOf instead of Object.clone, so the components are copied element
 * by element.
 */
public Object clone() { return copyOf(this); }
/**
 * Sets this to va + d*vb; all three lengths must match once an empty this is sized from va.
 * orthogonalComponent uses this to subtract a projection.
 */
public void setAddScaled( PdVector va, double d, PdVector vb )
{
	if ( va == null || vb == null )
		return;
	if ( this.data == null || this.data.length == 0 )
		resize(va.data.length);
	if ( this.data.length != va.data.length || this.data.length != vb.data.length )
		return;
	for ( int i = 0; i < this.data.length; i++ )
		this.data[i] = va.data[i] + d * vb.data[i];
}
/**
 * Allocates when data is null and replaces the array through ArrayUtils.resize when the length
 * differs; an equal length keeps the array and its values. Returns n in every case.
 */
public int resize( int n )
{
	if( data==null ) {
		data = new double[ n ];
	} else if ( data.length != n ) {
		data = ArrayUtils.resize( data, n );
	}
	return( n );
}
public int size() {
	if ( data == null )
		return (0);
	return data.length;
}
public boolean equalsVector( PdVector b ) {
	if( b==null ) return false;
	return( equalsArray(b.data) );
}
/**
 * Another vector and a raw double array both compare by exact component equality; other objects
 * fall back to the base class.
 */
public boolean equals( Object o ) {
	if( o instanceof PdVector )
		return( equalsVector((PdVector)o) );
	if( o instanceof double[] )
		return( equalsArray((double[])o) );
	return( super.equals(o) );
}
/**
 * A null array equals only an empty vector. Components compare with !=, so NaN never matches and
 * 0.0 equals -0.0.
 */
public boolean equalsArray( double b_data[] ) {
	int n = size();
	if( b_data==null && n==0 ) return true;
	if( b_data==null ) return false;
	if( n!=b_data.length ) return false;
	for( int i=n-1; i>=0; i-- )
		if( data[i] != b_data[i] ) return false;
	return true;
}
/**
 * Returns a 3-vector in every case; when cross rejects the sizes it stays zero.
 */
public static PdVector crossProduct( PdVector a, PdVector b )
{
	if ( a == null || b == null )
		return (null);
	PdVector c = new PdVector(3);
	c.cross(a, b);
	return (c);
}
/**
 * Allocates a vector of v's length and fills it through copyFrom, so base-class state comes along;
 * null v or null data gives null.
 */
public static PdVector copyOf( PdVector v )
{
	if( v==null )
		return null;
	if( v.data==null )
		return null;
	PdVector c = new PdVector( v.data.length );
	c.copyFrom(v);
	return c;
}
public static double distance( PdVector pv1, PdVector pv2 ) {
	return Math.sqrt(squaredDistance( pv1, pv2 ));
}
/**
 * Signed angle in radians between x1 and x2, with x3 choosing the sign. For 3-vectors it is
 * negative when (x1 × x2) · x3 < 0; otherwise the planar cross product's z sets the sign, flipped
 * again when x3's third component is negative. Example: x1=(1,0,0), x2=(0,1,0), x3=(0,0,-1) give a
 * triple product of -1 and -π/2.
 */
public static double angleAround(PdVector x1, PdVector x2, PdVector x3)
{
	if (x1 == null || x2 == null || x3 == null)
		return (0.0);
	double a2 = x1.length();
	double b2 = x2.length();
	if ((a2 < 1e-10) || (b2 < 1e-10))
		return (0.0);
	double cosangle = dot(x1, x2) / a2 / b2;
	if (cosangle < -1.0)
		cosangle = -1.0;
	else if (cosangle > 1.0)
		cosangle = 1.0;
	double theta = Math.acos(cosangle);
	int n = x1.size();

	if (n == 3) {
		double d = tripleProduct(x1, x2, x3);
		if (d < 0.0)
			theta = -theta;
	} else {
		double d = (x1.data[0] * x2.data[1] - x1.data[1] * x2.data[0]);
		if (d < 0.0)
			theta = -theta;
		if (x3.data[2] < 0.0)
			theta = -theta;
	}

	return (theta);
}
/**
 * Fills angles[i] with the radian angle between the incoming and outgoing edge directions at
 * corner i of the closed polygon v[0..n-1] and returns their sum. Signs alternate by bFlipFlop,
 * and a negative sum negates everything, so the result is never negative. Example: the square
 * (0,0),(1,0),(1,1),(0,1) gives π/2 per corner and 2π.
 */
public static double polygonAngleSum( double angles[], PdVector v[], int n )
{
	// check input data
	if ( angles == null || v == null )
		return (0.0);
	if ( angles.length < n || v.length < n )
		return (0.0);
	if ( v.length < 1 || v[0] == null )
		return (0.0);

	// setup
	int sz = v[0].size();
	PdVector l[] = new PdVector[n];
	PdVector nprv = new PdVector(sz), nnxt = new PdVector(sz);
	for ( int i = 0; i < n; i++ ) {
		// Edge i runs from v[i] to v[i+1], wrapping at n, and is made unit length so its dot
		// products are cosines.
		l[i] = PdVector.difference( v[(i + 1) % n], v[i] );
		l[i].normalize();
	}

	// loop computing angles
	double angle_sum = 0.0;
	boolean bFlipFlop = true;
	for ( int i = 0; i < n; i++ ) {
		// Adding n before the modulo keeps the previous index non-negative at i = 0.
		int im1 = (i - 1 + n) % n;
		int ip1 = (i + 1) % n;
		angles[i] = PdVector.dot( l[im1], l[i] );
		if ( angles[i] < -1.0 )
			angles[i] = -1.0;
		else if ( angles[i] > 1.0 )
			angles[i] = 1.0;
		angles[i] = Math.acos(angles[i]);
		if ( bFlipFlop == false )
			angles[i] = -angles[i];
		angle_sum += angles[i];

		// switch sides whenever the components of the neighbouring edges orthogonal to the current edge point the same way
		nprv = l[im1].orthogonalComponent( nprv, l[i] );
		nnxt = l[ip1].orthogonalComponent( nnxt, l[i] );
		// The 1e-10 margin keeps nearly perpendicular components from switching sides.
		if ( PdVector.dot( nnxt, nprv ) > 1e-10 )
			bFlipFlop = !bFlipFlop;
	}

	// for clockwise polygon, negate all angles
	if ( angle_sum < 0.0 ) {
		for ( int i = 0; i < n; i++ )
			angles[i] = -angles[i];
		return (-angle_sum);
	} else
		return (angle_sum);
}
/**
 * Returns this - (this·V2)V2 in destOrthoA, allocating it when null; the result is perpendicular
 * to V2 when V2 has unit length. Example: this=(1,1) and V2=(1,0) give (0,1).
 */
public PdVector orthogonalComponent( PdVector destOrthoA, PdVector V2 )
{
	if ( V2 == null )
		return (null);
	if ( destOrthoA == null )
		destOrthoA = new PdVector(size());
	destOrthoA.setAddScaled( this, -dot(this, V2), V2 );
	return (destOrthoA);
}
/**
 * Grows the vector so nIndex fits; negative indices are ignored.
 */
public void setAt(int nIndex, double fVal) {
	if (nIndex < 0)
		return;
	if ( data.length <= nIndex )
		resize(nIndex + 1);
	data[nIndex] = fVal;
}
/**
 * Indices out of range read as 0.
 */
public double valueAt(int nIndex) {
	if (nIndex < 0 || data.length <= nIndex)
		return (0.0);
	return data[nIndex];
}
/**
 * Sets this to M times V, where M has one more column than V has entries. With bColumnEntries that
 * last column is added as a constant offset; otherwise it is skipped and the sum starts at zero.
 * Example: 3x4 M, 3-entry V and this give this[i] = M[i][0]V[0] + M[i][1]V[1] + M[i][2]V[2] +
 * M[i][3]. Rows past this's length are not read.
 */
public void multiplyMatrixVector( Matrix M, PdVector V, boolean bColumnEntries )
{
	// check for valid parameters and return instead of assert
	if ( V == null || M == null )
		return;
	if ( this == V ) // multiplying in place is not supported
		return;

	// cache dimensions
	int nThisRows = data.length;
	int nVecCols = V.size();

	// check for valid entries
	if ( M.m_iSize < nThisRows || M.m_jSize - 1 != nVecCols )
		return;	// is matrix valid?

	// init output
	if ( bColumnEntries ) {
		// init with final column
		for ( int i = 0; i < nThisRows; i++ )
			this.data[i] = M.data[i][nVecCols];
	} else
		this.fill(0.0);

	// loop over columns, adding accumulated entries
	for ( int j = 0; j < nVecCols; j++ )
		for ( int i = 0; i < nThisRows; i++ )
			this.data[i] += M.data[i][j] * V.data[j];
}
/** State value of the point, its selection value and the layer of data it stands for. */
public int state, selection, layer;
public void setState( int state ) { this.state = state; }
public void setSelection( int selection ) { this.selection = selection; }
public void selectLayer( int layer ) { this.layer = layer; }
/** Makes the first n vectors of v (allocated where missing) stand for the given layer. */
public static PdVector[] forLayer( PdVector[] v, int n, int layer )
{
	// The array keeps at least its current length and grows to n; new vectors take v[0]'s size, or
	// 3 without a first vector. Example: null v with n = 2 gives two zero 3-vectors tagged with
	// layer.
	v = ensureArray( v, Math.max( n, v == null ? 0 : v.length ), v == null || v.length == 0 || v[0] == null ? 3 : v[0].size() );
	for ( int i = 0; i < n; i++ )
		v[i].selectLayer( layer );
	return (v);
}
/**
 * Per corner i of the polygon v[0..n-1] the area of the triangle of corners i-1, i, i+1, signed so
 * that it is positive at a convex corner whatever the polygon's orientation.
 */
public static void computeAreas( double[] out, PdVector[] v, int n )
{
	// total is twice the polygon's signed shoelace area over the x and y components, positive for
	// counterclockwise order; its sign fixes the orientation.
	double total = 0.0;
	for ( int i = 0; i < n; i++ ) {
		PdVector a = v[i], b = v[(i + 1) % n];
		total += a.data[0] * b.data[1] - b.data[0] * a.data[1];
	}
	for ( int i = 0; i < n; i++ ) {
		PdVector a = v[(i + n - 1) % n], b = v[i], c = v[(i + 1) % n];
		// Half the 2D cross product of b - a and c - a. Example: the counterclockwise square
		// (0,0),(1,0),(1,1),(0,1) has total 2, and corner 1 gives 0.5·(1·1 - 1·0) = 0.5.
		double area = 0.5 * ((b.data[0] - a.data[0]) * (c.data[1] - a.data[1]) - (c.data[0] - a.data[0]) * (b.data[1] - a.data[1]));
		out[i] = total < 0.0 ? -area : area;
	}
}
}
