/*
 * Plain holder pairing an LCDUI Image with a byte kind and a name.
 */
import javax.microedition.lcdui.Image;

public final class ImageEntry
{

	public byte kind;
	public String name;
	public Image image;

	public ImageEntry()
	{
	}
}
