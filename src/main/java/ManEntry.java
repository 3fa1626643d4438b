/**
 * One character of /option/man.txt (GameScreen.loadManList): the id map sprites use, the mapman
 * walker that draws it, its dialogue portrait and name. Scripts may set command and value.
 */
public class ManEntry
{
	int id;
	int mapManId;
	String headPath;
	String name;
	String command;
	int value;

	public ManEntry()
	{
	}
}
