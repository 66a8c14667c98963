import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends ImageSet
{

	/**
	 * Screen events.
	 */
	private final Object eventMainMenu = new Object();
	private final Object eventBoard = new Object();
	private final Object eventEnterLevel = new Object();
	private final Object eventTurnMenu = new Object();
	private final Object eventActionMenu = new Object();
	private final Object eventTalkOrLook = new Object();
	private final Object eventItems = new Object();
	private final Object eventUseItem = new Object();
	private final Object eventStatus = new Object();
	private final Object eventWalk = new Object();
	private final Object eventNext = new Object();
	private final Object eventGameEnd = new Object();
	private final Object eventLeaveLevel = new Object();
	private final Object eventSettings = new Object();
	private final Object eventCredits = new Object();
	private final Object eventNoItems = new Object();
	private final Object eventConfirmNewGame = new Object();
	private final Object eventGuide = new Object();

	/**
	 * Screen states.
	 */
	private final ObjectMap stateSplash = new ObjectMap();
	private final ObjectMap stateTitle = new ObjectMap();
	private final ObjectMap stateLoading = new ObjectMap();
	private final ObjectMap stateBoard = new ObjectMap();
	private final ObjectMap stateSettings = new ObjectMap();
	private final ObjectMap stateLevel = new ObjectMap();
	private final ObjectMap stateActionMenu = new ObjectMap();
	private final ObjectMap stateTurnMenu = new ObjectMap();
	private final ObjectMap stateMove = new ObjectMap();
	private final ObjectMap stateActionText = new ObjectMap();
	private final ObjectMap stateConfirmNewGame = new ObjectMap();
	private final ObjectMap stateItemText = new ObjectMap();
	private final ObjectMap stateItems = new ObjectMap();
	private final ObjectMap stateUseItem = new ObjectMap();
	private final ObjectMap stateStatus = new ObjectMap();
	private final ObjectMap stateWalk = new ObjectMap();
	private final ObjectMap stateLevelIntro = new ObjectMap();
	private final ObjectMap stateLevelPause = new ObjectMap();
	private final ObjectMap stateNextLevel = new ObjectMap();
	private final ObjectMap stateEnding = new ObjectMap();
	private final ObjectMap stateEndingPicture = new ObjectMap();
	private final ObjectMap stateFinalMessage = new ObjectMap();
	private final ObjectMap stateCredits = new ObjectMap();
	private final ObjectMap stateNoItems = new ObjectMap();
	private final ObjectMap stateGuide = new ObjectMap();

	/**
	 * Localized texts.
	 */
	private String[] texts;

	/**
	 * Owner canvas.
	 */
	private GameCanvas owner;

	/**
	 * Screen state manager.
	 */
	private StateTracker screens;

	/**
	 * Transition screen offset.
	 */
	private int transitionX;

	/**
	 * Transition screen wipe direction.
	 */
	private int transitionDir;

	/**
	 * camera X, Y offset.
	 */
	private int cameraX, cameraY;

	/**
	 * Scroll direction X, Y.
	 */
	private int scrollX, scrollY;

	/**
	 * Idle camera X, Y offset.
	 */
	private int lastCameraX, lastCameraY;

	/**
	 * Cursor position.
	 */
	private int cursorRow = -1;
	private int cursorCol = -1;

	/**
	 * Current game state.
	 */
	private StageState save;

	/**
	 * Board screen information.
	 */
	private MapData[][] tiles;

	/**
	 * Main menu information.
	 */
	private int menuIndex;
	private int[] menuItemIds = {
			10, 11, 12, 23, 13, 14, 15
	};
	private boolean[] menuEnabled;
	private String statusText = "";

	/**
	 * Message text.
	 */
	private String messageText = "";

	/**
	 * In game menu information
	 */
	private String[] menuLabels;
	private int[] menuActions;
	private boolean[] menuFlags;
	private int menuSel;
	private int menuWidth;
	private int menuHeight;
	public static final int[] tileOffsetX = {
			-16, 0, 16, 0
	};
	public static final int[] tileOffsetY = {
			0, -8, 0, 8
	};

	/**
	 * Hint box information.
	 */
	private String[] hintLines;
	private int hintWidth;
	private int hintHeight;
	private int hintScroll;

	/**
	 * Option box information.
	 */
	private String[] optionLines;
	private int optionWidth;
	private int optionHeight;
	private int optionScroll;
	private int optionRowHeight;
	private int optionIndex;
	private boolean optionHasRight;

	/**
	 * Message box information.
	 */
	private String[] messageLines;
	private int messageWidth;
	private int messageHeight;
	private int messageScroll;
	private boolean messageFits;
	private int labelWidth;

	/**
	 * Cursor blink and item bob rate.
	 */
	private int blinkFrame;
	private long blinkTimer;
	private int bobFrame;
	private long bobTimer;

	/**
	 * Settings screen information.
	 */
	private String[] settingValues;
	private int settingIndex;
	private int settingScroll;
	private boolean settingEditing;
	public static int[] itemTextIds = {
			25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35
	};
	public static int[] keyCodes = {
			Canvas.KEY_NUM1,
			Canvas.KEY_NUM2,
			Canvas.KEY_NUM3,
			Canvas.KEY_NUM4,
			Canvas.KEY_NUM6,
			Canvas.KEY_NUM7,
			Canvas.KEY_NUM8,
			Canvas.KEY_NUM9,
			Canvas.KEY_NUM5,
			Canvas.KEY_STAR,
			Canvas.KEY_POUND
	};

	/**
	 * Credits information.
	 */
	private String[] creditLines;
	private long creditTimer;
	private int creditIndex;

	/**
	 * Balloon text information.
	 */
	private String[] balloonLines;
	private int balloonWidth;
	private int balloonHeight;

	/**
	 * Arrow animation and direction.
	 */
	private int arrowFrame;
	private int arrowDir;

	/**
	 * Pathfinding execution rate.
	 */
	private long pathTimer;

	/**
	 * Path finding A* nodes.
	 */
	private byte[][] pathNodesOpen;
	private byte[][] pathNodesClosed;
	private int openCount;
	private int closedCount;

	/**
	 * Path finding information.
	 */
	private byte[] pathStep;
	private Vector pathStack;

	/**
	 * Background image buffer.
	 */
	private Image backBuffer;
	private Graphics backGraphics;

	/**
	 * Flags.
	 */
	private boolean showGuide;
	private int pendingAction = -1;

	/**
	 * Creates a new game screen.
	 */
	public GameScreen(GameCanvas owner)
	{
		// If loading fails, the error is ignored and texts stays null.
		try
		{
			// Load the texts.
			texts = loadStrings(0);
		}
		catch(IOException e)
		{
		}

		// Save the owner reference.
		this.owner = owner;

		// Load the images.
		try
		{
			// Create a progressive load image set.
			int[] imageIds = new int[189];
			// Ids 0..188 request every image in v.i; later code indexes up to images[188].
			for(int i = 0; i < imageIds.length; i++)
			{
				imageIds[i] = i;
			}

			// Start loading the image set.
			InputStream in = getClass().getResourceAsStream("/v.i");
			load(new DataInputStream(in), imageIds);

			// Wait until all images are decoded.
			while(!isFinished())
			{
				// Each call decodes with a deadline one second ahead, and the loop repeats until
				// every image is decoded, so construction blocks until then.
				decodeImages(System.currentTimeMillis() + 1000L);
			}
		}
		catch(IOException e)
		{
		}

		// Build the state machine transitions.
		stateSplash.put(eventNext, stateTitle);
		// This is the transition table: from each state, an event object leads to the state given.
		stateLoading.put(eventBoard, stateBoard);
		stateLoading.put(eventEnterLevel, stateLevel);
		stateTitle.put(eventBoard, stateBoard);
		stateTitle.put(eventEnterLevel, stateLevel);
		stateTitle.put(eventSettings, stateSettings);
		stateTitle.put(eventCredits, stateCredits);
		stateTitle.put(eventConfirmNewGame, stateConfirmNewGame);
		stateTitle.put(eventNext, stateLoading);
		stateBoard.put(eventEnterLevel, stateLevel);
		stateBoard.put(eventTurnMenu, stateTurnMenu);
		stateLevel.put(eventNext, stateMove);
		stateLevel.put(eventGuide, stateGuide);
		stateLevel.put(eventLeaveLevel, stateBoard);
		stateMove.put(eventActionMenu, stateActionMenu);
		stateMove.put(eventTurnMenu, stateTurnMenu);
		stateMove.put(eventWalk, stateWalk);
		stateMove.put(eventNext, stateLevelIntro);
		stateActionMenu.put(eventTalkOrLook, stateActionText);
		stateActionMenu.put(eventUseItem, stateUseItem);
		stateActionMenu.put(eventNoItems, stateNoItems);
		stateUseItem.put(eventUseItem, stateItemText);
		stateTurnMenu.put(eventItems, stateItems);
		stateTurnMenu.put(eventStatus, stateStatus);
		stateTurnMenu.put(eventMainMenu, stateTitle);
		stateLevelIntro.put(eventNext, stateLevelPause);
		stateLevelPause.put(eventNext, stateNextLevel);
		stateLevelPause.put(eventGameEnd, stateEnding);
		stateNextLevel.put(eventNext, stateMove);
		stateEnding.put(eventNext, stateEndingPicture);
		stateEndingPicture.put(eventNext, stateFinalMessage);

		// Initialize current screen state.
		screens = new StateTracker(this);
		screens.setState(stateSplash);
	}

	/**
	 * Applies the effects of the decal's action to the game state.
	 */
	private final void applyEffects(Decal d)
	{
		// Check for the action.
		if(d.hasAction)
		{
			// Hide objects.
			for(int i = 0; i < d.hiddenDecals.length; i++)
			{
				// Negative entries mark empty slots in each of these lists and are skipped. Every
				// change happens before computeCollisions runs, so the rebuilt grid sees the final
				// layout.
				if(d.hiddenDecals[i] >= 0)
				{
					Decal obj = Decal.findDecal(d.hiddenDecals[i]);
					obj.visible = false;
				}
			}

			// Remove items.
			if(d.takenItem >= 0)
			{
				save.removeItem(d.takenItem);
			}

			// Add items.
			for(int i = 0; i < d.givenItems.length; i++)
			{
				if(d.givenItems[i] >= 0)
				{
					save.addItem(d.givenItems[i]);
				}
			}

			// Turn objects into others.
			for(int i = 0; i < d.turnedDecals.length; i++)
			{
				if(d.turnedDecals[i] >= 0)
				{
					// Change the cell.
					Decal src = Decal.findDecal(d.turnedDecals[i]);
					src.visible = false;
					Decal obj = Decal.findDecal(d.turnedInto[i]);
					// The decal at turnedInto[i] takes kind, row and column from the decal at
					// turnedDecals[i] and is shown while that one is hidden. The two arrays are
					// paired by index.
					obj.kindId = src.kindId;
					obj.row = src.row;
					obj.column = src.column;
					obj.visible = true;
				}
			}

			// Reveal locations.
			for(int i = 0; i < d.revealedMaps.length; i++)
			{
				if(d.revealedMaps[i] >= 0)
				{
					MapData map = MapData.getMap(d.revealedMaps[i]);
					map.visited = true;
				}
			}

			// Raise the bars and the score.
			save.firstBar += d.firstBarGain;
			save.secondBar += d.secondBarGain;
			save.score += d.scoreGain;

			// Rebuild the effect grid.
			save.level.computeCollisions();

			// Decrease item lifetime.
			if(d.uses > 0)
			{
				// uses counts the remaining uses; 3 allows three applications. A value of 0
				// disables the item right after this use. A negative value is never decremented and never
				// reaches 0, so the item stays active.
				d.uses--;
			}

			// Handle expired items.
			if(d.uses == 0)
			{
				d.hasAction = false;
			}
		}
	}

	/**
	 * Applies the effects of using the required item on the decal to the game state.
	 */
	private final void applyExtraEffects(Decal d)
	{
		// Check for the extra action.
		if(d.hasExtra)
		{
			// Hide objects.
			for(int i = 0; i < d.extraHiddenDecals.length; i++)
			{
				if(d.extraHiddenDecals[i] >= 0)
				{
					Decal obj = Decal.findDecal(d.extraHiddenDecals[i]);
					obj.visible = false;
				}
			}

			// Remove items.
			if(d.extraTakenItem >= 0)
			{
				save.removeItem(d.extraTakenItem);
			}

			// Add items.
			for(int i = 0; i < d.extraGivenItems.length; i++)
			{
				if(d.extraGivenItems[i] >= 0)
				{
					save.addItem(d.extraGivenItems[i]);
				}
			}

			// Turn objects into others.
			for(int i = 0; i < d.extraTurnedDecals.length; i++)
			{
				if(d.extraTurnedDecals[i] >= 0)
				{
					// Change the cell.
					Decal src = Decal.findDecal(d.extraTurnedDecals[i]);
					src.visible = false;
					Decal obj = Decal.findDecal(d.extraTurnedInto[i]);
					obj.kindId = src.kindId;
					obj.row = src.row;
					obj.column = src.column;
					obj.visible = true;
				}
			}

			// Reveal locations.
			for(int i = 0; i < d.extraRevealedMaps.length; i++)
			{
				if(d.extraRevealedMaps[i] >= 0)
				{
					MapData map = MapData.getMap(d.extraRevealedMaps[i]);
					map.visited = true;
				}
			}

			// Raise the bars and the score.
			save.firstBar += d.extraFirstBarGain;
			save.secondBar += d.extraSecondBarGain;
			save.score += d.extraScoreGain;

			// Rebuild the effect grid.
			save.level.computeCollisions();

			// Decrease effect lifetime.
			if(d.extraUses > 0)
			{
				// extraUses follows the same rule as uses in applyEffects.
				d.extraUses--;
			}

			// Handle expired effects.
			if(d.extraUses == 0)
			{
				d.hasExtra = false;
			}
		}
	}

	/**
	 * Builds the main menu.
	 */
	private final void buildMainMenu()
	{
		// Reset state.
		showGuide = false;
		statusText = "";

		// Initialize menu.
		if(owner.soundEnabled)
		{
			// Slot 3 is the sound toggle; its text id flips between 23 and 24 with the setting.
			menuItemIds[3] = 23;
		}
		else
		{
			menuItemIds[3] = 24;
		}
		menuEnabled = new boolean[menuItemIds.length];
		for(int i = 0; i < menuEnabled.length; i++)
		{
			menuEnabled[i] = true;
		}
		// Slot 2 (id 12, save) needs a game in memory. Slot 1 (id 11, continue) needs a stored
		// save, and when one exists it becomes the default selection.
		if(save == null)
		{
			menuEnabled[2] = false;
		}
		else
		{
			menuEnabled[2] = true;
		}
		if(hasSave())
		{
			menuEnabled[1] = true;
			menuIndex = 1;
		}
		else
		{
			menuEnabled[1] = false;
			menuIndex = 0;
		}

		// Start playing music.
		owner.playTrack(0);
		owner.startPlayback(false);
	}

	/**
	 * Builds the tile grid from visited maps.
	 */
	private final void buildTileGrid()
	{
		// Center the board and select the current tile.
		centerCameraOn(3, 2);
		if(cursorRow < 0)
		{
			cursorRow = 3;
		}
		if(cursorCol < 0)
		{
			cursorCol = 2;
		}
		// The grid is indexed [boardRow][boardColumn], and both values must stay within 6 by 4 to match
		// paintTileGrid and moveCursorTo.
		tiles = new MapData[6][4];

		// Add visited tiles.
		MapData map = null;
		int id = 0;
		MapData.preloadAll();
		// The scan runs over ids from 0 upward and stops at the first id getMap returns null for,
		// so a gap hides every later map.
		do
		{
			// Get the next map.
			map = MapData.getMap(id);
			if(map != null)
			{
				// Prefer the map available in the current phase.
				if(map.visited)
				{
					// A visited map takes an empty cell regardless of phase. It replaces an
					// existing one only if the current phase lies in its firstPhase..lastPhase
					// window.
					if(tiles[map.boardRow][map.boardColumn] == null || (tiles[map.boardRow][map.boardColumn] != null && map.firstPhase <= save.phase.id && map.lastPhase >= save.phase.id))
					{
						tiles[map.boardRow][map.boardColumn] = map;
					}
				}

				// Advance to the next tile.
				id++;
			}
		}
		while(map != null);
	}

	/**
	 * Displays a loading screen.
	 */
	private final void startLoading()
	{
		// Display a loading screen.
		messageText = texts[17];
		clearBackBuffer();
		// In runPendingAction(), pendingAction 0 enters the map of the selected tile.
		pendingAction = 0;
	}

	/**
	 * Makes an expired tile uninteractable.
	 */
	private final void expireTile(MapData map, int phaseId)
	{
		// Check if the tile has expired.
		if(map.lastPhase < phaseId)
		{
			// Callers pass phase.id + 1, so a tile whose window ends at the current phase leaves
			// the board; for example, lastPhase 2 during phase 2.
			map.visited = false;
		}
	}

	/**
	 * Loads the level.
	 */
	private final void loadLevel(byte id)
	{
		// Save the game.
		try
		{
			// Progress is written before the level switches. A failed write only shows texts[20],
			// and the load continues.
			saveGame();
			messageText = "";
		}
		catch(Exception e)
		{
			messageText = texts[20];
		}

		// Load the level.
		save.level = MapData.getMap(id);
		clearBackBuffer();
		renderLevelBuffer(save.level);

		// Build the effect grid.
		save.level.computeCollisions();

		// Find the start position.
		findStartCell();

		// Center camera on the character and select them.
		centerCameraOn(save.playerRow, save.playerColumn);
		cursorRow = save.playerRow;
		cursorCol = save.playerColumn;
	}

	/**
	 * Finds the start cell of the level.
	 */
	private final void findStartCell()
	{
		// Find the starter cell and activate it.
		boolean found = false;
		for(int r = 0; r < save.level.grid.length && !found; r++)
		{
			for(int c = 0; c < save.level.grid[r].length && !found; c++)
			{
				// This is a row-major scan, and the first cell with value 2 wins. If there is
				// none, save.playerRow and save.playerColumn keep their previous values.
				if(save.level.grid[r][c] == 2)
				{
					save.playerRow = r;
					save.playerColumn = c;
					found = true;
				}
			}
		}
	}

	/**
	 * Repositions the character to the start of the level.
	 */
	private final void restartLevel(int row, int col)
	{
		// Center the camera on the map.
		centerCameraOn(save.level.getRows() / 2, save.level.getColumns() / 2);

		// Reset cursor and item animation.
		blinkFrame = 0;
		blinkTimer = 0;
		bobFrame = 0;
		bobTimer = 0;

		// Find the start position.
		if(row < 0 || col < 0)
		{
			// Negative coordinates, as leaveLevel sets them, mean no stored position, so the start
			// cell is looked up. Otherwise the stored position is kept.
			findStartCell();
		}

		// Center the camera on the character and select them.
		cursorRow = save.playerRow;
		cursorCol = save.playerColumn;
		centerCameraOn(cursorRow, cursorCol);
		renderLevelBuffer(save.level);
	}

	/**
	 * Returns to the board screen from a given level.
	 */
	private final void leaveLevel()
	{
		// Select the given level.
		cursorRow = save.level.boardRow;
		cursorCol = save.level.boardColumn;
		scrollX = 0;
		scrollY = 0;
		// Setting the pan target to the current camera keeps update from panning on the way back
		// to the board.
		lastCameraX = cameraX;
		lastCameraY = cameraY;

		// Flush out the map data.
		save.level = null;
		// -1 makes restartLevel look up the start cell the next time this level loads.
		save.playerRow = -1;
		save.playerColumn = -1;

		// Display loading screen.
		messageText = texts[39];
		// In runPendingAction(), pendingAction 5 saves the game.
		pendingAction = 5;
	}

	/**
	 * Draws the screen contents.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			// Check for loaded images.
			if(images == null)
			{
				return;
			}

			// Draw screen contents.
			ObjectMap t = screens.getState();
			// Nothing is drawn until the image set exists.
			if(t == stateSplash)
			{
				// Draw the logo.
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
				if(images[0] != null)
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
					g.drawImage(images[0], GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			else if(t == stateTitle || t == stateConfirmNewGame || t == stateLoading)
			{
				// Draw the menu bar.
				paintMenuBar(g);

				// Display a balloon tip.
				if(t == stateConfirmNewGame)
				{
					paintBalloon(g);
				}
			}
			else if(t == stateSettings)
			{
				// Draw the settings menu.
				paintSettings(g);
			}
			else if(t == stateCredits)
			{
				// Draw the credits.
				paintCredits(g);
			}
			else if(t == stateLevelPause)
			{
				// Draw an animation.
				paintIntro(g);
			}
			else if(t == stateEnding)
			{
				// Draw an animation.
				paintOutro(g);

				// Display a hint box.
				paintHint(g);
			}
			else if(t == stateEndingPicture)
			{
				// Draw an animation.
				paintOutro(g);
				g.drawString(" ", 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else if(t == stateFinalMessage)
			{
				// Draw the message box.
				g.setColor(0x000000);
				g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
				try
				{
					paintMessage(g);
				}
				catch(NullPointerException e1)
				{
					// Resets the translation left by a message paint that failed midway.
					g.translate(-g.getTranslateX(), -g.getTranslateY());
				}
			}
			else
			{
				// Draw the level or board.
				if(save.level != null)
				{
					// Draw the level.
					g.translate(-cameraX, -cameraY);
					paintLevel(g, save.level);
					g.translate(cameraX, cameraY);

					// Draw tile information.
					paintTileInfo(g, save.level);
				}
				else
				{
					// Draw the board.
					g.setColor(0x246699);
					g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);

					// Draw the tile grid.
					g.translate(-cameraX, -cameraY);
					paintTileGrid(g);
					g.translate(cameraX, cameraY);

					// Draw the board title.
					int height = owner.getFontHeight();
					g.setColor(0xffffff);
					g.drawString(texts[4], GameCanvas.viewWidth / 2, height * 2 / 3 + 5, Graphics.BASELINE | Graphics.HCENTER);

					// Draw a tile information bar.
					if(tiles != null)
					{
						// While on the board, moveCursorTo keeps the cursor within 0..5 and 0..3.
						paintTileInfo(g, tiles[cursorRow][cursorCol]);
					}
				}

				// Check for action menu.
				if(t == stateActionMenu)
				{
					// Draw the action menu at the top-left.
					paintMenu(g, 2, 2);
				}
				else if(t == stateTurnMenu)
				{
					// Draw the action menu at the bottom-right.
					Image imageAdd = images[15];
					// The menu is placed above the bottom soft-key image so it does not cover it.
					paintMenu(g, GameCanvas.viewWidth - menuWidth - 2, GameCanvas.viewHeight - menuHeight - imageAdd.getHeight() - 2);
				}
				else if(t == stateActionText || t == stateItemText || t == stateLevelIntro || t == stateNextLevel || t == stateNoItems || t == stateGuide)
				{
					// Display a hint box at the bottom.
					paintHint(g);
				}
				else if(t == stateItems)
				{
					// Display the item information list.
					paintOptions(g);
				}
				else if(t == stateUseItem)
				{
					// Display the item information list.
					paintOptions(g);
				}
				else if(t == stateStatus)
				{
					// Draw the message box.
					paintMessage(g);
				}
			}

			// Check for a status message.
			if(!messageText.equals(""))
			{
				g.setColor(0xffffff);
				g.drawString(messageText, GameCanvas.viewWidth / 2, GameCanvas.viewHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
			}
		}
		catch(Exception e)
		{
			// The translation is reset so the wipe below draws in screen coordinates even if a
			// painter threw midway.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}

		// Draw the transition.
		if(transitionX > 0)
		{
			// This sits outside the try so the wipe still covers the screen after a failed paint.
			// The catch has already reset the translation.
			paintTransition(g);
		}
	}

	/**
	 * Draws the screen transition animation.
	 */
	private final void paintTransition(Graphics g)
	{
		// Draw the wipe animation.
		g.setColor(0);
		// Two black bars grow inward from both edges. At transitionX >= viewWidth/2 they cover the
		// whole view.
		g.fillRect(0, 0, transitionX, GameCanvas.viewHeight);
		g.fillRect(GameCanvas.viewWidth - transitionX, 0, transitionX, GameCanvas.viewHeight);
	}

	/**
	 * Paints the menu bar contents.
	 */
	private final void paintMenuBar(Graphics g)
	{
		// Draw the menu background.
		if(images[1] != null)
		{
			g.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Display the currently selected option.
		int right = GameCanvas.viewWidth - 5;
		int center = owner.getFontHeight() * 3 / 2;
		g.setColor(0x7181a1);
		for(int i = 0; i < 3; i++)
		{
			g.drawLine(right + i + bobFrame, center - 2 + i, right + i + bobFrame, center + 2 - i);
		}
		right -= 8;
		if(menuEnabled[menuIndex])
		{
			g.setColor(0x586785);
		}
		else
		{
			g.setColor(0x8c9bb9);
		}
		g.drawString(texts[menuItemIds[menuIndex]], right, (owner.getFontHeight() * 5) / 3, Graphics.BASELINE | Graphics.RIGHT);
		right -= GameCanvas.font.stringWidth(texts[menuItemIds[menuIndex]]) + 5;
		g.setColor(0x7181a1);
		for(int i = 0; i < 3; i++)
		{
			g.drawLine(right - i - bobFrame, center - 2 + i, right - i - bobFrame, center + 2 - i);
		}

		// Check for a status message.
		if(!statusText.equals(""))
		{
			// Draw outlined text.
			int textWidth = GameCanvas.font.stringWidth(statusText);
			int statusHeight = owner.getFontHeight();
			g.translate(GameCanvas.viewWidth - 10 - textWidth - 2, statusHeight * 3);
			g.setColor(0x007797);
			g.fillRect(0, 0, textWidth + 10, statusHeight);
			g.setColor(0xffffff);
			g.drawString(statusText, 5, statusHeight * 2 / 3, Graphics.BASELINE | Graphics.LEFT);
			g.setColor(0x008eb4);
			g.drawRect(-2, -2, textWidth + 10 + 3, statusHeight + 3);
			g.setColor(0x00bff3);
			g.drawRect(-1, -1, textWidth + 10 + 1, statusHeight + 1);
			g.translate(-(GameCanvas.viewWidth - 10 - textWidth - 2), -statusHeight * 3);
		}
	}

	/**
	 * Paints the tile grid contents.
	 */
	private final void paintTileGrid(Graphics g)
	{
		// Check for a tile grid.
		if(tiles == null)
		{
			return;
		}

		// Draw the tiles.
		Image tileImage = images[188];
		int[] screenPos = new int[]{
				0, 0
		};
		for(int r = 0; r < 6; r++)
		{
			for(int c = 0; c < 4; c++)
			{
				// Draw the cell.
				findCellCenter(r, c, screenPos);
				// The check comes before translating, so skipping a cell leaves no translation
				// unbalanced.
				if(isOffscreen(screenPos[0], screenPos[1]))
				{
					continue;
				}

				// Draw the cell terrain.
				g.translate(screenPos[0], screenPos[1]);
				// tileOffsetX[1] and tileOffsetY[0] are both 0. Shifting the arrays by the full
				// translation and then translating back to the device origin puts the image at
				// this cell's centre, exactly where drawing at (0, 0) would. The arrays are public
				// and static, so they are shifted back right after the draw and must hold their
				// declared values again before anything else reads them.
				int origX = g.getTranslateX();
				int origY = g.getTranslateY();
				g.translate(-origX, -origY);
				for(int s = 0; s < tileOffsetX.length; s++)
				{
					tileOffsetX[s] += origX;
				}
				for(int s = 0; s < tileOffsetY.length; s++)
				{
					tileOffsetY[s] += origY;
				}
				g.drawImage(tileImage, tileOffsetX[1], tileOffsetY[0], Graphics.VCENTER | Graphics.HCENTER);
				for(int s = 0; s < tileOffsetX.length; s++)
				{
					tileOffsetX[s] -= origX;
				}
				for(int s = 0; s < tileOffsetY.length; s++)
				{
					tileOffsetY[s] -= origY;
				}
				g.translate(origX, origY);

				// Draw the cursor.
				MapData map = tiles[r][c];
				if(cursorRow == r && cursorCol == c)
				{
					Image curImage = null;
					// images[6] marks a tile active in the current phase, and images[5] marks any
					// other cell.
					if(map != null && map.firstPhase <= save.phase.id && map.lastPhase >= save.phase.id)
					{
						curImage = images[6];
					}
					else
					{
						curImage = images[5];
					}
					if(curImage != null)
					{
						g.drawImage(curImage, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
					}
				}

				// Draw a board game label.
				if(map != null && map.visited && map.firstPhase <= save.phase.id && map.lastPhase >= save.phase.id)
				{
					Image labelImage = images[83 + map.kind];
					if(labelImage != null)
					{
						g.drawImage(labelImage, 0, 4, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}

				// Return to the current position.
				g.translate(-screenPos[0], -screenPos[1]);
			}
		}
	}

	/**
	 * Clears the general background buffer.
	 */
	private final void clearBackBuffer()
	{
		// Check if the buffer exists.
		if(backBuffer == null)
		{
			return;
		}

		// Clear the buffer.
		Graphics g = backGraphics;
		g.setColor(0x246699);
		g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}

	/**
	 * Renders the background of the level into a buffer.
	 */
	private final void renderLevelBuffer(MapData map)
	{
		// Find board bounds.
		int[] top = new int[]{
				0, 0
		};
		int[] right = new int[]{
				0, 0
		};
		int[] left = new int[]{
				0, 0
		};
		int[] bottom = new int[]{
				0, 0
		};
		if(backBuffer == null)
		{
			findCellCenter(0, 0, top);
			findCellCenter(save.bufferRows - 1, save.bufferColumns - 1, right);
			findCellCenter(0, save.bufferColumns - 1, left);
			findCellCenter(save.bufferRows - 1, 0, bottom);
			// The buffer is sized once for a save.bufferRows by save.bufferColumns grid and is never
			// resized, so every level drawn into it must fit those bounds. With 32 by 16 cells this
			// comes to 16*(rows+columns) by 8*(rows+columns) pixels; for example, 5 and 4 give 144
			// by 72.
			backBuffer = Image.createImage((bottom[0] - left[0]) + 32, (right[1] - top[1]) + 16);
			backGraphics = backBuffer.getGraphics();
		}

		// Find level bounds.
		findCellCenter(0, 0, top);
		// The buffer's top-left in level pixels lies half a cell left of the leftmost cell centre
		// and half a cell above the top one. For a 4-column map, left[0] is -48, so x is -64 and y
		// is -8. paintLevel blits the buffer at the same offset, so the two calculations must stay
		// identical.
		findCellCenter(0, (map.getColumns() - 1), left);

		// Draw the level terrain into the buffer.
		drawLevelBuffer(left[0] - 16, top[1] - 8, map);
	}

	/**
	 * Draws the level terrain into the background buffer.
	 */
	private final void drawLevelBuffer(int x, int y, MapData map)
	{
		Graphics g = backGraphics;
		if(map == null)
		{
			return;
		}

		// Clear the buffer.
		g.setColor(map.color);
		g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

		// Reset the level buffer position.
		int origSX = g.getClipX();
		int origSY = g.getClipY();
		int origCW = g.getClipWidth();
		int origCH = g.getClipHeight();
		// The clip is widened well past the buffer on every side so that a clip left on
		// backGraphics cannot trim cells. It is restored at the end.
		g.setClip(-backBuffer.getWidth(), -backBuffer.getHeight(), backBuffer.getWidth() * 2, backBuffer.getHeight() * 2);
		g.translate(-x, -y);

		// Render the level.
		Image tileImage = images[177 + map.id];
		int[] screenPos = new int[]{
				0, 0
		};
		for(int r = 0; r < map.getRows(); r++)
		{
			for(int c = 0; c < map.getColumns(); c++)
			{
				// Draw the cell.
				findCellCenter(r, c, screenPos);
				{
					// Draw the cells level terrain.
					g.translate(screenPos[0], screenPos[1]);
					int origX = g.getTranslateX();
					int origY = g.getTranslateY();
					g.translate(-origX, -origY);
					// This is the same offset trick as the board grid. The shared static arrays
					// are shifted by the full translation here and restored after the switch
					// below.
					for(int s = 0; s < tileOffsetX.length; s++)
					{
						tileOffsetX[s] += origX;
					}
					for(int s = 0; s < tileOffsetY.length; s++)
					{
						tileOffsetY[s] += origY;
					}
					// Values 1 and 2 draw the same terrain, and 2 also marks the start cell for
					// findStartCell. Any other value leaves the level background colour showing.
					switch(map.grid[r][c])
					{
						case 1:
						{
							g.drawImage(tileImage, tileOffsetX[1], tileOffsetY[0], Graphics.VCENTER | Graphics.HCENTER);
							break;
						}
						case 2:
						{
							g.drawImage(tileImage, tileOffsetX[1], tileOffsetY[0], Graphics.VCENTER | Graphics.HCENTER);
							break;
						}
					}
					for(int s = 0; s < tileOffsetX.length; s++)
					{
						tileOffsetX[s] -= origX;
					}
					for(int s = 0; s < tileOffsetY.length; s++)
					{
						tileOffsetY[s] -= origY;
					}
					g.translate(origX, origY);

					// Return to the current position.
					g.translate(-screenPos[0], -screenPos[1]);
				}
			}
		}

		// Reset the background position.
		g.translate(x, y);
		g.setClip(origSX, origSY, origCW, origCH);
	}

	/**
	 * Draws the level contents.
	 */
	private final void paintLevel(Graphics g, MapData map)
	{
		// Check for a level data.
		if(map == null)
		{
			return;
		}
		ObjectMap t = screens.getState();

		// Draw the level background.
		g.setColor(map.color);
		// The fill is placed at the camera so it covers the view wherever the camera is.
		g.fillRect(cameraX, cameraY, GameCanvas.viewWidth, GameCanvas.viewHeight);

		// Draw the level buffer.
		int[] top = new int[]{
				0, 0
		};
		int[] left = new int[]{
				0, 0
		};
		findCellCenter(0, 0, top);
		findCellCenter(0, (map.getColumns() - 1), left);
		if(backBuffer != null)
		{
			// This must match the offset that renderLevelBuffer passes to drawLevelBuffer.
			// Otherwise the terrain shifts against the items drawn over it.
			g.drawImage(backBuffer, left[0] - 16, top[1] - 8, Graphics.TOP | Graphics.LEFT);
		}

		// Draw the cells items and players.
		Image image;
		int[] screenPos = new int[]{
				0, 0
		};
		for(int r = 0; r < map.getRows(); r++)
		{
			for(int c = 0; c < map.getColumns(); c++)
			{
				// Draw the cell.
				findCellCenter(r, c, screenPos);
				if(isOffscreen(screenPos[0], screenPos[1]))
				{
					continue;
				}

				// Draw level items.
				Decal d = null;
				if(map.cells != null)
				{
					d = Decal.getDecal(map.cells[r][c]);
				}
				g.translate(screenPos[0], screenPos[1]);

				// Draw the cursor.
				if(cursorRow == r && cursorCol == c && images != null)
				{
					Image curImage = images[5];
					if(d != null && (d.hasAction || d.hasExtra))
					{
						curImage = images[6];
					}
					if(curImage != null)
					{
						g.drawImage(curImage, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
					}
				}

				// Draw level items.
				if(d != null && d.visible)
				{
					// Group 0 uses images 26 + layer (120 + layer when flipped), drawn 4 px lower.
					// Other groups use 64 + layer (158 + layer when flipped).
					if(d.group == 0)
					{
						// Draw people.
						if(images != null)
						{
							image = images[26 + d.layer];
							Image swapImage = images[120 + d.layer];
							if(image != null)
							{
								if(d.flipX)
								{
									g.drawImage(swapImage, 0, 4, Graphics.BOTTOM | Graphics.HCENTER);
								}
								else
								{
									g.drawImage(image, 0, 4, Graphics.BOTTOM | Graphics.HCENTER);
								}
							}
						}
					}
					else
					{
						// Draw things.
						if(images != null)
						{
							image = images[64 + d.layer];
							Image swapImage = images[158 + d.layer];
							if(image != null)
							{
								if(d.flipX)
								{
									g.drawImage(swapImage, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
								}
								else
								{
									g.drawImage(image, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
								}
							}
						}
					}

					// Draw item indicators.
					if((d.hasAction || d.hasExtra) && images != null)
					{
						// Active items, with an action or an extra effect, get a marker
						// that blinks between images 11 and 12.
						image = images[11 + blinkFrame];
						if(image != null)
						{
							g.drawImage(image, 0, -4, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
				}

				// Draw the character.
				if(save.playerRow == r && save.playerColumn == c && images != null)
				{
					if(t == stateWalk && arrowDir >= 0)
					{
						// Each direction has two frames: arrowDir 0..3 picks images 18..25, and
						// arrowFrame alternates within the pair.
						image = images[18 + (arrowDir * 2) + arrowFrame];
						if(image != null)
						{
							g.drawImage(image, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
					else
					{
						image = images[64];
						if(image != null)
						{
							g.drawImage(image, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				}

				// Return to the current position.
				g.translate(-screenPos[0], -screenPos[1]);
			}
		}
	}

	/**
	 * Draws the tile information bar.
	 */
	private final void paintTileInfo(Graphics g, MapData map)
	{
		// Display current board game information.
		if(map != null && map.firstPhase <= save.phase.id && map.lastPhase >= save.phase.id)
		{
			g.setColor(0xffffff);
			Font font = g.getFont();
			int stringWidth = font.stringWidth(map.label);
			Image labelImage = images[83 + map.kind];
			int labelWidth = 0;
			if(labelImage != null)
			{
				labelWidth = labelImage.getWidth();
			}
			// The label and icon are centred as a pair. With a 176 px view, a 60 px label and a 12
			// px icon, the text centre is at 94 (spanning 64..124) and the icon's left edge is at
			// 51.
			g.drawString(map.label, (GameCanvas.viewWidth + labelWidth) / 2, GameCanvas.viewHeight - font.getHeight() / 3, Graphics.BASELINE | Graphics.HCENTER);
			if(labelImage != null)
			{
				g.drawImage(labelImage, (GameCanvas.viewWidth - stringWidth - labelWidth) / 2 - 1, GameCanvas.viewHeight - font.getHeight() / 3, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		// Draw the soft key graphics.
		Image softKey = images[13];
		if(softKey != null)
		{
			g.drawImage(softKey, 1, GameCanvas.viewHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		softKey = images[15];
		if(softKey != null)
		{
			g.drawImage(softKey, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Paints the introductory animation on black.
	 */
	private final void paintIntro(Graphics g)
	{
		// Draw a black screen.
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);

		// Draw the centered image.
		if(images != null)
		{
			if(images[3] != null)
			{
				g.drawImage(images[3], 0, (GameCanvas.viewHeight / 2), Graphics.VCENTER | Graphics.LEFT);
			}
		}
	}

	/**
	 * Paints the closing animation on black.
	 */
	private final void paintOutro(Graphics g)
	{
		// Draw a black screen.
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);

		// Draw the centered image.
		if(images != null)
		{
			if(images[4] != null)
			{
				g.drawImage(images[4], 0, (GameCanvas.viewHeight / 2), Graphics.VCENTER | Graphics.LEFT);
			}
		}
	}

	/**
	 * Processes key press events.
	 */
	public final void keyPressed(int keyGame, int keyCode)
	{
		// Check for input lock.
		if(transitionDir != 0)
		{
			// Keys are dropped until the wipe finishes; update clears transitionDir when it does.
			return;
		}

		// Check the current screen state.
		ObjectMap t = screens.getState();
		messageText = "";
		// keyCodes slots are roles, not digits, and the settings screen can rebind them. Moves
		// follow the isometric layout: slot 1 changes (row-1, col-1), which keeps x and lowers y
		// by 16, so it moves straight up.
		if(t == stateMove || t == stateBoard)
		{
			// Check for a cursor move.
			if(keyCode == keyCodes[1])
			{
				// Move the cursor up.
				moveCursorTo(cursorRow - 1, cursorCol - 1);
				return;
			}
			else if(keyCode == keyCodes[2])
			{
				// Move the cursor up-right.
				moveCursorTo(cursorRow, cursorCol - 1);
				return;
			}
			else if(keyCode == keyCodes[4])
			{
				// Move the cursor right.
				moveCursorTo(cursorRow + 1, cursorCol - 1);
				return;
			}
			else if(keyCode == keyCodes[7])
			{
				// Move the cursor down-right.
				moveCursorTo(cursorRow + 1, cursorCol);
				return;
			}
			else if(keyCode == keyCodes[6])
			{
				// Move the cursor down.
				moveCursorTo(cursorRow + 1, cursorCol + 1);
				return;
			}
			else if(keyCode == keyCodes[5])
			{
				// Move the cursor down-left.
				moveCursorTo(cursorRow, cursorCol + 1);
				return;
			}
			else if(keyCode == keyCodes[3])
			{
				// Move the cursor left.
				moveCursorTo(cursorRow - 1, cursorCol + 1);
				return;
			}
			else if(keyCode == keyCodes[0])
			{
				// Move the cursor up-left.
				moveCursorTo(cursorRow - 1, cursorCol);
				return;
			}
			else if(keyCode == keyCodes[10] || keyCode == -8)
			{
				// Open the turn menu.
				screens.push(eventTurnMenu);
			}
			else if(keyGame == Canvas.FIRE || keyCode == keyCodes[8] || keyCode == keyCodes[9] || keyCode == 0)
			{
				// Check the current screen.
				if(t == stateBoard)
				{
					// Go to the game level.
					MapData tile = tiles[cursorRow][cursorCol];
					// Only tiles active in the current phase can be entered. The same
					// firstPhase..lastPhase window decides the cursor image and label on the board.
					if(tile != null && tile.firstPhase <= save.phase.id && tile.lastPhase >= save.phase.id)
					{
						screens.hold(1, eventEnterLevel);
					}
				}
				else if(t == stateMove)
				{
					// Center on the character and walk to the cursor.
					centerCameraOn(save.playerRow, save.playerColumn);
					// The camera jumps to the character before the walk so the path animation
					// starts in view.
					screens.push(eventWalk);
				}
			}
		}
		else if(t == stateTitle)
		{
			// Handle the main menu input.
			statusText = "";
			switch(keyGame)
			{
				case Canvas.LEFT:
				{
					selectPrevMenu();
					break;
				}
				case Canvas.RIGHT:
				{
					selectNextMenu();
					break;
				}
				default:
				{
					// Check for a menu selection.
					if(keyGame == Canvas.FIRE || keyCode == keyCodes[8] || keyCode == 0)
					{
						// Check the menu selection.
						if(menuEnabled[menuIndex])
						{
							switch(menuItemIds[menuIndex])
							{
								case 10:
								{
									// Starting a new game over an existing save first asks through
									// the balloon on stateConfirmNewGame. Confirming there applies
									// eventNext, which leads to stateLoading.
									if(hasSave())
									{
										setBalloon(texts[38]);
										screens.push(eventConfirmNewGame);
									}
									else
									{
										screens.apply(eventNext);
									}
									break;
								}
								case 11:
								{
									// The work is deferred to runPendingAction() through
									// pendingAction. statusText is set first so the loading text is
									// already in place.
									statusText = texts[17];
									pendingAction = 2;
									break;
								}
								case 12:
								{
									pendingAction = 1;
									break;
								}
								case 13:
								{
									screens.push(eventSettings);
									break;
								}
								case 14:
								{
									screens.push(eventCredits);
									break;
								}
								case 15:
								{
									owner.quit();
									break;
								}
								case 23:
								{
									// The entry's text id changes in place, so the same slot now
									// shows and handles the opposite toggle.
									menuItemIds[menuIndex] = 24;
									owner.soundEnabled = false;
									owner.stopPlayer();
									owner.saveSoundSetting();
									break;
								}
								case 24:
								{
									menuItemIds[menuIndex] = 23;
									owner.soundEnabled = true;
									owner.startPlayback(false);
									owner.saveSoundSetting();
									break;
								}
							}
						}
					}
				}
			}
			return;
		}
		else if(t == stateActionMenu)
		{
			// Handle submenu input.
			switch(keyGame)
			{
				case Canvas.UP:
				{
					menuPrev();
					break;
				}
				case Canvas.DOWN:
				{
					menuNext();
					break;
				}
				default:
				{
					if(keyCode == keyCodes[10] || keyCode == -8)
					{
						screens.pop();
					}
					else if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
					{
						// Check if the option is available.
						if(menuFlags[menuSel])
						{
							// Activate the submenu.
							switch(menuActions[menuSel])
							{
								case 0:
								case 1:
								{
									owner.playTrack(2);
									owner.startPlayback(false);

									// Apply the new screen state.
									screens.apply(eventTalkOrLook);
									break;
								}
								case 2:
								{
									owner.playTrack(2);
									owner.startPlayback(false);

									// Display the item screen or shop screen.
									if(save.items != null)
									{
										// With items, the list opens. Without any, eventNoItems leads
										// to stateNoItems and its texts[37] hint.
										screens.apply(eventUseItem);
									}
									else
									{
										screens.apply(eventNoItems);
									}
									break;
								}
								case 3:
								{
									screens.pop();
									break;
								}
							}
						}
					}
				}
			}
			return;
		}
		else if(t == stateTurnMenu)
		{
			// Handle submenu input.
			switch(keyGame)
			{
				case Canvas.UP:
				{
					menuPrev();
					break;
				}
				case Canvas.DOWN:
				{
					menuNext();
					break;
				}
				default:
				{
					if(keyCode == keyCodes[10] || keyCode == -8)
					{
						screens.pop();
					}
					else if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
					{
						// Check if the option is available.
						if(menuFlags[menuSel])
						{
							// Activate the submenu.
							switch(menuActions[menuSel])
							{
								case 5:
								{
									owner.playTrack(2);
									owner.startPlayback(false);

									// Display the item information screen.
									screens.push(eventItems);
									break;
								}
								case 6:
								{
									owner.playTrack(2);
									owner.startPlayback(false);

									// Display the information box.
									screens.push(eventStatus);
									break;
								}
								case 7:
								{
									screens.push(eventMainMenu);
									break;
								}
							}
						}
					}
				}
			}
			return;
		}
		else if(t == stateActionText || t == stateItemText || t == stateNoItems)
		{
			// Scroll the information box.
			if(hintScroll + 3 >= hintLines.length)
			{
				// Three lines are visible, so the box closes on the press after the last line
				// comes into view; with 5 lines that is the third press.
				hintLines = null;
				screens.pop();
				return;
			}
			hintScroll++;
			return;
		}
		else if(t == stateConfirmNewGame)
		{
			// Display the main menu.
			if(keyCode == keyCodes[10] || keyCode == -8)
			{
				balloonLines = null;
				screens.pop();
			}
			else if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
			{
				balloonLines = null;
				screens.pop();
				screens.apply(eventNext);
			}
			return;
		}
		else if(t == stateGuide)
		{
			// Hide the message on a keypress.
			if(hintScroll + 3 >= hintLines.length)
			{
				hintLines = null;
				screens.pop();
				// After the guide, eventNext takes stateLevel on to stateMove.
				screens.push(eventNext);
				return;
			}
			hintScroll++;
			return;
		}
		else if(t == stateEnding)
		{
			// Hide the message on a keypress.
			if(hintScroll + 3 >= hintLines.length)
			{
				hintLines = null;
				// eventNext takes stateEnding on to stateEndingPicture.
				screens.apply(eventNext);
				return;
			}
			hintScroll++;
			return;
		}
		else if(t == stateEndingPicture)
		{
			// Continue to the final screen.
			screens.apply(eventNext);
			return;
		}
		else if(t == stateItems)
		{
			if(keyGame == Canvas.LEFT)
			{
				optionPrev();
			}
			else if(keyGame == Canvas.RIGHT)
			{
				optionNext();
			}
			else if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
			{
				optionLines = null;
				screens.pop();
			}
			else
			{
				// Scroll the description.
				if(optionScroll + 3 < optionLines.length)
				{
					optionScroll++;
				}
			}
			return;
		}
		else if(t == stateUseItem)
		{
			if(keyGame == Canvas.LEFT)
			{
				optionPrev();
			}
			else if(keyGame == Canvas.RIGHT)
			{
				optionNext();
			}
			else if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
			{
				// Fire uses the shown item on the cell through stateItemText.
				screens.apply(eventUseItem);
			}
			else if(keyCode == keyCodes[10] || keyCode == -8)
			{
				optionLines = null;
				screens.pop();
			}
			else
			{
				// Scroll the description.
				if(optionScroll + 3 < optionLines.length)
				{
					optionScroll++;
				}
			}
			return;
		}
		else if(t == stateStatus)
		{
			// Hide the message on a keypress.
			if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
			{
				messageLines = null;
				screens.pop();
			}
			else if(keyCode == keyCodes[10] || keyCode == -8)
			{
				messageLines = null;
				screens.pop();
			}
			else if(!messageFits)
			{
				// messageFits comes from the last paintMessage, so scrolling stops once the
				// remaining lines fit.
				messageScroll++;
			}
			return;
		}
		else if(t == stateLevelIntro || t == stateNextLevel)
		{
			if(hintLines != null)
			{
				// Scroll the description.
				if(hintScroll + 3 < hintLines.length)
				{
					hintScroll++;
				}
				else
				{
					beginWipeIn();
				}
			}
			return;
		}
		else if(t == stateLevelPause)
		{
			// Skip the animation.
			beginWipeIn();
			return;
		}
		else if(t == stateFinalMessage)
		{
			// Hide the message on a keypress.
			if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
			{
				messageLines = null;
				screens.setState(stateTitle);
			}
			else if(keyCode == keyCodes[10] || keyCode == -8)
			{
				messageLines = null;
				screens.setState(stateTitle);
			}
			else if(!messageFits)
			{
				messageScroll++;
			}
			return;
		}
		else if(t == stateSettings)
		{
			if(settingEditing)
			{
				// While editing, whatever key comes next is stored, even navigation or back keys.
				// keyCodes is static, so the binding is shared by every instance.
				keyCodes[settingIndex] = keyCode;
				settingValues[settingIndex] = owner.keyName(keyCode);
				settingEditing = false;
				owner.saveKeyCodes();
			}
			else
			{
				if(keyGame == Canvas.UP)
				{
					settingsUp();
				}
				else if(keyGame == Canvas.DOWN)
				{
					settingsDown();
				}
				else if(keyGame == Canvas.FIRE || keyCode == keyCodes[9] || keyCode == keyCodes[8] || keyCode == 0)
				{
					settingEditing = true;
				}
				else
				{
					if(keyCode == keyCodes[10] || keyCode == -8)
					{
						screens.pop();
					}
				}
			}
			return;
		}
		else if(t == stateCredits)
		{
			// Leave the credits.
			screens.pop();
			return;
		}

		// Check for movement input.
		if(t != stateBoard)
		{
			// Only states without a returning branch above get here, such as stateMove with arrow
			// keys. The scroll lasts until the key is released.
			switch(keyGame)
			{
				case Canvas.UP:
				{
					// Move the page upwards.
					scrollX = 0;
					scrollY = -1;
					break;
				}
				case Canvas.LEFT:
				{
					// Move the page west.
					scrollX = -1;
					scrollY = 0;
					break;
				}
				case Canvas.RIGHT:
				{
					// Move the page east.
					scrollX = 1;
					scrollY = 0;
					break;
				}
				case Canvas.DOWN:
				{
					// Move the page downwards.
					scrollX = 0;
					scrollY = 1;
					break;
				}
			}
		}
	}

	/**
	 * Processes key release events.
	 */
	public final void keyReleased(int keyGame, int keyCode)
	{
		// Stop scrolling.
		scrollX = 0;
		// A key release ends the manual scroll started by the direction keys.
		scrollY = 0;
	}

	/**
	 * Processes key repeat events.
	 */
	public final void keyRepeated(int keyGame, int keyCode)
	{
		// Repeats act as fresh presses, so a held key keeps stepping the cursor.
		keyPressed(keyGame, keyCode);
	}

	/**
	 * Starts the wipe-in transition.
	 */
	public final void beginWipeIn()
	{
		// The wipe grows at 100 px per second, since update adds timePassed/10. The bars meet at
		// viewWidth/2, so the screen is covered halfway through and the wipe ends at viewWidth.
		// For a 176 px view that is 0.88 s to cover and 1.76 s to finish.
		transitionX = 0;
		transitionDir = 1;
	}

	/**
	 * Starts the wipe-out transition.
	 */
	public final void beginWipeOut()
	{
		// The wipe-out starts fully covered, with the bars meeting in the middle. It opens until
		// transitionX drops below 0.
		transitionX = GameCanvas.viewWidth / 2;
		transitionDir = -1;
	}

	/**
	 * Updates game state objects.
	 */
	public final void update(long timePassed)
	{
		// Update state machine.
		screens.advance(timePassed);
		ObjectMap t = screens.getState();

		// Update the cursor blink.
		blinkTimer += timePassed;
		// Subtracting 500 keeps the remainder. At most one toggle happens per call, and long
		// frames catch up over later calls.
		if(blinkTimer > 500L)
		{
			blinkTimer -= 500L;
			if(blinkFrame == 0)
			{
				blinkFrame = 1;
			}
			else
			{
				blinkFrame = 0;
			}
		}

		// Update item bob.
		bobTimer += timePassed;
		if(bobTimer > 500L)
		{
			bobTimer -= 500L;
			if(bobFrame == 0)
			{
				bobFrame = 1;
			}
			else
			{
				bobFrame = 0;
			}
		}

		// Update credits.
		if(t == stateCredits)
		{
			creditTimer += timePassed;
			// Credits rise one pixel per 50 ms, which is 20 px per second.
			if(creditTimer > 50L)
			{
				creditTimer -= 50L;
				creditIndex++;
			}
		}

		// Update pathfinding.
		if(t == stateWalk)
		{
			// Update the pathfinding dynamics.
			pathTimer += timePassed;
			// One path step is taken every 300 ms. The remainder carries over, so the pace does
			// not depend on frame length.
			if(pathTimer > 300L)
			{
				// Update the node path.
				pathTimer -= 300L;

				// Animate the current path.
				if(pathStack.size() > 0)
				{
					// Get the next step.
					byte[] step = (byte[])pathStack.lastElement();
					// pathStack was filled from the destination backwards, so its last element is
					// the first step away from the character.
					pathStack.removeElement(step);
					byte newRow = step[0];
					byte newCol = step[1];
					int dx = newRow - save.playerRow;
					int dy = newCol - save.playerColumn;
					// Path steps are orthogonal, so only one of dx and dy is nonzero. arrowDir 3/1
					// means the row falls/rises and 0/2 means the column falls/rises.
					if(dx < 0)
					{
						arrowDir = 3;
					}
					else if(dx > 0)
					{
						arrowDir = 1;
					}
					if(dy < 0)
					{
						arrowDir = 0;
					}
					else if(dy > 0)
					{
						arrowDir = 2;
					}
					// The final step onto an unwalkable destination is skipped, so the character
					// stops beside an item cell.
					if(save.level.isWalkable(newRow, newCol))
					{
						// Update the location.
						save.playerRow = newRow;
						save.playerColumn = newCol;

						// Reposition the camera.
						followCursor(save.playerRow, save.playerColumn);
					}
				}
				else
				{
					// Escape the pathfinding state.
					arrowDir = -1;
					// Two pops unwind stateWalk and stateMove back to stateLevel. eventLeaveLevel then
					// leads from stateLevel to stateBoard, and leaving stateLevel runs leaveLevel.
					if(cursorRow == save.playerRow && cursorCol == save.playerColumn && save.level.isBlocked(save.playerRow, save.playerColumn))
					{
						// Escape the menu and the state.
						screens.pop();
						screens.pop();
						screens.apply(eventLeaveLevel);
					}
					else
					{
						// Escape the pathfinding state.
						screens.pop();

						// Show the action menu next to an active item.
						Decal d = Decal.findDecal(save.level.cells[cursorRow][cursorCol]);
						// Adjacency here includes diagonals (each axis within one cell), while
						// path steps are orthogonal only.
						if(d != null && Math.abs(save.playerRow - cursorRow) <= 1 && Math.abs(save.playerColumn - cursorCol) <= 1 && (d.hasAction || d.hasExtra))
						{
							screens.push(eventActionMenu);
						}
					}
				}

				// Update the arrow animation.
				arrowFrame = (arrowFrame + 1) % 2;
			}
		}
		else if(transitionDir != 0)
		{
			// Move the transition.
			transitionX += (timePassed * transitionDir) / 10;

			// Finish the transition.
			if(transitionDir > 0 && transitionX >= GameCanvas.viewWidth)
			{
				hintLines = null;
				transitionDir = 0;
				// With no following phase, the pause screen moves to eventGameEnd and so to
				// stateEnding. Every other case applies eventNext.
				if(Phase.load(save.phase.id + 1) == null && t == stateLevelPause)
				{
					screens.apply(eventGameEnd);
				}
				else
				{
					screens.apply(eventNext);
				}
			}
			else if(transitionDir < 0 && transitionX < 0)
			{
				transitionDir = 0;
			}
		}

		// Check if the game is running.
		if(save == null)
		{
			return;
		}

		// Move the camera.
		if(lastCameraX == cameraX && lastCameraY == cameraY)
		{
			// Scroll the page.
			if(scrollX != 0 || scrollY != 0)
			{
				// Move camera.
				cameraX += (scrollX * 33L) / 10L;
				// This moves 3 px per update, because 33/10 truncates to 3 for either sign. The
				// speed is per call, not per millisecond. It runs only while the pan target equals
				// the camera, that is, when the view is idle.
				cameraY += (scrollY * 33L) / 10L;

				// Keep the camera within bounds.
				int[] center = new int[]{
						0, 0
				};
				int[] center2 = new int[]{
						0, 0
				};
				int[] left = new int[]{
						0, 0
				};
				int[] right = new int[]{
						0, 0
				};
				// The bounds come from the outermost cell centres, so each can reach the view
				// centre with 8 px of horizontal and 4 px of vertical slack. The board uses the
				// corners of its fixed 6 by 4 grid.
				if(save.level != null)
				{
					// Find the corners of the camera movement area.
					findCellCenter(0, 0, center);
					findCellCenter(save.level.getRows() - 1, save.level.getColumns() - 1, center2);
					findCellCenter(0, save.level.getColumns() - 1, left);
					findCellCenter(save.level.getRows() - 1, 0, right);
				}
				else
				{
					// Find the corners of the camera movement area.
					findCellCenter(0, 0, center);
					findCellCenter(5, 3, center2);
					findCellCenter(0, 3, left);
					findCellCenter(5, 0, right);
				}

				// Check for out-of-bounds camera.
				if(cameraX < left[0] - 8 - (GameCanvas.viewWidth / 2))
				{
					// Move the camera eastwards.
					cameraX = left[0] - 8 - (GameCanvas.viewWidth / 2);
				}
				if(cameraX > right[0] + 8 - (GameCanvas.viewWidth / 2))
				{
					// Move the camera westwards.
					cameraX = right[0] + 8 - (GameCanvas.viewWidth / 2);
				}
				if(cameraY < center[1] - 4 - (GameCanvas.viewHeight / 2))
				{
					// Move the camera southwards.
					cameraY = center[1] - 4 - (GameCanvas.viewHeight / 2);
				}
				if(cameraY > center2[1] + 4 - (GameCanvas.viewHeight / 2))
				{
					// Move the camera northwards.
					cameraY = center2[1] + 4 - (GameCanvas.viewHeight / 2);
				}
				// Keeping the target equal to the camera stays in the idle branch on the next
				// update.
				lastCameraX = cameraX;
				lastCameraY = cameraY;
			}
		}
		else
		{
			// Pan the camera to the target position.
			if(cameraX > lastCameraX)
			{
				// The target differs from the camera, so it pans toward the target. Scroll input
				// from held keys is overwritten until the pan ends.
				scrollX = -1;
			}
			else if(cameraX < lastCameraX)
			{
				scrollX = 1;
			}
			else
			{
				scrollX = 0;
			}
			if(cameraY > lastCameraY)
			{
				scrollY = -1;
			}
			else if(cameraY < lastCameraY)
			{
				scrollY = 1;
			}
			else
			{
				scrollY = 0;
			}
			cameraX += (scrollX * 33L) / 10L;
			cameraY += (scrollY * 33L) / 10L;

			// Stop the panning at the target position.
			if(cameraX >= lastCameraX && scrollX > 0)
			{
				// Once a 3 px step reaches or passes the target, the camera snaps to it and
				// scrolling stops.
				cameraX = lastCameraX;
				scrollX = 0;
			}
			else if(cameraX <= lastCameraX && scrollX < 0)
			{
				cameraX = lastCameraX;
				scrollX = 0;
			}
			if(cameraY >= lastCameraY && scrollY > 0)
			{
				cameraY = lastCameraY;
				scrollY = 0;
			}
			else if(cameraY <= lastCameraY && scrollY < 0)
			{
				cameraY = lastCameraY;
				scrollY = 0;
			}
		}
	}

	/**
	 * Runs the pending action.
	 */
	public final void runPendingAction()
	{
		switch(pendingAction)
		{
			case 0:
			{
				// Load the current level and select it.
				save.level = tiles[cursorRow][cursorCol];
				// tiles is dropped once a level is chosen, and buildTileGrid rebuilds it on return
				// to stateBoard.
				save.level.computeCollisions();
				tiles = null;
				messageText = "";
				break;
			}
			case 1:
			{
				// Save the game.
				try
				{
					saveGame();
					statusText = texts[19];
				}
				catch(Exception e)
				{
					statusText = texts[20];
				}
				break;
			}
			case 2:
			{
				// Load the game.
				try
				{
					// The save is read from storage only when none is in memory, so continuing
					// within a session reuses the live state.
					if(save == null)
					{
						// Load file header.
						openSave();
					}

					// Check the local game state.
					if(save.level == null)
					{
						// Go to the board.
						screens.apply(eventBoard);
					}
					else
					{
						// Continue the game.
						save.level.computeCollisions();
						screens.apply(eventEnterLevel);
					}
				}
				catch(Exception e)
				{
					// Disable menu option.
					menuEnabled[menuIndex] = false;
					// A failed load disables this entry so the same selection is not retried.
					statusText = texts[18];
				}
				break;
			}
			case 3:
			{
				// Start a new game.
				try
				{
					// This is set before loading so stateLevel shows the guide after a new game.
					// buildMainMenu clears it again.
					showGuide = true;

					// Load the new game.
					loadAllData();

					// Load the game state.
					openSave();

					// Check the game data.
					if(save.level == null)
					{
						// Go to the board.
						screens.apply(eventBoard);
					}
					else
					{
						// Continue the game.
						screens.apply(eventEnterLevel);
					}
				}
				catch(Exception e)
				{
					// Disable menu option.
					menuEnabled[menuIndex] = false;
					statusText = texts[18];
				}
				break;
			}
			case 5:
			{
				// Save the game.
				try
				{
					saveGame();
					messageText = "";
				}
				catch(Exception e)
				{
					messageText = texts[20];
				}
				break;
			}
			// levelIds[1] is the level the next phase opens in, and case 7 loads levelIds[0], where
			// the finished phase closes. loadLevel saves before save.phase is advanced.
			case 6:
			{
				// Load the opening level of the next phase.
				loadLevel(save.phase.levelIds[1]);

				// Go to the next phase.
				save.phase = Phase.load(save.phase.id + 1);
				// The screen opens from fully covered after the level switch.
				beginWipeOut();
				break;
			}
			case 7:
			{
				// Load the closing level of the phase.
				loadLevel(save.phase.levelIds[0]);
				setHint(save.phase.labels[0]);
				beginWipeOut();
				break;
			}
		}

		// Reset pending event.
		pendingAction = -1;

		// Reset current sequence.
		screens.releaseHold();
	}

	/**
	 * Handles state entry events.
	 */
	public final void onStateEnter(ObjectMap t)
	{
		if(t == stateSplash)
		{
			// Display the splash screen for 2 seconds.
			screens.setPending(2000L, eventNext);
		}
		else if(t == stateTitle)
		{
			// Initialize the menu.
			buildMainMenu();
		}
		else if(t == stateLoading)
		{
			// Display a loading screen.
			statusText = texts[16];
			// In runPendingAction(), pendingAction 3 replaces every stored record with the resource
			// data and opens it as a new game.
			pendingAction = 3;
		}
		else if(t == stateBoard)
		{
			// Generate the tile grid.
			buildTileGrid();
		}
		else if(t == stateLevel)
		{
			// Position the character.
			restartLevel(save.playerRow, save.playerColumn);

			// Show the guide after starting a new game.
			if(showGuide)
			{
				showGuide = false;
				// eventGuide leads to stateGuide, which shows texts[40] only after a new game.
				screens.push(eventGuide);
			}
			else
			{
				screens.push(eventNext);
			}
		}
		else if(t == stateWalk)
		{
			// Attempt to follow the player's shortest path.
			pathTimer = 0L;
			pathStack = new Vector();
			pathStep = findPath(save.playerRow, save.playerColumn, cursorRow, cursorCol);
			// This walks parent links from the destination back through the closed list; the start
			// node itself is never pushed. If start and destination are the same cell, the loop
			// never runs, pathStack stays empty and update handles arrival on the next step.
			while(pathStep != null && (pathStep[0] != save.playerRow || pathStep[1] != save.playerColumn))
			{
				// Animate the current step.
				pathStack.addElement(pathStep);

				// Get the next step.
				byte row = pathStep[4];
				byte col = pathStep[5];
				pathStep = findPathNode(pathNodesClosed, closedCount, row, col);
				if(pathStep == null)
				{
					// A broken parent chain counts as no path. The stack is cleared and pathStep
					// stays null, which pops stateWalk below.
					pathStack.removeAllElements();
					break;
				}
			}
			pathNodesOpen = null;
			pathNodesClosed = null;

			// Pop the screen if the destination is unreachable.
			if(pathStep == null)
			{
				screens.pop();
			}
		}
		else if(t == stateActionMenu)
		{
			// Get the current item.
			Decal d = Decal.findDecal(save.level.cells[cursorRow][cursorCol]);
			if(d != null)
			{
				// Display a different menu based on the item.
				if(d.group == 0)
				{
					setupMenu(new String[]{
							texts[0],
							texts[2],
							texts[3]
					}, new int[]{
							0,
							2,
							3
					});
				}
				else
				{
					setupMenu(new String[]{
							texts[1],
							texts[2],
							texts[3]
					}, new int[]{
							1,
							2,
							3
					});
				}

				// Disable the first option if the item is inactive.
				if(!d.hasAction)
				{
					// The first option needs an active item. The other two are always enabled, so
					// selectFirstEnabled always finds one here.
					setMenuEnabled(0, false);
				}

				// Select the first enabled option.
				selectFirstEnabled();
			}
		}
		else if(t == stateTurnMenu)
		{
			setupMenu(new String[]{
					texts[5],
					texts[6],
					texts[7]
			}, new int[]{
					5,
					6,
					7
			});

			// Disable use if there are no items.
			if(save.items == null)
			{
				setMenuEnabled(0, false);
			}

			// Select the first enabled option.
			selectFirstEnabled();
		}
		else if(t == stateActionText)
		{
			// Get the current item.
			Decal d = Decal.findDecal(save.level.cells[cursorRow][cursorCol]);
			if(d != null)
			{
				// Display item description.
				setHint(d.text);
			}
		}
		else if(t == stateItemText)
		{
			// Get the current item.
			Decal d = Decal.findDecal(save.level.cells[cursorRow][cursorCol]);
			// The extra text shows only when the chosen item equals requiredItem and hasExtra is
			// set. Otherwise texts[9] is shown, and onStateExit applies nothing for a mismatched
			// item.
			if(d != null)
			{
				// Check for an item match.
				if(save.items[optionIndex] == d.requiredItem && d.hasExtra)
				{
					// Display item description.
					setHint(d.extraText);
				}
				else
				{
					// Display item description.
					setHint(texts[9]);
				}
			}
		}
		else if(t == stateNoItems)
		{
			// Display item description.
			setHint(texts[37]);
		}
		else if(t == stateGuide)
		{
			// Display item description.
			setHint(texts[40]);
		}
		else if(t == stateItems)
		{
			// Display the item information screen.
			setOptions(false, 0);
		}
		else if(t == stateUseItem)
		{
			// Display the item information screen.
			setOptions(true, 0);
		}
		else if(t == stateStatus)
		{
			// Display the message.
			setMessage(save.phase.name);
		}
		else if(t == stateLevelIntro)
		{
			// Display a loading screen.
			messageText = texts[39];
			pendingAction = 7;
		}
		else if(t == stateLevelPause)
		{
			// Start the intro animation.
			beginWipeOut();
			owner.playTrack(0);
			owner.startPlayback(false);
		}
		else if(t == stateNextLevel)
		{
			// Start the intro animation.
			beginWipeOut();

			// Display the phase message.
			setHint(save.phase.labels[1]);
		}
		else if(t == stateEnding)
		{
			// Start the intro animation.
			beginWipeOut();

			// Display the phase message.
			setHint(save.phase.labels[1]);
		}
		else if(t == stateFinalMessage)
		{
			// Display the final message.
			if(save.score >= save.targetScore)
			{
				// Comparing save.score with save.targetScore picks the ending text; this is the same
				// pair the message box shows as its score.
				setMessage(texts[21]);
			}
			else
			{
				setMessage(texts[22]);
			}
		}
		else if(t == stateSettings)
		{
			// Initialize the settings screen.
			setupSettings();
		}
		else if(t == stateCredits)
		{
			// Initialize the credits screen.
			setupCredits();
		}
	}

	/**
	 * Handles state exit events.
	 */
	public final void onStateExit(ObjectMap t)
	{
		if(t == stateBoard)
		{
			// Initialize the current game.
			startLoading();
		}
		else if(t == stateLevel)
		{
			// Flush out the level data.
			leaveLevel();
		}
		else if(t == stateActionText)
		{
			// Get the current item.
			Decal d = Decal.findDecal(save.level.cells[cursorRow][cursorCol]);
			// endsPhase starts the wipe-in. When it completes, update applies eventNext.
			if(d != null && d.endsPhase)
			{
				// End the phase.
				owner.playTrack(1);
				owner.startPlayback(false);
				beginWipeIn();
			}

			// Use the item.
			applyEffects(d);
		}
		else if(t == stateItemText)
		{
			// Get the value for the option.
			Decal d = Decal.findDecal(save.level.cells[cursorRow][cursorCol]);
			if(d == null || save.items[optionIndex] != d.requiredItem)
			{
				return;
			}

			// Check for the end of the phase.
			if(d.extraEndsPhase)
			{
				owner.playTrack(1);
				owner.startPlayback(false);
				beginWipeIn();
			}

			// Apply the extra effects.
			applyExtraEffects(d);
		}
		else if(t == stateLevelPause)
		{
			// Nothing to do.
		}
		else if(t == stateNextLevel)
		{
			// Expire the level and save the game.
			expireTile(save.level, save.phase.id + 1);
			// The tile is expired first, so it is gone from the board before pendingAction 6 loads
			// the next phase's level and saves.
			messageText = texts[39];
			pendingAction = 6;
		}
		else if(t == stateFinalMessage)
		{
			// Flush out the game data.
			save = null;
			// Dropping save and deleting store "a" ends the game. hasSave() turns false, so the
			// continue entry is disabled.
			deleteSave();
		}
	}

	/**
	 * Repositions the camera based on the given cell.
	 */
	private final void centerCameraOn(int row, int col)
	{
		// Position on the given cell.
		int[] cameraPos = new int[2];
		findCellCenter(row, col, cameraPos);
		lastCameraX = cameraPos[0] - (GameCanvas.viewWidth / 2);
		lastCameraY = cameraPos[1] - (GameCanvas.viewHeight / 2);
		// Setting camera and target together jumps without a pan.
		cameraX = lastCameraX;
		cameraY = lastCameraY;
	}

	/**
	 * Repositions the camera based on the given cell if it approaches the edge of the screen.
	 */
	private final void followCursor(int row, int col)
	{
		// Position on the given cell if it approaches the edge.
		int[] cameraPos = new int[2];
		findCellCenter(row, col, cameraPos);
		int dx = cameraPos[0] - lastCameraX;
		int dy = cameraPos[1] - lastCameraY;
		// The target is moved only when the cell centre comes within 16 px of an edge of the
		// target view. Small moves leave the camera still, and update pans to a new target.
		if(dx < 16 || dx > GameCanvas.viewWidth - 16 || dy < 16 || dy > GameCanvas.viewHeight - 16)
		{
			lastCameraX = cameraPos[0] - (GameCanvas.viewWidth / 2);
			lastCameraY = cameraPos[1] - (GameCanvas.viewHeight / 2);
		}
	}

	/**
	 * Returns the screen position of the center of the given cell.
	 */
	private final void findCellCenter(int row, int col, int[] screenPos)
	{
		// Find the position.
		screenPos[0] = (16 * (row - col));
		// This is an isometric mapping with 32 by 16 cells: x = 16*(row-col), y = 8*(row+col). For
		// example, (2,1) gives (16, 24).
		screenPos[1] = (16 * (row + col) / 2);
	}

	/**
	 * Returns whether the cell lies off-screen.
	 */
	private final boolean isOffscreen(int offsetX, int offsetY)
	{
		// Find the position.
		int screenX = offsetX - cameraX;
		// 16 px of slack keeps partly visible cells drawn.
		int screenY = offsetY - cameraY;

		// Check for a protruding cell.
		if(screenX < -16 || screenX > GameCanvas.viewWidth + 16 || screenY < -16 || screenY > GameCanvas.viewHeight + 16)
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor to the given cell.
	 */
	private final void moveCursorTo(int row, int col)
	{
		// Check the current screen.
		ObjectMap t = screens.getState();
		if(t == stateBoard)
		{
			if(row < 0 || col < 0)
			{
				return;
			}
			if(row >= 6 || col >= 4)
			{
				return;
			}

			// Move the cursor.
			cursorRow = row;
			cursorCol = col;
		}
		else if(t == stateMove)
		{
			if(row < 0 || col < 0)
			{
				return;
			}
			if(row >= save.level.getRows() || col >= save.level.getColumns())
			{
				return;
			}

			// Move the cursor.
			cursorRow = row;
			cursorCol = col;
		}
		// This runs even when the move was rejected, re-checking the unchanged cell against the
		// view edge.
		followCursor(cursorRow, cursorCol);
	}

	/**
	 * Updates the menu option targeted by the cursor.
	 */
	private final void selectPrevMenu()
	{
		// The title menu wraps across disabled entries too; they are only drawn greyed and ignored
		// on fire.
		menuIndex--;
		if(menuIndex < 0)
		{
			menuIndex = menuItemIds.length - 1;
		}
	}

	/**
	 * Updates the menu option targeted by the cursor.
	 */
	private final void selectNextMenu()
	{
		menuIndex++;
		if(menuIndex >= menuItemIds.length)
		{
			menuIndex = 0;
		}
	}

	/**
	 * Builds the game menu.
	 */
	private final void setupMenu(String[] labels, int[] actions)
	{
		// Create menu options.
		menuLabels = labels;
		menuActions = actions;

		// Create the menu accessibility flags.
		menuFlags = new boolean[menuLabels.length];
		Font font = GameCanvas.font;
		int textWidth = 0;
		for(int i = 0; i < menuLabels.length; i++)
		{
			// Compute the maximum width.
			int stringWidth = font.stringWidth(menuLabels[i]);
			if(textWidth < stringWidth)
			{
				textWidth = stringWidth;
			}

			// By default, the item is enabled.
			menuFlags[i] = true;
		}

		// Compute the menu width and height.
		int fontHeight = owner.getFontHeight();
		Image imageNext = images[16];
		// Width is two 2 px borders, the selector image, the widest label and 4 px of padding.
		// Height adds one fontHeight + 2 row per label.
		menuWidth = 2 + 2 + imageNext.getWidth() + textWidth + 4;
		menuHeight = 2 + 2 + imageNext.getHeight() + ((fontHeight + 2) * menuLabels.length);
	}

	/**
	 * Updates the status of the given menu option.
	 */
	private final void setMenuEnabled(int index, boolean enabled)
	{
		menuFlags[index] = enabled;
	}

	/**
	 * Updates the menu option targeted by the cursor.
	 */
	private final void menuPrev()
	{
		// Move the cursor to the previous option.
		int newSel = menuSel;
		do
		{
			// Disabled options are skipped, and the search stops after one full lap, so with every
			// option disabled the selection stays put.
			if(--newSel < 0)
			{
				newSel = menuLabels.length - 1;
			}
		}
		while(!menuFlags[newSel] && newSel != menuSel);
		menuSel = newSel;
	}

	/**
	 * Updates the menu option targeted by the cursor.
	 */
	private final void menuNext()
	{
		// Move the cursor to the next option.
		int newSel = menuSel;
		do
		{
			newSel++;
			if(newSel >= menuLabels.length)
			{
				newSel = 0;
			}
		}
		while(!menuFlags[newSel] && newSel != menuSel);
		menuSel = newSel;
	}

	/**
	 * Updates the menu option targeted by the cursor.
	 */
	private final void selectFirstEnabled()
	{
		// Move the cursor to the first enabled option.
		menuSel = -1;
		// menuSel stays -1 when every option is disabled, and no row is highlighted.
		for(int i = 0; i < menuFlags.length; i++)
		{
			if(menuFlags[i])
			{
				menuSel = i;
				break;
			}
		}
	}

	/**
	 * Draws a menu at the given position.
	 */
	private final void paintMenu(Graphics g, int offsetX, int offsetY)
	{
		// Center the text and the blink point.
		int fontHeight = owner.getFontHeight();
		g.translate(offsetX, offsetY);

		// Draw the menu background.
		g.setColor(0x007797);
		g.fillRect(0, 0, menuWidth, menuHeight);
		g.setColor(0x008eb4);
		g.drawRect(0, 0, menuWidth - 1, menuHeight - 1);
		g.setColor(0x00bff3);
		g.drawRect(1, 1, menuWidth - 3, menuHeight - 3);

		// Initialize the drawing origin.
		g.translate(2, 2);

		// Display the list of items.
		Image imageNext = images[17];
		for(int i = 0; i < menuLabels.length; i++)
		{
			// Draw the item background.
			g.setColor(0x144350);
			g.drawRect(0, 0, menuWidth - 5, fontHeight + 2);

			// Draw the contents.
			if(menuFlags[i])
			{
				g.setColor(0xffffff);
			}
			else
			{
				g.setColor(0x008fb7);
			}
			g.drawString(menuLabels[i], 2 + imageNext.getWidth(), 2 + ((fontHeight * 2) / 3), Graphics.BASELINE | Graphics.LEFT);

			// Check for the selected option.
			if(menuSel == i)
			{
				// Draw the current menu selection indicator.
				g.drawImage(imageNext, bobFrame, 2 + (fontHeight / 2), Graphics.VCENTER | Graphics.LEFT);
			}

			// Advance the drawing position.
			g.translate(0, fontHeight + 2);
		}

		// Draw the soft keys.
		g.setColor(0x144350);
		Image imageAdd = images[13];
		if(imageAdd != null)
		{
			g.drawRect(0, 0, imageAdd.getWidth() - 1, imageAdd.getHeight() - 1);
			g.drawImage(imageAdd, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		Image imageBack = images[14];
		if(imageBack != null)
		{
			g.drawRect(menuWidth - 2 - 2 - imageBack.getWidth(), 0, imageBack.getWidth() - 1, imageBack.getHeight() - 1);
			g.drawImage(imageBack, menuWidth - 2 - 3, 0, Graphics.TOP | Graphics.RIGHT);
		}

		// Draw the top of the menu area.
		g.setColor(0x144350);
		g.drawRect(0, 0, menuWidth - 5, imageAdd.getHeight() - 1);

		// Reset menu info.
		g.translate(0, -(fontHeight + 2) * menuLabels.length);
		// The translations are undone in reverse so the caller's origin is unchanged.
		g.translate(-2, -2);
		g.translate(-offsetX, -offsetY);
	}

	/**
	 * Sets the hint box text.
	 */
	private final void setHint(String message)
	{
		// Create the hint text.
		Image imageNext = images[16];
		hintLines = wrapText(GameCanvas.font, message, GameCanvas.viewWidth - imageNext.getWidth() - 4);
		hintWidth = GameCanvas.viewWidth;
		// This leaves room for three lines of fontHeight + 2 plus 3 px; a 12 px font gives 45 px.
		hintHeight = ((owner.getFontHeight() + 2) * 3) + 3;
		hintScroll = 0;
	}

	/**
	 * Draws the hint box.
	 */
	private final void paintHint(Graphics g)
	{
		// Draw the background box.
		g.translate(0, GameCanvas.viewHeight - hintHeight);
		g.setColor(0x007797);
		g.fillRect(0, 0, hintWidth, hintHeight);
		g.setColor(0x144350);
		g.drawLine(0, 0, hintWidth, 0);
		g.setColor(0x00bff3);
		g.drawLine(0, 1, hintWidth, 1);
		g.setColor(0x008eb4);
		g.drawLine(0, 2, hintWidth, 2);

		// Write the hint text.
		int fontHeight = owner.getFontHeight();
		int lineY = 0;
		g.translate(2, 5);
		g.setColor(0xffffff);
		for(int i = hintScroll; i < hintScroll + 3 && i < hintLines.length; i++)
		{
			g.drawString(hintLines[i], 0, (fontHeight * 2) / 3, Graphics.BASELINE | Graphics.LEFT);
			g.translate(0, fontHeight + 2);
			lineY++;
		}
		g.translate(0, -(fontHeight + 2) * lineY);
		g.translate(-2, -5);
		g.translate(0, -GameCanvas.viewHeight + hintHeight);

		// Draw the additional hint text indicator.
		if(hintScroll + 3 < hintLines.length)
		{
			g.drawImage(images[17], GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 2 + bobFrame, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Sets the balloon tip text.
	 */
	private final void setBalloon(String message)
	{
		// Create the balloon text.
		Image imageNext = images[14];
		balloonLines = wrapText(GameCanvas.font, message, ((GameCanvas.viewWidth / 2) - 10));
		balloonWidth = GameCanvas.viewWidth / 2;
		// Height is one fontHeight + 2 row per line, plus 8 px of padding and the soft-key row.
		balloonHeight = 2 + ((owner.getFontHeight() + 2) * balloonLines.length) + 6 + imageNext.getHeight();
	}

	/**
	 * Draws the balloon tip popup.
	 */
	private final void paintBalloon(Graphics g)
	{
		// Draw the background of the popup.
		g.translate(GameCanvas.viewWidth - balloonWidth - 2, owner.getFontHeight() * 3);
		g.setColor(0x007797);
		g.fillRect(0, 0, balloonWidth, balloonHeight);
		g.setColor(0x008eb4);
		g.drawRect(0, 0, balloonWidth - 1, balloonHeight - 1);
		g.setColor(0x00bff3);
		g.drawRect(1, 1, balloonWidth - 3, balloonHeight - 3);
		g.setColor(0x144350);
		g.drawRect(2, 2, balloonWidth - 5, balloonHeight - 5);

		// Draw the message text.
		int fontHeight = owner.getFontHeight();
		g.translate(0, 5);
		g.setColor(0xffffff);
		for(int i = 0; i < balloonLines.length; i++)
		{
			g.drawString(balloonLines[i], balloonWidth / 2, (fontHeight * 2) / 3, Graphics.BASELINE | Graphics.HCENTER);
			g.translate(0, fontHeight + 2);
		}
		g.translate(0, -(fontHeight + 2) * balloonLines.length);
		g.translate(0, -5);

		// Show the default options.
		Image imageAdd = images[13];
		Image imageNext = images[14];
		g.setColor(0x144350);
		g.drawRect(2, balloonHeight - 3 - imageAdd.getHeight(), imageAdd.getWidth(), imageAdd.getHeight());
		g.drawRect(balloonWidth - 2 - 1 - imageNext.getWidth(), balloonHeight - 3 - imageNext.getHeight(), imageNext.getWidth(), imageNext.getHeight());
		if(imageAdd != null)
		{
			g.drawImage(imageAdd, 2, balloonHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(imageNext != null)
		{
			g.drawImage(imageNext, balloonWidth - 2 - 1 - 1, balloonHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// Reset the balloon position.
		g.translate(-(GameCanvas.viewWidth - balloonWidth - 2), -owner.getFontHeight() * 3);
	}

	/**
	 * Displays the option screen.
	 */
	private final void setOptions(boolean hasRight, int startAt)
	{
		// Save the options.
		optionHasRight = hasRight;
		// save.items must be non-null, with startAt inside it.
		optionIndex = startAt;

		// Compute the item description size.
		Item item = Item.get(save.items[optionIndex]);
		Image imageNext = images[16];
		Image image = images[100 + item.type];
		int fontHeight = owner.getFontHeight();
		// Row height is the larger of the icon and font heights, plus 4 px.
		optionRowHeight = image.getHeight() + 2 + 2;
		if(fontHeight > image.getHeight())
		{
			optionRowHeight = fontHeight + 2 + 2;
		}
		optionLines = wrapText(GameCanvas.font, item.description, GameCanvas.viewWidth - imageNext.getWidth() - 4);
		optionWidth = GameCanvas.viewWidth;
		optionHeight = optionRowHeight + ((fontHeight + 2) * 3) + 6 + imageNext.getHeight();
		optionScroll = 0;
	}

	/**
	 * Draws the item option menu.
	 */
	private final void paintOptions(Graphics g)
	{
		// Draw the menu background.
		g.setColor(0x007797);
		g.fillRect(0, 0, optionWidth, optionHeight);
		g.setColor(0x008eb4);
		g.drawRect(0, 0, optionWidth - 1, optionHeight - 1);
		g.setColor(0x00bff3);
		g.drawRect(1, 1, optionWidth - 3, optionHeight - 3);
		g.setColor(0x144350);
		g.drawRect(2, 2, optionWidth - 5, optionHeight - 5);

		// Draw the item option area.
		int fontHeight = owner.getFontHeight();
		g.setColor(0x144350);
		g.drawRect(2, 2, optionWidth - 5, optionRowHeight);

		// Initialize the item area.
		g.translate(3, 3);

		// Draw the option list.
		g.translate(2, 0);

		// Draw the currently selected option.
		Item obj = Item.get(save.items[optionIndex]);
		g.setColor(0xffffff);
		g.drawString(obj.name, 0, optionRowHeight * 2 / 3, Graphics.BASELINE | Graphics.LEFT);

		// Draw the item icon and the browse arrows.
		Image imageNext = images[16];
		Image imageAdd2 = images[17];
		Image image = images[100 + obj.type];
		if(imageNext != null)
		{
			// Draw the next button.
			if(save.items.length > 1)
			{
				g.drawImage(imageAdd2, optionWidth - 2 - 3 - 2 + bobFrame, optionRowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
			}

			// Draw the item icon.
			if(image != null)
			{
				g.drawImage(image, optionWidth - 2 - 3 - 2 - imageNext.getWidth() - 2, optionRowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
			}

			// Draw the previous button.
			if(save.items.length > 1)
			{
				g.drawImage(imageNext, optionWidth - 2 - 3 - 2 - imageNext.getWidth() - 4 - image.getWidth() - bobFrame, optionRowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
			}
		}

		// Draw the item description.
		int lines = 0;
		g.translate(0, 2 + optionRowHeight);
		g.setColor(0xffffff);
		for(int i = optionScroll; i < optionScroll + 3 && i < optionLines.length; i++)
		{
			g.drawString(optionLines[i], 0, fontHeight * 2 / 3, Graphics.BASELINE | Graphics.LEFT);
			g.translate(0, fontHeight + 2);
			lines++;
		}

		// Draw the additional hint text indicator.
		if(optionScroll + 3 < optionLines.length)
		{
			Image value = images[17];
			if(value != null)
			{
				g.drawImage(value, optionWidth - 2 - 4, -2 + bobFrame, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		// Reset the item description position.
		g.translate(0, -(fontHeight + 2) * lines);
		g.translate(0, -2 - optionRowHeight);
		g.translate(-2, 0);
		g.translate(-3, -3);

		// Draw the buttons.
		Image imageAdd = images[13];
		if(imageAdd != null)
		{
			g.setColor(0x144350);
			g.drawRect(3, optionHeight - 3 - imageAdd.getHeight(), imageAdd.getWidth(), imageAdd.getHeight());
			g.drawImage(imageAdd, 3, optionHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
		Image imageBack = images[14];
		if(optionHasRight && imageBack != null)
		{
			g.setColor(0x144350);
			g.drawRect(GameCanvas.viewWidth - 2 - 1 - imageBack.getWidth(), optionHeight - 3 - imageAdd.getHeight(), imageAdd.getWidth(), imageAdd.getHeight());
			g.drawImage(imageBack, GameCanvas.viewWidth - 2 - 1 - imageBack.getWidth(), optionHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private final void optionPrev()
	{
		optionIndex--;
		if(optionIndex < 0)
		{
			// Selection wraps around the item list, and setOptions resets the description scroll.
			optionIndex = save.items.length - 1;
		}
		setOptions(optionHasRight, optionIndex);
	}

	private final void optionNext()
	{
		optionIndex++;
		if(optionIndex >= save.items.length)
		{
			optionIndex = 0;
		}
		setOptions(optionHasRight, optionIndex);
	}

	/**
	 * Sets the long message text.
	 */
	private final void setMessage(String message)
	{
		// Compute the box width from the progress bar and the score text.
		Image imageAdd = images[9];
		// Bar cells are drawn width - 2 apart so their edges overlap; a 10 px cell gives 8*6 + 4 =
		// 52 px.
		int fillWidth = (imageAdd.getWidth() - 2) * 6 + 4;
		int statusWidth = GameCanvas.font.stringWidth(texts[8] + ": " + save.score + "/" + save.targetScore);
		int width = fillWidth;
		if(statusWidth > fillWidth)
		{
			width = statusWidth;
		}

		// Create the message text.
		Image imageNext = images[16];
		messageLines = wrapText(GameCanvas.font, message, width - 4 - imageNext.getWidth());
		// This adds 4 px of inner padding plus 6 px for three 1 px frames on each side.
		messageWidth = width + 4 + 6;
		messageHeight = GameCanvas.viewHeight;
		messageScroll = 0;
		messageFits = false;
	}

	/**
	 * Draws the long message text.
	 */
	private final void paintMessage(Graphics g)
	{
		// Draw the background image.
		if(images[2] != null)
		{
			g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Draw the message area.
		g.translate(GameCanvas.viewWidth - messageWidth, 0);
		g.setColor(0x007797);
		g.fillRect(0, 0, messageWidth, messageHeight);
		g.setColor(0x008eb4);
		g.drawRect(0, 0, messageWidth - 1, messageHeight - 1);
		g.setColor(0x00bff3);
		g.drawRect(1, 1, messageWidth - 3, messageHeight - 3);
		g.setColor(0x144350);
		g.drawRect(2, 2, messageWidth - 5, messageHeight - 5);
		g.translate(3, 3);

		// Draw the title.
		int fontHeight = owner.getFontHeight();
		g.setColor(0xffffff);
		g.drawString(texts[6], 2, fontHeight * 2 / 3, Graphics.BASELINE | Graphics.LEFT);
		g.setColor(0x008eb4);
		g.drawLine(0, 2 + fontHeight, messageWidth - 2 - 2 - 2 - 1, fontHeight);

		// Draw the progress bars.
		g.translate(2, fontHeight + 2);
		Image imageActive = images[9];
		Image imageInactive = images[10];
		int contentsWidth = (imageActive.getWidth() - 2) * 5;
		int textWidth = messageWidth - 10;
		Image image = images[7];
		g.setColor(0x00bff3);
		g.fillRect(0, 0, textWidth, image.getHeight());
		g.setColor(0x008eb4);
		g.drawRect(0, 0, textWidth - 1, image.getHeight());
		g.drawRect(0, 0, image.getWidth() - 1, image.getHeight());
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.translate((textWidth - image.getWidth() - contentsWidth) / 2, 0);
		for(int i = 0; i < 5; i++)
		{
			// save.firstBar fills up to five cells, and higher values still show five.
			if(save.firstBar > i)
			{
				g.drawImage(imageActive, (i + 1) * (imageActive.getWidth() - 2), 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(imageInactive, (i + 1) * (imageInactive.getWidth() - 2), 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.translate(-(textWidth - image.getWidth() - contentsWidth) / 2, 0);
		g.translate(0, imageActive.getHeight());
		image = images[8];
		g.setColor(0x00bff3);
		g.fillRect(0, 0, textWidth, image.getHeight());
		g.setColor(0x008eb4);
		g.drawRect(0, 0, textWidth - 1, image.getHeight());
		g.drawRect(0, 0, image.getWidth() - 1, image.getHeight());
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.translate((textWidth - image.getWidth() - contentsWidth) / 2, 0);
		for(int i = 0; i < 5; i++)
		{
			if(save.secondBar > i)
			{
				g.drawImage(imageActive, (i + 1) * (imageActive.getWidth() - 2), 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(imageInactive, (i + 1) * (imageInactive.getWidth() - 2), 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.translate(-(textWidth - image.getWidth() - contentsWidth) / 2, 0);
		g.translate(0, imageActive.getHeight() + 2);

		// Draw the progress.
		g.setColor(0xffffff);
		g.drawString(texts[8] + ": " + save.score + "/" + save.targetScore, 0, fontHeight * 2 / 3, Graphics.BASELINE | Graphics.LEFT);

		// Draw the message text area.
		g.translate(0, fontHeight + 2);
		g.setColor(0x008eb4);
		// The canvas centres the view, so its offset is taken out of the translation.
		int top = g.getTranslateY() - (owner.getHeight() - GameCanvas.viewHeight) / 2;
		int textHeight = GameCanvas.viewHeight - top - 2 - 6 - images[13].getHeight();
		g.drawRect(0, 0, textWidth - 1, textHeight - 1);
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		g.setClip(0, 0, textWidth - 1, textHeight - 1);

		// Draw the message lines.
		int lines = 0;
		g.setColor(0xffffff);
		for(int i = messageScroll; i < messageLines.length; i++)
		{
			g.drawString(messageLines[i], 2, 2 + (fontHeight * 2) / 3, Graphics.BASELINE | Graphics.LEFT);
			g.translate(0, fontHeight + 2);
			lines++;
		}

		// Show the scrolling indicator.
		g.translate(0, -(fontHeight + 2) * lines);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		// messageFits is set for the key handler. It is true once the remaining lines fit the text
		// area.
		if((messageLines.length - messageScroll) * (fontHeight + 2) > textHeight)
		{
			messageFits = false;
			image = images[17];
			if(image != null)
			{
				g.drawImage(image, textWidth - 2, textHeight - 2 + bobFrame, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		else
		{
			messageFits = true;
		}
		// These unwind the translations made since the frame, in reverse order.
		g.translate(0, -fontHeight - 2);
		g.translate(0, -imageActive.getHeight() - 2);
		g.translate(0, -imageActive.getHeight());
		g.translate(-2, -fontHeight - 2);
		g.translate(-3, -3);

		// Draw the soft keys.
		g.translate(2, messageHeight - 3);
		Image imageAdd = images[13];
		g.drawImage(imageAdd, 0, 0, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0x144350);
		g.drawRect(0, -imageAdd.getHeight() + 1, imageAdd.getWidth() - 1, imageAdd.getHeight() - 1);
		g.translate(-2, -messageHeight + 3);
		g.translate(messageWidth - 3, messageHeight - 3);
		imageAdd = images[14];
		g.drawImage(imageAdd, 0, 0, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0x144350);
		g.drawRect(-imageAdd.getWidth() + 1, -imageAdd.getHeight() + 1, imageAdd.getWidth() - 1, imageAdd.getHeight() - 1);
		g.translate(-messageWidth + 3, -messageHeight + 3);
		g.translate(-GameCanvas.viewWidth + messageWidth, 0);
	}

	/**
	 * Initializes the settings screen.
	 */
	private final void setupSettings()
	{
		// Find the largest label length.
		settingIndex = 0;
		settingScroll = 0;
		settingEditing = false;
		labelWidth = 0;
		for(int i = 0; i < itemTextIds.length; i++)
		{
			int stringWidth = GameCanvas.font.stringWidth(texts[itemTextIds[i]]);
			if(stringWidth > labelWidth)
			{
				labelWidth = stringWidth;
			}
		}
		settingValues = new String[itemTextIds.length];
		for(int i = 0; i < settingValues.length; i++)
		{
			settingValues[i] = owner.keyName(keyCodes[i]);
		}
	}

	/**
	 * Paint the settings values.
	 */
	private final void paintSettings(Graphics g)
	{
		// Draw the menu background.
		g.setColor(0x007797);
		g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		g.setColor(0x008eb4);
		g.drawRect(0, 0, GameCanvas.viewWidth - 1, GameCanvas.viewHeight - 1);
		g.setColor(0x00bff3);
		g.drawRect(1, 1, GameCanvas.viewWidth - 3, GameCanvas.viewHeight - 3);
		g.setColor(0x144350);
		g.drawRect(2, 2, GameCanvas.viewWidth - 5, GameCanvas.viewHeight - 5);

		// Draw the back button.
		Image imageNext = images[14];
		g.drawImage(imageNext, GameCanvas.viewWidth - 3, GameCanvas.viewHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);

		// Draw the settings values.
		int origSX = g.getClipX();
		int origSY = g.getClipY();
		int origCW = g.getClipWidth();
		int origCH = g.getClipHeight();
		g.setClip(3, 3, GameCanvas.viewWidth - (2 + 2 + 2), GameCanvas.viewHeight - (2 + 2 + 2) - imageNext.getHeight());
		g.translate(3, 3);
		int values = 0;
		int lastIndex = 0;
		int fontHeight = owner.getFontHeight();
		for(int i = settingScroll; i < itemTextIds.length; i++)
		{
			// Highlight the selected value.
			if(i == settingIndex)
			{
				g.setColor(0x008eb4);
				g.fillRect(2 + 2 + labelWidth, 0, GameCanvas.viewWidth - (2 + 2 + 2) - 2 - 2 - labelWidth, 2 + fontHeight);
			}

			// Draw the settings option background.
			g.setColor(0x008eb4);
			g.drawRect(0, 0, GameCanvas.viewWidth - (2 + 2 + 2) - 1, 2 + fontHeight);

			// Draw the settings name.
			g.setColor(0xffffff);
			g.drawString(texts[itemTextIds[i]], 2, 2 + (fontHeight * 2) / 3, Graphics.BASELINE | Graphics.LEFT);

			// Draw the settings value.
			if(settingIndex != i || !settingEditing)
			{
				// The value of the row being edited stays hidden until a key is pressed.
				g.drawString(settingValues[i], GameCanvas.viewWidth - (2 + 2 + 2) - 2, 2 + (fontHeight * 2) / 3, Graphics.BASELINE | Graphics.RIGHT);
			}

			// Advance the drawing position.
			g.translate(0, 2 + fontHeight);
			// lastIndex counts the rows that fit above the back key. The scroll fix below uses it,
			// so a new selection comes into view on the next paint.
			// The canvas centres the view, so its offset is taken out of the translation.
			if(g.getTranslateY() - (owner.getHeight() - GameCanvas.viewHeight) / 2 + 2 + fontHeight > GameCanvas.viewHeight - 3 - imageNext.getHeight() && lastIndex == 0)
			{
				lastIndex = values;
			}
			values++;
		}
		g.translate(0, -(2 + fontHeight) * values);

		// Draw the label separator.
		g.setColor(0x008eb4);
		g.drawLine(2 + 2 + labelWidth, 0, 2 + 2 + labelWidth, GameCanvas.viewHeight);
		g.translate(-(2 + 1), -(2 + 1));
		g.setClip(origSX, origSY, origCW, origCH);

		// Adjust the scroll.
		if(settingIndex < settingScroll)
		{
			settingScroll = settingIndex;
		}
		if(settingScroll + lastIndex < settingIndex)
		{
			settingScroll = settingIndex - lastIndex;
		}
	}

	/**
	 * Moves the settings selection up.
	 */
	private final void settingsUp()
	{
		// Move the selected item marker.
		if(settingIndex > 0)
		{
			settingIndex--;
		}
	}

	/**
	 * Moves the settings selection down.
	 */
	private final void settingsDown()
	{
		// Move the selected item marker.
		if(settingIndex < keyCodes.length - 1)
		{
			// keyCodes and itemTextIds must have the same length, 11: rows come from one and the
			// bound from the other.
			settingIndex++;
		}
	}

	/**
	 * Initializes the credits screen.
	 */
	private final void setupCredits()
	{
		creditTimer = 0;
		creditIndex = 0;
		Font font = GameCanvas.font;
		creditLines = wrapText(font, texts[36], GameCanvas.viewWidth - 10);
	}

	/**
	 * Draws the credits.
	 */
	private final void paintCredits(Graphics g)
	{
		// Check for credit information.
		if(creditLines == null)
		{
			return;
		}

		// Draw the menu background.
		g.setColor(0x007797);
		g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		g.setColor(0x008eb4);
		g.drawRect(0, 0, GameCanvas.viewWidth - 1, GameCanvas.viewHeight - 1);
		g.setColor(0x00bff3);
		g.drawRect(1, 1, GameCanvas.viewWidth - 3, GameCanvas.viewHeight - 3);
		g.setColor(0x144350);
		g.drawRect(2, 2, GameCanvas.viewWidth - 5, GameCanvas.viewHeight - 5);

		// Draw the credit information.
		int origSX = g.getClipX();
		int origSY = g.getClipY();
		int origCW = g.getClipWidth();
		int origCH = g.getClipHeight();
		g.setClip(3, 3, GameCanvas.viewWidth - (2 + 2 + 2), GameCanvas.viewHeight - (2 + 2 + 2));
		g.translate(3, 3);
		int values = 0;
		int fontHeight = owner.getFontHeight();
		for(int i = 0; i < creditLines.length; i++)
		{
			// Draw the credit line.
			g.setColor(0xffffff);
			// Lines start at mid-view and rise one pixel per creditIndex.
			g.drawString(creditLines[i], (GameCanvas.viewWidth / 2) - 2, GameCanvas.viewHeight / 2 - creditIndex + 2 + ((fontHeight * 2) / 3), Graphics.BASELINE | Graphics.HCENTER);

			// Advance the drawing position.
			g.translate(0, 2 + fontHeight);
			values++;
		}
		g.translate(0, -(2 + fontHeight) * values);
		g.translate(-(2 + 1), -(2 + 1));
		g.setClip(origSX, origSY, origCW, origCH);
	}

	/**
	 * Wraps text into multiple lines.
	 */
	private final String[] wrapText(Font font, String inputText, int width)
	{
		// Transfer the text to lines.
		Vector v = new Vector();
		StringBuffer text = new StringBuffer(inputText);
		while(text.length() > 0)
		{
			// split is the index of the last character to consume: a space, a newline or the last
			// fitting character. -1 puts the whole rest on one line.
			int split = findWrapBreak(font, text.toString(), width);
			if(split == -1)
			{
				v.addElement(text.toString());
				break;
			}

			// Handle line breaks.
			StringBuffer line = new StringBuffer();
			// A newline is dropped from the line, while a space at split stays at its end. Either
			// way split + 1 characters are removed; for example, "ab cd" split at 2 gives "ab "
			// and leaves "cd".
			if(text.charAt(split) == '\n')
			{
				char[] buf = new char[split];
				text.getChars(0, split, buf, 0);
				line.append(buf);
			}
			else
			{
				char[] buf = new char[split + 1];
				text.getChars(0, split + 1, buf, 0);
				line.append(buf);
			}
			text = text.delete(0, split + 1);
			v.addElement(line.toString());
		}

		// Store the lines.
		String[] b;
		// Empty input still yields one empty line, so callers can read element 0 and size boxes by
		// length.
		if(v.size() == 0)
		{
			b = new String[1];
			b[0] = "";
		}
		else
		{
			b = new String[v.size()];
			for(int i = 0; i < v.size(); i++)
			{
				b[i] = (String)v.elementAt(i);
			}
		}
		return b;
	}

	/**
	 * Finds the next character on which to split a string for wordwrap.
	 */
	private final int findWrapBreak(Font font, String text, int width)
	{
		// lastSpace holds the last break known to fit. The loop ends once it reaches the final
		// character.
		int lastSpace = -1;
		int space = 0;
		while(lastSpace != text.length() - 1)
		{
			// Get the next space.
			space = text.indexOf(" ", lastSpace + 1);

			// Check if the line has break char first.
			int nl = text.indexOf("\n", lastSpace + 1);
			// A newline before the next space breaks there if the text up to it fits. Otherwise
			// the space logic below decides.
			if((nl < space && nl >= 0) || (nl >= 0 && space < 0))
			{
				// Get the width of the line if it goes to here.
				int nlWidth = font.substringWidth(text, 0, nl);
				if(nlWidth <= width)
				{
					lastSpace = nl;
					break;
				}
			}

			// Handle the last word.
			if(space == -1)
			{
				// Find how many characters fit.
				int charCount = 0;
				int charWidth = 0;
				do
				{
					charCount++;
					charWidth = font.substringWidth(text, 0, charCount);
				}
				while(charWidth < width && charCount < text.length());
				// With no spaces left, the tail counts as one word. If it does not fit, the break
				// falls back to the last space; a tail with no earlier space is kept whole on one
				// line.
				if((lastSpace != -1 && charWidth > width) || charCount < text.length())
				{
					return lastSpace;
				}
				else
				{
					return charCount - 1;
				}
			}

			// Stop at the first space after the width.
			if(font.substringWidth(text, 0, space) > width)
			{
				// Break the first word by character.
				for(int charCount = 0; lastSpace == -1 && charCount < space; charCount++)
				{
					// This runs only when no earlier space exists. The first word is cut at the
					// longest prefix narrower than width; if 10 characters are the most that fit,
					// the return value is 9.
					if(font.substringWidth(text, 0, space - charCount) < width)
					{
						return (space - charCount) - 1;
					}
				}
				// Once the text up to this space is too wide, the line ends at the previous space.
				return lastSpace;
			}

			// Save the last result.
			lastSpace = space;
		}
		return lastSpace;
	}

	/**
	 * Finds the shortest available path to the given destination.
	 */
	private final byte[] findPath(int startRow, int startCol, int endRow, int endCol)
	{
		// Initialize the node arrays.
		int rows = save.level.getRows();
		int cols = save.level.getColumns();
		// Node layout is row, col, g, h, parent row, parent col. Each cell enters each list at
		// most once, because a node that is already open or closed is only replaced. That makes
		// rows*cols slots enough. Every field is a byte, so coordinates and costs must stay below
		// 128.
		pathNodesOpen = new byte[rows * cols][6];
		pathNodesClosed = new byte[rows * cols][6];
		openCount = 0;
		closedCount = 0;

		// Push the start node to the open list.
		byte[] openNode = newPathNode((byte)startRow, (byte)startCol, (byte)0, (byte)(Math.abs(endRow - startRow) + Math.abs(endCol - startCol)));
		// h is the Manhattan distance; from (1,2) to (4,0) it is 5.
		openCount = pushPathNode(pathNodesOpen, openCount, openNode);

		// Run through the open list.
		while(true)
		{
			// Pop the node with the lowest rank.
			openNode = bestPathNode(pathNodesOpen, openCount);
			// When the open list is empty, bestPathNode returns null. openCount is still lowered,
			// but the null check below returns before it is used again.
			openCount = removePathNode(pathNodesOpen, openCount, openNode);

			// Check if the destination is unreachable.
			if(openNode == null)
			{
				return null;
			}

			// Check if the node is the solution.
			if(openNode[0] == endRow && openNode[1] == endCol)
			{
				// The destination is returned without being closed. Its parent is already in the
				// closed list, which the walk in onStateEnter relies on.
				return openNode;
			}

			// Advance to all adjacent cells.
			for(int dx = -1; dx <= 1; dx++)
			{
				// Only the four orthogonal neighbours are expanded: dx or dy must be zero, and the
				// cell itself is skipped.
				for(int dy = -1; dy <= 1; dy++)
				{
					// Skip diagonal moves.
					if(dx == 0 || dy == 0)
					{
						// Get the adjacent node.
						int tx = openNode[0] + dx;
						int ty = openNode[1] + dy;
						if(tx < 0 || ty < 0 || tx >= rows || ty >= cols)
						{
							continue;
						}

						// Check for movement.
						if(tx == openNode[0] && ty == openNode[1])
						{
							continue;
						}
						boolean isWalkable = save.level.isWalkable(tx, ty);
						// The destination is accepted even when it is not walkable, so a path can
						// end on an item cell.
						boolean isDestination = tx == endRow && ty == endCol;
						if(!isDestination && !isWalkable)
						{
							continue;
						}

						// Generate the new node.
						byte[] nextNode = newPathNode((byte)tx, (byte)ty, (byte)(openNode[2] + 1), (byte)(Math.abs(endRow - startRow) + Math.abs(endCol - startCol)));
						nextNode[4] = openNode[0];
						nextNode[5] = openNode[1];

						// Update the open and closed lists.
						byte[] open = findPathNode(pathNodesOpen, openCount, nextNode[0], nextNode[1]);
						byte[] closed = findPathNode(pathNodesClosed, closedCount, nextNode[0], nextNode[1]);
						if(open != null)
						{
							// An open or closed node is replaced only when the new route ranks
							// lower by g + h.
							if((open[2] + open[3]) > (nextNode[2] + nextNode[3]))
							{
								openCount = removePathNode(pathNodesOpen, openCount, open);
								openCount = pushPathNode(pathNodesOpen, openCount, nextNode);
							}
						}
						else if(closed != null)
						{
							if((closed[2] + closed[3]) > (nextNode[2] + nextNode[3]))
							{
								closedCount = removePathNode(pathNodesClosed, closedCount, closed);
								closedCount = pushPathNode(pathNodesClosed, closedCount, nextNode);
							}
						}
						else
						{
							openCount = pushPathNode(pathNodesOpen, openCount, nextNode);
						}
					}
				}
			}

			// Close the current node.
			closedCount = pushPathNode(pathNodesClosed, closedCount, openNode);
		}
	}

	/**
	 * Creates a new path node.
	 */
	private final byte[] newPathNode(byte row, byte col, byte g, byte h)
	{
		// Create a path finding node.
		byte[] node = new byte[6];
		node[0] = row;
		node[1] = col;
		node[2] = g;
		node[3] = h;
		node[4] = -1;
		node[5] = -1;
		return node;
	}

	/**
	 * Finds the node with the lowest path finding rank.
	 */
	private final byte[] bestPathNode(byte[][] nodes, int size)
	{
		// Find the node with the lowest rank.
		byte[] lowest = null;
		for(int i = 0; i < size; i++)
		{
			// Ties keep the earliest node in the list, because the comparison is strict.
			if(i == 0)
			{
				lowest = nodes[i];
			}
			else if((nodes[i][2] + nodes[i][3]) < (lowest[2] + lowest[3]))
			{
				lowest = nodes[i];
			}
		}
		return lowest;
	}

	/**
	 * Adds the given node to a given path node list.
	 */
	private final int pushPathNode(byte[][] nodes, int size, byte[] path)
	{
		// Add the path to the list.
		nodes[size] = path;
		// There is no bound check here; capacity comes from the rows*cols allocation in findPath.
		size++;
		return size;
	}

	/**
	 * Removes the given node from a given path node list.
	 */
	private final int removePathNode(byte[][] nodes, int size, byte[] path)
	{
		// Remove the path from the list.
		for(int i = 0; i < size; i++)
		{
			if(nodes[i] == path)
			{
				for(int k = i; k < size - 1; k++)
				{
					nodes[k] = nodes[k + 1];
				}
			}
		}
		// size is lowered even when no match is found, so callers must pass a node that is in the
		// list.
		size--;
		return size;
	}

	/**
	 * Searches for the given cell in the given node list.
	 */
	private final byte[] findPathNode(byte[][] nodes, int size, int row, int col)
	{
		// Search for the node.
		for(int i = 0; i < size; i++)
		{
			if(nodes[i][0] == row && nodes[i][1] == col)
			{
				return nodes[i];
			}
		}
		return null;
	}

	private final void loadAllData() throws RecordStoreException, IOException
	{
		// Copy the initial avatar data.
		loadRecordResource("/avatar.dat", "a");

		// Copy the map data.
		loadLocations();

		// Copy the item data.
		loadDecals();

		// Clear the board selection.
		cursorRow = -1;
		cursorCol = -1;
	}

	private final void loadLocations() throws RecordStoreException, IOException
	{
		// Read the location data file.
		InputStream in = getClass().getResourceAsStream("/location.dat");
		DataInputStream dataIn = new DataInputStream(in);

		// Read the record lengths.
		int[] lengths = new int[dataIn.readShort()];
		// The resource layout is a short record count, that many int lengths, then the records
		// back to back.
		for(int i = 0; i < lengths.length; i++)
		{
			lengths[i] = dataIn.readInt();
		}

		// Delete any existing data store.
		try
		{
			// A failed delete means the store was absent, so it is ignored. The store is then
			// built from scratch.
			RecordStore.deleteRecordStore("l");
		}
		catch(RecordStoreException e)
		{
		}

		// Create a new record store for storing the maps.
		RecordStore store = RecordStore.openRecordStore("l", true);

		// Read and write map data.
		for(int i = 0; i < lengths.length; i++)
		{
			// Read the current record.
			byte[] temp = new byte[lengths[i]];
			dataIn.readFully(temp);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(temp);

			// Transfer the record.
			DataInputStream in2 = new DataInputStream(byteIn);
			// Each map is parsed and re-serialized with toBytes rather than copied raw. Record ids
			// follow file order, starting at 1.
			MapData data = MapData.read(in2, i);
			in2.close();
			byteIn.close();

			// Rewrite the record to the RecordStore.
			temp = data.toBytes();
			store.addRecord(temp, 0, temp.length);
		}

		// Close open files.
		store.closeRecordStore();
		in.close();
	}

	private final void loadDecals() throws RecordStoreException, IOException
	{
		// Delete any existing data store.
		try
		{
			RecordStore.deleteRecordStore("d");
		}
		catch(RecordStoreException e)
		{
		}

		// Read the decal data file.
		InputStream in = getClass().getResourceAsStream("/decal.dat");
		DataInputStream dataIn = new DataInputStream(in);

		// Read the record lengths.
		int[] lengths = new int[dataIn.readShort()];
		for(int i = 0; i < lengths.length; i++)
		{
			lengths[i] = dataIn.readInt();
		}

		// Read and write decal data.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream out2 = new DataOutputStream(out);
		for(int i = 0; i < lengths.length; i++)
		{
			// Every decal goes into a single record, unlike maps, which get one record each.
			out2.write(Decal.readDecal(dataIn, i).toBytes());
		}

		// Create a new record store for storing the decals.
		byte[] temp = out.toByteArray();
		RecordStore store = RecordStore.openRecordStore("d", true);
		store.addRecord(temp, 0, temp.length);

		// Close open files.
		store.closeRecordStore();
		out2.close();
		out.close();
		in.close();
	}

	private final void loadRecordResource(String resource, String store) throws RecordStoreException, IOException
	{
		// Read the resource file.
		InputStream in = getClass().getResourceAsStream(resource);
		DataInputStream dataIn = new DataInputStream(in);

		// Read the record lengths.
		int[] lengths = new int[dataIn.readShort()];
		// This uses the same layout as the other resources, but records are copied without
		// parsing.
		for(int i = 0; i < lengths.length; i++)
		{
			lengths[i] = dataIn.readInt();
		}

		// Delete any existing data store.
		try
		{
			RecordStore.deleteRecordStore(store);
		}
		catch(RecordStoreException e)
		{
		}

		// Create a new record store.
		RecordStore out = RecordStore.openRecordStore(store, true);

		// Read and write data.
		for(int i = 0; i < lengths.length; i++)
		{
			// Read the current record.
			byte[] temp = new byte[lengths[i]];
			dataIn.readFully(temp);

			// Copy the record from the resource to the save.
			out.addRecord(temp, 0, temp.length);
		}

		// Close open files.
		out.closeRecordStore();
		in.close();
	}

	private final void openSave() throws RecordStoreException, IOException
	{
		// Clear the cache.
		Decal.clearCache();
		// The caches are cleared so maps, decals and items are read again from the stores now in
		// place.
		MapData.clearCache();
		Item.clearCache();

		// Load the game state header.
		RecordStore store = RecordStore.openRecordStore("a", true);
		// A freshly created store numbers records from 1, so this is the first record of
		// avatar.dat.
		byte[] temp = store.getRecord(1);
		store.closeRecordStore();

		// Open the game state.
		save = new StageState(temp);
	}

	private final void saveGame() throws RecordStoreException, IOException
	{
		// Check for a game state.
		if(save == null)
		{
			return;
		}

		// Save the map information.
		MapData.saveAll();

		// Save the decal information.
		Decal.saveDecals();

		// Save the new profile header.
		byte[] temp;
		// Maps and decals are written before the header. Caches are cleared afterwards so later
		// reads come from storage.
		RecordStore store = RecordStore.openRecordStore("a", true);
		temp = save.toBytes();
		store.setRecord(1, temp, 0, temp.length);
		store.closeRecordStore();

		// Clear the cache.
		Decal.clearCache();
		MapData.clearCache();
		Item.clearCache();
	}

	private final boolean hasSave()
	{
		// Open the avatar store.
		try
		{
			RecordStore store = RecordStore.openRecordStore("a", false);
			// Any RecordStoreException, including a missing store or a missing record 1, counts as
			// no save.
			store.getRecord(1);
			store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
			return false;
		}
		return true;
	}

	private final void deleteSave()
	{
		// Erase all save data.
		try
		{
			RecordStore.deleteRecordStore("a");
		}
		catch(RecordStoreException e)
		{
		}
	}

	/**
	 * Arranges an array of short values from smallest to largest.
	 * 
	 * @param arr array to sort.
	 */
	public static final void sortShorts(short[] arr)
	{
		// Move all elements into sorted order.
		for(int i = 0; i < arr.length - 1; i++)
		{
			for(int k = i + 1; k < arr.length; k++)
			{
				// This is an exchange sort: after pass i, arr[i] holds the smallest remaining
				// value. It is quadratic and in place, and arrays of length 0 or 1 are left
				// unchanged.
				if(arr[k] < arr[i])
				{
					short temp = arr[i];
					arr[i] = arr[k];
					arr[k] = temp;
				}
			}
		}
	}

}
