/*
 * Drives the game's screens as a state machine: the int state decides how update, handleKey and
 * handleSoftKey behave, and softKeys holds the soft-key ids of the current screen. update runs
 * once per tick: it counts down timers and fires at most one automatic transition. handleKey
 * routes each key either to handleSoftKey, which may pass the highlighted currentOptions entry to
 * handleAction, or to the screen's own cursor, list or tab movement. Digging a map cell drops
 * cards: dropCard reserves a neighbouring cell and starts an animation, applyPending then moves
 * that point to pendingPoints, and the player or messageTimer collects it. Loading screens use
 * state 21 and return to the state stored by setReturn.
 */
package unnamed;

import biz.cyridor.isle.Main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameState {
	/**
	 * Dig sounds, indexed by a cell's flags when tryPlaceAt starts a dig.
	 */
	public static final int[] SOUND_IDS = { Main.SOUND_MINING_ON_STONE, Main.SOUND_DIGGING_SAND, Main.SOUND_CUTTING_TREES_GRASS };
	/**
	 * Drop sounds indexed by card type 0 to 4; type 0 maps to 0.
	 */
	public static final int[] SOUND_BY_TYPE = { 0, Main.SOUND_GOLD_FOUND, Main.SOUND_FRUIT_FOUND, Main.SOUND_TREASURE_FOUND, Main.SOUND_TREASURE_FOUND };
	/**
	 * Each *_MENU triple becomes softKeys through setState. Index 0 is sent to handleSoftKey on
	 * code 5, index 1 on code 4 and index 2 on code 6. A -1 at index 1 lets code 4 reach the
	 * screen's own action instead.
	 */
	public static final int[] MAIN_MENU = { 2, -1, 4 };
	public static final int[] BUY_MENU = { 1, 3, 3 };
	public static final int[] RESULT_MENU = { 1, 3, 3 };
	public static final int[] NAV_MENU = { 0, 3, 3 };
	public static final int[] EXIT_MENU = { -1, 3, 3 };
	public static final int[] DAY_MENU = { -1, 3, 3 };
	public static final int[] TIP_MENU = { 0, 3, 3 };
	public static final int[] LIST_MENU = { 0, 3, 3 };
	public static final int[] INFO_MENU = { 0, 3, 3 };
	public static final int[] CONFIRM_MENU = { 0, 3, 3 };
	public static final int[] SELECT_MENU = { 0, 3, 3 };
	public static final int[] LEVEL_MENU = { -1, 3, 3 };
	public static final int[] STAGE_MENU = { 0, 3, 3 };
	public static final int[] STORE_MENU = { 0, 3, 3 };
	public static final int[] BONUS_MENU = { 0, 3, 3 };
	public static final int[] UPGRADE_MENU = { 0, 3, 3 };
	public static final int[] ENDING_MENU = { 2, 3, 5 };
	public static final int[] ERROR_MENU = { 0, 3, 1 };
	public static final int[] PLAY_MENU = { -1, -1, -1 };
	public static final int[] SAVE_MENU = { 0, 3, 3 };
	public static final int[] CLEAR_MENU = { -1, 3, 3 };
	public static final int[] CONFIRM_DIALOG_MENU = { 1, 3, 3 };
	public static final int[] DETAIL_MENU = { 0, 3, 3 };
	/**
	 * Action ids laid out as two rows of three for state 3. moveGrid keeps gridRow and gridCol
	 * inside this table and handleGridAction runs the id under them; for example row 1, column 2
	 * gives 5, the main menu.
	 */
	public static final int[][] GRID_ORDER = { { 0, 1, 2 }, { 3, 4, 5 } };
	/**
	 * Shared, mutable values read by action id. handleAction spends CHOICE_VALUES[3] diamonds to
	 * unlock a stage after enterLevel stores the stage depth there, and restartLevel spends
	 * CHOICE_VALUES[1], which showStageChoices sets to 1.
	 */
	public static final int[] CHOICE_VALUES = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * The *_CHOICES, *_OPTIONS and FILTER_* arrays become currentOptions. Each entry is an action
	 * id that handleAction dispatches for the current state, and 0 and 4 both go back through
	 * handleSoftKey(0).
	 */
	public static final int[] FIRST_TARGETS = { 3, 0 };
	public static final int[] BUILD_CHOICES = { 11, 12, 20 };
	public static final int[] ORDER_CHOICES = { 2, 1, 0 };
	public static final int[] HEAD_CHOICES = { 2, 0 };
	public static final int[] BUILD_OPTIONS = { 12, 1, 4 };
	public static final int[] TOWER_CHOICES = { 1, 4 };
	public static final int[] EMPTY_CHOICES = { 5, 0 };
	public static final int[] NO_COST_CHOICES = { 5, 0 };
	public static final int[] ZERO_CHOICES = { 0 };
	public static final int[] ELEVEN_CHOICES = { 11 };
	public static final int[] BONUS_CHOICES = { 0, 6 };
	/**
	 * Settings rows: 7 opens the reset confirmation and 8 the language menu. The last row toggles
	 * sound: 10 turns it off from FILTER_ON and 9 turns it on from FILTER_OFF.
	 */
	public static final int[] FILTER_ON = { 7, 8, 10 };
	public static final int[] FILTER_OFF = { 7, 8, 9 };
	/**
	 * Main menu ids 13 to 17 open play, settings, help, about and exit. In PLAY_CHOICES, 18 opens
	 * state 7 with no objective selected, and 19 resets the save and selects the first stage of
	 * the first area.
	 */
	public static final int[] MAIN_MENU_CHOICES = { 13, 14, 15, 16, 17 };
	public static final int[] PLAY_CHOICES = { 18, 19 };

	/**
	 * Stage being played. It is null on the screens reached through loadStage, which still loads a
	 * map, and saveProgress writes only when both level and map are set.
	 */
	public Level level;
	public GameMap map;
	public int mapOriginX = 0;
	public int mapOriginY = 200;
	public int cursorX = 0;
	public int cursorY = 0;
	/**
	 * Cell being dug while in state 2; finishBuild and dropCard read it once the dig cooldown
	 * ends.
	 */
	public int pendingCol;
	public int pendingRow;
	private Player2 player;
	/**
	 * -1 means idle. finishBuild sets it to 5000 when a cleared cell drops cards. Once it reaches
	 * 0, update collects one pending drop per tick until pendingPoints is empty and then sets it
	 * back to -1.
	 */
	public long messageTimer = 0L;
	/**
	 * Drop points whose animation has ended and which wait to be picked up; each Point's tag is an
	 * index into player.cards.
	 */
	public Vector pendingPoints = new Vector();
	/**
	 * Cells chosen by dropCard while the drop animation runs. applyPending moves them to
	 * pendingPoints, and dropCard avoids cells listed in either vector.
	 */
	private Vector reservedPoints = new Vector();
	/**
	 * Screen id tested by update, handleKey and handleSoftKey; set it through setState so that
	 * softKeys changes with it.
	 */
	public int state;
	public int[] softKeys;
	public int gridCol = 0;
	public int gridRow = 0;
	/**
	 * Index into player.availableCards for state 4, or -1 when that list is empty (see clampList).
	 */
	public int listIndex;
	public String hint;
	public int[] levelReward;
	/**
	 * Card index of the map object whose purchase startBuildTile started; handleAction uses it to
	 * preselect that item after entering group 0.
	 */
	public int pendingUnitId = -1;
	public int listSize;
	public int listScroll = 0;
	/**
	 * Finished quest shown in state 13. Its rewards are paid and the field is cleared when that
	 * screen is closed.
	 */
	public Zone reward;
	public int selectedLevel;
	public boolean bonusReady;
	public boolean fromStart;
	/**
	 * -1 means idle. applyCardEffect sets 1000 after a collection card, and update counts it down
	 * to 0. In state 0 a value of 0 opens the level select, which resets it to -1.
	 */
	public long actionTimer = -1L;
	/**
	 * Index of the card just collected that opened the level select, or -1. While it is set, state
	 * 15 offers only ELEVEN_CHOICES and ignores movement keys.
	 */
	public int pendingCardIndex = -1;
	public int groupChoice;
	public int selectedItem;
	public int[] selectionIds;
	/**
	 * Set to 1000 after each purchase; state 17 refuses another purchase until it counts down to 0
	 * or below.
	 */
	public long checkTimer;
	/**
	 * Unit picked for placement in state 19; its prices are charged only when placeItem succeeds.
	 */
	public ItemDef pendingItem;
	/**
	 * Set by loadStage. When the loading state ends, update clears it and shows the expanded-area
	 * note.
	 */
	public boolean showTab;
	/**
	 * State and soft keys restored after loading (state 21), after a cancelled confirmation (state
	 * 24) and by restoreMenu.
	 */
	public int returnState;
	public int[] returnOptions;
	public long noteTimer = 0L;
	public String noteText;
	/**
	 * String id shown by the confirmation dialog. returnPhase selects what continueReturn does on
	 * confirm: 1 restarts pending2 and 7 resets the save.
	 */
	public int returnArg;
	public int returnPhase;
	/**
	 * Index into player.objectives of the objective last found by selectTileAt, or -1. While it is
	 * set it can restrict which cell tryPlaceAt digs, and with limit 1 it takes over the keys.
	 */
	public int selectedTileIndex = -1;
	public String[] textLines;
	public int textPage;
	public int linesPerPage;
	/**
	 * Action ids of the current menu; menuIndex, kept in range by clampTab, points at the
	 * highlighted one.
	 */
	public int[] currentOptions;
	public int menuIndex;
	/**
	 * Value returned by player.spendTime for the last dig attempt; zero means the dig started.
	 */
	public int requiredCount;
	/**
	 * Set to 1500 after a map finishes loading; handleKey ignores every key while it is above
	 * zero.
	 */
	private long checkTimer2 = 0L;
	/**
	 * Stage that a confirmed reset restarts through continueReturn.
	 */
	private Level pending2;
	/**
	 * Set by selectLevel so that the next state-0 tick fires objective trigger 1 for the new
	 * level.
	 */
	private boolean pendingOpen = false;
	/**
	 * Set by loadStage so that the next state-18 tick fires objective trigger 10.
	 */
	private boolean pendingLoad = false;

	public GameState(Player2 player) {
		this.player = player;
		String[] array = Game.dataTable.listRecords();
		// With string files present, the first one is loaded, its language keys the texts as choosing
		// it would, and the main menu is shown without saving; otherwise the language list opens.
		if (Game.dataTable.c_nCount != 0) {
			Game.unicodeFilePath = array[0];
			loadStrings();
			player.setDifficulty(array[0].equals("/unicode_ru.txt") ? 1 : 0);
			showMainMenu(false);
			return;
		}
		// The return target 26 makes restoreMenu open the main menu once a language is chosen.
		setReturn(26, SAVE_MENU);
		showLanguageMenu();
	}

	/**
	 * Reads Game.textTable from the resource at Game.unicodeFilePath; an IOException is swallowed.
	 */
	private void loadStrings() {
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(
					Game.unicodeFilePath);
			Game.textTable.load(null, resourceAsStream, 6653, 450);
			resourceAsStream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Advances one tick of delta milliseconds: counts down timers, collects pending drops and
	 * fires automatic state changes. It is synchronized on this object, like takePendingCard,
	 * dropCard and applyPending, so it never interleaves with them.
	 */
	public final synchronized void update(long delta) throws InterruptedException {
		long currentTime = System.currentTimeMillis();

		player.tick(delta);

		// checkTimer, checkTimer2 and noteTimer may go below zero; they are only ever compared
		// with <= 0 or > 0.
		if (checkTimer > 0L) {
			checkTimer -= delta;
		}
		if (checkTimer2 > 0L) {
			checkTimer2 -= delta;
		}
		if (actionTimer > 0L) {
			actionTimer -= delta;
			if (actionTimer < 0L) {
				actionTimer = 0L;
			}
		}
		if (noteTimer > 0L) {
			noteTimer -= delta;
		}

		if (messageTimer > 0L) {
			messageTimer -= delta;
			if (messageTimer < 0L) {
				messageTimer = 0L;
			}
		}

		// Once messageTimer is exactly 0, each tick collects the most recently added pending drop.
		// With none left, the timer is parked at -1 so this branch stops.
		if (messageTimer == 0L) {
			if (pendingPoints.isEmpty()) {
				messageTimer = -1L;
			} else {
				takeLastPending();
			}
		}

		// Each branch returns after a transition, so at most one of day reward, level advance,
		// finished quest or pending open is handled per tick, in that priority.
		switch (state) {
		case 0:
			// showLevelSelect does not return here, so a day reward, level-up or finished quest
			// found below in the same tick replaces state 15.
			if (actionTimer == 0L) {
				showLevelSelect(true);
			}

			if (player.updateDay(currentTime)) {
				showDayReward();
				return;
			}
			// A level-up reports quest event 5 with the new level and shows state 5 until a soft
			// key returns to the map.
			if (player.advanceLevel()) {
				player.updateQuests(5, player.level);
				Main.playSound(Main.SOUND_LEVEL_UP, 1);
				setState(5, EXIT_MENU);
				return;
			}

			reward = player.findFinishedQuest();
			if (reward != null) {
				setState(13, LEVEL_MENU);
				return;
			}
			if (pendingOpen) {
				pendingOpen = false;
				// pendingOpen runs once after selectLevel and fires objective trigger 1 with the
				// level's gridX.
				selectTileAt(1, level.gridX);
				return;
			}
			break;

		case 2:
			// State 2 is the running dig. When the player's cooldown ends, finishBuild applies the
			// dig and leaves state 2.
			if (player.isCooldownOver(delta)) {
				finishBuild();
				return;
			}
			break;

		case 18:
			if (pendingLoad) {
				pendingLoad = false;
				selectTileAt(10, -1);
			}
			break;

		case 21:
			// State 21 is the loading screen: the city is built from map, keys are held off for
			// 1500 ms, and the state saved by setReturn is restored.
			GameCanvas.instance.loadProgress = 0;
			Game.lock.wait(100L);
			GameCanvas.instance.loadCity(map);
			checkTimer2 = 1500L;
			setState(returnState, returnOptions);
			if (showTab) {
				showTab = false;
				GameCanvas.showNote(Main.getString(Main.STR_EXPANDED, Game.localeKey),
						2000L);
				return;
			}
			break;
		}
	}

	/**
	 * Stores the reward array for state 6; it is granted only when that screen is confirmed with
	 * key 3.
	 */
	private void showDayReward() {
		levelReward = player.getDayReward();
		setState(6, DAY_MENU);
	}

	/**
	 * Returns the card of the first pending drop at the given cell and removes that drop, or
	 * returns null if no drop lies there.
	 */
	private synchronized FrameInfo takePendingCard(int pointX, int pointY) {
		Enumeration enumeration = pendingPoints.elements();
		while (enumeration.hasMoreElements()) {
			Point point = (Point) enumeration.nextElement();
			if (point.isAt(pointX, pointY)) {
				pendingPoints.removeElement(point);
				return player.cards[point.tag];
			}
		}
		return null;
	}

	/**
	 * Handles one key for the current state; only action values 1 and 2 do anything. Keys are
	 * ignored during loading and for 1500 ms after it.
	 */
	public final void handleKey(int code, int action) {
		if (state != 21 && checkTimer2 <= 0L) {
			TileState holder = null;
			if (selectedTileIndex >= 0) {
				holder = player.objectives[selectedTileIndex];
			}
			if (action == 1 || action == 2) {
				// a paged objective text swallows the keys until its last page
				if (state != 5 && holder != null && holder.limit == 1) {
					if (code == 6 || code == 4) {
						// Example: 7 textLines, linesPerPage 3. Pages 0 and 1 advance (3 < 7, 6 < 7). On
						// page 2, 9 >= 7, so the objective is activated.
						if (textPage * linesPerPage + linesPerPage < textLines.length) {
							textPage++;
							return;
						}
						activateObjective(selectedTileIndex);
					}
					return;
				}
				// The level-up screen (state 5) ignores any selected objective so that its soft
				// key still works.
				if (holder != null && state == 5) {
					holder = null;
				}

				// softKeys holds the soft-key ids: index 0 for code 5, 1 for code 4, 2 for
				// code 6. Only index 1 is checked for -1. In state 0, MAIN_MENU has -1 there, so
				// code 4 falls through to the cursor action below.
				if (holder == null || holder.limit == 0) {
					switch (code) {
					case 4:
						if (softKeys[1] >= 0) {
							handleSoftKey(softKeys[1]);
							return;
						}
						break;

					case 5:
						handleSoftKey(softKeys[0]);
						return;

					case 6:
						handleSoftKey(softKeys[2]);
						return;

					case 12:
						handleSoftKey(0);
						return;
					}
				}
				if (holder != null && holder.limit == 1) {
					return;
				}
				switch (state) {
				// On the map, direction codes move the cursor. Code 4, which MAIN_MENU leaves
				// free, picks up a drop at the cursor, or else deploys a map object there, or else
				// tries to dig the cell.
				case 0:
					if (!moveCursor(code)) {
						switch (code) {
						case 4:
							FrameInfo frame = takePendingCard(cursorX, cursorY);
							if (frame != null) {
								applyCardEffect(frame);
							} else {
								int objectIndex = map.findObjectIndex(cursorX, cursorY);
								if (objectIndex < 0 || !tryDeploy(objectIndex)) {
									tryPlaceAt(cursorX, cursorY, false);
								}
							}
							break;
						}
						return;
					}
					break;

				case 1:
				case 8:
				case 9:
				case 10:
				case 11:
				case 22:
				case 23:
				case 25:
				case 26:
				case 27:
					moveTab(code);
					break;

				// During a dig, only cursor moves and drop pickups are allowed.
				case 2:
					if (!moveCursor(code)) {
						switch (code) {
						case 4:
							FrameInfo frame = takePendingCard(cursorX, cursorY);
							if (frame != null) {
								applyCardEffect(frame);
							}
							break;
						}
						return;
					}
					break;

				case 3:
					moveGrid(code);
					return;

				case 4:
					moveListSelection(code);
					return;

				// Moving the stage selection fires objective trigger 8 with the new stage's gridX.
				case 7:
					player.moveSelection(code);
					selectTileAt(8, player.getCurrentStage().gridX);
					return;

				case 12:
					moveScroll(code);
					return;

				case 14:
					moveLevel(code);
					return;

				case 15:
					// Without a pending collection card, codes 0 and 1 move between options and
					// the other codes move the selected group. With a card pending, the keys do
					// nothing here.
					if (pendingCardIndex < 0 && !moveTab(code)) {
						moveLevel(code);
						return;
					}
					break;

				case 16:
					moveGroupChoice(code);
					return;

				case 17:
					moveItem(code);
					return;

				case 18:
				case 19:
				case 20:
					moveCursor(code);
					return;
				}
			}
		}
	}

	/**
	 * Collects the most recently added pending drop; update calls it only when pendingPoints is
	 * not empty. The second removal drops any further occurrence of the same point.
	 */
	private synchronized void takeLastPending() {
		Point point = (Point) pendingPoints.elementAt(pendingPoints.size() - 1);
		pendingPoints.removeElementAt(pendingPoints.size() - 1);
		pendingPoints.removeElement(point);
		applyCardEffect(player.cards[point.tag]);
	}

	/**
	 * Grants a collected card. Objective triggers 4 (card type) and 12 (card index) are checked in
	 * that order, so the second decides selectedTileIndex, and quest event 2 is reported with the
	 * index. Type 1 pays coins and diamonds, and types 2 to 4 go to the inventory. Type 3 also
	 * schedules the collection screen after 1000 ms when no objective is active or the active one
	 * targets this card.
	 */
	private void applyCardEffect(FrameInfo frame) {
		int drawDepth = player.findCardIndex(frame);
		selectTileAt(4, frame.type);
		selectTileAt(12, drawDepth);
		player.updateQuests(2, drawDepth);
		switch (frame.type) {
		case 1:
			player.addCoins(frame.coinsGiven);
			player.addDiamonds(frame.diamondsGiven);
			break;
		case 2:
		case 4:
			player.addCard(frame);
			GameCanvas.instance.showFloatingText(GameCanvas.getItemName(frame.nameKey),
					0, 1);
			break;
		case 3:
			player.addCard(frame);
			GameCanvas.instance.showFloatingText(GameCanvas.getItemName(frame.nameKey),
					3, 1);
			if (selectedTileIndex < 0
					|| (player.objectives[selectedTileIndex].targetX == 12 && player.objectives[selectedTileIndex].targetY == drawDepth)) {
				// Finds the collection group holding this card. If every card of that group is now
				// owned, objective trigger 9 fires with the group's name key.
				selectedLevel = level.findGroup(drawDepth);
				bonusReady = hasAllCards(selectedLevel);
				if (bonusReady) {
					selectTileAt(9, player.currentStage.groups[selectedLevel].nameKey);
				}
				pendingCardIndex = drawDepth;
				actionTimer = 1000L;
			}
			break;
		}
	}

	/**
	 * Handles code 4 on a map object and returns false unless the object's sixth field is 1. If a
	 * matching card is owned, the card is used and the object removed only when tryPlaceAt at the
	 * cursor starts a dig. If none is owned, the purchase screen opens.
	 */
	private boolean tryDeploy(int index) {
		ScoreState tile = map.objects[index];
		if (tile.sixth == 1) {
			if (player.cardCounts[tile.seventh] > 0) {
				if (tryPlaceAt(cursorX, cursorY, true)) {
					player.useCard(tile.seventh);
					map.removeObject(index);
					player.updateQuests(4, index);
				}
			} else {
				startBuildTile(index);
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs soft-key id key for the current state. Ids 0 and 1 usually go back and 3 confirms; in
	 * menu states the confirm passes the highlighted currentOptions entry to handleAction.
	 */
	private void handleSoftKey(int key) {
		switch (state) {
		case 0:
			if (key == 2) {
				showSelect();
			} else if (key == 4 && player.gameOver) {
				loadStage(false);
			}
			break;
		case 1:
			if (key == 0 || key == 1) {
				goMain();
			} else {
				handleAction(currentOptions[menuIndex]);
			}
			break;
		case 3:
			if (key == 3) {
				handleGridAction(GRID_ORDER[gridRow][gridCol]);
			} else if (key == 0 || key == 1) {
				goMain();
			}
			break;
		case 4:
			if (key == 3) {
				if (listIndex >= 0) {
					FrameInfo frame = player.getAvailableCard(listIndex);
					if (frame != null) {
						clampList();
						hint = player.applyCard(frame);
					}
				}
			} else if (key == 0 || key == 1) {
				showSelect();
			}
			break;
		case 5:
			goMain();
			break;
		case 6:
			// The day reward is paid only on confirm, right after leaving the screen.
			if (key == 3) {
				goMain();
				player.applyBonus(levelReward);
			}
			break;
		case 7:
			if (key == 0 || key == 1) {
				if (map != null) {
					showSelect();
				} else {
					showMainMenu(true);
				}
			} else {
				// Any key other than back enters the stage chosen in the stage list.
				enterLevel(player.getCurrentStage());
			}
			break;
		case 8:
		case 9:
		case 10:
		case 25:
			if (key == 0 || key == 1) {
				setState(7, TIP_MENU);
			} else {
				handleAction(currentOptions[menuIndex]);
			}
			break;
		case 11:
			if (key == 0 || key == 1) {
				goMain();
			} else {
				handleAction(currentOptions[menuIndex]);
			}
			break;
		case 12:
			if (key == 3 || key == 0 || key == 1) {
				showSelect();
			}
			break;
		case 13:
			if (key == 3 || key == 0 || key == 1) {
				// reward is cleared after paying out so the same quest reward cannot be claimed
				// twice.
				player.addDiamonds(reward.diamondReward);
				player.addCoins(reward.coinReward);
				reward = null;
				goMain();
			}
			break;
		case 14:
			if (key == 0 || key == 1) {
				showSelect();
			} else if (key == 3) {
				pendingCardIndex = -1;
				showLevelSelect(false);
			}
			break;
		case 15:
			if (key == 0 || key == 1) {
				// fromStart is true when a collected card opened this screen and false when it
				// came from state 14. When true, back returns to the map; when false, it returns
				// to state 14.
				if (fromStart) {
					goMain();
					// When level.isAtEnd() holds and no objective is active, the all-found screen
					// follows.
					if (level != null && level.isAtEnd() && selectedTileIndex < 0) {
						showAllTreasuresFound();
					}
				} else {
					setState(14, STAGE_MENU);
				}
			} else if (key == 3) {
				handleAction(currentOptions[menuIndex]);
				if (level != null && level.isAtEnd() && selectedTileIndex < 0) {
					showAllTreasuresFound();
				}
			}
			break;
		case 16:
			if (key == 0 || key == 1) {
				showSelect();
			} else if (key == 3) {
				enterGroup(groupChoice);
			}
			break;
		case 17:
			if (key == 0 || key == 1) {
				setState(16, BONUS_MENU);
			} else if (key == 3 && checkTimer <= 0L) {
				selectItem(groupChoice, selectedItem);
			}
			break;
		case 18:
			if (key == 2) {
				showSelect();
				return;
			}
			if (key == 5) {
				selectLevel(player.currentStage);
			}
			break;
		// State 19 is unit placement: key 0 returns to the item list, key 1 leaves to state 18,
		// and key 3 tries to place pendingItem at the cursor.
		case 19:
			if (key == 0) {
				setState(17, UPGRADE_MENU);
				return;
			}
			if (key == 1) {
				setState(18, ENDING_MENU);
				return;
			}
			if (key == 3) {
				placeItem(pendingItem);
				return;
			}
			break;
		case 22:
			if (key == 0 || key == 1) {
				showMainMenu(true);
			} else {
				handleAction(currentOptions[menuIndex]);
			}
			break;
		case 23:
			if (key == 0 || key == 1) {
				// Confirm applies the highlighted language before returning, while back returns
				// without changing it.
				restoreMenu();
			} else {
				player.loadLanguage(menuIndex);
				restoreMenu();
			}
			break;
		case 24:
			if (key == 3) {
				// Confirm runs the action stored in returnPhase; any other key restores the screen
				// saved by openConfirm.
				continueReturn();
			} else {
				setState(returnState, returnOptions);
			}
			break;
		case 26:
			if (key == 3) {
				handleAction(currentOptions[menuIndex]);
			}
			break;
		case 27:
			if (key == 3) {
				handleAction(currentOptions[menuIndex]);
			} else if (key == 0 || key == 1) {
				showMainMenu(true);
			}
			break;
		case 28:
			if (key == 3) {
				showMainMenu(false);
			}
			break;
		case 29:
			if (key == 3) {
				showMainMenu(false);
			}
			break;
		}
	}

	/**
	 * Completes objective index: it clears active, sets done and fires trigger 2 with its startX,
	 * which may select a follow-up objective. It then runs the objective's frame action; for
	 * example, frame 6 pays speed diamonds and delay coins.
	 */
	private void activateObjective(int index) {
		TileState tileState = player.objectives[index];
		tileState.active = false;
		tileState.done = true;
		selectTileAt(2, tileState.startX);
		switch (tileState.frame) {
		case 1:
			showIslandMap();
			break;
		case 2:
			nextLevel();
			break;
		case 3:
			showSelect();
			// Places the grid cursor on row 1, column 1, which GRID_ORDER maps to action 4.
			gridCol = 1;
			gridRow = 1;
			break;
		case 4:
			player.gameOver = true;
			loadStage(false);
			break;
		case 5:
			pendingItem = player.unitDefs[0];
			if (level != null) {
				loadStage(false);
			}
			setState(19, ERROR_MENU);
			break;
		case 6:
			player.addDiamonds(tileState.speed);
			player.addCoins(tileState.delay);
			break;
		case 7:
			setState(7, TIP_MENU);
			break;
		case 8:
			player.stageIndex = 0;
			player.phase = 2;
			break;
		}
	}

	private void continueReturn() {
		switch (returnPhase) {
		case 1:
			restartLevel(pending2);
			break;
		case 7:
			resetSave();
			showMainMenu(false);
			break;
		}
	}

	/**
	 * Returns from the language menu to the screen recorded by setReturn, rebuilding the options
	 * of the settings, main and play menus.
	 */
	private void restoreMenu() {
		switch (returnState) {
		case 22:
			showSettings();
			break;
		case 26:
			showMainMenu(true);
			break;
		case 27:
			showPlayMenu();
			break;
		default:
			setState(returnState, returnOptions);
			break;
		}
	}

	/**
	 * Without an island stage, back leads to state 18; with one, it leads to the map.
	 */
	private void goMain() {
		if (level == null) {
			setState(18, ENDING_MENU);
		} else {
			showIslandMap();
		}
	}

	/**
	 * Charges for a unit and places it at the cursor. Checks read pendingItem while the new
	 * deployment copies item; the only caller passes pendingItem.
	 */
	private void placeItem(ItemDef item) {
		// Checks run in order: footprint, then diamonds, then coins.
		// Nothing is spent unless all pass.
		if (!canPlace(cursorX, cursorY, pendingItem)) {
			GameCanvas.instance.showFloatingText(Main.getString(Main.STR_THIS_PLACE_IS_OCCUPED, Game.localeKey), -1, 1);
		} else if (pendingItem.diamondPrice > player.diamonds) {
			GameCanvas.instance.showFloatingText(Game.textTable.getText(223), 2, 1);
		} else if (pendingItem.price > player.coins) {
			GameCanvas.instance.showFloatingText(Game.textTable.getText(370), 1, 1);
		} else {
			player.spendDiamonds(pendingItem.diamondPrice);
			player.spendCoins(pendingItem.price);
			ScoreState tile = new ScoreState();
			tile.copyFrom(item);
			tile.second = cursorX;
			tile.third = cursorY;
			tile.seventh = player.indexOfUnitDef(item);
			player.deployments.addElement(tile);
			player.updateUnitStats();
			Main.playSound(Main.SOUND_ITEM_BOUGHT_IN_SHOP, 1);
		}
	}

	/**
	 * Returns whether item fits with its top-left cell at (col, row). It must not overlap any
	 * deployment, whose second/third fields are passed to rectsOverlap as position and
	 * fourth/fifth as size.
	 */
	private boolean canPlace(int col, int row, ItemDef item) {
		ScoreState tile;
		Enumeration enumeration = player.deployments.elements();
		while (enumeration.hasMoreElements()) {
			tile = (ScoreState) enumeration.nextElement();
			if (Point.rectsOverlap(col, row, item.width, item.height, tile.second,
					tile.third, tile.fourth, tile.fifth)) {
				return false;
			}
		}
		// Footprint is item.width cells wide and item.height tall. Example: (2,3) with width 2,
		// height 1 covers (2,3) and (3,3). Cells past the right or bottom edge, or with minor < 0,
		// reject the placement.
		for (int x = col; x < col + item.width; x++) {
			for (int y = row; y < row + item.height; y++) {
				if (y >= map.cells.length || x >= map.cells[y].length
						|| map.cells[y][x].minor < 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Buys selectionIds[index] from the shop group type, which is the groupChoice of state 17.
	 * Where both prices apply, diamonds are checked before coins, and a rejected purchase shows a
	 * message and changes nothing.
	 */
	private void selectItem(int type, int index) {
		switch (type) {
		case 0:
		case 1:
			FrameInfo card = player.cards[selectionIds[index]];
			if (card.diamondPrice > player.diamonds) {
				GameCanvas.instance.showFloatingText(Game.textTable.getText(223), 2, 1);
			} else if (card.price > player.coins) {
				GameCanvas.instance.showFloatingText(Game.textTable.getText(370), 1, 1);
			} else {
				player.spendDiamonds(card.diamondPrice);
				player.spendCoins(card.price);
				player.addCard(card);
				Main.playSound(Main.SOUND_ITEM_BOUGHT_IN_SHOP, 1);
				checkTimer = 1000L;
			}
			break;
		case 2:
			ResourceInfo info = player.missions[selectionIds[index]];
			// Missions cost coins only: spendCoins both checks and charges, and a mission grants
			// diamonds.
			if (!player.spendCoins(info.price)) {
				GameCanvas.instance.showFloatingText(Game.textTable.getText(370), 1, 1);
				break;
			}
			player.addDiamonds(info.diamonds);
			Main.playSound(Main.SOUND_ITEM_BOUGHT_IN_SHOP, 1);
			checkTimer = 1000L;
			break;
		case 3:
		case 4:
			// Units are not charged here. A fitting budget only opens placement in state 19, and
			// placeItem does the charging.
			pendingItem = player.unitDefs[selectionIds[index]];
			if (pendingItem.diamondPrice > player.diamonds) {
				GameCanvas.instance.showFloatingText(Game.textTable.getText(223), 2, 1);
			} else if (pendingItem.price > player.coins) {
				GameCanvas.instance.showFloatingText(Game.textTable.getText(370), 1, 1);
			} else {
				// Any open island stage is saved and closed first, so placement runs on the wave
				// map.
				if (level != null) {
					loadStage(false);
				}
				setState(19, ERROR_MENU);
			}
			break;
		case 5:
			Rect rect = player.waves[selectionIds[index]];
			// only the wave directly after the current one can be bought
			if (player.phase < selectionIds[index]
					&& selectionIds[index] - player.phase <= 1) {
				// Example: in phase 2, id 3 passes the check above (3 - 2 = 1), while ids 2 and 4
				// do not.
				if (rect.diamondPrice > player.diamonds) {
					GameCanvas.instance.showFloatingText(Game.textTable.getText(223), 2, 1);
				} else if (rect.price > player.coins) {
					GameCanvas.instance.showFloatingText(Game.textTable.getText(370), 1, 1);
				} else {
					player.spendDiamonds(rect.diamondPrice);
					player.spendCoins(rect.price);
					player.phase = selectionIds[index];
					Main.playSound(Main.SOUND_ITEM_BOUGHT_IN_SHOP, 1);
					checkTimer = 1000L;
					// Buying a wave while no island stage is open loads the wave's map, with the
					// expanded-area note.
					if (level == null) {
						loadStage(true);
					}
				}
			}
			break;
		}
	}

	/**
	 * True when the player owns at least one of every card in group index of the current stage; an
	 * empty group counts as complete.
	 */
	private boolean hasAllCards(int index) {
		Bucket bucket = player.currentStage.groups[index];
		for (int i = 0; i < bucket.indices.length; i++) {
			if (player.cardCounts[bucket.indices[i]] <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Trades in a complete group: one of each card is used, the group's coins and experience are
	 * paid, and the map is shown. An incomplete group does nothing.
	 */
	private void craft(int index) {
		if (!hasAllCards(index)) {
			return;
		}
		Bucket bucket = player.currentStage.groups[index];
		for (int i = 0; i < bucket.indices.length; i++) {
			player.useCard(bucket.indices[i]);
		}
		Main.playSound(Main.SOUND_COLLECTION_TRADED_IN, 1);
		player.addCoins(bucket.coinReward);
		player.addScore(bucket.expReward);
		goMain();
	}

	/**
	 * A locked stage opens state 8, which offers unlocking (action 3, costing lvl.depth diamonds
	 * through CHOICE_VALUES[3]) or going back. An open stage shows its choices.
	 */
	private void enterLevel(Level lvl) {
		if (player.isStageLocked(lvl)) {
			currentOptions = FIRST_TARGETS;
			CHOICE_VALUES[3] = lvl.depth;
			menuIndex = 0;
			setState(8, LIST_MENU);
		} else {
			showStageChoices();
		}
	}

	/**
	 * Picks the stage options by kind 0 first, which computeProgress leaves when no cell is
	 * cleared, then by isBonus(). It also sets the reset price CHOICE_VALUES[1] to 1 before
	 * showing state 9.
	 */
	private void showStageChoices() {
		menuIndex = 0;
		if (player.getCurrentStage().kind == 0) {
			currentOptions = HEAD_CHOICES;
		} else if (player.getCurrentStage().isBonus()) {
			currentOptions = TOWER_CHOICES;
		} else {
			currentOptions = ORDER_CHOICES;
		}
		CHOICE_VALUES[1] = 1;
		setState(9, INFO_MENU);
	}

	/**
	 * Runs a grid id after the button sound. Id 0 does nothing, and 3 opens the token list with
	 * listIndex clamped.
	 */
	private void handleGridAction(int action) {
		Main.playSound(Main.SOUND_BUTTON, 1);
		switch (action) {
		case 0:
			return;
		case 1:
			selectedLevel = 0;
			setState(14, STAGE_MENU);
			return;
		case 2:
			groupChoice = 0;
			setState(16, BONUS_MENU);
			return;
		case 3:
			clampList();
			setState(4, NAV_MENU);
			return;
		case 4:
			setState(7, TIP_MENU);
			return;
		case 5:
			showMainMenu(true);
			break;
		}
	}

	private void showIslandMap() {
		setState(0, MAIN_MENU);
	}

	private void showHelp() {
		setState(29, CLEAR_MENU);
	}

	private void showAbout() {
		setState(28, CLEAR_MENU);
	}

	/**
	 * The sound row offers the opposite of the current setting; for example, FILTER_ON ends with
	 * id 10, which turns sound off.
	 */
	private void showSettings() {
		menuIndex = 0;
		if (player.soundOn) {
			currentOptions = FILTER_ON;
		} else {
			currentOptions = FILTER_OFF;
		}
		setState(22, SAVE_MENU);
	}

	/**
	 * Shows the four language names with the player's difficulty value highlighted. Option i is
	 * simply index i, which handleSoftKey passes to player.loadLanguage.
	 */
	private void showLanguageMenu() {
		menuIndex = player.difficulty;
		String[] entries = { Game.textTable.getText(373),
				Game.textTable.getText(374),
				Game.textTable.getText(376),
				Game.textTable.getText(379) };
		currentOptions = new int[entries.length];
		for (int i = 0; i < currentOptions.length; i++) {
			currentOptions[i] = i;
		}
		setState(23, SAVE_MENU);
	}

	/**
	 * Saves first only when save is true; the constructor and the reset paths pass false.
	 */
	private void showMainMenu(boolean save) {
		if (save) {
			saveProgress();
		}
		menuIndex = 0;
		currentOptions = MAIN_MENU_CHOICES;
		setState(26, CLEAR_MENU);
	}

	private void showPlayMenu() {
		menuIndex = 0;
		currentOptions = PLAY_CHOICES;
		setState(27, SAVE_MENU);
	}

	/**
	 * Opens the grid menu (state 3), playing the slide sound when coming from the map, and fires
	 * objective trigger 6.
	 */
	private void showSelect() {
		if (state == 0) {
			Main.playSound(Main.SOUND_MENU_SLIDE, 1);
		}
		setState(3, RESULT_MENU);
		selectTileAt(6, -1);
	}

	// share of diggable cells already cleared, in tenths of a percent
	private int computeProgress() {
		int cleared = 0;
		int total = 0;
		for (int i = 0; i < map.cells.length; i++) {
			for (int j = 0; j < map.cells[i].length; j++) {
				if (map.cells[i][j].minor >= 0) {
					total++;
					if (map.cells[i][j].isEmpty()) {
						cleared++;
					}
				}
			}
		}
		// Example: 40 cells with minor >= 0, of which 10 are empty, give 10 * 1000 / 40 = 250.
		return cleared * 1000 / total;
	}

	/**
	 * Runs menu action id for the current state after the button sound. Ids 0 and 4 act as back in
	 * every state; other ids act only in the states that list them.
	 */
	private void handleAction(int action) {
		Main.playSound(Main.SOUND_BUTTON, 1);
		if (action == 0 || action == 4) {
			handleSoftKey(0);
			return;
		}
		switch (state) {
		case 1:
			if (action == 5) {
				enterGroup(1);
				return;
			}
			break;
		case 8:
			if (action == 3) {
				// Unlocking needs the previous stage unlocked. Otherwise the action returns
				// without a message.
				if (player.getPreviousStage().unlocked) {
					if (!player.spendDiamonds(CHOICE_VALUES[action])) {
						GameCanvas.instance.showFloatingText(Game.textTable.getText(223), 2, 1);
						return;
					}
					markUnlocked(player.getCurrentStage());
				}
				return;
			}
			break;
		case 9:
			// In the stage info menu, 2 or 11 enter the stage, 1 asks to reset it and 12 moves to
			// the next unlocked stage.
			if (action == 2 || action == 11) {
				selectLevel(player.getCurrentStage());
				return;
			}
			if (action == 1) {
				pending2 = player.getCurrentStage();
				openConfirm(Main.STR_RESET_ISLAND_CONFIRM, 1);
				return;
			}
			if (action == 12) {
				nextLevel();
				return;
			}
			break;
		case 10:
			if (action == 1) {
				pending2 = level;
				openConfirm(Main.STR_RESET_ISLAND_CONFIRM, 1);
				return;
			}
			if (action == 12) {
				nextLevel();
				return;
			}
			break;
		case 11:
			// Opens group 0 and moves selectedItem to the unit that startBuildTile recorded. If
			// that id is absent, selectedItem ends at selectionIds.length, and moveItem clamps it
			// on the next move.
			if (action == 5) {
				enterGroup(0);
				while (selectedItem < selectionIds.length
						&& selectionIds[selectedItem] != pendingUnitId) {
					selectedItem++;
				}
			}
		// Case 11 continues here; action 5 matches neither test below.
		case 15:
			if (action == 6) {
				craft(selectedLevel);
			} else if (action == 11) {
				goMain();
			}
			break;
		case 22:
			switch (action) {
			case 7:
				openConfirm(Main.STR_RESET_CONFIRM, 7);
				return;
			case 8:
				setReturn(22, SAVE_MENU);
				showLanguageMenu();
				return;
			case 9:
				// Sound changes swap currentOptions, so the row shows the opposite choice without
				// the menu being rebuilt.
				player.soundOn = true;
				currentOptions = FILTER_ON;
				return;
			case 10:
				player.soundOn = false;
				currentOptions = FILTER_OFF;
				return;
			}
			return;
		case 25:
			if (action == 20) {
				if (player.gameOver) {
					loadStage(false);
				}
			} else if (action == 11) {
				showIslandMap();
			} else if (action == 1) {
				pending2 = player.getCurrentStage();
				openConfirm(Main.STR_RESET_ISLAND_CONFIRM, 1);
			} else if (action == 12) {
				nextLevel();
			}
			break;
		case 26:
		case 27:
			switch (action) {
			case 13:
				showPlayMenu();
				return;
			case 14:
				showSettings();
				return;
			case 15:
				showHelp();
				return;
			case 16:
				showAbout();
				return;
			case 17:
				GameCanvas.instance.exitGame();
				return;
			case 18:
				selectedTileIndex = -1;
				setState(7, TIP_MENU);
				return;
			case 19:
				resetSave();
				// The reset replaces the player and clears level and map, so the first stage is
				// loaded fresh.
				selectLevel(player.areas[0].stages[0]);
				return;
			}
			break;
		}
	}

	/**
	 * Selects the stage returned by findNextUnlockedStage; with none, nothing changes.
	 */
	private void nextLevel() {
		Level lvl = player.findNextUnlockedStage();
		if (lvl != null) {
			selectLevel(lvl);
		}
	}

	/**
	 * Deletes the save store, ignoring any error, then replaces the player with a new one read
	 * from the world data. The new player is registered with Game so both share it, and the open
	 * stage and map are dropped.
	 */
	private void resetSave() {
		try {
			RecordStore.deleteRecordStore(Main.getString(Main.RECORDSTORE_NAME));
		} catch (Throwable e) {
		}
		player = new Player2();
		Game.getInstance().player = player;
		try {
			player.readArrays(Main.getStream(Main.WORLD));
		} catch (IOException e1) {
		}
		level = null;
		map = null;
	}

	/**
	 * Saves the current state and soft keys for a cancel, along with the action phase and message
	 * id, then shows the confirmation dialog in state 24.
	 */
	private void openConfirm(int arg, int phase) {
		returnState = state;
		returnOptions = softKeys;
		returnPhase = phase;
		returnArg = arg;
		setState(24, CONFIRM_DIALOG_MENU);
	}

	/**
	 * Resets a stage for CHOICE_VALUES[1] diamonds. The map structure is read again, into the open
	 * map if lvl is the current stage, and progress and index are zeroed. The cells are then
	 * repopulated and the map record is saved, with its id kept in parentId.
	 */
	private void restartLevel(Level lvl) {
		if (!player.spendDiamonds(CHOICE_VALUES[1])) {
			GameCanvas.instance.showFloatingText(Game.textTable.getText(223), 2, 1);
			return;
		}
		GameMap newMap = map;
		if (lvl != level) {
			newMap = new GameMap();
		}
		try {
			newMap.readStructure(Main.getStream(lvl.columns));
		} catch (IOException e) {
		}
		lvl.kind = 0;
		lvl.index = 0;
		player.populateMap(lvl, newMap);
		lvl.parentId = Main.saveGameData(lvl.parentId, Main.RECORD_TYPE_MAP, newMap);
		showStageChoices();
	}

	/**
	 * Makes lvl the current stage, unlocks it and saves. Reselecting the open stage just returns
	 * to the map. Another stage gets a new map with the cursor at its start cell, restored from
	 * its saved record when one loads or else freshly populated, and shown through the loading
	 * state, which returns to state 0. On an IOException, map becomes null and the state is
	 * unchanged.
	 */
	private synchronized void selectLevel(Level lvl) {
		player.currentStage = lvl;
		lvl.unlocked = true;
		saveProgress();
		Game.getInstance().requestStop();
		if (level == lvl) {
			goMain();
		} else {
			try {
				level = lvl;
				map = new GameMap();
				// The stage whose columns equal Main.MAP_4_1 uses map.load() instead of reading a
				// stream.
				if (Main.MAP_4_1 == lvl.columns) {
					map.load();
				} else {
					map.readStructure(Main.getStream(lvl.columns));
				}
				cursorX = map.startX;
				cursorY = map.startY;
				if (lvl.parentId == null
						|| Main.loadGameData(lvl.parentId, Main.RECORD_TYPE_MAP, map) == null) {
					player.populateMap(lvl, map);
				}
				setReturn(0, MAIN_MENU);
				setState(21, PLAY_MENU);
			} catch (IOException e) {
				map = null;
			}
		}
		// Drops from the previous stage are discarded without being granted.
		pendingPoints.removeAllElements();
		reservedPoints.removeAllElements();
		pendingOpen = true;
	}

	private void markUnlocked(Level lvl) {
		lvl.unlocked = true;
		showStageChoices();
	}

	/**
	 * Keeps state and softKeys in step; within this class, both are assigned only here.
	 */
	private void setState(int newState, int[] options) {
		state = newState;
		softKeys = options;
	}

	private void setReturn(int newState, int[] options) {
		returnState = newState;
		returnOptions = options;
	}

	/**
	 * Codes 2 and 3 move the list selection up or down; other codes return false.
	 */
	private boolean moveListSelection(int code) {
		switch (code) {
		case 2:
			listIndex--;
			break;
		case 3:
			listIndex++;
			break;
		default:
			return false;
		}
		clampList();
		return true;
	}

	private boolean moveScroll(int code) {
		switch (code) {
		case 2:
			listScroll--;
			break;
		case 3:
			listScroll++;
			break;
		default:
			return false;
		}
		if (listScroll < 0) {
			listScroll = 0;
		} else if (listScroll >= listSize) {
			listScroll = listSize - 1;
		}
		return true;
	}

	private boolean moveLevel(int code) {
		switch (code) {
		case 2:
			selectedLevel--;
			break;
		case 3:
			selectedLevel++;
			break;
		default:
			return false;
		}
		clampLevel();
		return true;
	}

	/**
	 * Keeps selectedLevel within the current stage's groups and, on the collection screen,
	 * rebuilds its options.
	 */
	private void clampLevel() {
		if (selectedLevel < 0) {
			selectedLevel = 0;
		} else if (selectedLevel >= player.currentStage.groups.length) {
			selectedLevel = player.currentStage.groups.length - 1;
		}
		if (state == 15) {
			refreshLevels();
		}
	}

	/**
	 * Six groups, 0 to 5, matching the cases of enterGroup.
	 */
	private boolean moveGroupChoice(int code) {
		switch (code) {
		case 2:
			groupChoice--;
			break;
		case 3:
			groupChoice++;
			break;
		default:
			return false;
		}
		if (groupChoice < 0) {
			groupChoice = 0;
		} else if (groupChoice > 5) {
			groupChoice = 5;
		}
		return true;
	}

	private boolean moveItem(int code) {
		switch (code) {
		case 2:
			selectedItem--;
			break;
		case 3:
			selectedItem++;
			break;
		default:
			return false;
		}
		if (selectedItem < 0) {
			selectedItem = 0;
		} else if (selectedItem >= selectionIds.length) {
			selectedItem = selectionIds.length - 1;
		}
		return true;
	}

	/**
	 * Clears the hint and keeps listIndex on an available card, or sets it to -1 when there is
	 * none.
	 */
	private void clampList() {
		hint = null;
		if (player.availableCards.size() > 0) {
			if (listIndex < 0) {
				listIndex = 0;
			}
			if (listIndex >= player.availableCards.size()) {
				listIndex = player.availableCards.size() - 1;
			}
		} else {
			listIndex = -1;
		}
	}

	/**
	 * Codes 0 and 1 move the option highlight; other codes return false so the caller can treat
	 * them differently.
	 */
	private boolean moveTab(int code) {
		switch (code) {
		case 0:
			menuIndex--;
			break;
		case 1:
			menuIndex++;
			break;
		default:
			return false;
		}
		clampTab();
		return true;
	}

	private void clampTab() {
		if (menuIndex < 0) {
			menuIndex = 0;
		} else if (menuIndex >= currentOptions.length) {
			menuIndex = currentOptions.length - 1;
		}
	}

	/**
	 * Codes 0 and 1 change the row, and 2 and 3 the column, clamped to GRID_ORDER; for example, at
	 * row 1 another code 1 keeps row 1.
	 */
	private boolean moveGrid(int code) {
		switch (code) {
		case 0:
			gridRow--;
			break;
		case 1:
			gridRow++;
			break;
		case 2:
			gridCol--;
			break;
		case 3:
			gridCol++;
			break;
		default:
			return false;
		}
		if (gridCol < 0) {
			gridCol = 0;
		}
		if (gridRow < 0) {
			gridRow = 0;
		}
		if (gridRow >= GRID_ORDER.length) {
			gridRow = GRID_ORDER.length - 1;
		}
		if (gridCol >= GRID_ORDER[0].length) {
			gridCol = GRID_ORDER[0].length - 1;
		}
		return true;
	}

	/**
	 * Codes 0 to 3 and 8 to 11 both move the cursor by one cell, clamped to the map using the
	 * width of row 0. Any other code returns false so the caller can run its action.
	 */
	private boolean moveCursor(int code) {
		switch (code) {
		case 0:
			cursorX--;
			break;
		case 1:
			cursorX++;
			break;
		case 2:
			cursorY--;
			break;
		case 3:
			cursorY++;
			break;
		case 8:
			cursorY--;
			break;
		case 9:
			cursorX--;
			break;
		case 10:
			cursorX++;
			break;
		case 11:
			cursorY++;
			break;
		default:
			return false;
		}
		if (cursorX < 0) {
			cursorX = 0;
		}
		if (cursorY < 0) {
			cursorY = 0;
		}
		if (cursorY >= map.cells.length) {
			cursorY = map.cells.length - 1;
		}
		if (cursorX >= map.cells[0].length) {
			cursorX = map.cells[0].length - 1;
		}
		return true;
	}

	/**
	 * Tries to start digging the cell at (col, row) and returns true only when a dig starts. An
	 * active objective among the first seven with width 1 or 2 allows only its saved cell, and any
	 * uncollected drop blocks digging. A cell with an object (major >= 0) opens that object's
	 * purchase unless checkOnly is set. A cell with digs left starts a dig in state 2 if spendTime
	 * returns 0, and other cells show a message.
	 */
	private boolean tryPlaceAt(int col, int row, boolean checkOnly) {
		if (selectedTileIndex >= 0 && selectedTileIndex < 7) {
			TileState tileState = player.objectives[selectedTileIndex];
			if ((tileState.width == 1 || tileState.width == 2)
					&& (col != tileState.savedX || row != tileState.savedY)) {
				return false;
			}
			if (pendingPoints.size() > 0 || reservedPoints.size() > 0) {
				return false;
			}
		}
		if (map.cells[row][col].major >= 0 && !checkOnly) {
			startBuildTile(map.cells[row][col].major);
		} else if (map.cells[row][col].minor > 0) {
			requiredCount = player.spendTime(map.cells[row][col].kind);
			// A nonzero result leaves the cell untouched. It opens the token list when a type-2
			// card is available, and the buy menu otherwise.
			if (requiredCount == 0) {
				pendingCol = col;
				pendingRow = row;
				setState(2, MAIN_MENU);
				Main.playSound(SOUND_IDS[map.cells[row][col].flags],
						1);
				return true;
			}
			if (hasTokens()) {
				clampList();
				setState(4, NAV_MENU);
			} else {
				currentOptions = NO_COST_CHOICES;
				menuIndex = 0;
				CHOICE_VALUES[5] = 0;
				setState(1, BUY_MENU);
			}
		} else {
			GameCanvas.instance.showFloatingText(Game.textTable.getText(369), -1, 1);
		}
		return false;
	}

	/**
	 * True when any available card has type 2, which decides whether tryPlaceAt opens state 4.
	 */
	private boolean hasTokens() {
		for (int i = 0; i < player.availableCards.size(); i++) {
			if (player.getAvailableCard(i).type == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies a finished dig: one dig is taken from the cell, its mode is added to the score and
	 * the map is shown. A cell that reaches 0 reports quest event 1 and drops its cards. Each
	 * type-3 card is replaced by a random bonus card and counted in level.index. Progress is then
	 * recomputed into level.kind.
	 */
	private void finishBuild() {
		map.cells[pendingRow][pendingCol].minor--;
		player.addScore(map.cells[pendingRow][pendingCol].mode);
		goMain();
		if (map.cells[pendingRow][pendingCol].minor < 1) {
			player.updateQuests(1, 1);
			boolean showHint = true;
			int[] indices = map.cells[pendingRow][pendingCol].indices;
			if (indices != null) {
				// Starting messageTimer makes update collect the drops on its own after 5 seconds
				// if the player has not picked them up.
				messageTimer = 5000L;
				for (int i = 0; i < indices.length; i++) {
					if (player.cards[indices[i]].type == 3) {
						showHint = false;
						addRandomBonus();
						level.index++;
					} else {
						dropCard(indices[i]);
					}
				}
			}
			if (showHint) {
				// The hint appears only when no type-3 card dropped. Distances 1 and 2 pick
				// different texts, and other values show nothing.
				int treasureDistance = player.findNearbyCardType(map.cells, pendingCol, pendingRow, 3);
				if (treasureDistance == 1) {
					GameCanvas.instance.showFloatingText(Game.textTable.getText(215), -1,
							1);
				} else if (treasureDistance == 2) {
					GameCanvas.instance.showFloatingText(Game.textTable.getText(217), -1,
							1);
				}
			}
		} else if (map.cells[pendingRow][pendingCol].minor == 1) {
			GameCanvas.instance.showFloatingText(map.cells[pendingRow][pendingCol].minor + " "
					+ Game.textTable.getText(213), -1, 1);
		} else {
			GameCanvas.instance.showFloatingText(map.cells[pendingRow][pendingCol].minor
					+ " digs remaining", -1, 1);
		}
		level.kind = computeProgress();
		if (level.isBonus()) {
			completeLevel();
		}
	}

	/**
	 * Fires objective trigger 5, unlocks the stage found by findNextUnlockedStage and grants every
	 * outstanding drop. With no objective active, it then shows the completion menu.
	 */
	private void completeLevel() {
		selectTileAt(5, level.gridX);
		// Completing a level unlocks the next unexplored stage.
		Level lvl = player.findNextUnlockedStage();
		if (lvl != null) {
			lvl.unlocked = true;
		}
		clearPending();
		if (selectedTileIndex < 0) {
			currentOptions = BUILD_OPTIONS;
			menuIndex = 0;
			Main.playSound(Main.SOUND_ISLAND_COMPLETED, 1);
			setState(10, CONFIRM_MENU);
		}
	}

	/**
	 * Grants every pending and reserved drop at once, then empties both lists and stops the
	 * collection timer. A later applyPending skips points that are no longer in reservedPoints, so
	 * they are not granted twice.
	 */
	private synchronized void clearPending() {
		Point point;
		Enumeration enumeration = pendingPoints.elements();
		while (enumeration.hasMoreElements()) {
			point = (Point) enumeration.nextElement();
			applyCardEffect(player.cards[point.tag]);
		}
		enumeration = reservedPoints.elements();
		while (enumeration.hasMoreElements()) {
			point = (Point) enumeration.nextElement();
			applyCardEffect(player.cards[point.tag]);
		}
		pendingPoints.removeAllElements();
		reservedPoints.removeAllElements();
		actionTimer = -1L;
		pendingCardIndex = -1;
	}

	/**
	 * Does nothing when level.isBonus() holds, a case finishBuild handles through completeLevel.
	 * Otherwise it grants outstanding drops and shows state 25.
	 */
	private void showAllTreasuresFound() {
		if (level.isBonus()) {
			return;
		}
		clearPending();
		currentOptions = BUILD_CHOICES;
		menuIndex = 0;
		Main.playSound(Main.SOUND_ISLAND_COMPLETED, 1);
		setState(25, DETAIL_MENU);
	}

	/**
	 * Opens the purchase menu for map object index: it moves the cursor to the object and records
	 * the object's card index in pendingUnitId. Action 5 there opens the item list.
	 */
	private void startBuildTile(int index) {
		pendingUnitId = map.objects[index].seventh;
		cursorX = map.objects[index].second;
		cursorY = map.objects[index].third;
		currentOptions = EMPTY_CHOICES;
		menuIndex = 0;
		CHOICE_VALUES[5] = 0;
		setState(11, SELECT_MENU);
	}

	/**
	 * Fills selectionIds for a shop group and opens state 17. Groups 0 and 1 list card indices of
	 * types 4 and 2, and 2 lists every mission. Groups 3 and 4 list unit indices of types 0 and 1,
	 * and 5 lists every wave after the first, so 4 waves give ids 1, 2 and 3. Other values return
	 * without changing state.
	 */
	private void enterGroup(int choice) {
		groupChoice = choice;
		switch (choice) {
		case 0:
			selectedItem = 0;
			selectionIds = player.cardIndicesOfType(4);
			break;
		case 1:
			selectedItem = 0;
			selectionIds = player.cardIndicesOfType(2);
			break;
		case 2:
			selectedItem = 0;
			selectionIds = new int[player.missions.length];
			for (int i = 0; i < selectionIds.length; i++) {
				selectionIds[i] = i;
			}
			break;
		case 3:
			selectedItem = 0;
			selectionIds = player.unitIndicesOfType(0);
			break;
		case 4:
			selectedItem = 0;
			selectionIds = player.unitIndicesOfType(1);
			break;
		case 5:
			selectedItem = 0;
			selectionIds = new int[player.waves.length - 1];
			for (int i = 0; i < selectionIds.length; i++) {
				selectionIds[i] = i + 1;
			}
			break;
		default:
			return;
		}
		setState(17, UPGRADE_MENU);
	}

	/**
	 * Opens the collection screen (state 15) with the first option highlighted and the group index
	 * clamped. Setting actionTimer to -1 keeps update from opening it again.
	 */
	private void showLevelSelect(boolean fromStart) {
		this.fromStart = fromStart;
		actionTimer = -1L;
		setState(15, STORE_MENU);
		menuIndex = 0;
		clampLevel();
	}

	/**
	 * While a collected card is pending, only action 11 (back to the map) is offered; otherwise
	 * craft (6) is added when the group is complete.
	 */
	private void refreshLevels() {
		bonusReady = hasAllCards(selectedLevel);
		if (pendingCardIndex < 0) {
			currentOptions = bonusReady ? BONUS_CHOICES : ZERO_CHOICES;
		} else {
			currentOptions = ELEVEN_CHOICES;
		}
		clampTab();
	}

	/**
	 * Leaves any island stage, saving it and granting its drops first, then loads the map of the
	 * current wave. The map is shown through the loading state, which returns to state 18, and
	 * showIntro becomes showTab. An IOException leaves the new map unread.
	 */
	private void loadStage(boolean showIntro) {
		showTab = showIntro;
		if (level != null) {
			saveProgress();
			clearPending();
			level = null;
		}
		map = new GameMap();
		try {
			map.readStructure(Main.getStream(player.waves[player.phase].mapId));
		} catch (IOException e) {
		}
		setReturn(18, ENDING_MENU);
		setState(21, PLAY_MENU);
		pendingLoad = true;
		Game.getInstance().setRunning();
	}

	private void addRandomBonus() {
		Level lvl = player.currentStage;
		int index;
		if (lvl.isPastThreshold()) {
			index = lvl.peekNext();
		} else {
			index = lvl.pickRandomValue();
		}
		dropCard(index);
	}

	// drops the card on a free neighbouring cell, or applies it at once if none is free
	private synchronized void dropCard(int cardIndex) {
		selectTileAt(3, player.cards[cardIndex].type);
		selectTileAt(11, cardIndex);
		Vector options = new Vector();
		// Candidates are the up to eight in-bounds neighbours not holding a pending or reserved
		// drop; a cell at corner (0, 0) offers at most three.
		for (int cx = pendingCol - 1; cx <= pendingCol + 1; cx++) {
			for (int cy = pendingRow - 1; cy <= pendingRow + 1; cy++) {
				if (cx >= 0 && cx < map.cells[0].length && cy >= 0
						&& cy < map.cells.length) {
					if (pendingCol != cx || pendingRow != cy) {
						Enumeration enumeration = pendingPoints.elements();
						do {
							if (!enumeration.hasMoreElements()) {
								Enumeration reserved = reservedPoints.elements();
								do {
									if (!reserved.hasMoreElements()) {
										options.addElement(new Point(cx, cy));
										break;
									}
								} while (!((Point) reserved
										.nextElement()).isAt(cx, cy));
								break;
							}
						} while (!((Point) enumeration.nextElement())
								.isAt(cx, cy));
					}
				}
			}
		}
		if (options.isEmpty()) {
			applyCardEffect(player.cards[cardIndex]);
		} else {
			// The chosen point is tagged with the card, reserved and handed to animateItemDrop.
			// applyPending moves it to pendingPoints when a TimedEffect carrying it as payload
			// arrives.
			Point chosen = (Point) options.elementAt(Main.RANDOM.nextInt(options.size()));
			chosen.tag = cardIndex;
			reservedPoints.addElement(chosen);
			FrameInfo frame = player.cards[cardIndex];
			Main.playSound(SOUND_BY_TYPE[frame.type],
					1);
			GameCanvas.instance.animateItemDrop(pendingCol, pendingRow, chosen.x,
					chosen.y, frame, chosen);
		}
	}

	/**
	 * Looks up the objective fired by triggerType with value and resets its text paging. For an
	 * objective of width 1 or 2, the first undug cell whose first drop has type 1 or 3,
	 * respectively, is saved, and tryPlaceAt then requires that cell.
	 */
	private void selectTileAt(int triggerType, int value) {
		selectedTileIndex = player.findTriggeredObjective(triggerType, value);
		textLines = null;
		textPage = -1;
		linesPerPage = -1;
		if (selectedTileIndex >= 0) {
			TileState tileState = player.objectives[selectedTileIndex];
			Point point = null;
			switch (tileState.width) {
			case 1:
				point = findTileByType(1);
				break;
			case 2:
				point = findTileByType(3);
				break;
			}
			if (point != null) {
				tileState.savedX = point.x;
				tileState.savedY = point.y;
			}
		}
	}

	/**
	 * Moves each Point payload of the given effects from reservedPoints to pendingPoints. Points
	 * no longer reserved, for example after clearPending or selectLevel, are skipped.
	 */
	public final synchronized void applyPending(Vector vector) {
		Enumeration enumeration = vector.elements();
		while (enumeration.hasMoreElements()) {
			Object payload = ((TimedEffect) enumeration.nextElement()).payload;
			if (payload instanceof Point
					&& reservedPoints.removeElement(payload)) {
				pendingPoints.addElement(payload);
			}
		}
	}

	private Point findTileByType(int type) {
		Point point = new Point(0, 0);
		DataPacket[][] cells = map.cells;
		// Scans row by row and checks only the first drop of each cell not yet dug clear (a cleared
		// cell keeps its indices); the returned point is new each call.
		while (point.y < cells.length) {
			point.x = 0;
			while (point.x < cells[point.y].length) {
				int[] cellIds = cells[point.y][point.x].indices;
				if (!cells[point.y][point.x].isEmpty()
						&& cellIds != null
						&& cellIds.length > 0
						&& player.cards[cellIds[0]].type == type) {
					return point;
				}
				point.x++;
			}
			point.y++;
		}
		return null;
	}

	/**
	 * Writes the open stage's map to storage and keeps the returned record id in level.parentId,
	 * from which selectLevel reloads it.
	 */
	public final void saveProgress() {
		if (level != null && map != null) {
			level.parentId = Main.saveGameData(level.parentId, Main.RECORD_TYPE_MAP, map);
		}
	}
}
