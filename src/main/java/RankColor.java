/**
 * One colour of /option/attackType.txt: the name colour for a rank or rarity (平庸, 能者, 精英,
 * 天霸).
 */
public class RankColor {
    /** Rank ID. */
    int id;
    /** Rank name. */
    String name;
    /** Red part of the colour, 0-255. */
    int red;
    /** Green part of the colour, 0-255. */
    int green;
    /** Blue part of the colour, 0-255. */
    int blue;
}
