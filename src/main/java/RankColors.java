public class RankColors
{

    static void loadRankColors(GameCanvas con)
    {	
		String s = con.readResource("/option/attackType.txt");
		int i = 0;
		int j = 0;
        
        int k = s.indexOf("=", s.indexOf("@count=", 0));
        int i2 = Integer.parseInt(s.substring(k + 1, s.indexOf("\r\n", k)));
        rankColors = new RankColor[i2];
        
        for(int l = 0; l < i2; l++)
        {
            // Each search starts from k, the last field read, so the records must appear in file
            // order.
            k = s.indexOf("=", s.indexOf("@id=", s.indexOf("@attackType|", k)));
            i = Integer.parseInt(s.substring(k + 1, s.indexOf("|", k)));
            k = s.indexOf("=", s.indexOf("@name=", k));
            String s1 = s.substring(k + 1, s.indexOf("|", k));
            k = s.indexOf("=", s.indexOf("@r=", k));
            String s2 = s.substring(k + 1, s.indexOf("|", k));
            int k2 = Integer.parseInt(s2);
            k = s.indexOf("=", s.indexOf("@g=", k));
            s2 = s.substring(k + 1, s.indexOf("|", k));
            int j2 = Integer.parseInt(s2);
            k = s.indexOf("=", s.indexOf("@b=", k));
            s2 = s.substring(k + 1, s.indexOf("\r\n", k));
            int i3 = Integer.parseInt(s2);
            rankColors[l] = new RankColor();
            rankColors[l].id = i;
            rankColors[l].name = s1;
            rankColors[l].red = k2;
            rankColors[l].green = j2;
            rankColors[l].blue = i3;
        }
    }

	static RankColor rankColors[] = null;

}
