import java.io.Serializable;

public class ArrayUtils implements Serializable {

   
   
   public static double[] resize(double[] oldList, int newSize)
   {
      if (oldList == null)
         return new double[newSize];
      if (oldList.length == newSize)
         return oldList;	// quick out

      double[] newList = new double[newSize];
      int copySize = Math.min(oldList.length, newSize);

      for (int i=0; i<copySize; i++)
         newList[i] = oldList[i];

      return newList;
   }

   public static boolean[] resize(boolean oldList[], int newSize,
         boolean newValue)
   {
      int copySize;
      if (oldList == null)
         copySize = 0;
      else
         copySize = Math.min(oldList.length, newSize);

      boolean[] newList = resize(oldList, newSize);

      for (int i=copySize; i<newSize; i++)
         newList[i] = newValue;

      return newList;
   }

   public static int[] resize(int oldList[], int newSize, int newValue)
   {
      int copySize;
      if (oldList == null)
         copySize = 0;
      else
         copySize = Math.min(oldList.length, newSize);

      int[] newList = resize(oldList, newSize);

      for (int i=copySize; i<newSize; i++)
         newList[i] = newValue;

      return newList;
   }

   /**
    * Resize a list, filling any new place with newValue.

    * @param oldList A (maybe) list to resize. may be null
    * @param newSize the newSize of the list wanted
    * @param newValue the defaultValue for the insert places.
    * @return The resized list
    */
   public static double[] resize(double oldList[], int newSize, double newValue)
   {
      int copySize;
      if (oldList == null)
         copySize = 0;
      else
         copySize = Math.min(oldList.length, newSize);

      double[] newList = resize(oldList, newSize);

      for (int i=copySize; i<newSize; i++)
         newList[i] = newValue;

      return newList;
   }

   public static String[] resize(String[] oldList, int newSize)
   {
      if (oldList == null)
         return new String[newSize];
      if (oldList.length == newSize)
         return oldList;	// quick out

      String[] newList = new String[newSize];
      int copySize = Math.min(oldList.length, newSize);

      for (int i=0; i<copySize; i++)
         newList[i] = oldList[i];

      return newList;
   }

   /**
      Resize an array; any new slot keeps the default value.
      
      @param array The list to resize
      @param newSize new list size
      @return the resize java array
   */
   public static boolean[] resize(boolean[] array, int newSize)
   {
      if (array == null)
         return new boolean[newSize];
      if (array.length == newSize)
         return array;	// quick out
      boolean[] newArray = new boolean[newSize];
      int copySize = Math.min(array.length, newSize);
      for (int i=0; i<copySize; i++)
         newArray[i] = array[i];
      return newArray;
   }

   /**
      Resize an array; any new slot keeps the default value.
      
      @param array The list to resize
      @param newSize new list size
      @return the resize java array
   */

   public static int[] resize(int[] array, int newSize)
   {
      if (array == null)
         return new int[newSize];
      if (array.length == newSize)
         return array;	// quick out
      int[] newArray = new int[newSize];
      int copySize = Math.min(array.length, newSize);
      for (int i=0; i<copySize; i++)
         newArray[i] = array[i];
      return newArray;
   }

}
