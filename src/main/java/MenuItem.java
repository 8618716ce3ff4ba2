import javax.microedition.lcdui.Image;

/**
 * Plain data holder; MenuScreen fills two instances via SeaGame.initShip and sets x.
 * ammo and burnMarks hold five entries.
 */
public class MenuItem {

    public Image icon;
    public MenuItem next;

    public int type;
    public int[] ammo = new int[5];
    public int score;
    public int turns;
    public int depth;
    public int smokeTurns;
    public int[][] burnMarks = new int[5][2];
    public int[] stats;
    public int x;
    public int minX;
    public String label;
    public int burnCount;
    public int health;
    public int maxX;
    public int smokeRadius = 0;
    public int burn;
    public int smokeX;
}
