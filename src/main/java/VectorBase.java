/*
 * Abstract base that gives vectors a 64-bit flag word and up to three optional strings: name,
 * detail and URL at indices 0, 1 and 2 of one array. That array is created with the first non-null
 * string and dropped when the last one is cleared, so every getter checks it for null. copyFrom
 * copies flags and strings from another object.
 */
import java.io.Serializable;

public abstract class VectorBase implements Serializable
{
/**
 * Clones the array, then each non-null element; if a clone throws CloneNotSupportedException, the
 * loop stops and that element and all later ones stay shared with the source.
 */
public static VectorBase[] cloneArray(VectorBase[] src)
{
  if (src == null)
    return null;

  VectorBase[] res = src.clone();

  int ii;
  try
  {
    for (ii=0; ii<src.length; ii++)
    {
      if (src[ii] != null)
        res[ii] = (VectorBase)src[ii].clone();
    }
  }
  catch (CloneNotSupportedException e)
  { }

  return res;
}
/**
 * Each inner array goes through the one-dimensional version, so rows are not shared.
 */
public static VectorBase[][] cloneArray(VectorBase[][] src)
{
    if (src == null)
      return null;
    else
    {
        VectorBase[][] res = src.clone();

        for (int ii=0; ii<src.length; ii++)
        {
          if (src[ii] != null)
            res[ii] = VectorBase.cloneArray(src[ii]);
        }
        return res;
    }
}
/**
 * A null string clears one slot, and if the other two slots are empty as well, the whole array is
 * released.
 */
private void setInfo(int index, String info_str)
{
  if (info_str != null)
  {
    if (infos == null)
    {
      infos = new String[3];
    }
  }
  else
  {
    if (infos == null)
    {
      return;
    }
  }

  // Slots of the other two strings, e.g. index 2 checks slots 0 and 1.
  int ind1 = (index + 1) % 3;
  int ind2 = (index + 2) % 3;

  if (info_str != null)
  {
    infos[index] = info_str;
  }
  else // info_str == NULL
  {
    // check if other info strings are null
    if ((infos[ind1] == null) && (infos[ind2] == null))
    {
      // all infos are NULL, deallocate infos
      infos = null;
    }
    else
    {
      // set the index element in infos to NULL
      infos[index] = null;
    }
  }
}
public void setUrl(String info_str)
{
  setInfo(2, info_str);
}
public void setName(String info_str)
{
  setInfo(0, info_str);
}
public String getName()
{
  if (infos == null)
    return null;
  else
    return infos[0];
}
public String getUrl()
{
  if (infos == null)
    return null;
  else
    return infos[2];
}
/**
 * A longer source array is cloned; otherwise this array is reused and overwritten in place. A null
 * source array drops this one.
 */
public void copyFrom(VectorBase v1)
{
  if (v1 == null)
    return;

  if (v1.flags != this.flags)
    this.flags = v1.flags;
  if (v1.infos != null)
  {
    if ((this.infos == null) || (this.infos.length < v1.infos.length))
    {
      this.infos = v1.infos.clone();
    }
    else
    {
      int i = this.infos.length;
      while(--i >= 0)
      {
        this.infos[i] = v1.infos[i];
      }
    }
  }
  else
  {
    if (infos != null)
      this.infos = null;
  }
}
public boolean hasFlag(int index)
{
    if ((flags & (1L<<index)) == 0)
      return false;
    else
      return true;
}
public void setDetail(String info_str)
{
  setInfo(1, info_str);
}
public String getDetail()
{
  if (infos == null)
    return null;
  else
    return infos[1];
}
/**
 * Indices of 64 or more are ignored, since flags holds only 64 bits.
 */
public void setFlag(int index)
{
  if (index >= 64) return;
  flags |= (1L<<index); 
}
public void clearFlag(int index)
{
  if (index >= 64) return;
  flags &= ~(1L<<index); 
}
public String toString()
{
  StringBuffer s = new StringBuffer("");
  
  s.append("\t" + super.toString());
  s.append("\n");
  s.append("\t ******* P_Vector ***********" + "\n");
  s.append("\t Name Info: ");
  if (getName() != null)
    s.append("Name = " + getName() + "; ");      

  // add detail info
  if (getDetail() != null)
    s.append("Detail = " + getDetail() + "; ");

  // add url
  if (getUrl() != null)
    s.append("URL = " + getUrl());

  s.append(")\n");

  s.append("\t Attr = (" + flags + ")\n");
     
  return s.toString();
}


public long flags;
public String[] infos;
}
