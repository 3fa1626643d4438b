/**
 * Integer key codes. The soft keys, clear, back, fire and the four directions are negative values,
 * while the number keys use the character codes of the digits '0' to '9' (48 to 57). KEY_NUM0 and
 * KEY_0 both equal 48.
 */
public class KeyCodes
{

    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_CLEAR = -10;
    public static final int KEY_BACK = -11;
    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    static final int KEY_5 = 53;
    static final int KEY_NUM0 = 48;
    static final int KEY_1 = 49;
    static final int KEY_2 = 50;
    static final int KEY_3 = 51;
    static final int KEY_4 = 52;
    static final int KEY_6 = 54;
    static final int KEY_7 = 55;
    static final int KEY_8 = 56;
    static final int KEY_9 = 57;
    static final int KEY_0 = 48;
}
