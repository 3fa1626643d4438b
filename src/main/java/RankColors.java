public class RankColors
{

    static void loadRankColors(GameCanvas canvas)
    {	
		String text = canvas.readResource("/option/attackType.txt");
		int id = 0;
        
        int pos = text.indexOf("=", text.indexOf("@count=", 0));
        int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
        rankColors = new RankColor[count];
        
        for(int i = 0; i < count; i++)
        {
            // Each search starts from pos, the last field read, so the records must appear in file
            // order.
            pos = text.indexOf("=", text.indexOf("@id=", text.indexOf("@attackType|", pos)));
            id = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@name=", pos));
            String name = text.substring(pos + 1, text.indexOf("|", pos));
            pos = text.indexOf("=", text.indexOf("@r=", pos));
            String field = text.substring(pos + 1, text.indexOf("|", pos));
            int red = Integer.parseInt(field);
            pos = text.indexOf("=", text.indexOf("@g=", pos));
            field = text.substring(pos + 1, text.indexOf("|", pos));
            int green = Integer.parseInt(field);
            pos = text.indexOf("=", text.indexOf("@b=", pos));
            field = text.substring(pos + 1, text.indexOf("\r\n", pos));
            int blue = Integer.parseInt(field);
            rankColors[i] = new RankColor();
            rankColors[i].id = id;
            rankColors[i].name = name;
            rankColors[i].red = red;
            rankColors[i].green = green;
            rankColors[i].blue = blue;
        }
    }

	static RankColor rankColors[] = null;

}
