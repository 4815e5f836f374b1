import java.awt.Rectangle;
import java.util.Date;

/**
 * MemoryUtil used for memory management.
 */
public final class MemoryUtil
{
        public static long startTime;

        static
        {
            new Rectangle(10, 10, 500, 350);
        }

        public static void reportOutOfMemory(OutOfMemoryError err)
        {
            long vmem = usedMemory();
            System.gc();
            ResourceStrings.showMessage (4, 10);
            System.out.println("Out of memory occurred! Try using command line parameter\n  java -Xmx256m or -Xmx512m or higher\nto increase the maximal memory available to the virtual machine.");
            Throwable ex = new Throwable();
            ex.printStackTrace();
            System.out.println("Current maximal memory of VM = " + String.valueOf(vmem) + " byte");
        }


	/**
	 * Returns the memory currently used by the VM.
	 *
	 * @return long
	 */
    public static long usedMemory()
    {
      Runtime env = Runtime.getRuntime();
      return env.totalMemory() - env.freeMemory();
    }

	/**
	 * Records the current time as start time.
	 */
    public static void recordStartTime()
    {
	startTime = (new Date()).getTime();
    }

}
