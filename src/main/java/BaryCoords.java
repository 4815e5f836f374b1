/**
 * Holds barycentric weights of a point relative to one element, three for a triangle by default,
 * plus the index of that element. computeBarycentric fills a caller-supplied object from a point
 * and three vertices, using two static scratch arrays that every call reuses. normalize rescales
 * the weights in place so they sum to one, and isInside depends on it before it tests signs.
 * copyFrom, copyOf and clone go through VectorBase.copyFrom, so name, flags and info strings are
 * copied along with the weights.
 */
public class BaryCoords extends VectorBase
{
public double[] coords;
public int elementIndex = -1;

/**
 * Scratch arrays shared by every computeBarycentric call and reallocated only when absent or of
 * another vector size; edges[i] is the side opposite vertex i.
 */
public static PdVector[] edges = null;
public static PdVector[] normals = null;

/**
 * Normalizes first, so calling this changes coords; weights within 1e-10 of zero become zero,
 * which lets points on an edge count as inside.
 */
public boolean isInside()
{
  if (coords == null)
    return false;
   
  normalize();

  // each value inside the triangle must be non-negative
  for (int i=0; i<coords.length; i++)
  {   
    if (coords[i] < 0)
      return false;
  }

  return true;
}
/**
 * Precondition: output.coords has at least three slots. When the point's size differs from the
 * first vertex's, the method returns and output is left unchanged.
 */
public static void computeBarycentric(BaryCoords output, PdVector point, PdVector[] triangleVertices)
{
  int ii, jj;
  int vecSize = point.size();

  // if bad sizes are passed in
  if (vecSize != triangleVertices[0].size())
  {
     return;
  }

  if ((edges == null) || (edges.length != 3) || (edges[0].size() != vecSize))
    edges = PdVector.ensureArray(null, 3, vecSize);
  if ((normals == null) || (normals.length != 3) || (normals[0].size() != vecSize))
    normals = PdVector.ensureArray(null, 3, vecSize);

  // compute the edges
  for (ii=0; ii<3; ii++)
  {
    edges[ii].setDifference(triangleVertices[(ii+2)%3], triangleVertices[(ii+1)%3]);
  }

  // construct local normals of the triangle plane
  double curDist;
  double proj;

  // jj runs 2, 0, 1 while ii runs 0, 1, 2, so jj is always (ii+2)%3 and edges[jj] runs from vertex
  // ii to vertex ii+1; removing its projection on edges[ii] leaves the in-plane direction across
  // edges[ii].
  for (ii=0, jj=2; ii<3; jj = ++jj%3, ii++)
  {
    curDist = edges[ii].lengthSquared();
    proj = PdVector.dot(edges[ii], edges[jj]);

    normals[ii].combine(1.0, edges[jj], - proj/curDist, edges[ii]);
  }

  double totalNorm=0;

  // compute actual multipliers
  for (jj=0; jj<3; jj++)
  {
    // the order of vectors in the area function is important
    output.coords[jj] = PdVector.triangleArea(point, triangleVertices[(jj+1)%3], triangleVertices[(jj+2)%3]);
    edges[0].setDifference(point, triangleVertices[(jj+1)%3]);

    // check if the output barycentric coordinate has correct sign
    if (PdVector.dot(normals[jj], edges[0]) < 0)
    {
      // assign negative sign to the coordinate
      output.coords[jj] = -(output.coords[jj]);
    }
    // get sum of the barycentric coordinates
    totalNorm += output.coords[jj];

  }

  // normalize resulting coordinates
  for (ii=0; ii<3; ii++)
  {
    output.coords[ii] /= totalNorm;
  }
}
public void copyFrom(BaryCoords other)
{
  if (this == other)
    return;
  else if (other == null)
    return;

  super.copyFrom(other);

  if (other.coords == null)
  {
    this.coords = null;
    return;
  }

  if ((this.coords == null) || (this.coords.length != other.size()))
    this.resize(other.size());
   
  for (int i=0; i<this.coords.length; i++)
    this.coords[i] = other.coords[i];
  this.elementIndex = other.elementIndex;   
}
public BaryCoords(double cd0, double cd1, double cd2)
{
  this(3);
  coords[0] = cd0;
  coords[1] = cd1;
  coords[2] = cd2;
}
/**
 * Starts at the first vertex, e.g. (1, 0, 0) for a dimension of 3; a dimension of 0 gives an empty
 * array.
 */
public BaryCoords(int baryDimension)
{
  coords = new double[baryDimension];
  if (baryDimension > 0)
    coords[0] = 1;
}
public String toString()
{
  StringBuffer s = new StringBuffer("");

  int i;
  int n;
  s.append(super.toString());
   
  s.append("\t ******* PdBary *********" + "\n");
  s.append("\t size\t = " + (n=size()) + "\n");

  if (n > 0)
  {
    s.append("\t m_data = (" + coords[0]);
    for (i=1; i<n; i++)
    {
      s.append(", " + coords[i]);
    }
    s.append(")\n");
  }
  else
  {
     if (coords != null)
      s.append("\t m_data = {}\n");
    else
      s.append("\t m_data = null\n");
  }
  s.append("\t m_elementInd = " + elementIndex);
  return s.toString();
}
public Object clone()
{
  return this.copyOf(this);
}
public int resize(int newSize)
{
  if ((coords == null) || (coords.length != newSize))
    coords = ArrayUtils.resize(coords, newSize);
  return newSize;
}
public int size()
{
  if (coords == null)
    return 0;
  else
    return coords.length;
}
/**
 * Returns null, not an empty object, when the source or its weights are null.
 */
public static BaryCoords copyOf(BaryCoords other)
{
  if (other == null)
    return null;
  else if (other.coords == null)
    return null;

  BaryCoords res = new BaryCoords(other.size());
  res.copyFrom(other);
  return res;
}
/**
 * Example: (2, 2, 1e-12) zeroes the last weight, sums to 4 and becomes (0.5, 0.5, 0); a sum
 * already within 1e-10 of one is left unchanged.
 */
public void normalize()
{
  if (coords == null)
    return;

  int i;
  double sum = 0;
  
  for (i=0; i<coords.length; i++)
  {
    if (Math.abs(coords[i]) < 1e-10)
    {
      coords[i] = 0;
    }
    else
    {
      sum += coords[i];
    }
  }
  // already normalized?
  if (Math.abs(sum - 1.0) < 1e-10)
    return;

  // adjust the sum to have value 1.0 (unity) 
  for (i=0; i<coords.length; i++)
  {
    if (coords[i] != 0.0)
      coords[i] /= sum;
  }
}
/**
 * Indices out of range and null weights read as 0.0 instead of throwing.
 */
public double getCoord(int index)
{
  if ((index < 0) || (coords == null) || (coords.length <= index))
    return 0.0;
  else
    return coords[index];
}

static
{
  BaryCoords[] vertexCoords = {new BaryCoords(1, 0, 0), new BaryCoords(0, 1, 0), new BaryCoords(0, 0, 1)};
  uniform = new BaryCoords(0.3333333333333333, 0.3333333333333333, 0.3333333333333333);
}

public static final BaryCoords uniform;

}
