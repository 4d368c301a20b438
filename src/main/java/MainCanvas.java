/*
 * Drives a mobile role-playing game's screen. The constructor decrypts an embedded payload into a
 * title image and twenty numeric strings, using RC4 keyed by a SHA-1 hash and checked by a second
 * SHA-1. run then shows that image for a fixed number of frames before marking the canvas started.
 * openResource returns null until that mark, so init can read the config, strings, sheets, fonts
 * and sounds under /res only afterwards. Each frame, render steps a state machine through the
 * intro animation, sound prompt, title menu, loading, play (scene, dialog, battle phases, wipe),
 * pause and shop pages, and confirm panels, mostly via setState. Nearly all state is static and
 * shared: boxA and boxB are scratch rectangles reused by the drawing helpers, and renderMessage
 * hands the message box's chosen line to the battle logic through pendingAction.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import game.ui.BaseCanvas;

public final class MainCanvas extends BaseCanvas implements Runnable
{
	/**
	 * Row index into stageTable. It is advanced when a scene ends without a next level, and
	 * restored from Unit.saveBuffer[1] when a save is loaded.
	 */
	static int stage;
	/**
	 * Mode handed to goToStage: -3 forces a fresh start, -2 tries the saved game, -1 starts the
	 * first level of the current stage.
	 */
	static int pendingLevel;
	/**
	 * Level whose /res/l<n> data progressStep last loaded, and the index into levelSounds. It is
	 * -1 until the first load.
	 */
	static int currentLevel = -1;
	/**
	 * Number of levels, read from cfg. It is both the row width of the imageFlags grid and the
	 * exclusive upper bound accepted for Scene.nextLevel.
	 */
	static int columns;
	static int imageCount;
	static boolean inBattle;
	/**
	 * Only column 0 of a row is read in this class, as the first level of that stage. With the
	 * single row shown, stage 0 is also the last stage.
	 */
	static final short[][] stageTable = {
		{ 0, 3, 2, 220, 260 }
	};
	/**
	 * Team that the battle target cursor walks: true means team 1, false means team 0.
	 */
	static boolean useSecondParty;
	static Image[] images;
	static int[] imageFlags;
	/**
	 * Strip-wipe position in pixels, with -1 meaning no wipe is running. startFade sets it to 0,
	 * and the play state advances it each frame.
	 */
	static int wipeX = -1;
	/**
	 * Set by openMessage and cleared by clearMessage. While it is set, the play, pause and shop
	 * states pass input to renderMessage instead of acting on it.
	 */
	static boolean messageOpen;
	/**
	 * Count of decodedStrings entries already passed through decodeString by paint, which handles
	 * one per frame until all 20 are done.
	 */
	private int decodeProgress = 0;

	public MainCanvas()
	{
	}

	/**
	 * All reads below go through openResource, which yields null before run has called
	 * markStarted. Called earlier, the first read throws, the catch prints the trace, and the
	 * arrays stay unset.
	 */
	public final void init()
	{
		Platform.initTouchAreas(touchRows);
		Scene.init(Platform.width, Platform.height);
		Sprite.initPool(40, 10);
		// Sprite slots 0 to 39, the pool size just set, each get their own Unit object.
		for (int i = 0; i < 40; i++) Sprite.register(i, new Unit());
		// Row i of menuActions is bound under key index i.
		for (int i = 0; i < menuActions.length; i++) Platform.bindKey(i, menuActions[i]);
		
		try {
			DataInputStream input = new DataInputStream(openResource(getClass(), "/res/cfg"));
			// cfg order matters: sheet count, image count, columns (level count), the
			// image-by-level flag grid, sprite definitions, tables, then fonts. Fonts need the
			// sheets array to exist, even though it is filled later by loadSheets.
			sheets = new SpriteSheet[sheetCount = input.readByte()];
			images = new Image[imageCount = input.readByte()];
			columns = input.readByte();
			// For example, 12 images and 12 levels give a grid of 144 flags.
			imageFlags = Util.readFlags(input, imageCount * columns);
			Sprite.readDefinitions(input);
			Util.readTables(input);
			readFonts(input);
			input.close();
			loadStrings();
			loadSheets();
			loadSounds();
			
			// Fonts are bound to sheets only after loadSheets has created every SpriteSheet.
			for (int i = 0; i < fonts.length; i++)
			{
				// Each font draws from the sheet named by its first sheet id. That sheet's image
				// is loaded now, so text can be drawn before any level has been loaded.
				fonts[i].setSheet(sheets[fonts[i].sheetIds[0]]);
				loadImage(fonts[i].sheet.imageId);
			}
		}
		catch(Exception exception) { exception.printStackTrace(); }
	}

	/**
	 * Reads /res/t as an unsigned 16-bit count, then for each string an unsigned 16-bit length and
	 * that many UTF-16 chars. The chars pass through the shared 512-slot charBuffer, so a longer
	 * string throws out of this method into init's catch.
	 */
	private void loadStrings()
	throws IOException
	{
		Class class1 = getClass();
		DataInputStream datainputstream = new DataInputStream(openResource(class1, "/res/t"));
		int count;
		// The mask keeps counts above 32767 positive instead of letting them turn negative.
		strings = new String[count = datainputstream.readShort() & 0xffff];
		for (int i = 0; i < count; i++)
		{
			int j = datainputstream.readShort() & 0xffff;
			for (int k = 0; k < j; k++)
				charBuffer[k] = datainputstream.readChar();

			strings[i] = new String(charBuffer, 0, j);
		}
		datainputstream.close();
	}

	
	/**
	 * Reads sheetCount SpriteSheet records back to back from /res/a, so a sheet's position in the
	 * file is its index in sheets.
	 */
	private void loadSheets()
	throws IOException
	{
		Class class1 = getClass();
		DataInputStream datainputstream = new DataInputStream(openResource(class1, "/res/a"));
		for (int i = 0; i < sheetCount; i++)
		{
			sheets[i] = new SpriteSheet();
			sheets[i].load(datainputstream);
		}
		datainputstream.close();
	}

	
	/**
	 * The count is an unsigned byte. With a count of 0, fonts is left as it was, which is null on
	 * a first run.
	 */
	private static void readFonts(DataInputStream datainputstream)
	throws IOException
	{
		int i;
		if ((i = datainputstream.readByte() & 0xff) > 0)
		{
			fonts = new BitmapFont[i];
			for (int j = 0; j < i; j++)
				fonts[j] = BitmapFont.read(datainputstream, sheets);

		}
	}

	
	/**
	 * Loads /res/i<n>.png at most once per slot. A slot that is already set is kept, and index 0
	 * is never loaded here. For example, loadImage(7) reads /res/i7.png.
	 */
	public static void loadImage(int i)
	{
		if (images[i] == null && i != 0)
			images[i] = Platform.loadImage((new StringBuffer()).append("/res/i").append(i).append(".png").toString());
	}

	
	/**
	 * Clears the slot only. A later loadImage for the same index reads the file again.
	 */
	public static void unloadImage(int i)
	{
		images[i] = null;
	}

	
 	/**
 	 * Performs one loading step j for level i and returns the next step. Step 0 resets the teams,
 	 * steps 10 up to 10+imageCount-1 load the images the level needs, and the step after those
 	 * reads the level and returns 100. Passing -1 runs every step in one call. Any exception makes
 	 * the step return 0.
 	 */
 	private static int progressStep(int i, int j)
	{
		try
		{
			// The loop feeds each returned step back in after adding 1. With imageCount 3 it runs
			// 0 → 9, then 10, 11 and 12 (images 0 to 2), then 13 reads the level and returns 100,
			// and the loop ends at 101.
			if (j == -1)
			{
				for (int k = 0; k <= 100; k = progressStep(i, k), k++)
				{
				}

				return 100;
			}
			if (j == 0)
			{
				Unit.resetTeams();
				return 9;
			}
			if (j >= 10 && j < 10 + imageCount)
			{
				int l = j - 10;
				// imageFlags is a bit grid of imageCount rows by columns levels; bit (image*columns
				// + level) marks an image the level needs.
				if (Util.isFlagSet(imageFlags, l * columns + i))
					loadImage(l);
				return j;
			}
			// Values between 1 and 9, and any value below the first post-image step, come back
			// unchanged.
			if (j < 10 + imageCount)
				return j;
			// Past the image steps, /res/l<level> is loaded into Scene and currentLevel is
			// updated. Returning 100 tells the caller loading is complete.
			Class class1 = "".getClass();
			DataInputStream datainputstream = new DataInputStream(openResource(class1, (new StringBuffer()).append("/res/l").append(i).toString()));
			Scene.load(datainputstream);
			datainputstream.close();
			currentLevel = i;
			return 100;
		}
		catch(Exception exception)
		{
			return 0;
		}
	}

	
 	/**
 	 * Runs once per frame: it bumps stateTicks, handles intro states 0 to 2 itself, and passes
 	 * every other state to renderState. It always returns true.
 	 */
 	public final boolean render(Graphics graphics)
	{
		stateTicks = stateTicks + 1;
		
		switch (state)
		{
		case 0:  // '\0'
			// Sprite 0 plays the first intro animation, centred on the screen.
			screen = Sprite.create(0, 0, 0, 0);
			screen.moveTo(Platform.centerX, Platform.centerY, false);
			state = 1;
			break;
		case 1:  // '\001'
			Platform.clearScreen(0xffffff);
			screen.paint(graphics, 0, 0);
			// When the first animation ends, animation 1 (second argument 15) replaces it,
			// re-centred, and state 2 waits for it to end.
			if (screen.finished)
			{
				screen.setAnimation(1, 15);
				screen.moveTo(Platform.centerX, Platform.centerY, false);
				state = 2;
			}
			break;
		case 2:
			Platform.clearScreen(0xffffff);
			screen.paint(graphics, 0, 0);
			if (screen.finished)
			{
				// The intro image and sprite are released and screen is set to null. setState
				// builds the menu sprite only while screen is null, so this is needed before the
				// title menu. Next comes the sound prompt, state 15.
				int i = screen.sheet.imageId;
				images[i] = null;
				screen.release(true);
				screen = null;
				System.gc();
				setState(15, 0);
			}			
			break;
		default:		
			renderState(graphics);
			break;			
		}
		return true;
	}

	
 	/**
 	 * Handles states 4 to 19. Each frame it draws the screen and polls input. setState clears the
 	 * keys on every transition, so one press is never seen by two states.
 	 */
 	private void renderState(Graphics graphics)
	{
		switch (state)
		{
		case 4:
		{
			// Both key pairs move the title cursor. setState(4) sets menuLimit to 6, so the cursor
			// spans the six title entries.
			moveCursor(3);
			Platform.clearScreen(0);
			graphics.drawImage(splashImage, Platform.centerX, 0, 17);
			// The entry label comes from strings[menuIndex]. Entry 2 also gets the sound state
			// appended, strings[6] or strings[7]. The label sits 40 pixels above the bottom on
			// screens taller than 220, otherwise 30.
			String s = strings[0 + menuIndex];
			if (menuIndex == 2)
				s = (new StringBuffer()).append(s).append(soundOn ? strings[6] : strings[7]).toString();
			fonts[0].drawString(s, graphics, Platform.centerX, Platform.height - ((Platform.height > 220) ? 40 : 30), 17);
			// Entry 5 opens panel 13, 4 opens text page 10, 3 opens text page 9, 2 toggles sound,
			// 1 loads the saved game (goToStage(-2)) and 0 starts over (goToStage(-3)).
			if (Platform.keyPressed(32772))
				switch (menuIndex)
				{
				case 5:
					setState(13, 0);
					break;
				case 4:
					setState(10, 0);
					break;
				case 3:
					setState(9, 0);
					break;
				case 2:
					soundOn = !soundOn;
					if (soundOn)
						playSound(0, -1);
					else
						stopSound();
					break;
				case 1:
					goToStage(-2);
					break;
				case 0:
					goToStage(-3);
					break;
				default:
					break;
				}
			break;
		}

		case 5:
			// With -1, progressStep runs every loading step inside this call. stateTicks is
			// therefore already 100 on the first frame, the bar is drawn full, and play starts at
			// once.
			stateTicks = progressStep(currentLevel, -1);
			Platform.clearScreen(0);
			boxA[0] = 0;
			boxA[1] = Platform.centerY;
			boxA[2] = Platform.width;
			boxA[3] = 100;
			boxA[4] = 120;
			boxA[5] = 0;
			panel.drawPanel(graphics, boxA, layouts[1], 0, 17, null, boxA, false, true);
			// The bar is moved 9 pixels down, widened by 15 on each side, then scaled by progress.
			// At width 240 it spans 270 * stateTicks / 100 pixels.
			boxA[1] += 9;
			boxA[0] -= 15;
			boxA[2] += 30;
			boxA[2] = boxA[2] * stateTicks / 100;
			panel.fillBar(graphics, layouts[1][3], boxA, true, false, true);
			if (stateTicks == 100)
			{
				Unit.savedUnitId = -1;
				Scene.start();
				setState(7, 0);
			}
			break;

		case 6:
			// Level select: confirming loads the level at the cursor, since setState turns the 14
			// request into 5. Key 16389 returns to the title.
			if (Platform.keyPressed(32772) || Platform.keyPressed(16390))
			{
				currentLevel = menuIndex;
				setState(14, 0);
			}
			else if (Platform.keyPressed(16389))
				setState(4, 0);
			break;

		case 7:
			// Keys are cleared every frame of a wipe, so the scene and menus get no input until it
			// ends.
			if (wipeX >= 0)
				Platform.clearKeys();
			Scene.paint(graphics);
			// Dialog overlay: a bottom panel with the text box, a skip button and a portrait drawn
			// left or right of the speaker side.
			if (showingSkip)
			{
				panel.drawBox(graphics, messageBox, layouts[2], 36, null, boxB, -1);
				graphics.setColor(0xfff1c2);
				textBox.paint(graphics);
				Platform.resetClip(graphics);
				drawButton("\u8DF3\u8FC7", graphics, boxB, 40);  // '跳过'
				// Each dialog step takes three shorts: flags, portrait frame and string id.
				// Negative flags mean no portrait, and flag bit 1 picks bubbleB instead of
				// bubbleA.
				if(Unit.dialogTable[dialogIndex][dialogStep] >= 0)
				{
					SpriteSheet b1 = (Unit.dialogTable[dialogIndex][dialogStep] & 1) != 0 ? bubbleB : bubbleA;
					if(dialogLeft)
						b1.drawFrame(graphics, Unit.dialogTable[dialogIndex][dialogStep + 1], 0, messageBox[3] - messageBox[5], false);
					else
						b1.drawFrame(graphics, Unit.dialogTable[dialogIndex][dialogStep + 1], Platform.width, messageBox[3] - messageBox[5], true);
				}
				// The more-indicator, frame 45, stays visible while the current text has more to
				// scroll or another step follows.
				if(!textBox.isComplete() || dialogStep < Unit.dialogTable[dialogIndex].length - 3)
					panel.drawFrame(graphics, 45, Platform.centerX, Platform.height - 10, false);
				if(Platform.keyPressed(32769) || Platform.keyPressed(32772))
				{
					// On key 32769 or 32772: if the text is fully shown, move to the next
					// three-short step or end the dialog after the last one. Otherwise scroll by
					// one visible height.
					if(textBox.isComplete())
					{
						if(dialogStep == Unit.dialogTable[dialogIndex].length - 3)
							endDialog();
						else
						{
							dialogStep += 3;
							textBox.clear();
							textBox.visibleHeight = textBox.lineHeight << 1;
							textBox.scrollBarVisible = false;
							textBox.setText(strings[Unit.dialogTable[dialogIndex][dialogStep + 2]]);
							// Flag bit 0x400 clear puts the portrait on the left.
							dialogLeft = (Unit.dialogTable[dialogIndex][dialogStep] & 0x400) == 0;
						}
					}
					else
					{
						textBox.scrollTo(textBox.scrollY + textBox.visibleHeight);
					}
				}
				// Key 16390 closes the dialog at any step.
				if(Platform.keyPressed(16390))
					endDialog();
			}
			if (inBattle)
			{
				// The party member whose turn it is. The battle phases below reassign it whenever
				// the turn passes.
				Unit j2 = Unit.getTeamUnit(0, selectedUnit);
				label0:
				switch(battlePhase)
				{
				case 0:
					// Phase 0: a confirm press opens command menu kind 5, titled with the member's
					// name string (stat 6), and waits in phase 1 for the choice.
					if (Platform.keyPressed(0x8004) || Platform.keyPressed(63))
					{
						openItemMenu(5, selectedUnit, j2.getStat(6));
						battlePhase = 1;
					}
					break;

				case 1:
					// Phase 1 acts only after the menu closes. pendingAction holds the message
					// kind that renderMessage confirmed.
					if(!messageOpen)
					{
						switch(pendingAction)
						{
						// Kind 0 and kinds 7 and 8 leave this switch normally and return to phase
						// 0. Kinds 7 and 8 have already opened the list state 17, which later sets
						// phase 2.
						case 0:  // '\0'
							break;

						// Attack: target selection starts on the first active member of team 1.
						case 6:  // '\006'
							battlePhase = 2;
							useSecondParty = true;
							menuCursor = Unit.firstActiveIndex(1, false);
							activeUnit = Unit.getTeamUnit(1, menuCursor);
							break label0;

						case 7:  // '\007'
						case 8:  // '\b'
							// menuMode 6 lists the member's skills and menuMode 7 lists usable
							// items, as built by layoutMenu.
							setState(17, 0);
							menuMode = pendingAction == 7 ? 6 : 7;
							break;

						case 9:  // '\t'
							// Defend: the flag is set and the turn passes to the next member.
							j2.defending = true;
							j2 = switchUnit(false);
							break label0;

						case 10:  // '\n'
							// Fleeing succeeds only if team 1's first unit lacks flag (0, 1) and
							// no party member has fallen. It then plays phase 8. A failure shows a
							// message and forces the enemy turn.
							if(!Unit.getTeamUnit(1, 0).hasFlag(0, 1) && !Unit.hasFallenUnit(0))
							{
								actionTimer = 0;
								battlePhase = 8;
								break label0;
							}
							showMessage("\u9003\u8DD1\u5931\u8D25");  // '逃跑失败'
							j2 = switchUnit(true);
							break label0;

						// Any other value, such as -1 when no line was confirmed, keeps phase 1.
						default:
							break label0;
						}
						battlePhase = 0;
					}
					break;

				case 2:
				{
					// Starting from 0 within bounds -2 and 2, selectOption returns just the step,
					// -1, 0 or 1, which then moves the cursor over the chosen team.
					int k = selectOption(0, -2, 2, 3);
					int side = useSecondParty ? 1 : 0;
					if (k != 0)
					{
						menuCursor = Unit.nextTeamIndex(side, menuCursor, k, false);
						activeUnit = Unit.getTeamUnit(side, menuCursor);
					} else
					{
						int l;
						// While key 63 is held, the cursor jumps to the first attackable unit. If
						// it is already there, the target is accepted.
						if (Platform.keyHeld(63) && (l = Unit.firstAttackableIndex(side, false)) >= 0)
						{
							if (menuCursor == l)
								battlePhase = 3;
							else
							{
								menuCursor = l;
								activeUnit = Unit.getTeamUnit(side, menuCursor);
							}
						}
					}
					// Keys 0x8004 and 16389 accept the target. Key 16390 cancels back to phase 0.
					if (Platform.keyPressed(0x8004) || Platform.keyPressed(16389))
						battlePhase = 3;
					else if (Platform.keyPressed(16390))
						battlePhase = 0;
					break;
				}

				case 3:
					// Phase 3 applies the chosen action once and always moves to phase 4 to show
					// the results.
					j2.target = activeUnit;
					switch(pendingAction)
					{
					case 6:
						// actionTimer 0 makes the later result code read item-table row 0 for a
						// plain attack.
						actionTimer = 0;
						j2.hpDelta = 0;
						j2.runStep(3);
						break;

					case 7:
						// Field 7 of the item-table row is the mana cost, taken from stat 13. A
						// negative field 0 is a damaging skill: it only sets the actor's hpDelta
						// and plays step 2.
						j2.addStat(13, -Unit.itemTable[actionTimer + 7]);
						if(Unit.itemTable[actionTimer] < 0)
						{
							j2.hpDelta = Unit.itemTable[actionTimer];
							j2.runStep(2);
							break;
						}
						// fall through

					case 8:
						// Kind 8 uses up one of the item. actionTimer / 9 turns the row offset
						// back into the item index.
						if(pendingAction == 8)
							Unit.addItem(actionTimer / 9, -1);
						j2.runStep(1);
						j2.programCounter = 25;
						// Field 6 equal to -2 targets every living unit (stat 8 above 0) of the
						// cursor's team. Otherwise only activeUnit is affected. Field 0 is added
						// to stat 8 and field 1 to stat 13 of each target.
						if(Unit.itemTable[actionTimer + 6] == -2)
						{
							int l1 = useSecondParty ? 1 : 0;
							for(int l2 = 0; l2 < Unit.teamCounts[l1]; l2++)
							{
								Unit j4;
								if((j4 = Unit.teamUnits[l1][l2]).getStat(8) > 0)
								{
									if(j4 != j2)
										j4.runStep(8);
									j4.programCounter = 25;
									j4.hpDelta = Unit.itemTable[actionTimer];
									j4.lastOpcode = Unit.itemTable[actionTimer + 1];
									j4.addStat(8, j4.hpDelta);
									j4.addStat(13, j4.lastOpcode);
								}
							}
						} else
						{
							if(activeUnit != j2)
								activeUnit.runStep(8);
							activeUnit.programCounter = 25;
							activeUnit.hpDelta = Unit.itemTable[actionTimer];
							activeUnit.lastOpcode = Unit.itemTable[actionTimer + 1];
							activeUnit.addStat(8, activeUnit.hpDelta);
							activeUnit.addStat(13, activeUnit.lastOpcode);
						}
						break;

					default:
						break;
					}
					battlePhase = 4;
					break;

				case 4:
					// Phase 4 draws the floating numbers until the actor reports ready. It then
					// either opens the rewards, when team 1 is defeated, or passes the turn.
					if(Unit.itemTable[actionTimer + 6] == -2)
					{
						int l1 = useSecondParty ? 1 : 0;
						for(int l2 = 0; l2 < Unit.teamCounts[l1]; l2++)
						{
							Unit j4;
							if((j4 = Unit.teamUnits[l1][l2]).getStat(8) > 0)
								drawDamage(graphics, j4, pendingAction != 8 && Unit.itemTable[actionTimer] < 0 ? j2.target.programCounter : j2.programCounter);
						}

					} else
					{
						// Damaging actions take the float offset from the target's counter, and
						// healing or items from the actor's own counter.
						drawDamage(graphics, j2.target, pendingAction != 8 && (Unit.itemTable[actionTimer] < 0 || actionTimer <= 0) ? j2.target.programCounter : j2.programCounter);
					}
					if(j2.isReady())
					{
						if(Unit.isDefeated(1))
						{
							battlePhase = 7;
							menuCursor = 0;
							actionTimer = 0;
							battleTurn = 0;
							Unit.triggerAll(0, 7);
							Unit.computeRewards();
							showReward(battleTurn, 0);
							break;
						}
						j2 = switchUnit(false);
					}
					break;

				case 5:
				{
					Unit j6;
					(j6 = Unit.getTeamUnit(1, menuMode)).prepareAction();
					j6.runStep(3);
					j6.target = Unit.pickRandomUnit(0, false);
					battlePhase = 6;
					break;
				}

				case 6:
				{
					// Phase 6 shows the enemy's result. When it is done, either the party has lost
					// (Scene.finish(-2) leads to panel 12) or the next enemy acts.
					Unit j5 = Unit.getTeamUnit(1, menuMode);
					if(Unit.itemTable[actionTimer + 6] == -2)
					{
						int i2 = 0;
						for(int i3 = 0; i3 < Unit.teamCounts[i2]; i3++)
						{
							Unit j7;
							if((j7 = Unit.teamUnits[i2][i3]).getStat(8) > 0)
								drawDamage(graphics, j7, j5.target.programCounter);
						}

					} else
					{
						drawDamage(graphics, j5.target, j5.target.programCounter);
					}
					if(!j5.isReady())
						break;
					if(Unit.isDefeated(0))
					{
						Unit.endBattle(true);
						Scene.finish(-2);
						break;
					}
					// Enemies act in index order. When nextTeamIndex wraps (not greater), play returns
					// to the party.
					int j3 = Unit.nextTeamIndex(1, menuMode, 1, false);
					if(menuMode >= j3)
					{
						battlePhase = 0;
						selectedUnit = Unit.firstActiveIndex(0, false);
						j2 = Unit.getTeamUnit(0, selectedUnit);
						Unit.startTurn(0);
					} else
					{
						menuMode = j3;
						battlePhase = 5;
					}
					// Both teams' deltas are cleared before the next actor, so old numbers are not
					// drawn again.
					Unit.clearDeltas(0);
					Unit.clearDeltas(1);
					break;
				}

				case 7:
				{
					// Phase 7 reward sequence: actionTimer counts frames, and a step advances
					// after 30 frames or on key 32772. menuCursor is the sub-step: 0 experience, 1
					// coins, 2 items, 3 close.
					boolean flag = false;
					if(++actionTimer > 30 || Platform.keyPressed(32772))
					{
						flag = true;
						actionTimer = 0;
					}
					switch(menuCursor)
					{
					// Shows experience for each living member in index order. Then coins if any,
					// else jumps to items or straight to closing. A branch that leaves flag set
					// gets one more menuCursor++ at the bottom.
					case 0:
						if(flag)
						{
							int k2;
							if((k2 = Unit.nextTeamIndex(0, battleTurn, 1, true)) > battleTurn)
							{
								battleTurn = k2;
								showReward(k2, 0);
								flag = false;
								break;
							}
							if(Unit.rewards[1] > 0)
							{
								showReward(battleTurn, 1);
								break;
							}
							if(Unit.rewardCount > 0)
							{
								battleTurn = 2;
								showReward(2, 2);
								menuCursor++;
								break;
							}
							menuCursor += 2;
						}
						break;

					case 1: // '\001'
						// Coins were shown: start the item list at reward pair 2, or skip to
						// closing.
						if(flag)
						{
							if(Unit.rewardCount > 0)
							{
								battleTurn = 2;
								showReward(2, 2);
								break;
							}
							menuCursor++;
						}
						break;

					case 2:
						// Item pairs sit at rewards[2 + 2n]. With rewardCount 2, battleTurn 2 and
						// 4 are shown, then 6 fails the check and flag stays set, so closing
						// follows.
						if(flag && (battleTurn += 2) < (Unit.rewardCount << 1) + 2)
						{
							showReward(battleTurn, 2);
							flag = false;
						}
						break;

					case 3:
						// Clears the open reward message before ending the battle.
						clearMessage();
						Unit.endBattle(true);
						break;

					default:
						break;
					}
					// A step that did not show anything new advances to the next sub-step.
					if(flag)
						menuCursor++;
					break;
				}

				case 8:
					// Phase 8 moves the party formation away for 15 frames, then ends the battle.
					Unit.moveFormation(0, 8, 0);
					if(++actionTimer > 15)
						Unit.endBattle(true);
					break;

				default:
					break;
				}
				// Cursor sprite, drawn 60 pixels above a unit. In phases 0 and 1 it marks the
				// acting member, in phase 2 the target.
				if(battlePhase < 3)
				{
					if(battlePhase == 0 || battlePhase == 1)
					{
						screen.moveTo(j2.posX, j2.posY, false);
						screen.paint(graphics, -Scene.cameraX, -Scene.cameraY - 60);
					}
					else
					if(pendingAction != 6 && Unit.itemTable[actionTimer + 6] == -2)
					{
						// For an all-target item or skill, the marker is stamped on every living
						// unit of the cursor's team. nextFrame is called once after the loop, not
						// once per unit.
						int k1 = useSecondParty ? 1 : 0;
						for(int i2 = 0; i2 < Unit.teamCounts[k1]; i2++)
						{
							Unit j8;
							if((j8 = Unit.teamUnits[k1][i2]).getStat(8) > 0)
								screen.drawAt(graphics, j8.posX - Scene.cameraX, j8.posY - Scene.cameraY - 60);

						}

						screen.nextFrame();
					} else
					{
						screen.moveTo(activeUnit.posX, activeUnit.posY, false);
						screen.paint(graphics, -Scene.cameraX, -Scene.cameraY - 60);
					}
				}
				// Party status bar: a 64-pixel panel at the bottom, with each member getting a
				// third of the width.
				boxA[0] = 0;
				boxA[2] = Platform.width;
				boxA[3] = 64;
				boxA[1] = Platform.height - boxA[3];
				boxA[4] = 0;
				boxA[5] = 0;
				panel.drawBox(graphics, boxA, layouts[2], 20, null, boxA, -1);
				// At width 240 each slot is 80 pixels wide, and i4 tracks the right edge of the
				// current slot: 80, 160, 240.
				int l3 = boxA[2] / 3;
				int i4 = boxA[0] + l3;
				boxA[1] += 3;
				boxA[3] -= 6;
				for(int i8 = 0; i8 < Unit.teamCounts[0]; i8++)
				{
					Unit j9 = Unit.teamUnits[0][i8];
					boxA[0] += 2;
					graphics.setColor(0x159dba);
					graphics.fillRect(boxA[0], boxA[1], l3 - 2, boxA[3]);
					graphics.setColor(0x0b2360);
					graphics.fillRect(boxA[0], boxA[1] + 14, l3 - 2, boxA[3] - 19);
					// The portrait frame, stat 7, appears only on screens at least 208 pixels
					// wide. Its width, returned in boxA[4], pushes the bars right.
					if(Platform.width >= 208)
					{
						panel.drawAligned(graphics, j9.getStat(7), boxA, 6, null);
						boxA[0] += boxA[4];
					}
					fonts[1].drawString(strings[j9.getStat(6)], graphics, i4 - 2, boxA[1], 24);
					int j10 = boxA[1];
					boxB[1] = boxA[1] + 28;
					boxB[0] = boxA[0] + 3;
					boxB[3] = 3;
					int k10 = i4 - boxA[0] - 8;
					graphics.setColor(0);
					graphics.fillRect(boxB[0], boxB[1], k10, boxB[3]);
					// Health bar: stat 8 scaled by its maximum, stat 9. For example, 30 of 120
					// with a 70-pixel track fills 17 pixels. The mana bar below uses stats 13 and
					// 14.
					boxB[2] = j9.getStat(8) * k10 / j9.getStat(9);
					panel.fillBar(graphics, layouts[5][0], boxB, true, false, true);
					boxB[1] += 12;
					graphics.setColor(0);
					graphics.fillRect(boxB[0], boxB[1], k10, boxB[3]);
					boxB[2] = j9.getStat(13) * k10 / j9.getStat(14);
					panel.fillBar(graphics, layouts[5][1], boxB, true, false, true);
					boxA[0] = i4;
					boxA[4] = 0;
					boxA[1] = j10;
					i4 += l3;
				}

			}
			if(messageOpen)
				renderMessage(graphics);
			if(wipeX >= 0)
			{
				// Even 8-pixel rows slide in from the left and odd rows from the right. Both cover
				// the screen at wipeX = width and uncover it by 2 × width. At width 240 the step
				// is 15, so the wipe lasts 32 frames.
				wipeX += wipeStep;
				Platform.resetClip(graphics);
				graphics.setColor(0);
				int j4 = (Platform.height + 8) / 8;
				for(int k4 = 0; k4 < j4; k4++)
					if((k4 & 1) == 0)
						graphics.fillRect(wipeX - Platform.width, k4 << 3, Platform.width + wipeStep, 8);
					else
						graphics.fillRect(Platform.width - wipeX, k4 << 3, Platform.width + wipeStep, 8);

				// wipeX moves in multiples of wipeStep, so exactly one frame lands in [width,
				// width + step). The encounter's battle therefore starts once, while the screen is
				// covered.
				if(wipeX >= Platform.width)
					if(wipeX < Platform.width + wipeStep)
						Unit.encounterUnit.startBattle();
					else
					if(wipeX >= Platform.width << 1)
					{
						wipeX = -1;
						Scene.active = true;
					}
			}
			// A finished scene leads to the next level when nextLevel is in range, to panel 12 for
			// -2, and otherwise to the title after the last stage or to the next stage's first
			// level.
			if(Scene.finished)
			{
				Scene.reset();
				if(Scene.nextLevel >= 0 && Scene.nextLevel < columns)
				{
					currentLevel = Scene.nextLevel;
					setState(5, 0);
				} else
				if(Scene.nextLevel == -2)
					setState(12, 0);
				else
				if(stage == stageTable.length - 1)
				{
					setState(4, 0);
				} else
				{
					stage++;
					goToStage(-1);
				}
			} else
			if(!inBattle && !messageOpen && !Unit.eventRunning)
			{
				// Field input, only outside battles, messages and running events: key 16389
				// pauses. Touching or confirming a target unit trades with types 27 and 28, takes
				// loot from type 29, and talks to any other type.
				if(Platform.keyPressed(16389))
				{
					setState(8, 0);
				} else
				if(Unit.targetUnit != null && (Platform.keyPressed(0x8004) || Unit.targetUnit.touches(Unit.playerUnit)))
					switch(Unit.targetUnit.type)
					{
					case 27: // '\033'
					case 28: // '\034'
						Unit.playerUnit.engage(Unit.targetUnit);
						setState(16, 0);
						break;

					case 29: // '\035'
						Unit.dropLoot(Unit.targetUnit);
						break;

					default:
						Unit.playerUnit.engage(Unit.targetUnit);
						startDialog(Unit.targetUnit.getDialogId());
						break;
					}
			}
			break;

		case 8:
			// Pause menu: menuMode picks the tab, 0 status, 1 items, 2 quest text, 3 system.
			drawMenuPage(graphics, menuMode, 0, 3, true);
			if(menuMode == 2)
				handleScrollKeys(menu);
			// While a message is open it takes all input, and tab keys are not read.
			if(messageOpen)
			{
				renderMessage(graphics);
				break;
			}
			switch(menuMode)
			{
			case 0: // '\0'
			case 1: // '\001'
				if(Platform.keyPressed(0x8004))
				{
					int l4;
					// Row values are item-table offsets, and offset 0 is treated as nothing
					// selected.
					if((l4 = menu.selectedValue(0)) > 0)
					{
						// On the status tab, an equipped item opens unequip menu kind 0. On the
						// items tab, items with a slot (field 6 ≥ 1) open equip menu kind 1, and
						// others open use menu kind 2.
						if(menuMode == 0)
						{
							openItemMenu(0, l4, Unit.itemTable[l4 + 4]);
							break;
						}
						openItemMenu(Unit.itemTable[l4 + 6] >= 1 ? 1 : 2, l4, Unit.itemTable[l4 + 4]);
						break;
					}
				} else
				if(Platform.keyPressed(16390) && Unit.teamCounts[0] > 1)
				{
					menuDirty = true;
					menuRefresh = false;
					// Key 16390 cycles the shown party member, wrapping with Util.wrap over the
					// team size.
					selectedUnit = Util.wrap(++selectedUnit, Unit.teamCounts[0]);
				}
				handleMenuKeys(menu);
				break;

			case 3: // '\003'
				moveCursor(1);
				if(Platform.keyPressed(0x8004))
					switch(menuIndex)
					{
					case 0: // '\0'
						// Save slot 2 of record "sj1" is written, then play resumes with a
						// confirmation message.
						Unit.saveProgress("sj1", 2);
						setState(7, 0);
						showMessage("\u5DF2\u4FDD\u5B58\u5F53\u524D\u6E38\u620F");
						break;

					case 1: // '\001'
						setState(19, 0);
						break;

					case 2: // '\002'
						// Turning sound back on plays the battle theme (clip 1) in battle, or the
						// level's theme otherwise.
						soundOn = !soundOn;
						if(!soundOn)
							stopSound();
						else
						if(inBattle)
							playSound(1, -1);
						else
							playBackgroundSound();
						break;

					case 3: // '\003'
						setState(9, 0);
						break;

					case 4: // '\004'
						setState(18, 0);
						break;

					default:
						break;
					}
				break;

			default:
				break;
			}
			if(Platform.keyPressed(0x8003))
			{
				// Keys 0x8003 and 0x8002 step through the four tabs, and the list is rebuilt with
				// the cursor reset.
				menuMode = Util.wrap(++menuMode, 4);
				menuDirty = true;
				menuRefresh = true;
			} else
			if(Platform.keyPressed(0x8002))
			{
				menuMode = Util.wrap(--menuMode, 4);
				menuDirty = true;
				menuRefresh = true;
			} else
			if(Platform.keyPressed(16389))
				setState(7, 0);

			break;

		case 9: // '\t'
		case 10: // '\n'
			handleScrollKeys(menu);
			// State 9 shows layout 8 and state 10 shows layout 9. Leaving puts the cursor back on
			// the entry that opened the page: 3 for page 9, 4 for page 10.
			drawMenuPage(graphics, state != 9 ? 9 : 8, 0, 0, false);
			if(Platform.keyPressed(16389) || Platform.keyPressed(32772))
			{
				if (returnState == 8)
				{
					// setState(8) resets menuMode to 0, so the system tab is restored after the
					// call.
					setState(returnState, 3);
					menuMode = 3;
					break;
				}
				setState(returnState, state != 9 ? 4 : 3);
			}
			break;

		case 13: // '\r'
			// Panel 13: key 16390 returns to the title, and key 16389 sets Platform.running to
			// false.
			drawTextPanel(graphics, strings[16], strings[22], strings[23]);
			if(Platform.keyPressed(16390))
			{
				setState(4, 0);
				break;
			}
			if(Platform.keyPressed(16389))
				Platform.running = false;
			break;
			
		case 12: // '\f'
			// Panel 12, reached when the party is defeated: key 16389 reloads the saved game.
			drawTextPanel(graphics, strings[18], strings[22], strings[23]);
			if(Platform.keyPressed(16390))
				setState(4, 0);
			else
			if(Platform.keyPressed(16389))
				goToStage(-2);
			break;

		case 11: // '\013'
		default:
			break;

		// Stage intro: two title strings, an optional title picture and the stage's scrolling
		// text.
		case 14: // '\016'
		{
			Platform.clearScreen(0);
			fonts[1].drawString(strings[stage + 527], graphics, Platform.centerX, 8, 17);
			fonts[1].drawString(strings[stage + 528], graphics, Platform.centerX, 24, 17);
			int j2 = 50;
			if(titleBg == null)
				titleBg = Platform.loadImage("/res/title.png");
			if (titleBg != null)
			{
				int i5;
				// The text area starts below the picture. With a 60-pixel image it starts at 50 +
				// 4 + 60 + 6 = 120.
				j2 += 4 + (i5 = titleBg.getHeight()) + 6;
				graphics.setColor(0x8b7157);
				graphics.fillRect(0, 50, Platform.width, i5 + 8);
				graphics.drawImage(titleBg, Platform.centerX, i5 + 4, 17);
			}
			boxA[0] = 0;
			boxA[1] = j2;
			boxA[2] = Platform.width;
			boxA[3] = Platform.height - j2;
			boxA[4] = 0;
			boxA[5] = 0;
			Platform.resetClip(graphics);
			drawButton("\u8FD4\u56DE", graphics, boxA, 36);
			drawButton("\u7EE7\u7EED", graphics, boxA, 40);
			boxA[4] = 0;
			boxA[5] = 0;
			boxA[3] -= 20;
			boxA[2] -= 8;
			if(menuDirty)
			{
				menuDirty = false;
				layoutMenu(boxA, 10);
			}
			int k8 = 0;
			// After 5 frames the text scrolls itself one pixel per frame up to menu.maxScroll.
			// After that, held keys scroll it by 4.
			if(stateTicks >= 5)
				k8 = stateTicks - 5;
			if(k8 >= 0 && k8 <= menu.maxScroll)
				menu.scrollTo(k8);
			else
			if(Platform.keyHeld(32768))
				menu.scrollBy(-4);
			else
			if(Platform.keyHeld(32769))
				menu.scrollBy(4);
			graphics.setColor(0xcc9534);
			menu.paint(graphics);
			if(Platform.keyPressed(16389))
			{
				setState(4, 0);
			} else
			if(Platform.keyPressed(16390) || Platform.keyPressed(32772))
				setState(5, 0);
			break;
		}

		case 15: // '\017'
			drawTextPanel(graphics, strings[27], strings[22], strings[23]);
			if(Platform.keyPressed(16390) || Platform.keyPressed(32772))
			{
				soundOn = false;
				setState(4, 0);
			} else
			if(Platform.keyPressed(16389))
			{
				soundOn = true;
				setState(4, 0);
			}
			break;

		case 16: // '\020'
			// Shop: menuMode 4 buys from Unit.shopItems, and 5 sells from the inventory.
			drawMenuPage(graphics, menuMode, 4, 5, false);
			if(messageOpen)
			{
				renderMessage(graphics);
				break;
			}
			switch(menuMode)
			{
			case 4: // '\004'
			case 5: // '\005'
				int l5;
				if(Platform.keyPressed(0x8004) && (l5 = menu.selectedValue(0)) > 0)
				{
					if(menuMode == 5)
					{
						openItemMenu(4, l5, Unit.itemTable[l5 + 4]);
						break;
					}
					// A buy menu opens only if the price, field 7, is within Unit.coins.
					if(Unit.itemTable[l5 + 7] <= Unit.coins)
					{
						openItemMenu(3, l5, Unit.itemTable[l5 + 4]);
						break;
					}
				}
				handleMenuKeys(menu);
				break;

			default:
				break;
			}
			if(Platform.keyPressed(0x8003) || Platform.keyPressed(0x8002))
			{
				// Both tab keys toggle between 4 and 5 through Util.wrapRange with bounds 4 and 6.
				menuMode = Util.wrapRange(++menuMode, 4, 6);
				menuDirty = true;
				menuRefresh = true;
			} else
			if(Platform.keyPressed(16389))
				setState(7, 0);
			break;

		case 17: // '\021'
			// Battle list for skills (6) or items (7). Confirming stores the chosen row offset in
			// actionTimer for phase 3.
			drawMenuPage(graphics, menuMode, menuMode, menuMode, false);
			handleMenuKeys(menu);
			if(Platform.keyPressed(0x8004) || Platform.keyPressed(16390))
			{
				actionTimer = menu.selectedValue(0);
				Unit j1 = Unit.getTeamUnit(0, selectedUnit);
				// A skill whose mana cost is above the member's stat 13 cannot be chosen.
				if(menuMode == 6 && j1.getStat(13) < Unit.itemTable[actionTimer + 7])
					break;
				battlePhase = 2;
				// Damaging choices, and offset 0, aim at team 1. Healing and items aim at the own
				// team, starting on the acting member.
				if(pendingAction != 8 && (Unit.itemTable[actionTimer] < 0 || actionTimer <= 0))
				{
					useSecondParty = true;
					menuCursor = Unit.firstActiveIndex(1, false);
					activeUnit = Unit.getTeamUnit(1, menuCursor);
				} else
				{
					useSecondParty = false;
					menuCursor = selectedUnit;
					activeUnit = Unit.getTeamUnit(0, menuCursor);
				}
				setState(7, 0);
			} else
			if(Platform.keyPressed(16389))
				setState(7, 0);
			break;

		case 18: // '\022'
			// Panel 18: key 16389 resets the scene and goes to the title. Key 16390 returns to the
			// system tab with entry 4 selected.
			drawTextPanel(graphics, strings[19], strings[22], strings[23]);
			if(Platform.keyPressed(16389))
			{
				Scene.reset();
				setState(4, 0);
			} else
			if(Platform.keyPressed(16390))
			{
				setState(8, 0);
				menuMode = 3;
				menuIndex = 4;
			}
			break;

		case 19: // '\023'
			// Panel 19: key 16389 reloads the save. Key 16390 returns to the system tab.
			drawTextPanel(graphics, strings[20], strings[22], strings[23]);
			if(Platform.keyPressed(16389))
				goToStage(-2);
			else
			if(Platform.keyPressed(16390))
			{
				setState(8, 0);
				menuMode = 3;
				menuIndex = 4;
			}
			break;
		}
	}

	
	/**
	 * Chooses where play starts. With -2 and a loaded save, stage and level come from
	 * Unit.saveBuffer. With -3, or -2 and no save, quests and unlock bits are reset to stage 0.
	 * With -1 (and after the reset), the stage's first level from stageTable is loaded through
	 * state 5. loadProgress is called in every case.
	 */
	private static void goToStage(int i)
	{
		pendingLevel = i;
		boolean loaded = Unit.loadProgress("sj1", 2, 1, null);
		if (pendingLevel != -3 && (pendingLevel != -2 || loaded))
		{
			if (pendingLevel == -2)
			{
				stage = Unit.saveBuffer[1];
				currentLevel = Unit.saveBuffer[2];
				setState(5, 0);
			}
		} else
		{
			Unit.setQuest(-1, false);
			Unit.clearUnlockBits();
			stage = 0;
			pendingLevel = -1;
		}
		if (pendingLevel == -1)
		{
			currentLevel = stageTable[stage][0];
			setState(5, 0);
		}
	}

	
	/**
	 * Every state change passes through here. It does per-state setup, stores j as the new
	 * menuIndex, records the new state last and clears the keys.
	 */
	private static void setState(int i, int j)
	{
		// A request for state 14 becomes 5, so the case 14 branch below is never selected.
		if (i == 14)
			i = 5;
		// The shared UI objects are built on the first title visit: menu sprite 39 and its sheet
		// as panel, the two portrait bubbles, the portrait sheet, the menu list and the text box.
		if(i == 4 && screen == null)
		{
			screen = Sprite.create(39, -1, 0, 0);
			panel = screen.sheet;
			bubbleA = sheets[Sprite.resourceIndex(37)];
			loadImage(bubbleA.imageId);
			bubbleB = sheets[Sprite.resourceIndex(38)];
			loadImage(bubbleB.imageId);
			portrait = sheets[Sprite.resourceIndex(30)];
			loadImage(portrait.imageId);
			menu = new MenuList(128, panel, fonts[0], Platform.font);
			if(textBox == null)
				textBox = new TextBox(20, 0, Platform.font);
		}
		menuIndex = j;
		switch (i)
		{
		case 4: // '\004'
			stateTicks = 0;
			menuLimit = 6;
			if (splashImage == null)
				splashImage = Platform.loadImage("/res/splash.png");
			playSound(0, -1);
			Platform.touchAreas = touchRows[1];
			break;

		case 5: // '\005'
			// Entering the loading state stops music and drops the title images before the level's
			// own images are loaded.
			stopSound();
			splashImage = titleBg = null;
			System.gc();
			stateTicks = -1;
			break;

		case 6: // '\006'
			menuLimit = columns;
			break;

		case 7: // '\007'
			Platform.touchAreas = touchRows[3];
			break;

		case 8: // '\b'
			menuMode = 0;
			menuDirty = true;
			menuRefresh = true;
			selectedUnit = 0;
			menuLimit = 5;
			Platform.touchAreas = touchRows[2];
			break;

		case 11: // '\013'
			// Raises the stored best level and writes it as one byte to record "sj1" only when
			// currentLevel exceeds it.
			if (savedLevel < currentLevel)
			{
				savedLevel = currentLevel;
				saveBuffer[0] = (byte)savedLevel;
				Platform.writeRecord("sj1", true, 1, saveBuffer, 0, 1);
			}
			break;

		case 16: // '\020'
		case 17: // '\021'
			menuMode = 4;
			menuDirty = true;
			menuRefresh = true;
			break;

		case 9: // '\t'
		case 10: // '\n'
		case 14: // '\016'
			menuDirty = true;
			// state still holds the old value here, so these pages know where to return.
			returnState = state;
			stateTicks = 0;
			Platform.touchAreas = touchRows[2];
			break;

		case 12: // '\f'
		case 13: // '\r'
		case 15: // '\017'
		case 18: // '\022'
		case 19: // '\023'
			// drawTextPanel rebuilds its text box on the next frame.
			needsTextInit = true;
			Platform.touchAreas = touchRows[0];
			break;

		default:
			break;
		}
		state = i;
		Platform.clearKeys();
	}

	
	/**
	 * Moves the title or system cursor with the key pairs chosen by the bits of i, between 0 and
	 * menuLimit.
	 */
	private static void moveCursor(int i)
	{
		menuIndex = selectOption(menuIndex, 0, menuLimit, i);
	}

	
	/**
	 * Reads /res/snd: an unsigned 16-bit count, an int that is skipped, then raw clip bytes whose
	 * lengths come from soundSizes. A count above the five listed sizes throws after five clips,
	 * and the catch prints it.
	 */
	private void loadSounds()
	{
		try
		{
			currentSound = -1;
			
			Class class1 = getClass();
			DataInputStream datainputstream = new DataInputStream(openResource(class1, "/res/snd"));
			int count;
			players = new Player[count = datainputstream.readShort() & 0xffff];
			soundData = new byte[count][];
			datainputstream.readInt();
			for (int i = 0; i < count; i++)
			{
				soundData[i] = new byte[soundSizes[i]];
				datainputstream.readFully(soundData[i], 0, soundData[i].length);
			}

			datainputstream.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	
	/**
	 * Plays clip i on a loop when sound is on. If i is already the current clip, its player is
	 * only restarted when not in state 400 (Player.STARTED). Otherwise the old player is stopped
	 * and closed, and a new one is built from the stored bytes. The second argument is not read.
	 */
	public static void playSound(int i, int j)
	{
		if (soundOn)
			try
			{
				if (i == currentSound && players[i] != null)
				{
					if (players[i].getState() != 400)
					{
						players[i].setLoopCount(-1);
						players[i].start();
					}
					return;
				}
				stopSound();
				if (currentSound >= 0 && players[currentSound] != null)
					players[currentSound].close();
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[i]);
				// Clips above index 4 are opened as WAV, the others as MIDI.
				players[i] = Manager.createPlayer(bytearrayinputstream, i > 4 ? "audio/x-wav" : "audio/midi");
				players[i].realize();
				players[i].setLoopCount(-1);
				players[i].start();
				currentSound = i;
				bytearrayinputstream.close();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
	}

	
	public static void playBackgroundSound()
	{
		// Plays the level's entry in levelSounds. A negative entry or a level beyond the table
		// leaves the music unchanged.
		if(currentLevel < levelSounds.length && levelSounds[currentLevel] >= 0)
			playSound(levelSounds[currentLevel], -1);
	}

	
	public static void stopSound()
	{
		// Only stops the player, keeping it open, so playSound can restart the same clip cheaply.
		if (currentSound < 0)
			return;
		try
		{
			players[currentSound].stop();
		}
		catch(Exception exception) { }
	}

	
	/**
	 * Draws a full-screen menu page for layout i: background, tabs or title, back button, content
	 * box, a page-specific header, the list, and a bottom hint strip. menuDirty triggers a rebuild
	 * of the list. Tapping a different tab switches menuMode and redraws at once.
	 */
	private static void drawMenuPage(Graphics graphics, int i, int j, int k, boolean flag)
	{
		boxA[0] = 0;
		boxA[1] = 0;
		boxA[2] = Platform.width;
		boxA[3] = Platform.height;
		boxA[4] = 0;
		boxA[5] = 0;
		panel.drawTiled(graphics, 34, boxA);
		boxA[3] -= 2;
		boxA[2] -= 2;
		boxA[0] += 1;
		boxA[1] += 1;
		if (i < 8)
		{
			// On screens 220 pixels high or less, the header is raised 10 pixels.
			int j1 = Platform.height <= 220 ? -10 : 0;
			panel.drawFrame(graphics, 0, Platform.centerX, j1, false);
			panel.getFrameBounds(SpriteSheet.bounds, 0);
			boxA[1] += (SpriteSheet.bounds[3] + j1);
			boxA[3] -= (SpriteSheet.bounds[3] + j1);
			if (i < 4)
			{
				for (int l = 0; l < 4; l++)
				{
					// Four tabs at width × (l + 1) / 5. At width 240 that is x = 48, 96, 144, 192.
					// Shop tabs use width × (l - 3) / 3, giving 80 and 160.
					int k1 = Platform.width * (l + 1) / 5;
					fonts[l != i ? 2 : 3].drawString(menuLabels[l], graphics, k1, 10 + j1, 17);
					if (!messageOpen && Platform.pointerIn(k1 - 13, 10, k1 + 13, 30) && l != i)
					{
						menuMode = l;
						menuDirty = true;
						menuRefresh = true;
						// The page is drawn again for the new tab and this pass stops, so the old
						// content is never painted.
						drawMenuPage(graphics, menuMode, j, k, flag);
						return;
					}
				}

			}
			else if (i < 6)
			{
				for (int l = 4; l < 6; l++)
				{
					int k1 = Platform.width * (l - 3) / 3;
					fonts[l != i ? 2 : 3].drawString(menuLabels[l], graphics, k1, 10 + j1, 17);
					if (!messageOpen && Platform.pointerIn(k1 - 13, 10, k1 + 13, 30) && l != i)
					{
						menuMode = l;
						menuDirty = true;
						menuRefresh = true;
						drawMenuPage(graphics, menuMode, j, k, flag);
						return;
					}
				}

			}
			else
				fonts[3].drawString(menuLabels[i], graphics, Platform.centerX, 10, 17);
		}
		drawButton("\u8FD4\u56DE", graphics, boxA, 36);
		if (i == 0 && Unit.teamCounts[0] > 1)
			drawButton("\u89D2\u8272", graphics, boxA, 40);
		// The content box loses the button height returned in boxA[5].
		boxA[3] -= boxA[5] + 2;
		boxA[4] = 0;
		boxA[5] = 0;
		panel.drawBox(graphics, boxA, layouts[0], 20, null, boxB, -1);
		panel.drawFrame(graphics, 3, boxB[0], boxB[1], false);
		panel.drawFrame(graphics, 3, boxB[0] + boxB[2], boxB[1], true);
		boxB[0] += 2;
		boxB[2] -= 4;
		boxB[1] += 1;
		boxB[3] -= 2;
		// A 26-pixel strip at the bottom of the content box is set aside for the hint text, and
		// both boxes shrink to match.
		clipRect[0] = boxB[0];
		clipRect[2] = boxB[2];
		clipRect[3] = 26;
		clipRect[1] = (boxB[1] + boxB[3]) - clipRect[3] - 1;
		boxB[3] -= clipRect[3] + 2;
		boxA[3] -= clipRect[3] + 2;
		Unit j4 = Unit.getTeamUnit(0, selectedUnit);
		switch (i)
		{
		case 1: // '\001'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
			// Lists show a one-line header: mana (stats 13 of 14) for skills, coins otherwise.
			if (i == 6)
			{
				fonts[0].drawString("\u9B54\u529B:", graphics, boxB[0] + 15, boxB[1] + 6, 20);
				fonts[0].drawString((new StringBuffer()).append(j4.getStat(13)).append("|").append(j4.getStat(14)).toString(), graphics, boxB[0] + 55, boxB[1] + 6, 20);
			} else
			{
				fonts[0].drawString("\u91D1\u94B1:", graphics, boxB[0] + 15, boxB[1] + 6, 20);
				fonts[0].drawString(String.valueOf(Unit.coins), graphics, boxB[0] + 55, boxB[1] + 6, 20);
			}
			boxB[3] = 25;
			boxA[3] -= boxB[3];
			boxA[1] += boxB[3];
			break;

		case 2: // '\002'
		case 8: // '\b'
		case 9: // '\t'
			graphics.setColor(0xfef473);
			break;

		case 0: // '\0'
		{
			int l;
			// Tall screens, 320 and up, get a larger portrait, an experience line and an extra
			// frame. Smaller ones show frame stat 7 in a 80-pixel header.
			if (Platform.height >= 320)
			{
				boxB[3] = 117;
				bubbleA.drawFrame(graphics, j4.getStat(5), boxB[0] + 15, boxB[1] + 102, false);
				l = boxB[0] + (boxB[2] >> 1) - 10;
			} else
			{
				boxB[3] = 80;
				panel.drawFrame(graphics, j4.getStat(7), boxB[0] + 8, boxB[1] + 20, false);
				l = boxB[0] + (boxB[2] >> 1) - 30;
			}
			boxA[3] -= boxB[3];
			boxA[1] += boxB[3];
			fonts[1].drawString(strings[j4.getStat(6)], graphics, boxB[0] + ((l - boxB[0]) / 2), boxB[1] + 2, 17);
			int i2 = j4.getStat(0);
			int i3 = boxB[1] + 2;
			fonts[0].drawString((new StringBuffer()).append("\u7B49\u7EA7 : ").append(i2).toString(), graphics, l, i3, 20);
			i3 += 15;
			if (Platform.height >= 320)
			{
				// The next threshold comes from Unit.expThresholds[level], or 0 past its end.
				fonts[0].drawString((new StringBuffer()).append("\u7ECF\u9A8C : ").append(j4.getStat(1)).append("|").append(i2 < Unit.expThresholds.length ? Unit.expThresholds[i2] : 0).toString(), graphics, l, i3, 20);
				i3 += 15;
			}
			fonts[0].drawString((new StringBuffer()).append("\u4F53\u529B : ").append(j4.getStat(8)).append("|").append(j4.getStat(9)).toString(), graphics, l, i3, 20);
			i3 += 15;
			fonts[0].drawString((new StringBuffer()).append("\u9B54\u529B : ").append(j4.getStat(13)).append("|").append(j4.getStat(14)).toString(), graphics, l, i3, 20);
			i3 += 15;
			fonts[0].drawString((new StringBuffer()).append("\u6B66 : ").append(j4.getStat(18)).toString(), graphics, l, i3, 20);
			i3 += 15;
			fonts[0].drawString((new StringBuffer()).append("\u9632 : ").append(j4.getStat(23)).toString(), graphics, l, i3, 20);
			if (Platform.height >= 320)
				panel.drawFrame(graphics, 1, Platform.centerX, boxB[1] + 105, false);
			break;
		}
			
		case 3: // '\003'
		{
			int fontHeight = fonts[0].getHeight();
			// The five system rows are centred vertically in what is left of the content box.
			int i4 = boxA[3] - (fontHeight + 6) * 5;
			int rowY = boxA[1] + (i4 >> 1);
			for (int row = 0; row < 5; row++)
			{
				String s2 = strings[row + 9];
				if (row == 2)
					s2 = (new StringBuffer()).append(s2).append(strings[soundOn ? 6 : 7]).toString();
				fonts[0].drawString(s2, graphics, Platform.centerX, rowY, 17);
				if (menuIndex == row)
					panel.drawFrame(graphics, 47, Platform.centerX - 50, rowY + (fontHeight >> 1), false);
				// Tapping a row selects it, and tapping the already selected row injects key
				// 16388.
				if (!messageOpen && Platform.pointerIn(Platform.centerX - 60, rowY, Platform.centerX + 60, rowY + 20))
				{
					if (menuIndex == row)
						Platform.injectKey(2, 16388);
					menuIndex = row;
				}
				rowY += fonts[1].getHeight() + 6;
			}
			break;
		}

		default:
			break;
		}
		if (menuDirty)
		{
			menuDirty = false;
			layoutMenu(boxA, i);
		}
		menu.paint(graphics);
		// On key 63 with no message open, help and about pages inject key 16388. List pages select
		// the row under the pointer, or inject 16388 when it was already selected.
		if (!messageOpen && Platform.keyPressed(63))
			if (i == 8 || i == 9)
				Platform.injectKey(2, 16388);
			else if (i != 2 && i != 3)
			{
				int k3;
				if ((k3 = menu.itemAt(Platform.pointerX, Platform.pointerY)) >= 0)
				{
					if (k3 == menu.selected)
						Platform.injectKey(2, 16388);
					else
					{
						menu.select(k3, false);
						updateHint(menu);
					}
				}
			}
		if (i < 8 && i != 2 && i != 3)
		{
			graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			graphics.setColor(0x6b91ab);
			graphics.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			graphics.setColor(0xffee77);
			Platform.font.getHeight();
			int j3 = clipRect[2] - 4;
			int l3;
			if (hintWidth > j3)
				l3 = j3 - stateTicks % (hintWidth + j3);
			else
				l3 = 0;
			graphics.drawString(hintText, clipRect[0] + l3 + 2, clipRect[1] + 1, 20);
		}
	}

	
	/**
	 * Shrinks the box by 2 on every side, gives it to the menu and refills it for layout i. Text
	 * layouts (2, 8, 9, 10) clear the selection and scroll to the top. Lists select row 0 when
	 * menuRefresh is set, otherwise they keep the previous row.
	 */
	private static void layoutMenu(int ai[], int i)
	{
		ai[0] += 2;
		ai[2] -= 4;
		ai[1] += 2;
		ai[3] -= 4;
		menu.rowHeight = 16;
		menu.x = ai[0];
		menu.y = ai[1];
		menu.width = ai[2];
		menu.height = ai[3];
		menu.clear();
		menu.textMode = false;
		Unit j1 = Unit.getTeamUnit(0, selectedUnit);
		switch (i)
		{
		case 0: // '\0'
			// Status page: the two equipped items from slots 2 and 3.
			menu.addItem(j1.slotItem(2), 0);
			menu.addItem(j1.slotItem(3), 0);
			break;

		case 1: // '\001'
		case 5: // '\005'
			menu.scrollBarVisible = false;
			// List values are item indexes times 9, the row stride of Unit.itemTable.
			for (int l = 0; l < Unit.inventory.length; l++)
				if (Unit.inventory[l] > 0)
					menu.addItem(l * 9, Unit.inventory[l]);

			break;

		case 2: // '\002'
			menu.textMode = true;
			menu.anchor = 17;
			// Quest text pairs sit at strings 510 + 2k and 511 + 2k. A quest of -1 shows
			// strings[509].
			int k = Unit.getQuest();
			if (k == -1)
				menu.setText(strings[509]);
			else
				menu.setText((new StringBuffer()).append(strings[510 + (k << 1)]).append("\n \n").append(strings[511 + (k << 1)]).toString());
			break;

		case 4: // '\004'
			menu.scrollBarVisible = false;
			// Shop rows show no count (-1). Skill rows use -2.
			for (int i1 = 0; i1 < Unit.shopItems.length; i1++)
				menu.addItem(Unit.shopItems[i1] * 9, -1);

			break;

		case 6: // '\006'
			menu.scrollBarVisible = false;
			// stats[29] holds the skill count and stats[30..] the skill ids.
			for (int k1 = 0; k1 < j1.stats[29]; k1++)
				menu.addItem(j1.stats[k1 + 30] * 9, -2);

			break;

		case 7: // '\007'
			menu.scrollBarVisible = false;
			for (int l1 = 0; l1 < Unit.inventory.length; l1++)
				if (Unit.inventory[l1] > 0 && Unit.itemTable[(l1 * 9) + 6] == 0)
					menu.addItem(l1 * 9, Unit.inventory[l1]);

			break;

		case 8: // '\b'
		case 9: // '\t'
			menu.textMode = true;
			menu.anchor = 17;
			menu.marker = '+';
			menu.setText(strings[i == 8 ? 28 : 29]);
			break;
			
		case 10: // '\n'
			menu.textMode = true;
			menu.anchor = 17;
			menu.setText(strings[526 + stage]);
			break;

		default:
			break;
		}
		menu.layout();
		if (i >= 8 && i <= 10 || i == 2)
		{
			menu.selected = -1;
			menu.scrollTo(0);
			return;
		}
		// menuRefresh is set on tab changes and cleared after item actions, so the cursor stays on
		// the same row after using or selling.
		int j2 = menuRefresh ? 0 : menu.selected;
		menu.select(j2, false);
		updateHint(menu);
	}

	
	/**
	 * Places a button with frame 4 aligned by i within box ai. It draws the box into boxB and
	 * centres the label, so boxB is overwritten.
	 */
	private static void drawButton(String s, Graphics graphics, int ai[], int i)
	{
		panel.drawAligned(graphics, 4, ai, i, boxB);
		panel.drawBox(graphics, boxB, layouts[0], 20, null, null, -1);
		fonts[1].drawString(s, graphics, boxB[0] + (boxB[2] >> 1), boxB[1] + (boxB[3] >> 1), 3);
	}

	
	/**
	 * Moves the list cursor on key 32768 or 32769 and refreshes the hint for the new row.
	 */
	private static void handleMenuKeys(TextBox h1)
	{
		if (Platform.keyPressed(32768))
		{
			h1.moveSelection(-1);
			updateHint(h1);
		}
		else if (Platform.keyPressed(32769))
		{
			h1.moveSelection(1);
			updateHint(h1);
		}
	}

	
	/**
	 * Held keys scroll by 4 pixels per frame, for text pages.
	 */
	private static void handleScrollKeys(TextBox h1)
	{
		if (Platform.keyHeld(32768))
			h1.scrollBy(-4);
		else
		if (Platform.keyHeld(32769))
			h1.scrollBy(4);
	}

	
	/**
	 * The hint is the string whose id is field 5 of the selected row's item entry. It is empty for
	 * no selection or an id of -1. hintWidth sums the character widths, which drawMenuPage uses to
	 * decide on scrolling.
	 */
	private static void updateHint(TextBox h1)
	{
		int i = h1.selected;
		short hintId;
		hintText = i == -1 ? "" : (hintId = Unit.itemTable[h1.itemValue(i, 0) + 5]) == -1 ? "" : strings[hintId];
		int l = hintText.length();
		hintWidth = 0;
		for (int k = 0; k < l; k++)
			hintWidth = hintWidth + Platform.font.charWidth(hintText.charAt(k));

	}

	
	/**
	 * Builds a menu from itemActions[i], which holds (string id, action kind) pairs. Row 5 has six
	 * pairs and so gives six lines. k names the title string, and a negative k means no title.
	 * Only equip (1) and use (2) menus let the player pick a party member.
	 */
	private static void openItemMenu(int i, int j, int k)
	{
		selectedItemSlot = j;
		int l = 0;
		for (; l < itemActions[i].length; l += 2)
		{
			messageLines[l >> 1] = strings[itemActions[i][l]];
			messageKinds[l >> 1] = (byte)itemActions[i][l + 1];
		}

		openMessage(l >> 1, k < 0 ? null : strings[k], 0, i == 1 || i == 2);
	}

	
	/**
	 * Sizes and centres the message box. For example, three lines with a title and lineHeight 16
	 * give a height of 15 + 4 × 16 = 79. The width is 160 for a menu, or the full screen when j <
	 * 0. j is the starting selected line, and -1 means a plain message that any tap inside closes.
	 */
	private static void openMessage(int i, String s, int j, boolean flag)
	{
		Platform.clearKeys();
		messageTitle = s;
		messageLineCount = i;
		messageSelectable = flag;
		messageBox[3] = 15 + (messageLineCount + (s == null ? 0 : 1)) * menu.lineHeight;
		messageBox[2] = j < 0 ? Platform.width : 160;
		messageBox[0] = Platform.centerX - (messageBox[2] >> 1);
		messageBox[1] = Platform.centerY - (messageBox[3] >> 1);
		messageBox[4] = 0;
		messageBox[5] = 0;
		messageOpen = true;
		selectedLine = j;
		pendingAction = -1;
		targetMember = 0;
		Scene.active = false;
	}

	
	/**
	 * Fills the reward message. Type 0 shares rewards[0] experience evenly and adds level-up and
	 * new-skill lines, 1 grants rewards[1] coins, and 2 grants the item pair at rewards[i] and
	 * rewards[i + 1].
	 */
	private static void showReward(int i, int j)
	{
		int i1;
		switch (j)
		{
		case 0: // '\0'
		{
			Unit j1 = Unit.teamUnits[0][i];
			messageTitle = strings[j1.getStat(6)];
			// Integer division: 100 experience over 3 members gives 33 each.
			int k = Unit.rewards[0] / Unit.teamCounts[0];
			i1 = 1;
			messageLines[0] = (new StringBuffer()).append("\u83B7\u5F97\u7ECF\u9A8C").append(k).append("\u70B9").toString();
			int level;
			if ((level = j1.advanceExp(k)) > 0)
			{
				i1++;
				messageLines[1] = (new StringBuffer()).append("\u5347\u7EA7\u5230").append(level).append("\u7EA7").toString();
				int skill;
				if ((skill = j1.skillForLevel(level)) >= 0)
				{
					j1.appendSkill(skill);
					i1++;
					messageLines[2] = (new StringBuffer()).append("\u5B66\u4F1A\u6280\u80FD:").append(getItemName(skill * 9)).toString();
				}
			}
			break;
		}

		case 1: // '\001'
			messageTitle = null;
			i1 = 1;
			messageLines[0] = (new StringBuffer()).append("\u83B7\u5F97\u91D1\u5E01").append(Unit.rewards[1]).append("\u679A").toString();
			Unit.coins += Unit.rewards[1];
			break;

		case 2: // '\002'
			messageTitle = null;
			i1 = 1;
			messageLines[0] = (new StringBuffer()).append("\u83B7\u5F97:").append(getItemName(Unit.rewards[i] * 9)).append("x").append(Unit.rewards[i + 1]).toString();
			Unit.addItem(Unit.rewards[i], Unit.rewards[i + 1]);
			break;

		default:
			i1 = 0;
			break;
		}
		openMessage(i1, messageTitle, -1, false);
	}

	
	public static void showTaskUpdate(int i)
	{
		messageTitle = "\u4EFB\u52A1\u66F4\u65B0";
		// The quest line is the first string of quest i's pair.
		messageLines[0] = strings[510 + (i << 1)];
		openMessage(1, messageTitle, -1, false);
	}

	
 	public static void showMessage(String s)
	{
		messageLines[0] = s;
		openMessage(1, null, -1, false);
	}

	
	/**
	 * Draws the open message and handles its input. Selectable menus show a member chooser on
	 * kinds 1 and 3. A confirm press applies the selected line's kind and then closes the message.
	 * Plain messages close on confirm or a tap inside the box.
	 */
	private static void renderMessage(Graphics graphics)
	{
		Platform.resetClip(graphics);
		panel.drawBox(graphics, messageBox, layouts[2], 20, null, boxB, -1);
		int i = boxB[0] + (boxB[2] >> 1);
		int j = boxB[1] + 2;
		if (messageTitle != null)
		{
			graphics.setColor(0xb1ff);
			graphics.drawString(messageTitle, i, j, 17);
			j += menu.lineHeight;
		}
		boolean flag = false;
		graphics.setColor(0xffee77);
		for (int k = 0; k < messageLineCount; k++)
		{
			if (messageSelectable)
			{
				// The bitmap font is used for menus and the device font for plain messages.
				if (selectedLine >= 0)
					fonts[1].drawString(messageLines[k], graphics, boxB[0] + 15, j, 20);
				else
					graphics.drawString(messageLines[k], boxB[0] + 15, j, 20);
				byte byte0;
				if ((byte0 = messageKinds[k]) == 1 || byte0 == 3)
				{
					graphics.drawString("<", boxB[0] + 56, j, 24);
					graphics.drawString(">", boxB[0] + 144, j, 20);
					graphics.drawString(strings[Unit.getTeamUnit(0, targetMember).getStat(6)], boxB[0] + 100, j, 17);
					if (selectedLine == k)
					{
						flag = true;
						// Taps on the chooser arrows inject key 16386 or 16387.
						if (Platform.pointerIn(boxB[0] + 70, j, boxB[0] + 90, j + 20))
							Platform.injectKey(2, 16386);
						else if (Platform.pointerIn(boxB[0] + 130, j, boxB[0] + 150, j + 20))
							Platform.injectKey(2, 16387);
					}
				}
			}
			else
			if (selectedLine >= 0)
				fonts[1].drawString(messageLines[k], graphics, i, j, 17);
			else
				graphics.drawString(messageLines[k], i, j, 17);
			if (selectedLine == k)
				panel.drawFrame(graphics, 47, boxB[0], j, false);
			if (selectedLine < 0)
			{
				if (Platform.pointerInRect(messageBox))
					Platform.injectKey(2, 16388);
			}
			else if (Platform.pointerIn(boxB[0], j, boxB[0] + boxB[2], j + 20))
			{
				if (selectedLine == k)
					Platform.injectKey(2, 16388);
				selectedLine = k;
			}
			j += menu.lineHeight;
		}

		// Both key pairs move between lines, wrapping through selectOption.
		if (selectedLine >= 0)
			selectedLine = selectOption(selectedLine, 0, messageLineCount, 1);
		if (flag)
		{
			// Keys 0x8003 and 0x8002 cycle the chosen member when the selected line has a chooser.
			if (Platform.keyPressed(0x8003))
				targetMember = Unit.nextTeamIndex(0, targetMember, 1, true);
			else
			if (Platform.keyPressed(0x8002))
				targetMember = Unit.nextTeamIndex(0, targetMember, -1, true);
		}
		if (Platform.keyPressed(0x8004))
		{
			if (selectedLine >= 0)
			{
				byte byte1 = messageKinds[selectedLine];
				Unit j1 = Unit.getTeamUnit(0, selectedUnit);
				pendingAction = byte1;
				int k1;
				switch (byte1)
				{
				case 2: // '\002'
					// Kind 2 unequips from selectedUnit: stat (field 6 + 1) is cleared and the
					// item returns to the inventory.
					j1.clampStat(Unit.itemTable[selectedItemSlot + 6] + 2 - 1, 0);
					Unit.addItem(selectedItemSlot / 9, 1);
					j1.recalcStats(true, true);
					break;

				case 1: // '\001'
				{
					Unit j2 = Unit.getTeamUnit(0, targetMember);
					short slot = Unit.itemTable[selectedItemSlot + 6];
					int equipped;
					// Kind 1 equips on the chosen member, putting any item already in that slot
					// back into the inventory first.
					if ((equipped = j2.getStat(slot + 2 - 1)) != 0)
						Unit.addItem(equipped, 1);
					j2.clampStat(slot + 2 - 1, selectedItemSlot / 9);
					Unit.addItem(selectedItemSlot / 9, -1);
					j2.recalcStats(true, true);
					break;
				}

				case 3: // '\003'
				{
					Unit j3 = Unit.getTeamUnit(0, targetMember);
					// Kind 3 adds only the positive health and mana values, fields 0 and 1.
					if ((k1 = Unit.itemTable[selectedItemSlot]) > 0)
						j3.addStat(8, k1);
					if ((k1 = Unit.itemTable[selectedItemSlot + 1]) > 0)
						j3.addStat(13, k1);
					Unit.addItem(selectedItemSlot / 9, -1);
					break;
				}

				case 4: // '\004'
					if ((k1 = Unit.itemTable[selectedItemSlot + 7]) <= Unit.coins)
					{
						Unit.coins = Unit.coins - k1;
						Unit.addItem(selectedItemSlot / 9, 1);
					}
					break;

				case 5: // '\005'
					// Selling returns half the price, rounded down. A price of 15 gives 7 coins.
					k1 = Unit.itemTable[selectedItemSlot + 7];
					Unit.coins = Unit.coins + k1 / 2;
					Unit.addItem(selectedItemSlot / 9, -1);
					break;

				default:
					break;
				}
				// Any action other than closing rebuilds the list but keeps the cursor row.
				if (byte1 != 0)
				{
					menuDirty = true;
					menuRefresh = false;
				}
			}
			clearMessage();
		}
	}

	
	/**
	 * Returns i moved by -1 or +1 through Util.wrapRange with bounds j and k, using key pair
	 * 32768/32769 when bit 1 of l is set and 32770/32771 when bit 2 is set. The second pair wins
	 * when both are pressed. For example, i = 2 with key 32769 gives wrapRange(3, 0, 6).
	 */
	private static int selectOption(int i, int j, int k, int l)
	{
		int i1 = 0;
		if ((l & 1) != 0)
		{
			if (Platform.keyPressed(32768))
				i1 = -1;
			else if (Platform.keyPressed(32769))
				i1 = 1;
		}
		if ((l & 2) != 0)
		{
			if (Platform.keyPressed(32770))
				i1 = -1;
			else if (Platform.keyPressed(32771))
				i1 = 1;
		}
		if (i1 != 0)
			return Util.wrapRange(i + i1, j, k);
		else
			return i;
	}

	
	public static void startDialog(int i)
	{
		showingSkip = true;
		Scene.active = false;
		dialogIndex = i;
		dialogStep = 0;
		messageBox[0] = 0;
		messageBox[1] = 0;
		messageBox[2] = Platform.width;
		messageBox[3] = Platform.height;
		messageBox[4] = 0;
		// The dialog panel is two text lines plus 30 pixels. With lineHeight 16 that is 62, and
		// the text box starts 56 pixels above the bottom.
		messageBox[5] = (menu.lineHeight << 1) + 30;
		textBox.setBounds(messageBox[0] + 8, (messageBox[3] - messageBox[5]) + 6, messageBox[2] - 16, menu.lineHeight << 1, 0);
		textBox.clear();
		textBox.visibleHeight = textBox.lineHeight << 1;
		textBox.scrollBarVisible = false;
		textBox.setText(strings[Unit.dialogTable[dialogIndex][2]]);
		dialogLeft = (Unit.dialogTable[dialogIndex][0] & 0x400) == 0;
		// The current touch areas are saved here and restored by endDialog.
		Platform.savedTouchAreas = Platform.touchAreas;
		Platform.touchAreas = touchRows[4];
	}

	
	private static void endDialog()
	{
		showingSkip = false;
		Scene.active = true;
		Platform.touchAreas = Platform.savedTouchAreas;
	}

	
	/**
	 * Resets battle counters to the first party member in phase 0 and starts cursor animation 46.
	 */
	public static void enterBattle(boolean flag, int i)
	{
		inBattle = flag;
		battleTurn = 0;
		battlePhase = 0;
		selectedUnit = 0;
		screen.setAnimation(46, 0);
	}

	
	private static void clearMessage()
	{
		messageOpen = false;
		Scene.active = true;
	}

	
	/**
	 * Draws a unit's health change (red when negative, green with "+" otherwise) and, 30 pixels
	 * lower, its mana change in blue. Each string is drawn twice, one pixel apart, for a heavier
	 * look. i is the vertical drift, and nothing is drawn for a null unit or an i of 0 or less.
	 */
	private static void drawDamage(Graphics graphics, Unit j1, int i)
	{
		if (j1 == null || i <= 0)
			return;
		int k = (j1.posX - Scene.cameraX) + (j1.flipped ? -15 : -10);
		int l = j1.posY - Scene.cameraY - 25 - 30 + i;
		if (j1.hpDelta != 0)
		{
			graphics.setColor(j1.hpDelta < 0 ? 0xff0000 : 0xff00);
			String s;
			graphics.drawString(s = (new StringBuffer()).append(j1.hpDelta < 0 ? "" : "+").append(j1.hpDelta).toString(), k, l, 20);
			graphics.drawString(s, k + 1, l, 20);
		}
		if (j1.lastOpcode != 0)
		{
			graphics.setColor(255);
			String s1;
			graphics.drawString(s1 = (new StringBuffer()).append(j1.lastOpcode < 0 ? "" : "+").append(j1.lastOpcode).toString(), k, l += 30, 20);
			graphics.drawString(s1, k + 1, l, 20);
		}
	}

	
	/**
	 * Passes the turn to the next party member. When the index does not move past the current one,
	 * or when forced, the turn goes to the enemies instead, with menuMode reused as the enemy
	 * index.
	 */
	private static Unit switchUnit(boolean flag)
	{
		int i = Unit.nextTeamIndex(0, selectedUnit, 1, false);
		if (flag || i <= selectedUnit)
		{
			selectedUnit = 0;
			menuMode = Unit.firstActiveIndex(1, false);
			battlePhase = 5;
		} else
		{
			battlePhase = 0;
			selectedUnit = i;
		}
		Unit.clearDeltas(1);
		Unit.clearDeltas(0);
		return Unit.getTeamUnit(0, selectedUnit);
	}

	
	/**
	 * The text box is laid out only on the first frame after setState sets needsTextInit. Later
	 * frames just paint it with the two footer labels.
	 */
	private static void drawTextPanel(Graphics graphics, String s, String s1, String s2)
	{
		if (needsTextInit)
		{
			needsTextInit = false;
			if (textBox == null)
				textBox = new TextBox(20, 0, Platform.font);
			textBox.setBounds(10, 10, Platform.width - 20, Platform.height - textBox.lineHeight - 20, 10);
			textBox.clear();
			textBox.anchor = 17;
			textBox.setText(s);
		}
		Platform.clearScreen(0);
		graphics.setColor(0xffffff);
		textBox.paint(graphics);
		Platform.resetClip(graphics);
		if (s1 != null)
			graphics.drawString(s1, 2, Platform.height - textBox.lineHeight, 20);
		if (s2 != null)
			graphics.drawString(s2, Platform.width - 2, Platform.height - textBox.lineHeight, 24);
	}

	
	public static String getItemName(int i)
	{
		short nameId;
		// Field 4 of the row is the name string id, and -1 gives an empty name.
		if ((nameId = Unit.itemTable[i + 4]) == -1)
			return "";
		else
			return strings[nameId];
	}

	
	/**
	 * Lists the nonzero fields 0 to 3 of a row with their labels. Fields 0 = 5 and 2 = -3 give "[
	 * +5  { -3  ".
	 */
	public static String describeStats(int i)
	{
		StringBuffer stringbuffer = new StringBuffer(30);
		for (int j = 0; j < 4; j++)
		{
			short value;
			if ((value = Unit.itemTable[i + j]) != 0)
			{
				stringbuffer.append(statLabels[0][j]);
				if (value > 0)
					stringbuffer.append("+");
				stringbuffer.append(value);
				stringbuffer.append("  ");
			}
		}

		return stringbuffer.toString();
	}

	
	/**
	 * The wipe advances by a sixteenth of the screen width per frame, and the scene pauses until
	 * it ends.
	 */
	public static void startFade()
	{
		wipeX = 0;
		wipeStep = Platform.width >> 4;
		Scene.active = false;
	}

	/**
	 * RC4 key schedule over the 256-byte state. Adding signed bytes and masking with 0xff gives
	 * the same index as unsigned arithmetic.
	 */
	private void initRc4(byte[] arg0)
	{
		int i4;
		for(i4 = 0; i4 < 256; i4++)
			rc4State[i4] = (byte) i4;

		int j4 = 0;
		for(i4 = 0; i4 < 256; i4++)
		{
			j4 = (j4 + rc4State[i4] + arg0[i4 % arg0.length]) & 0xff;
			byte byte1 = rc4State[i4];
			rc4State[i4] = rc4State[j4];
			rc4State[j4] = byte1;
		}

		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Replaces each char c at position j with (c - 1) XOR j. For example, chars 98 and 98 become
	 * 97 and 96.
	 */
	private String decodeString(String in)
	{
		char carg0[] = new char[in.length()];
		in.getChars(0, in.length(), carg0, 0);
		int key = 0;
		for(int j4 = 0; j4 < carg0.length; j4++)
			carg0[j4] = (char) ((carg0[j4] - 1) ^ key++);

		return new String(carg0);
	}

	/**
	 * RC4 keystream XOR of k4 bytes from arg0 at i4 into arg1 at j4. rc4I and rc4J carry over, so
	 * consecutive calls continue one stream.
	 */
	private void decryptChunk(byte[] arg0, int i4, byte[] arg1, int j4, int k4)
	{
		int i5 = rc4I;
		int j5 = rc4J;
		for(int l5 = 0; l5 < k4; l5++)
		{
			i5 = (i5 + 1) & 0xff;
			j5 = (j5 + rc4State[i5]) & 0xff;
			byte byte1 = rc4State[i5];
			rc4State[i5] = rc4State[j5];
			rc4State[j5] = byte1;
			int i6 = rc4State[i5] + rc4State[j5];
			int j6 = arg0[i4 + l5];
			j6 ^= rc4State[i6 & 0xff];
			arg1[j4 + l5] = (byte) j6;
		}

		rc4I = i5;
		rc4J = j5;
	}

	/**
	 * Sets the five registers to the SHA-1 starting values and allocates a fresh 64-byte block
	 * buffer and 80-word schedule.
	 */
	private final void resetSha()
	{
		sha1H0 = 0x67452301;
		sha1H1 = 0xefcdab89;
		sha1H2 = 0x98badcfe;
		sha1H3 = 0x10325476;
		sha1H4 = 0;
		totalBytes = 0L;
		bufferLen = 0;
		sha1H4 = -1009589776;
		block = new byte[64];
		words = new int[80];
	}

	static void writeInt(byte abyte0[], int i, int j)
	{
		// Stores j big-endian at abyte0[i] to abyte0[i + 3].
		abyte0[i] = (byte)(j >>> 24);
		abyte0[i + 1] = (byte)(j >>> 16);
		abyte0[i + 2] = (byte)(j >>> 8);
		abyte0[i + 3] = (byte)j;
	}

	/**
	 * One SHA-1 compression of the 64 bytes at abyte0[i] into the five registers. The top byte
	 * needs no mask because shifting it left by 24 drops its sign bits.
	 */
	private void processBlock(byte abyte0[], int i)
	{
		int ai[] = words;
		int j = 0;
		for(; j < 16; j++)
		{
			ai[j] = abyte0[i] << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
			i += 4;
		}

		for(j = 16; j < 80; j++)
		{
			int k = ai[j - 3] ^ ai[j - 8] ^ ai[j - 14] ^ ai[j - 16];
			ai[j] = k << 1 | k >>> 31;
		}

		int l = sha1H0;
		int i1 = sha1H1;
		int j1 = sha1H2;
		int k1 = sha1H3;
		int l1 = sha1H4;
		int i2;
		// Four rounds of 20 steps, each with the SHA-1 mixing function and constant for that
		// round.
		for(i2 = 0; i2 < 20; i2++)
		{
			int i3 = (l << 5 | l >>> 27) + (i1 & j1 | ~i1 & k1) + l1 + ai[i2] + 0x5a827999;
			l1 = k1;
			k1 = j1;
			j1 = i1 << 30 | i1 >>> 2;
			i1 = l;
			l = i3;
		}

		for(; i2 < 40; i2++)
		{
			int j3 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + ai[i2] + 0x6ed9eba1;
			l1 = k1;
			k1 = j1;
			j1 = i1 << 30 | i1 >>> 2;
			i1 = l;
			l = j3;
		}

		for(; i2 < 60; i2++)
		{
			int k3 = (l << 5 | l >>> 27) + (i1 & j1 | i1 & k1 | j1 & k1) + l1 + ai[i2] - 0x70e44324;
			l1 = k1;
			k1 = j1;
			j1 = i1 << 30 | i1 >>> 2;
			i1 = l;
			l = k3;
		}

		for(; i2 < 80; i2++)
		{
			int l3 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + ai[i2] - 0x359d3e2a;
			l1 = k1;
			k1 = j1;
			j1 = i1 << 30 | i1 >>> 2;
			i1 = l;
			l = l3;
		}

		sha1H0 += l;
		sha1H1 += i1;
		sha1H2 += j1;
		sha1H3 += k1;
		sha1H4 += l1;
		// 512 is added per block, so totalBytes counts bits, which finishSha relies on when
		// writing the length.
		totalBytes += 512L;
	}

	/**
	 * Pads the buffered tail with 0x80, zeros and the 64-bit bit length, using an extra block when
	 * more than 55 bytes are buffered. It then writes the 20-byte digest at abyte0[i]. block is
	 * dropped, so a second call only rewrites the same digest.
	 */
	private final void finishSha(byte abyte0[], int i)
	{
		byte abyte1[];
		if ((abyte1 = block) != null)
		{
			int j = bufferLen;
			long l = totalBytes + ((long)(j << 3));
			abyte1[j++] = -128;
			if (j > 56)
			{
				for(; j < 64; abyte1[j++] = 0) { }
				processBlock(abyte1, 0);
				j = 0;
			}
			for(; j < 56; abyte1[j++] = 0) { }
			writeInt(abyte1, 56, (int)(l >> 32));
			writeInt(abyte1, 60, (int)l);
			processBlock(abyte1, 0);
			block = null;
			words = null;
		}
		writeInt(abyte0, i, sha1H0);
		writeInt(abyte0, i + 4, sha1H1);
		writeInt(abyte0, i + 8, sha1H2);
		writeInt(abyte0, i + 12, sha1H3);
		writeInt(abyte0, i + 16, sha1H4);
	}

	private final byte[] shaDigest()
	{
		byte abyte0[] = new byte[20];
		finishSha(abyte0, 0);
		return abyte0;
	}

	/**
	 * Fills a partial block first, then compresses whole 64-byte blocks straight from the input
	 * and keeps the rest in block. Input shorter than the free space is only appended.
	 */
	private final void updateSha(byte abyte0[], int i, int j)
	{
		if (bufferLen > 0)
		{
			int k = 64 - bufferLen;
			if (j >= k)
			{
				System.arraycopy(abyte0, i, block, bufferLen, k);
				processBlock(block, 0);
				bufferLen = 0;
				i += k;
				j -= k;
			}
		}
		for(; j >= 64; j -= 64)
		{
			processBlock(abyte0, i);
			i += 64;
		}

		System.arraycopy(abyte0, i, block, bufferLen, j);
		bufferLen += j;
	}

	/**
	 * Raising startedCount lets openResource and currentTimeMillis return real values.
	 */
	private void markStarted()
	{
		startedCount++;
	}

	/**
	 * Reads a big-endian int from abyte0[i] to abyte0[i + 3].
	 */
	static int readInt(byte abyte0[], int i)
	{
		return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
	}

	/**
	 * Checks and decrypts blob out with key bytes in. Byte 0 must equal keyVersion. RC4 is keyed
	 * by SHA-1 of out[1..7] followed by in, and the bytes from offset 8 on are decrypted. The last
	 * 20 decrypted bytes must match SHA-1 of the 8 header bytes plus the rest. The decrypted text
	 * then holds an output length, a marker that must be -1, and the payload. Any failure throws
	 * IllegalArgumentException.
	 */
	private byte[] decryptData(byte[] in, byte[] out)
	{
		int i4 = out.length;
		byte abyte2[];
		// 36 is the minimum length: 8 header bytes, two ints and a 20-byte digest.
		if (i4 < 36 || out[0] != keyVersion)
			throw new IllegalArgumentException();
		resetSha();
		updateSha(out, 1, 7);
		updateSha(in, 0, in.length);
		initRc4(shaDigest());
		decryptChunk(out, 8, abyte2 = new byte[i4 - 8], 0, i4 - 8);
		resetSha();
		updateSha(out, 0, 8);
		updateSha(abyte2, 0, i4 - 28);
		byte abyte3[] = shaDigest();
		for(int i1 = 0; i1 < 20; i1++)
			if (abyte3[i1] != abyte2[i4 - 28 + i1])
				throw new IllegalArgumentException();

		int k1 = readInt(abyte2, 0);
		int k = readInt(abyte2, 4);
		byte abyte0[] = new byte[k1];
		if (k == -1)
		{
			// The payload is everything between the two ints and the digest. A 1000-byte blob
			// gives 964 bytes, copied into an array of the stated length.
			System.arraycopy(abyte2, 8, abyte0, 0, i4 - 36);
			return abyte0;
		} else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Builds a 16-byte key from two decoded 8-char strings and decrypts encryptedData. null means
	 * any step failed.
	 */
	private byte[] loadKeyData()
	{
		try
		{
			byte abyte0[] = new byte[16];
			System.arraycopy(decodeString("73d3c67?").getBytes(), 0, abyte0, 0, 8);
			System.arraycopy(decodeString("ceh5a348").getBytes(), 0, abyte0, 8, 8);
			return decryptData(abyte0, encryptedData);
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	/**
	 * The decrypted payload starts with 20 big-endian ints, stored as decimal text (bytes 0, 0, 1,
	 * 0 become "256"), followed by an image from offset 80. A null payload or image makes the
	 * MIDlet destroy itself.
	 */
	private void loadResources()
	{
		try
		{
			encryptedData = loadKeyData();
			int i = 0;
			for(int j = 0; j < decodedStrings.length; j++)
			{
				decodedStrings[j] = (new StringBuffer()).append("").append((encryptedData[i] & 0xff) << 24 | (encryptedData[i + 1] & 0xff) << 16 | (encryptedData[i + 2] & 0xff) << 8 | encryptedData[i + 3] & 0xff).toString();
				i += 4;
			}

			titleImage = Image.createImage(encryptedData, 80, encryptedData.length - 80);
			encryptedData = null;
			if (titleImage == null)
				midlet.notifyDestroyed();
		}
		catch(Exception exception)
		{
			encryptedData = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Passes control to the owning CMidlet's stopAll and exitApp. A MIDlet of another class throws
	 * here, and run's catch absorbs it.
	 */
	public void quit()
	{
		CMidlet cCanvas = (CMidlet)midlet;
		cCanvas.stopAll();
		cCanvas.exitApp();
	}

	private void update() { }

	/**
	 * Decryption runs before the canvas is shown, so titleImage already exists for the first
	 * paint.
	 */
	public MainCanvas(MIDlet midlet1)
	{
		frameInterval = 64;
		targetTime = 2048L;
		elapsedTime = 0L;
		midlet = midlet1;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Shows the title for a fixed number of visible frames. elapsedTime advances by frameInterval
	 * per shown frame, whatever time really passed, so 2048 / 64 gives 32 frames, each padded to
	 * at least 64 ms. Frames are not counted while the canvas is hidden. After that it marks the
	 * canvas started and calls quit.
	 */
	public void run()
	{
		while (elapsedTime < targetTime)
			if (isShown())
			{
				long l = System.currentTimeMillis();
				update();
				repaint();
				serviceRepaints();
				int j;
				if ((j = (int)(System.currentTimeMillis() - l)) < frameInterval)
				{
					try
					{
						Thread.sleep(frameInterval - j);
					}
					catch(Exception exception) { }
					elapsedTime += frameInterval;
				} else
				{
					elapsedTime += frameInterval;
				}
			}
		markStarted();
		try
		{
			quit();
		}
		catch(Exception exception1) { }
	}

	/**
	 * Starts run on a new thread.
	 */
	public void start2()
	{
		(new Thread(this)).start();
	}

	/**
	 * Before the start mark, each paint decodes one more entry of decodedStrings and draws the
	 * title image centred on black. After the mark it draws nothing.
	 */
	public void paint(Graphics g)
	{
		if (startedCount < 1)
		{
			if (decodeProgress < 20)
			{
				decodedStrings[decodeProgress] = decodeString(decodedStrings[decodeProgress]);
				decodeProgress++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			if (titleImage != null)
				g.drawImage(titleImage, getWidth() / 2, getHeight() / 2, 3);
			return;
		}
		else
		{
			return;
		}
	}

	/**
	 * True when intSeed8 differs from the hash of decodedStrings[14] minus elapsedTime. checkB
	 * does the same with intSeed7 and entry 12.
	 */
	public static boolean checkA()
	{
		return intSeed8 != hashString(decodedStrings[14]) - elapsedTime;
	}

	public static boolean checkB()
	{
		return intSeed7 != hashString(decodedStrings[12]) - elapsedTime;
	}

	/**
	 * Starting at 147, bytes are folded from last to first as h = 147 × h XOR byte. A single byte
	 * 65 gives 21609 XOR 65 = 21544.
	 */
	private static final int hashString(String s1)
	{
		byte abyte0[] = s1.getBytes();
		int i = 147;
		try
		{
			for(int j = abyte0.length; j > 0;)
				i = 147 * i ^ abyte0[--j];

		}
		catch(Exception exception)
		{
			return i;
		}
		return i;
	}

	public static long currentTimeMillis()
	{
		// Returns 0 until the start mark.
		if (startedCount < 1)
			return 0L;
		return System.currentTimeMillis();
	}

	public static InputStream openResource(Class c, String s)
	{
		// Returns null before the start mark. A null class falls back to the String class, with a
		// leading slash added to relative names.
		if(startedCount < 1)
			return null;
		if(c != null)
			return c.getResourceAsStream(s);
		if(!s.startsWith("/"))
			s = (new StringBuffer()).append("/").append(s).toString();
		return "".getClass().getResourceAsStream(s);
	}

	// Instance fields
	private int rc4I;
	private int rc4J;
	private int sha1H0;

	private int sha1H1;

	private int sha1H2;

	private int sha1H3;

	private int sha1H4;

	/**
	 * Processed length in bits, despite the name.
	 */
	private long totalBytes;

	/**
	 * Bytes waiting in block for a full 64-byte compression.
	 */
	private int bufferLen;

	private byte block[];

	private int words[];

	/**
	 * Minimum frame time in milliseconds for run's loop, and the amount elapsedTime grows per
	 * frame.
	 */
	private int frameInterval;

	/**
	 * elapsedTime at which run ends its title loop.
	 */
	private long targetTime;

	private Image titleImage;

	/**
	 * Required value of the first byte of any blob decryptData accepts.
	 */
	private byte keyVersion = 2;

	private final byte rc4State[] = new byte[256];

	// Static fields
	private static int startedCount;

	/**
	 * Counted in frameInterval steps rather than measured time, and subtracted from the hashes in
	 * checkA and checkB.
	 */
	private static long elapsedTime;

	private static MIDlet midlet;

	private static int intSeed1 = 162494330;
	private static long longSeed0 = 19526L;
	private static int intSeed2 = 987902690;
	private static long longSeed1 = 1610905478L;
	private static int intSeed3 = -270746416;
	private static long longSeed2 = -380046988L;
	private static int intSeed4 = 285017570;
	private static long longSeed3 = -624049017L;
	private static int intSeed5 = 1402502940;
	private static long longSeed4 = 466154551L;
	private static int intSeed6 = -664336614;
	private static long longSeed5 = -779149751L;
	/**
	 * Compared by checkB.
	 */
	private static int intSeed7 = 3172581;
	private static long longSeed6 = -118880052L;
	/**
	 * Compared by checkA.
	 */
	private static int intSeed8 = -1477866064;
	private static long longSeed7 = 285017570L;
	private static int intSeed9 = -93731927;
	private static long longSeed8 = 2041162680L;
	private static int intSeed10 = 1760009450;
	private static long longSeed9 = -1923111440L;

	static int state;
	/**
	 * Frames spent in the current state. render adds one per frame, and some states reset it or
	 * use it for animation and scrolling.
	 */
	private static int stateTicks;
	/**
	 * State to return to from text pages, captured by setState before it switches.
	 */
	private static int returnState;
	/**
	 * Current page or tab in menus. In battle it is also the index of the acting enemy.
	 */
	private static int menuMode;
	/**
	 * Tells drawMenuPage to call layoutMenu on the next frame.
	 */
	private static boolean menuDirty;
	private static boolean menuRefresh;
	private static int selectedUnit;
	private static int menuIndex;
	private static int menuLimit;
	private static MenuList menu;
	/**
	 * Pairs given to Platform.bindKey at init, one pair per key index.
	 */
	private static int[][] menuActions = {
		{ 50, 16384 },
		{ 56, 16385 },
		{ 52, 16386 },
		{ 54, 16387 },
		{ 53, 16388 }};	
	/**
	 * Intro sprite first, then the menu sprite (39), which also serves as the battle cursor.
	 */
	private static Sprite screen;
	private static SpriteSheet panel;
	private static SpriteSheet bubbleA;
	private static SpriteSheet bubbleB;
	static SpriteSheet portrait;
	
	private static Image splashImage;
	private static Image titleBg;	
	private static boolean showingSkip;
	private static boolean soundOn;
	private static byte[] saveBuffer = new byte[4];
	private static int savedLevel;
	/**
	 * Scratch rectangles: x, y, width, height, then two values that the panel helpers read or
	 * write. They are shared by every drawing helper, so their contents are not kept across calls.
	 */
	private static int[] boxA = new int[6];
	private static int[] boxB = new int[6];
	
	private static int sheetCount;
	static SpriteSheet[] sheets;
	/**
	 * Holds one string while loadStrings builds it, which caps strings at 512 chars.
	 */
	private static char[] charBuffer = new char[512];
	/**
	 * Bottom hint strip of the current menu page: x, y, width, height.
	 */
	private static int[] clipRect = new int[4];
	// Hint text display
	private static String hintText;
	private static int hintWidth;
	/**
	 * Row 0 holds the labels describeStats puts before fields 0 to 3.
	 */
	private static String[][] statLabels = { { "[ ", "] ", "{ ", "} " }, { "\u6B66\u5668", "\u76D4\u7532", "\u5750\u9A91" } }; // 武器, 盔甲, 坐骑
	private static String messageTitle;
	/**
	 * Lines of the open message, at most 8.
	 */
	private static String[] messageLines = new String[8];
	/**
	 * Action kind for each message line, applied by renderMessage on confirm.
	 */
	private static byte[] messageKinds = new byte[8];
	/**
	 * Message box rectangle in the same six-int layout as boxA.
	 */
	private static int[] messageBox = new int[6];
	
	private static int messageLineCount;
	private static boolean messageSelectable;
	/**
	 * Highlighted message line, or -1 for a plain message.
	 */
	private static int selectedLine;
	private static int targetMember;
	private static int menuCursor;
	/**
	 * Kind confirmed in the last message, or -1 from openMessage. Battle phases 1 and 3 act on it.
	 */
	private static int pendingAction;
	private static boolean needsTextInit;
	private static int selectedItemSlot;
	private static int battlePhase;
	private static int battleTurn;
	/**
	 * Holds a frame count in battle phases 7 and 8. Otherwise it holds the item-table row offset
	 * of the chosen action.
	 */
	static int actionTimer;
	private static TextBox textBox;
	private static Unit activeUnit;

	private static int dialogIndex;
	private static int dialogStep;
	private static boolean dialogLeft;

	private static int wipeStep;

	/**
	 * Rows of (string id, action kind) pairs, indexed by the kind passed to openItemMenu. Row 5 is
	 * the battle command menu, whose kinds 6 to 10 are handled in battle phase 1.
	 */
	private static short[][] itemActions = {
		{ 145, 2, 21, 0 },
		{ 146, 1, 21, 0 },
		{ 147, 3, 21, 0 },
		{ 148, 4, 21, 0 },
		{ 149, 5, 21, 0 },
		{ 150, 6, 151, 7, 152, 8, 153, 9, 154, 10, 21, 0 } };

	private static Player[] players;
	private static byte[][] soundData;
	/**
	 * Index of the clip last started, or -1 before any.
	 */
	private static int currentSound;
	/**
	 * Byte length of each clip in /res/snd, in file order.
	 */
	private static int[] soundSizes = { 14205, 6254, 3301, 5592, 738 };
	/**
	 * Music clip for each level, used by playBackgroundSound.
	 */
	private static byte[] levelSounds = { 2, 2, 3, 2, 3, 3, 3, 4, 4, 4, 4, 4 };
	/**
	 * Frame id rows for panel drawing. Row 0 is used for menu and button boxes, row 1 for the
	 * loading bar, row 2 for the message and status boxes, and row 5 for the health and mana bars.
	 */
	static final int layouts[][] = {
		{ 7, 8, 9, 11, 13, 12, 10, 14, -1 },
		{ 41, 42, 43, 44 },
		{ 23, 25, 24, 29, 26, 30, 27, 28, 34 }, 
		{ 15, 17, 16, 19, 18, 20, 21, 22, 34 },
		{ 50, 49, 51, 6 },
		{ 31, 32 },
		{}, {}, {}, {}, {}, {}, {}, {} };
	/**
	 * Page titles by menuMode: tabs 0 to 3 for the pause menu, 4 and 5 for the shop, the rest
	 * shown as single titles.
	 */
	private static String[] menuLabels = {
		"\u72B6\u6001",  // 状态
		"\u7269\u54C1",  // 物品
		"\u4efb\u52A1",
		"\u7CFB\u7EDF",
		"\u4E70\u5165",
		"\u5356\u51FA",
		"\u6280\u80FD",
		"\u4F7F\u7528",
		"\u5E2E\u52A9",
		"\u5173\u4E8E" }; // '关于'

	private static BitmapFont[] fonts;
	static String[] strings;
	/**
	 * Decimal strings taken from the decrypted payload, then transformed one per frame by paint.
	 */
	private static String[] decodedStrings = new String[20];
	// Encrypted payload: 20 packed integers, then an image from offset 80
	private static byte[] encryptedData = {
		2, 70, 51, -68, 43, -14, 43, -23, 70, 27,
		-89, 24, 51, 79, 36, -20, -57, -21, 6, -89,
		84, -88, -84, 99, -12, 40, -80, -34, -69, 88,
		25, 90, 25, 80, -21, -85, 34, 20, -12, 59,
		11, 41, -20, 51, 50, 60, 51, 68, 98, -35,
		-78, -124, 37, 39, -96, 101, 72, 10, 46, -8,
		-107, -69, -38, -84, -72, -128, 50, -102, -27, -18,
		53, 82, -97, -109, -126, -116, 19, -105, -90, 36,
		93, 69, -27, -101, -120, 7, 124, 88, -107, -123,
		-77, 66, 101, 45, 4, -37, 34, -30, 118, -84,
		-77, 37, 33, 72, -112, -70, 65, -37, -48, -126,
		67, 69, 116, -86, 117, -85, 101, 24, 101, -24,
		-96, -9, -58, 120, 28, 16, 96, -107, 27, -109,
		121, -25, -85, 75, 59, 106, 40, -81, 7, 32,
		-10, 92, -6, -8, -36, 119, -30, 96, 14, 116,
		38, 92, -14, 119, -75, 115, -63, 52, 117, -3,
		68, 49, -74, 83, 98, 95, -98, 86, -77, 34,
		-126, -97, 120, -121, -78, 102, 52, -49, -37, -89,
		65, 32, -126, -120, -65, 108, -37, 41, 68, -63,
		-89, 107, 22, -9, 63, 106, 95, 20, 61, -125,
		8, 13, 26, -77, 66, -34, 51, 15, 32, -40,
		-104, -10, -48, 12, 79, 56, -28, -24, -64, 74,
		-8, 127, 46, -120, 79, 1, 11, -42, 99, -115,
		18, 50, 75, 120, -77, 13, -40, -39, 126, 45,
		2, -21, -67, -55, 46, 15, -50, -29, 81, 3,
		-95, -49, -78, -8, -103, 12, -48, -116, -64, 76,
		94, 100, -59, 40, -61, -128, 34, -109, 75, 3,
		-126, 122, 56, 46, -6, -47, 88, 67, -65, 0,
		-117, -72, -115, -27, -19, 75, 45, -102, 67, -32,
		60, -18, 73, -101, -27, -118, -111, -43, 96, -128,
		79, 8, 58, -90, 65, 43, 9, 78, -60, 80,
		107, 64, 22, 11, 3, 28, -50, -88, -126, 83,
		28, 59, 93, 116, 91, -66, -71, 106, 123, 108,
		90, 73, -36, -70, 126, -88, -109, -25, 89, -18,
		-26, -7, 95, 53, -77, 83, -110, -32, 88, 58,
		-107, -77, 119, 57, -126, 64, -34, -22, 101, 29,
		8, 76, 2, -98, 56, -8, -83, -66, 86, 108,
		-100, 29, 119, -69, 36, 64, -118, 49, -118, -22,
		-22, -93, -60, 109, -97, 81, -51, -11, -64, -119,
		-73, -23, 23, -61, -114, 24, 40, 49, -52, -33,
		67, 9, 101, -37, 91, 65, -1, 117, 42, -67,
		-110, 123, -11, 64, 13, -42, -25, -44, -31, 5,
		71, -114, 68, 17, 73, 77, -61, 50, 25, -47,
		25, -75, -44, -15, -107, 3, -9, 79, 46, -69,
		-108, 85, 31, -63, 25, 62, 112, -9, -98, -96,
		45, -90, -16, 51, 53, -31, -127, 40, 29, -63,
		63, -2, -117, -108, 118, 27, 25, -20, -120, -117,
		-28, 36, 108, 22, -82, -123, 13, -82, -104, -16,
		28, -3, -122, 80, -127, 102, 73, -24, 86, -77,
		-113, -27, -92, -119, -97, 105, 7, -104, -40, -21,
		55, 125, 28, 51, 112, 3, -127, 35, 122, -30,
		11, -18, 4, 2, 100, -70, 57, -96, 64, -23,
		-71, -117, -53, 101, -108, 6, -114, 108, 65, 29,
		40, -47, -65, -55, 84, 82, 49, -15, 125, 56,
		12, 24, 102, 125, 68, 72, -60, -101, -117, -79,
		125, -6, 120, -17, -108, 11, -107, 16, -56, 17,
		-89, -110, -77, 114, -29, 13, -113, -72, 73, 82,
		48, 101, -120, 64, -61, 106, -72, 60, 23, 34,
		115, -54, 28, 92, 30, -5, 29, -17, -102, 121,
		97, 102, 21, -74, 29, -62, 67, -27, 17, -26,
		-110, -62, -48, -103, -88, 100, -47, -93, 28, 29,
		101, -111, 63, -54, -124, -68, 86, 108, -90, -43,
		38, 34, 65, 98, 79, -128, -83, 43, 54, -12,
		-37, 0, -95, 57, 100, -56, 54, -83, -116, -99,
		-47, -127, -40, 15, 31, -6, 56, -40, -81, -20,
		-110, -63, -104, 34, -40, -66, 24, 33, -62, 49,
		1, -70, -31, 115, 19, 89, 40, 47, -123, 68,
		-106, 10, -110, 109, -94, -80, 25, -85, 83, 36,
		-48, 3, -83, 40, 39, 59, -71, -112, -87, -106,
		-109, -92, 75, 6, 79, -19, -79, 22, -104, -103,
		82, -114, 118, -108, 55, -119, 106, -15, -31, -120,
		104, -3, -98, 107, -84, 85, -62, -77, 63, 19,
		37, -109, 15, -67, 114, -19, 11, 70, 7, 56,
		-81, -64, -88, -41, -59, 40, 50, -4, 25, 123,
		-34, 125, -81, 111, 14, 125, -71, 12, 118, -126,
		-36, 78, -47, 34, 20, -115, 59, 1, -55, 113,
		-5, 6, -101, 80, -56, 34, 73, -113, 127, -49,
		124, 82, 44, -31, -103, 22, -59, 120, -108, -124,
		79, -107, 113, 122, 115, -39, -73, -12, -124, -95,
		-96, 61, 79, -34, 13, 64, -86, 107, 98, -13,
		84, -57, 16, -73, 89, 123, 71, 123, -53, 62,
		-9, 5, 117, -112, -103, -96, -98, 70, -62, -128,
		40, 56, 26, -58, 6, -18, -82, 56, 60, -28,
		79, -58, 102, 114, 100, -59, -40, 112, -58, 83,
		-50, -77, -63, -31, -14, 8, 71, -44, 125, -40,
		-63, 98, 77, 23, 69, -128, -20, 104, -47, -13,
		-48, -4, -127, -88, 111, -35, 23, -18, 98, -77,
		-74, 113, 49, -29, 88, 7, -114, -19, -9, -56,
		31, 65, -31, -50, 16, 40, -38, 41, -37, 28,
		-101, -107, 3, -86, -119, 103, -20, 103, -71, 87,
		-64, 71, -122, -65, -76, -45, -73, 57, 45, -91,
		-56, 75, 66, -77, 73, 57, 45, -82, 33, -121,
		-13, -34, -87, -56, 77, -86, -45, 49, -48, 48,
		69, -26, 69, 33, -54, 64, 5, 122, -47, 61,
		-23, -32, 43, 40, -117, -69, 46, -79, -122, -5,
		-61, -11, -42, 34, -86, 54, 103, -106, 0, -97,
		-77, -101, -68, 19, -89, -11, 122, -53, 116, -98,
		16, -42, 103, 41, -103, -66, -63, 100, 60, 11,
		25, -68, -76, 38, 58, -8, -29, -40, 91, 23,
		114, 94, 58, 6, 95, -52, 39, -127, -61, -49,
		26, -100, 1, 39, -56, -101, 3, 3, -128, 66,
		34, 123, -77, -108, 73, -26, 105, -74, -100, 65,
		45, -18, -101, -94, 69, 37, -65, 68, -96, -91,
		39, 108, -89, 13, 1, 110, 101, 112, 122, -36,
		16, -97, -20, -22, 88, 53, -40, 22, -2, -23,
		86, -35, 11, 91, 64, -2, -118, 104, 1, -52,
		65, -89, 3, -40, -56, 127, 75, 85, 23, -28,
		-60, -89, -15, -46, -121, 127, -77, 43, 82, 99,
		65, -38, -11
	};
	
	/**
	 * Each row is installed as Platform.touchAreas for one group of screens: 0 for confirm panels,
	 * 1 for the title, 2 for menu pages, 3 for play and 4 for dialogs.
	 */
	private static short[][] touchRows = {
		{ 514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390 },
		{ 12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388 },
		{ 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390 },
		{ 514, 0, -30, 30, 0, 16389 },
		{ 4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388 }
	};
}
