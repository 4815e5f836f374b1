package symantec.itools.awt;

import java.awt.Choice;

/**
 * Stand-in for the vendor's ComboBox, written from its use in Calendar:
 * a drop-down list of items (an AWT Choice) with addItem, select and getSelectedIndex.
 * When the user picks an item, AWT hands the Choice's item event on in the 1.0 form,
 * an Event.ACTION_EVENT with this box as target, to the box's handleEvent and then its parent's.
 */
public class ComboBox extends Choice
{
    /**
     * Whether the containing control must leave the box a taller row than usual.
     * A Choice fits the usual row on every platform, so never.
     */
    public static boolean needsPlatformHelp()
    {
        return false;
    }
}
