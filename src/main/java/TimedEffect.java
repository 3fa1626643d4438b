/**
 * An Entity with an amount, interval, repeat count and loop flag, each taken from the constructor.
 */
public class TimedEffect extends Entity
{

    int amount;
	int interval;
	int times;
	boolean loop;

	TimedEffect(int _id, int _amount, int _interval, int _times, boolean _loop)
	{
		super(_id);
        loop = false;
		amount = _amount;
		interval = _interval;
		times = _times;
		loop = _loop;
	}
}
