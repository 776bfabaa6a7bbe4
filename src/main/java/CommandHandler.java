import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// Command handler for the game's menu
final class CommandHandler implements CommandListener
{
	// Need to access the game's commands
	private final setGame game;

	// Constructor for this class
	CommandHandler(setGame game)
	{
		this.game = game;
	}

	// Handle menu selections
	public final void commandAction(Command command, Displayable displayable)
	{
		// Only flags a reset; the next paint regenerates the grid, and zeroing the count drops any
		// selection.
		if(command == setGame.getNewGameCommand(game))
		{
			PuzzleCanvas.needsInit = true;
			PuzzleCanvas.selectedCount = 0;
		}
		if(command == setGame.getQuitCommand(game)) game.notifyDestroyed();
		if(command == setGame.getFullScreenCommand(game))
		{
			// Flip the stored flag, then apply it, so startApp can reapply the same mode.
			setGame.setFullScreen(game, !setGame.isFullScreen(game));
			setGame.getCanvas(game).setFullScreenMode(setGame.isFullScreen(game));
		}
	}
}
