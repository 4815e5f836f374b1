/*
 * Dense matrix of doubles with in-place operations: products, transposition, determinants, and
 * inverses for sizes one to four, plus inversion of an affine transform through its 3x3 block.
 * Most operations write into this object from another matrix and return early, or report false,
 * when sizes do not fit instead of throwing. Inversion reads from a separate source, so invert()
 * copies the matrix first, and a failed inversion resets the target to identity.
 */
import java.io.Serializable;

public class Matrix implements Serializable
{
  /**
   * Row count as set by resize, even when the matrix is not square; inversion and determinants
   * branch on it.
   */
  public int m_size  = 0;
  public int m_iSize = 0;
  public int m_jSize = 0;
  /**
   * Null for a 0x0 matrix, because resize returns early when the size does not change.
   */
  public double data[][];
/**
 * The upper 3x3 block A is inverted through invertBlock, then the fourth column becomes -A^-1 t,
 * using the new block and the source's fourth column t. Both matrices need at least four columns.
 */
public boolean invertAffine(Matrix mat)
{
  int i1, j1;
  
  if (!invertBlock(mat, 3))
  {
    setIdentity();
    return false;
  }
  
  for (i1=0; i1<3; i1++)
  {
    data[i1][3] = 0;
    for (j1=0; j1<3; j1++)
      data[i1][3] -= data[i1][j1] * mat.data[j1][3];
  }
  
  return true;
}
public void fill(double value)
{
  int i1, j1;
  for (i1 = 0; i1 < m_iSize; i1++)
    for (j1 = 0; j1 < m_jSize; j1++)
      data[i1][j1] = value;
}
// Determinant of the upper-left 3x3 block; 1 for matrices smaller than 3x3.
public double determinant()
{
  double d = 1;
  if (m_size >= 3)
  {
    d = data[0][0]*(data[1][1]*data[2][2] - data[2][1]*data[1][2])
      - data[0][1]*(data[1][0]*data[2][2] - data[2][0]*data[1][2])
      + data[0][2]*(data[1][0]*data[2][1] - data[2][0]*data[1][1]);
  }
    
  return d;
}
public void setIdentity()
{
  int i1, j1;
  
  for (i1 = 0; i1 < m_size; i1++)
    for (j1 = 0; j1 < m_size; j1++)
      data[i1][j1] = 0;
  for (i1 = 0; i1 < m_size; i1++)
    data[i1][i1] = 1;
}
public Object clone()
{
  return this.copyOf(this);
}
/**
 * Rows present in both sizes pass their arrays through ArrayUtils.resize, and added rows are new
 * zero-filled arrays; m_size follows the row count.
 */
public void resize(int iSize, int jSize)
{
  int i;
  
  if (m_iSize == iSize && m_jSize == jSize)
    return;

  double[][] pData = new double[iSize][];

  i = Math.min(m_iSize, iSize);
  while(--i >= 0)
  {
    pData[i] = ArrayUtils.resize(data[i], jSize);
  }
  for (i = m_iSize; i < iSize; i++)
    pData[i] = new double[jSize];

  data = pData;
  m_size = m_iSize = iSize;
  m_jSize = jSize;
}
public int squareSize()
{
  if (m_iSize == m_jSize)
    return m_iSize;
  else
    return -1;
}
public int getRows()
{
  return m_iSize;
}
public int getCols()
{
  return m_jSize;
}


/**
 * Both matrices must share m_size, and mat must not be this, because the formulas read mat while
 * they write data. Example for 2x2: [[4,7],[2,6]] has det 24-14 = 10, giving
 * [[0.6,-0.7],[-0.2,0.4]].
 */
public boolean invertFrom(Matrix mat)
{
  if (m_size != mat.m_size)
    return false;
  double det;

  if (m_size == 2)
  {
    det = mat.calcDeterminant();

    // TO DO: make the epsilon value adjustable!
    if (Math.abs(det) < 1e-10)
    {
      setIdentity();
      return false;
    }

    data[0][0] = mat.data[1][1]/det;
    data[0][1] = -mat.data[0][1]/det;
    data[1][0] = -mat.data[1][0]/det;
    data[1][1] = mat.data[0][0]/det;
    return true; 
  }
  else if (m_size == 3)
  {
    det = mat.calcDeterminant();

    // TO DO: make the epsilon value adjustable!
    if (Math.abs(det) < 1e-10)
    {
      setIdentity();
      return false;
    }

    // Adjugate over determinant: each entry is a 2x2 cofactor of mat, already transposed into
    // place.
    data[0][0] = (mat.data[1][1]*mat.data[2][2] - mat.data[2][1]*mat.data[1][2])/det;
    data[0][1] = (mat.data[0][2]*mat.data[2][1] - mat.data[0][1]*mat.data[2][2])/det;
    data[0][2] = (mat.data[0][1]*mat.data[1][2] - mat.data[0][2]*mat.data[1][1])/det;
    data[1][0] = (mat.data[1][2]*mat.data[2][0] - mat.data[1][0]*mat.data[2][2])/det;
    data[1][1] = (mat.data[0][0]*mat.data[2][2] - mat.data[0][2]*mat.data[2][0])/det;
    data[1][2] = (mat.data[0][2]*mat.data[1][0] - mat.data[0][0]*mat.data[1][2])/det;
    data[2][0] = (mat.data[1][0]*mat.data[2][1] - mat.data[1][1]*mat.data[2][0])/det;
    data[2][1] = (mat.data[0][1]*mat.data[2][0] - mat.data[0][0]*mat.data[2][1])/det;
    data[2][2] = (mat.data[0][0]*mat.data[1][1] - mat.data[0][1]*mat.data[1][0])/det;
    return true; 
  }
  else if (m_size == 1)
  {
    det = mat.calcDeterminant();

    // TO DO: make the epsilon value adjustable!
    if (Math.abs(det) < 1e-10)
    {
      setIdentity();
      return false;
    }

    data[0][0] = 1/det;
    return true; 
  }
  else if (m_size == 4)
  {
    det = mat.calcDeterminant();

    // TO DO: make the epsilon value adjustable!
    if (Math.abs(det) < 1e-10)
    {
      setIdentity();
      return false;
    }
    // Gauss-Jordan elimination with partial pivoting
    int N = 4;
    double scale[] = new double [N];
    double myMat[][] = new double [N][];
    int maxInd, i1, j1, k1;


    for (i1=0; i1<N; i1++)
    {
      myMat[i1] = mat.data[i1].clone();
    }

    setIdentity();

    for (j1=0; j1<N; j1++)
    {
        maxInd = j1;

        // Picks the row at or below j1 with the largest magnitude in column j1 to limit rounding
        // error.
        for (i1 = j1+1; i1 < N; i1++)
        {
            if( Math.abs(myMat[i1][j1]) > Math.abs(myMat[maxInd][j1]) )
              maxInd = i1;
        }

        if (myMat[maxInd][j1] == 0.0)
          return false;

        // scale is a swap buffer here and holds the row multipliers just below.
        if (maxInd != j1)
        {
          for (k1=0; k1<N; k1++)
          {
                scale[k1] = myMat[maxInd][k1];
                myMat[maxInd][k1] = myMat[j1][k1];
                myMat[j1][k1] = scale[k1];
          }
          for (k1=0; k1<N; k1++)
          {
                scale[k1] = data[maxInd][k1];
                data[maxInd][k1] = data[j1][k1];
                data[j1][k1] = scale[k1];
          }
        }
        // scale[j1] is 1 for the pivot row, which the two loops below skip, so that row stays as
        // it is.
        for (i1=0; i1<N; i1++)
        {
          scale[i1] = myMat[i1][j1]/myMat[j1][j1];
        }
        //Subtract appropriate multiple of j1th row
        //from the other rows.
        
        for (i1=0; i1<j1; i1++)
        {
          for (k1=0; k1<N; k1++)
          {
              myMat[i1][k1] -= myMat[j1][k1]*scale[i1];
          }
          for (k1=0; k1<N; k1++)
          {
              data[i1][k1] -= data[j1][k1]*scale[i1];
          }
        }
        for (i1=j1+1; i1<N; i1++)
        {
          for (k1=0; k1<N; k1++)
          {
              myMat[i1][k1] -= myMat[j1][k1]*scale[i1];
          }
          for (k1=0; k1<N; k1++)
          {
              data[i1][k1] -= data[j1][k1]*scale[i1];
          }
        }
    }
    //Scale all rows so that the left half will be identity.

    for (i1 = 0; i1 < N; i1++)
      for (j1 = 0; j1 < N; j1++)
        data[i1][j1] /= myMat[i1][i1];

    return true; 
  }
  else return false;
}

/**
 * Copies into a temporary first because invertFrom must not read from and write to the same
 * object.
 */
public boolean invert()
{
  Matrix mat = new Matrix(m_size); 
  mat.copyFrom(this);
  return this.invertFrom(mat);
}
public String toString()
{
  StringBuffer s = new StringBuffer("");

  s.append("PdMatrix" + "\n");
  s.append("\t m_iSize = " + m_iSize +  ", m_jSize = " + m_jSize + ", m_size  = " + m_size + "\n");
  s.append(dataToString());
   
  return s.toString();
}
/**
 * Computes mat1 * mat2 into this, resized to mat1's rows by mat2's columns; mat2 needs at least as
 * many rows as mat1 has columns. Does nothing when this is either operand, since the result is
 * built in place after fill(0).
 */
public void multiplyInto(Matrix mat1, Matrix mat2)
{
  int i1, j1, k1, l1;
  
  // If either matrix is the same as the result, abort!
  if ((this == mat1) || (this == mat2))
    return;

  l1 = mat1.m_jSize;
  i1 = mat1.m_iSize;
  j1 = mat2.m_jSize;

  if ((m_iSize != i1) || (m_jSize != j1))
    resize(i1, j1);

  fill(0);

  for (i1 = 0; i1 < m_iSize; i1++)
    for (k1 = 0; k1 < l1; k1++)
      if (mat1.data[i1][k1] != 0.0)
        for (j1 = 0; j1 < m_jSize; j1++)
          data[i1][j1] += mat1.data[i1][k1] * mat2.data[k1][j1];
}
public static Matrix copyOf(Matrix value)
{
  if (value == null)
    return null;
  Matrix res = new Matrix(value.m_iSize, value.m_jSize);
  res.copyFrom(value);
  return res;
}
public String dataToString()
{
  StringBuffer s = new StringBuffer("");
  
  int i1;
  
  if (m_iSize > 0)
  {
    for (i1=0; i1<m_iSize; i1++)
    {
      s.append("\t [" + StringUtils.formatInt(i1, 4) + "] = ");
      if (m_jSize > 0)
      {
        s.append("{ " + data[i1][0]);
        for (int j1=1; j1<m_jSize; j1++)
        {
          s.append(", " + data[i1][j1]);
        }
        s.append("}\n");
      }
      else
      {
        if (data[i1] != null)
          s.append("{}\n");
        else
          s.append("null\n");
      }
    }
  }
  else
  {
     if (data != null)
       s.append("\t m_data = {}\n");
    else
       s.append("\t m_data = null\n");
  }
  
  return s.toString();
}
/**
 * Copies only over this object's size; mat must be at least that large, and its extra entries are
 * ignored.
 */
public void copyFrom(Matrix mat)
{
  for (int i1 = 0; i1 < m_iSize; i1++)
    for (int j1 = 0; j1 < m_jSize; j1++)
      data[i1][j1] = mat.data[i1][j1];
}
/**
 * Grows the matrix so the index fits, e.g. setting (3,0) in a 2x2 makes it 4x2.
 */
public void setElement(int i1, int j1, double val)
{
  if ((m_iSize <= i1) || (m_jSize <= j1))
    resize(Math.max(m_iSize, i1 + 1), Math.max(m_jSize, j1 + 1));
  data[i1][j1] = val;
}
/**
 * Does nothing unless this has mat's dimensions swapped.
 */
public void transposeFrom(Matrix mat)
{
  if ((m_iSize != mat.m_jSize) || (m_jSize != mat.m_iSize))
    return;
    
  int i1, j1;
  
  for (i1 = 0; i1 < m_iSize; i1++)
    for (j1 = 0; j1 < m_jSize; j1++)
      data[i1][j1] = mat.data[j1][i1];
}
public Matrix(int iSize, int jSize)
{
  resize(iSize, jSize);
}
public Matrix(int size)
{
  this(size, size);
}

public Matrix()
{
  this(0);
}

/**
 * Cofactor expansion along the first row for sizes 1 to 4; any other m_size, including 0, gives
 * 1.0.
 */
public double calcDeterminant()
{
  switch (m_size) 
  {
  case 1:
    return data[0][0];
  case 2:
    return (data[0][0] * data[1][1]) - (data[0][1] * data[1][0]);
  case 3:
    return (data[0][0] * (data[1][1] * data[2][2] - data[2][1] * data[1][2]))
         - (data[0][1] * (data[1][0] * data[2][2] - data[2][0] * data[1][2]))
         + (data[0][2] * (data[1][0] * data[2][1] - data[2][0] * data[1][1]));
  case 4:
    return   data[0][0]*(data[1][1]*(data[2][2]*data[3][3]-data[3][2]*data[2][3])-
                       data[1][2]*(data[2][1]*data[3][3]-data[3][1]*data[2][3])+
                       data[1][3]*(data[2][1]*data[3][2]-data[3][1]*data[2][2]))-
         data[0][1]*(data[1][0]*(data[2][2]*data[3][3]-data[3][2]*data[2][3])-
                       data[1][2]*(data[2][0]*data[3][3]-data[3][0]*data[2][3])+
                       data[1][3]*(data[2][0]*data[3][2]-data[3][0]*data[2][2]))+
         data[0][2]*(data[1][0]*(data[2][1]*data[3][3]-data[3][1]*data[2][3])-
                       data[1][1]*(data[2][0]*data[3][3]-data[3][0]*data[2][3])+
                       data[1][3]*(data[2][0]*data[3][1]-data[3][0]*data[2][1]))-
         data[0][3]*(data[1][0]*(data[2][1]*data[3][2]-data[3][1]*data[2][2])-
                       data[1][1]*(data[2][0]*data[3][2]-data[3][0]*data[2][2])+
                       data[1][2]*(data[2][0]*data[3][1]-data[3][0]*data[2][1]));
  default:
   return 1.0;
  }
}
/**
 * On success this becomes a copy of mat with its top-left block replaced by that block's inverse;
 * on failure it becomes identity. Returns false when either matrix has fewer rows than the block.
 */
public boolean invertBlock(Matrix mat, int invertBlockSize)
{

  if ((m_size < invertBlockSize) || (mat.m_size < invertBlockSize))
    return false;
  
  Matrix xMat;

  xMat = new Matrix(invertBlockSize);

  int i1, j1;
  for (i1=0; i1 < invertBlockSize; i1++)
    for (j1=0; j1 < invertBlockSize; j1++)
      xMat.data[i1][j1] = mat.data[i1][j1];
      
  if (xMat.invert())
  {
    copyFrom(mat);
    for (i1=0; i1 < invertBlockSize; i1++)
      for (j1=0; j1 < invertBlockSize; j1++)
        data[i1][j1] = xMat.data[i1][j1];
    return true;
  }
  else
  {
    setIdentity();
    return false;
  }
}
/**
 * Replaces this with this * mat; mat must be square with as many rows as this has columns. Each
 * product row depends only on the same row of this, so buffering one row at a time is enough.
 */
public void multiplyBy(Matrix mat)
{
  if ((mat == null) || (mat.m_iSize != mat.m_jSize) || (mat.m_iSize != m_jSize))
    return;
  
  int len = mat.m_jSize;
  double[] row = new double[len];
  int i1, j1, k1;

  for (i1=0; i1 < m_iSize; i1++)
  {
    for (j1=0; j1 < len; j1++)
    {
      row[j1] = 0;
      for (k1=0; k1 < m_jSize; k1++)
      {
        row[j1] += data[i1][k1]*mat.data[k1][j1];
      }
    }
    for (j1=0; j1 < len; j1++)
    {
      data[i1][j1] = row[j1];
    }
  }
}
/**
 * Same product limited to the top-left len x len block; entries outside it are neither read nor
 * changed.
 */
public void multiplyBy(Matrix mat, int len)
{
  if ((mat == null) || (mat.m_iSize < len) || (mat.m_jSize < len))
    return;

  double[] row = new double[len];
  int i1, j1, k1;

  for (i1=0; i1 < len; i1++)
  {
    for (j1=0; j1 < len; j1++)
    {
      row[j1] = 0;
      for (k1=0; k1 < len; k1++)
      {
        row[j1] += data[i1][k1]*mat.data[k1][j1];
      }
    }
    for (j1=0; j1 < len; j1++)
    {
      data[i1][j1] = row[j1];
    }
  }
}
/**
 * Replaces this with mat * this; each product column depends only on the same column of this, so
 * one column is buffered at a time.
 */
public void multiplyByLeft(Matrix mat)
{
  if ((mat == null) || (mat.m_iSize != mat.m_jSize) || (mat.m_iSize != m_iSize))
    return;
  
  double[] row = new double[m_iSize];
  int i1, j1, k1;            
               
  for (j1=0; j1 < m_jSize; j1++)
  {
    for (i1=0; i1 < m_iSize; i1++)
    {
      row[i1] = 0;
      for (k1=0; k1 < m_iSize; k1++)
      {
        row[i1] += mat.data[i1][k1]*data[k1][j1];
      }
    }
    for (i1=0; i1 < m_iSize; i1++)
    {
      data[i1][j1] = row[i1];
    }
  }
}
/**
 * Left product limited to the top-left len x len block.
 */
public void multiplyByLeft(Matrix mat, int len)
{
  if ((mat == null) || (mat.m_iSize < len) || (mat.m_jSize < len))
    return;

  double[] row = new double[len];
  int i1, j1, k1;            
               
  for (j1=0; j1 < len; j1++)
  {
    for (i1=0; i1 < len; i1++)
    {
      row[i1] = 0;
      for (k1=0; k1 < len; k1++)
      {
        row[i1] += mat.data[i1][k1]*data[k1][j1];
      }
    }
    for (i1=0; i1 < len; i1++)
    {
      data[i1][j1] = row[i1];
    }
  }
}

}
