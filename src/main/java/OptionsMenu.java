/*
 * Presents an LCDUI Form chosen by the canvas's screenId, listens for its commands, writes the
 * result into GameScreen's static fields and hands the display back to the canvas. getInstance
 * supplies the shared menu, and showMenu must run first so that form exists with its commands and
 * listener attached. A press reaches commandAction, which passes it to handleCommand only while
 * screenId is still 4 or 9. handleCommand stores soundOn or inputBuffer, resets screenId to 0,
 * then calls close and restores the canvas in that order.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Builds the name-entry form for screenId 9 and the sound form for screenId 4; close clears the
 * shared instance.
 */
public class OptionsMenu implements CommandListener
{

    GameCanvas canvas;
    /**
     * Filled by getInstance and emptied by close, so each getInstance after a close builds a new
     * menu.
     */
    static OptionsMenu instance = null;
    public Form form;

    Command backCommand;
    Command okCommand;
    /**
     * Non-null only after buildSoundForm; handleCommand uses this to tell the sound form from the
     * name form.
     */
    ChoiceGroup soundChoice = null;
    TextField nameField;

    public OptionsMenu(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }

    public static OptionsMenu getInstance(GameCanvas gameCanvas)
    {
        if(instance == null)
            instance = new OptionsMenu(gameCanvas);
        return instance;
    }

    public void showMenu()
    {
        backCommand = new Command("返回", Command.SCREEN, 1);
        // A form is built only for screenId 9 or 4; the back command and the listener go onto that
        // form.
        switch(canvas.screenId)
        {
        case 9:
            buildNameForm();
            break;

        case 4:
            buildSoundForm();
            break;
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    void buildNameForm()
    {
        form = new Form("请输入你的武将名字");
        okCommand = new Command("确定", Command.SCREEN, 1);
        // An empty text field that accepts any characters, with a maximum size of 3.
        nameField = new TextField("名字", "", 3, TextField.ANY);
        form.append(nameField);
        form.addCommand(okCommand);
    }

    void buildSoundForm()
    {
        form = new Form("游戏设置");
        okCommand = new Command("确定", Command.SCREEN, 1);
        soundChoice = new ChoiceGroup("声音开关", ChoiceGroup.EXCLUSIVE);
        soundChoice.append("开", null);
        soundChoice.append("关", null);
        // Preselects the entry matching the current setting: index 0 for on, index 1 for off.
        if(GameScreen.soundOn)
            soundChoice.setSelectedIndex(0, true);
        else
            soundChoice.setSelectedIndex(1, true);
        form.append(soundChoice);
        form.addCommand(okCommand);
    }

    public void commandAction(Command command, Displayable displayable)
    {
    	// Commands arriving while screenId is anything other than 4 or 9 are ignored.
    	switch(canvas.screenId)
        {
        default:
            break;

        case 4:
        case 9:
            handleCommand(command, displayable);
            break;
        }
    }

    void handleCommand(Command command, Displayable displayable)
    {
        // The sound form sets the sound; on the name form an empty or blank name keeps the
        // previous inputBuffer.
        if(command.equals(okCommand) && soundChoice != null)
            GameScreen.soundOn = soundChoice.isSelected(0);
        else if(command.equals(okCommand))
        {
            String name = nameField.getString().trim();
            if(!name.equals(""))
                GameScreen.inputBuffer = name;
        }
        // screenId is set to 0 before close, so close's switch never matches 9 or 4 from this
        // path, and the canvas ticks its screen again.
        canvas.screenId = 0;
        close();
        // Replaces the form on the display with the game canvas.
        canvas.midlet.display.setCurrent(canvas);
    }

    private void close()
    {
    	switch(canvas.screenId)
        {
        case 9:
            releaseNameForm();
            break;

        case 4:
            releaseSoundForm();
            break;
        }
        // With form and instance cleared, the next getInstance starts from a new object; System.gc
        // only requests a collection.
        form = null;
        instance = null;
        System.gc();
    }

    private void releaseNameForm()
    {
        okCommand = null;
        nameField = null;
    }

    private void releaseSoundForm()
    {
        okCommand = null;
        soundChoice = null;
    }
}
