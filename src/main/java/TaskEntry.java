/**
 * A quest the player has accepted. Ids below 100 are main quests (GameScreen.mainQuests), ids
 * from 100 side quests (sideQuests); the static tables give each id its title, text and the
 * reputation its completion earns.
 */
public class TaskEntry
{
	// Main quests 0, 1; side quest 100.
	static final String[][] titles = {
		{"初入江湖", "剿灭山贼"},
		{"樵夫的请求"}
	};
	static final String[][] texts = {
		{"到村中四处走走，和村民们打个招呼。", "山贼在山野中作乱，打败山贼头目，夺回山贼令牌。"},
		{"樵夫在山野中丢了东西，帮他找回来。"}
	};
	static final int[][] reputations = {
		{10, 50},
		{20}
	};

	int taskId;
	boolean done = false;
	// Set with done when the task is completed.
	boolean updated = false;

	TaskEntry(GameScreen game, int taskId)
	{
		this.taskId = taskId;
	}

	static String titleOf(int taskId, GameScreen game)
	{
		return titles[taskId / 100][taskId % 100];
	}

	static String getText(int taskId, GameScreen game)
	{
		return texts[taskId / 100][taskId % 100];
	}

	static int getReputation(int taskId, GameScreen game)
	{
		return reputations[taskId / 100][taskId % 100];
	}
}
