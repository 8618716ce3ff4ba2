import javax.microedition.lcdui.Image;

/**
 * Plain data holder; MenuScreen fills two instances via SeaGame.initShip and sets width.
 * slotValues and slotBounds hold five entries.
 */
public class MenuItem {

    public Image icon;
    public MenuItem next;

    public int x;
    public int[] slotValues = new int[5];
    public int kind;
    public int state;
    public int frame;
    public int speed;
    public int[][] slotBounds = new int[5][2];
    public int[] values;
    public int width;
    public int index;
    public String label;
    public int lineCount;
    public int count;
    public int extent;
    public int scrollOffset = 0;
    public int height;
    public int column;
}
