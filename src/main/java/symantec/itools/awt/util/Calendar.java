/*
 * A month-view date picker panel: a combo box chooses the month, a numeric spinner chooses the
 * year, and a grid of day numbers is painted directly. handleEvent turns a mouse click into a grid
 * cell (dateSelectedx, dateSelectedy) and turns a month or year change into a new dCurrent. paint
 * later turns the clicked cell into a day, highlights it, and posts an ACTION_EVENT to the parent
 * when dCurrent differs from dLast. The fields firstDay and lastSelectedDate are shared between
 * the two methods, and setting them to -1 makes the next paint recompute them. Years follow
 * java.util.Date: they are offset by 1900, and months are 0-based.
 */
package symantec.itools.awt.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.util.Date;

import symantec.itools.awt.ComboBox;
import symantec.itools.awt.NumericSpinner;
import symantec.itools.awt.Spinner;

public class Calendar extends Panel
{
    // Current date.
    private Date dCurrent;
    /**
     * Holds the date last reported to the parent; paint posts an event only when dCurrent differs
     * from it.
     */
    private Date dLast;

    // Color of selcted date.
    private Color selectedColor;

    // Platform-specific flag.
    private boolean bNeedsPlatformHelp;

    // Positions of currently selected and highest date on current month.
    private int dateSelectedx = -1;
    /**
     * Together with dateSelectedx, this is the clicked grid cell (column 0-6, row 0-5), or -1 when
     * no click is pending. paint consumes the click and resets both to -1.
     */
    private int dateSelectedy = -1;
    /**
     * Holds the day number highlighted by the previous paint; a value below 1 makes paint
     * highlight dCurrent's day instead.
     */
    private int lastSelectedDate = -1;
    /**
     * maxMonthx and maxMonthy hold the cell of the month's last day as recorded by paint; a later
     * click beyond that cell is discarded.
     */
    private int maxMonthx = -1;
    private int maxMonthy = -1;
    /**
     * Caches the weekday of the 1st of the month (0 is Sunday, from Date.getDay); -1 forces paint
     * to recompute it.
     */
    private int firstDay = -1;

    /**
     * These layout metrics are set by paint for each platform; topRow is the y position of the
     * grid's top.
     */
    private int topRow = -1;
    private int selectHeight = -1;
    private int centerNumber = -1;
    private int heightAdjust = -1;
    private int numberAdjust = -1;

    // Twodimensional representation of the calendar.
    private String[][] cal;

    /**
     * The combo box's item index equals the 0-based month index that Date.getMonth uses.
     */
    private ComboBox combo;
    private NumericSpinner sc;

    /**
     * Starts at the current date and time.
     */
    public Calendar()
    {
        this(new Date());
    }

    public Calendar(Date d)
    {
        // A null layout means the children are placed only by the explicit reshape calls in
        // reshape and paint.
        setLayout(null);

        bNeedsPlatformHelp = ComboBox.needsPlatformHelp();

        dCurrent = d;
        // Matching dLast to dCurrent means no event is posted until the date actually changes.
        dLast = dCurrent;

        combo = new ComboBox();
        // The month names must stay in calendar order, because select and getSelectedIndex map
        // directly to month numbers.
        combo.addItem("January");
        combo.addItem("February");
        combo.addItem("March");
        combo.addItem("April");
        combo.addItem("May");
        combo.addItem("June");
        combo.addItem("July");
        combo.addItem("August");
        combo.addItem("September");
        combo.addItem("October");
        combo.addItem("November");
        combo.addItem("December");
        add(combo);

        sc = new NumericSpinner();
        add(sc);

        sc.setMin(1900);
        sc.setMax(9999);
        // getYear counts years from 1900, so the spinner shows the full year.
        sc.setCurrent(1900+dCurrent.getYear());
        sc.setEditable(false);

        combo.select(dCurrent.getMonth());

        selectedColor = Color.blue;

        if (bNeedsPlatformHelp)
            setFont(new Font("Dialog", Font.PLAIN, 9));
        else
            setFont(new Font("Dialog", Font.BOLD, 10));
    }

    /**
     * Returns Date.toString text, which setDate can parse back through the Date(String)
     * constructor.
     */
    public String getDate()
    {
        return dCurrent.toString();
    }

    /**
     * Input that cannot be parsed falls back to the current date. The reset to -1 makes the next
     * paint recompute the first weekday and highlight the new day.
     */
    public void setDate(String s)
    {
        try {
            dCurrent = new Date(s);
        } catch(Exception e) {
            dCurrent = new Date();
        }

        firstDay = lastSelectedDate = -1;
        combo.select(dCurrent.getMonth());
        sc.setCurrent(1900+dCurrent.getYear());
        repaint();
    }

    public Color getSelectedColor()
    {
        return selectedColor;
    }

    public void setSelectedColor(Color c)
    {
        // The new color takes effect the next time paint runs.
        selectedColor = c;
        invalidate();
    }

    public boolean handleEvent(Event event)
    {
        int date = -1;
        int month = -1;
        int year = -1;

        switch(event.id) {

        case Event.MOUSE_DOWN: {
            // This local variable shadows the field, so this branch updates only centerNumber,
            // heightAdjust and numberAdjust; the 40 or 70 here equals the topRow that paint uses.
            int selectHeight = -1;

            if (bNeedsPlatformHelp) {
                selectHeight = 70;
                centerNumber = 14;
                heightAdjust = 6;
                numberAdjust = 6;
            }
            else {
                selectHeight = 40;
                centerNumber = 12;
                heightAdjust = 2;
                numberAdjust = 0;
            }

            Rectangle r = bounds();
            // The row height and column width are worked out from the panel size; a 250x200 panel
            // without platform help gives h = (200-40-14)/7 = 20 and w = 218/7 = 31.
            int h = (r.height - selectHeight - 14)/7;
            int w = (r.width - 32)/7;
            // The hit test excludes the side margins and the weekday header row. For example, a
            // click at (80, 90) gives column (80-16)/31 = 2 and row (90-40-20)/20 = 1.
            if ((event.x >= 15) && (event.x < r.width-15) &&
                (event.y >= selectHeight + h) && (event.y < r.height-14)) {
                dateSelectedx = (event.x - 16)/w;
                dateSelectedy = (event.y - selectHeight - h)/h;

                // Repaint for the day selected.
                repaint();
                // repaint runs paint later, so this reset takes effect before the clicked cell is
                // resolved.
                firstDay = -1;
            }
            break;
        }

        case Event.ACTION_EVENT:
            if (event.target instanceof ComboBox) {
                // The day of the month is kept across a month change. Date rolls an overflowing
                // day into the next month, so the loop steps back until the month matches; for
                // example, Jan 31 to February in a non-leap year gives Mar 3, then Mar 2, Mar 1,
                // and finally Feb 28.
                date = dCurrent.getDate();
                month = combo.getSelectedIndex();
                year = dCurrent.getYear();
                dCurrent = new Date(year, month, date);

                // Handle dates such as June 31 (July 1st) correctly.
                while (dCurrent.getMonth() != month) {
                    dCurrent = new Date(year, month, --date);
                    // Clearing this makes the highlight follow the clamped day instead of the old
                    // one.
                    lastSelectedDate = -1;
                }

                // Repaint for the new month selected.
                firstDay = -1;
                repaint();
            }

            if (event.target == sc) {
                date = dCurrent.getDate();
                month = dCurrent.getMonth();
                // The spinner holds a full year, so 1900 is taken off to match Date's year offset;
                // the same clamping loop then handles Feb 29 in a non-leap year.
                year = sc.getCurrent() - 1900;
                dCurrent = new Date(year, month, date);

                // Handle dates such as June 31 (July 1st) correctly.
                while (dCurrent.getMonth() != month) {
                    dCurrent = new Date(year, month, --date);
                    lastSelectedDate = -1;
                }

                // Repaint for the new year selected.
                firstDay = -1;
                repaint();
            }
            break;
        }

        // Every event, handled here or not, is also passed to Panel.
        return super.handleEvent(event);
    }

    /**
     * This applies the Gregorian rule to a full year: 1900 gives false and 2000 gives true.
     */
    boolean isLeapYear(int year)
    {
        if (((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0)))
            return true;

        return false;
    }

    // Position the year spinner, then resize the panel.
    public void reshape(int x, int y, int w, int h)
    {
        // The year spinner is kept at the top-right corner of the new width.
        sc.reshape(w - 100, 7, 100, 30);
        super.reshape(x, y, w, h);
    }

	// Method update to override the default that clears the rect in
	// the background color before calling paint().
	public void update(Graphics g)
    {
        // Skipping the background clear lets a click repaint only the affected day numbers over
        // the existing frame, because paint skips the frame while a click is pending.
        paint(g);
	}

    // Paint
    public void paint(Graphics g)
    {
        // The spinner's background is matched to the panel so it blends into the header.
        sc.setBackground(getBackground());
        sc.repaint();

        FontMetrics f = getFontMetrics(getFont());
        Rectangle r = bounds();

        // Draw Header Stuff.
        int h = -1;
        int firstLabelX = -1;
        int labelY = -1;
        // The metrics are chosen per platform; selectHeight follows the font height and sets the
        // height of the highlight box.
        if (bNeedsPlatformHelp) {
            combo.reshape(12, 20, 100, 34);
            topRow = this.topRow = 70;
            selectHeight = this.selectHeight = (f.getHeight() + 2);
            centerNumber = this.centerNumber = 14;
            heightAdjust = this.heightAdjust = 6;
            numberAdjust = this.numberAdjust = 6;
        }
        else {
            combo.reshape(12, 10, 100, 25);
            topRow = this.topRow = 40;
            selectHeight = this.selectHeight = f.getHeight();
            centerNumber = this.centerNumber = 12;
            heightAdjust = this.heightAdjust = 2;
            numberAdjust = this.numberAdjust = 0;
        }
        // The grid has 7 rows: the header plus 6 weeks. A 200-pixel-high panel with topRow 40
        // gives h = 144/7 = 20.
        h = (r.height - topRow-16)/7;
        int w = (r.width - 32)/7;
        // The labels and numbers are centered on the multiples of w, so column n is centered at
        // (n+1)*w.
        firstLabelX = w - f.stringWidth("S")/2;
        labelY = topRow + centerNumber;

        // Don't draw these if a date is selected.
        if (dateSelectedx < 0) {
            // Top 3D surface line I.
            g.setColor(Color.black);
            g.drawLine(15, topRow, r.width-17, topRow);

            // Bottom 3D surface line I.
            g.setColor(Color.lightGray);
            g.drawLine(15, topRow + 7*h, r.width - 18, topRow + 7*h);

            // Bottom 3D surface line II.
            g.setColor(Color.white);
            g.drawLine(16, topRow + 1 + 7*h, r.width - 17, topRow + 1 + 7*h);

            // Left 3D surface line.
            g.setColor(Color.black);
            g.drawLine(15, topRow, 15, topRow + 7*h);

            // Right 3D surface line I.
            g.setColor(Color.lightGray);
            g.drawLine(r.width - 17, topRow, r.width - 17, topRow + 7*h);

            // Right 3D surface line II.
            g.setColor(Color.white);
            g.drawLine(r.width - 16, topRow, r.width - 16, topRow + 7*h);

            // Blank out black area in the 3D picture.
            g.fillRect(16, topRow+h, r.width - 33, 6*h + 1);

            // Header area.
            g.setColor(Color.gray);
            // Fills the first row with a gray band behind the white weekday initials.
            g.fillRect(16, topRow+1, r.width-32, h-2);
            g.setColor(Color.white);
            g.drawString("S", firstLabelX, labelY-1);

            g.drawString("M", 2*w - f.stringWidth("M")/2, labelY-1);
            g.drawString("T", 3*w - f.stringWidth("T")/2, labelY-1);
            g.drawString("W", 4*w - f.stringWidth("W")/2, labelY-1);
            g.drawString("T", 5*w - f.stringWidth("T")/2, labelY-1);
            g.drawString("F", 6*w - f.stringWidth("F")/2, labelY-1);
            g.drawString("S", 7*w - f.stringWidth("S")/2, labelY-1);
        }

        // Calculate rest of the draw parameters.
        Date aDate = new Date(dCurrent.getYear(), dCurrent.getMonth(), 1);
        // The weekday is recomputed only after firstDay has been reset, for example after a month
        // change or a click.
        if (firstDay < 0)
            firstDay = aDate.getDay();

        // With no earlier highlight, the day to highlight is dCurrent's day. When no click is
        // pending, it is the previous highlight. Otherwise it is -1, so only the clicked cell is
        // highlighted.
        int selecteddate = -1;
        int dt = 1;
        int currentselected = -1;
        // This converts the month to 1-based form for the month-length checks below.
        int mth = dCurrent.getMonth() + 1;
        if (lastSelectedDate < 1)
            selecteddate = dCurrent.getDate();
        else {
            if (dateSelectedx < 0)
            selecteddate = lastSelectedDate;
        }

        // Format and insert dates into little boxes.
        g.setColor(Color.black);
        // dt counts day numbers across the cells; setting i and n to 10 ends both loops at once.
        for (int i = 0; i < 6; i++) {
            for (int n = 0; n < 7; n++) {
                // A click past the last-day cell recorded by the previous paint is discarded, and
                // drawing stops.
                if ((maxMonthy < dateSelectedy) ||
                    ((maxMonthy == dateSelectedy) && (maxMonthx < dateSelectedx))) {
                    dateSelectedx = -1;
                    dateSelectedy = -1;
                    n = 10;
                    i = 10;
                }

                else if (((i == 0) && (n < firstDay)) &&
                    ((dateSelectedx != n) || (dateSelectedy != i)))
                    continue;

                else if ((i == 0) && (n < firstDay)) {
                    dateSelectedx = -1;
                    dateSelectedy = -1;
                    n = 10;
                    i = 10;
                }
                else {
                    int posx = (n + 1)*w - f.stringWidth(Integer.toString(dt))/2;
                    // With topRow 40, heightAdjust 2, numberAdjust 0, h 20, row 0 and a font
                    // height of 13, this gives a baseline of 40+2+4+0+(40-13) = 73.
                    int posy = topRow + heightAdjust + 4 + numberAdjust + ((i+2)*h - f.getHeight());
                    // While a click is pending, only the clicked cell and the previously
                    // highlighted cell are redrawn; every other cell is left as already drawn.
                    if ((dateSelectedx < 0) && (selecteddate != dt))
                        if (dt < 10)
                            g.drawString(Integer.toString(dt), posx, posy);
                        else
                            g.drawString(Integer.toString(dt), posx, posy);
                    else if (((dateSelectedx == n) && (dateSelectedy == i)) || (selecteddate == dt)) {
                        if ((dateSelectedx == n) && (dateSelectedy == i)) {
                            // The clicked cell becomes dCurrent's day of the month.
                            dCurrent = new Date(dCurrent.getYear(), dCurrent.getMonth(), dt);
                            dCurrent = new Date(dCurrent.getYear(), dCurrent.getMonth(), dt);
                        }
                        g.setColor(selectedColor);
                        // Single-digit numbers get a box 2 pixels wider.
                        if (dt < 10)
                            g.fillRect(posx, posy-selectHeight + heightAdjust,
                                f.stringWidth(Integer.toString(dt)) + 2,
                                selectHeight);
                        else
                            g.fillRect(posx, posy-selectHeight + heightAdjust,
                                f.stringWidth(Integer.toString(dt)),
                                selectHeight);
                        g.setColor(Color.white);
                        if (dt < 10)
                            g.drawString(Integer.toString(dt), posx, posy);
                        else
                            g.drawString(Integer.toString(dt), posx, posy);

                        currentselected = dt;
                        g.setColor(Color.black);
                    }

                    else if (dt == lastSelectedDate) {
                        g.setColor(Color.white);
                        if (dt < 10)
                            g.fillRect(posx, posy-selectHeight + heightAdjust,
                                f.stringWidth(Integer.toString(dt)) + 2,
                                selectHeight);
                        else
                            g.fillRect(posx, posy-selectHeight + heightAdjust,
                                       f.stringWidth(Integer.toString(dt)),
                                       selectHeight);
                        g.setColor(Color.black);
                        if (dt < 10)
                            g.drawString(Integer.toString(dt), posx, posy);
                        else
                            g.drawString(Integer.toString(lastSelectedDate), posx, posy);
                        lastSelectedDate = -1;
                    }

                    // The loop stops at the month's length and records where the last day fell;
                    // for example, February ends at 28 unless the full year is a leap year.
                    if (dt == 31) {
                        maxMonthx = n;
                        maxMonthy = i;
                        n = 10;
                        i = 10;
                    }
                    else if ((dt == 30) && (mth == 4 || mth == 6 || mth == 9 || mth == 11)) {
                        maxMonthx = n;
                        maxMonthy = i;
                        n = 10;
                        i = 10;
                    }
                    else if ((dt == 29) && (mth == 2)) {
                        maxMonthx = n;
                        maxMonthy = i;
                        n = 10;
                        i = 10;
                    }
                    else if ((dt == 28) && (mth == 2) && (isLeapYear(dCurrent.getYear() + 1900) == false)) {
                        maxMonthx = n;
                        maxMonthy = i;
                        n = 10;
                        i = 10;
                    }
                    else
                        dt++;
                }
            }
        }

        // The highlighted day is remembered so the next click repaint can erase it.
        if (lastSelectedDate < 0)
            lastSelectedDate = currentselected;

        // The click is now consumed, so the next paint draws the full grid.
        dateSelectedx = -1;
        dateSelectedy = -1;

        // The parent is notified with the new Date as the event argument only when the date has
        // changed since the last report.
        if (!dLast.equals(dCurrent)) {
            dLast = dCurrent;
            Component parent = getParent();
            if (parent != null)
                parent.postEvent(new Event(this, Event.ACTION_EVENT, dCurrent));
        }
    }

    /**
     * The preferred size and the minimum size are both 250x200.
     */
    public Dimension preferredSize()
    {
        return new Dimension(250, 200);
    }

    public Dimension minimumSize()
    {
        return new Dimension(250, 200);
    }
}
