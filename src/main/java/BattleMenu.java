/*
 * Runs one turn-based fight between the game's party array and a freshly spawned enemy group.
 * onKey handles input and paint does both the drawing and the per-frame battle logic. In phases 1,
 * 2, 3 and 5 each ally outside state 3 in turn picks a command, a target, a potion or a skill, and
 * the choice is stored in the ally action arrays. Once the last ally has chosen, phase 7 walks
 * turnOrder (allies first, then enemies) and plays one action per unit, one animation frame per
 * paint call, counted in the acting unit's turnCount. Damage is computed into pendingDamage when
 * an animation starts and subtracted when it ends; a hit that leaves hp at or below 0 sends
 * control to phase 8, which marks the unit state 3 a few frames later and returns to phase 7. When
 * one side has no unit outside state 3, finished is set and either rewards and boss flags or the
 * defeat penalty are applied.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Turn-based battle manager (combat mode).
 *
 * Phases:
 *   1 - Player command selection (attack / skill / item / flee / auto-attack)
 *   2 - Target selection
 *   3 - Item use selection
 *   5 - Sub-menu (skill selection)
 *   7 - Action resolution (animate turns in order)
 *   8 - Unit death / falling animation
 */
public final class BattleMenu
{
	// ---- fields ----
	public int		spriteIndex;
	/**
	 * Owning game thread, which supplies the party, sceneManager (menus, potion list, boss flags,
	 * rescue task), itemBag and map data used throughout the battle.
	 */
	public GameThread game;
	/**
	 * Set to true when every enemy or every ally is in state 3. A successful flee sets
	 * GameThread.sceneState to 2 instead and leaves this false.
	 */
	public boolean	finished = false;
	/**
	 * Current phase, as listed in the class comment. paint, onKey's helpers and the animation code
	 * all switch on it; phase 4 draws only the background and hp bars.
	 */
	public int		phase	 = 1;
	/**
	 * The same array as game.party (assigned in the constructor), so hp, state and buff changes
	 * made during the battle stay on the party afterwards.
	 */
	public Actor	allies[] = null;
	/**
	 * Built by spawnUnits. Its length, not partySize, bounds every enemy loop, and enemy i is
	 * stored at turnOrder index partySize + i.
	 */
	public Actor	enemies[] = null;
	/**
	 * Acting order for phase 7. Indexes 0..partySize-1 hold the allies and the rest hold the
	 * enemies in spawn order, so a turnPos below partySize always means an ally.
	 */
	public Vector	turnOrder = null;
	/**
	 * Index of the ally whose command is being chosen in phases 1, 2, 3 and 5. It is also the
	 * comboTable row read by the skill sub-menu.
	 */
	public int		cursor	  = 0;
	/**
	 * Ally target cursor for phase 2. nextAlly and prevAlly move it and skip units in state 3;
	 * playAnimation reuses it when it has to retarget a fallen ally.
	 */
	public int		allyIndex = 0;
	/**
	 * Enemy target cursor for phase 2. It is kept on enemies outside state 3 and is reused when a
	 * queued target has fallen.
	 */
	public int		enemyIndex = 0;
	/**
	 * Highlighted row of the skill sub-menu. navigateUp and navigateDown wrap it within
	 * 0..menuCount-1.
	 */
	public int		menuIndex = 0;
	/**
	 * Row count of the skill sub-menu. openMenu sets it to 3, one row per comboTable entry, and
	 * beginTurn clears it.
	 */
	public int		menuCount = 0;
	/**
	 * Position in turnOrder being resolved in phase 7. It moves on only when the current unit has
	 * no action, is in state 3, or playAnimation reports the last frame.
	 */
	public int		turnPos   = 0;
	/**
	 * frameCounter value when some unit's hp fell to 0 or below. drawFallingUnits measures the
	 * fall and its 5-frame wait from it.
	 */
	public int		endTick   = 0;

	// action queues
	public int		allyActions[]   = null;
	/**
	 * Per-ally payload whose meaning depends on allyActions (0 attack, 1 skill, 2 item, -1 skip
	 * after a failed flee): the enemy index for an attack, the skill ID from comboTable for a
	 * skill, or the potion id from usePotion for an item.
	 */
	public int		allyTargets[]	 = null;
	/**
	 * Per-ally unit index for skills and single-target potions. It holds an ally index when
	 * targetIsAlly was set during selection, and an enemy index otherwise.
	 */
	public int		allyTargetIdx[]  = null;
	/**
	 * Per-enemy plan rolled by randomizeActions: 1 means a skill and 0 a basic attack.
	 */
	public int		enemyActions[]   = null;
	/**
	 * For a basic attack this holds the ally index to hit. When enemyActions is 1 it holds the
	 * skill ID, which is 1, 2 or 3.
	 */
	public int		enemyTargets[]   = null;
	/**
	 * Ally index aimed at by enemy skills 2 and 3; skill 1 leaves it at 0.
	 */
	public int		enemyTargetIdx[] = null;
	/**
	 * Chooses which side the phase 2 cursor walks and marks. It is true for skills 0, 7 and 8 and
	 * for potions, and false for attacks and damage skills.
	 */
	public boolean	targetIsAlly = false;
	/**
	 * Battle id from the constructor. It indexes GameConfig.unitGroups, picks the enemy sprites,
	 * makes fleeing fail from 8 upward, and selects the boss flag and reward rules in grantReward.
	 */
	public int		stage;

	// skill names: 治疗 爆炸 火焰 横扫 冲锋 重击 碎灵 加攻 加防
	public final String skillNames[] = {
			"治疗", "爆炸", "火焰", "横扫", "冲锋", "重击", "碎灵", "加攻", "加防"
	};

	// combo table: [position][option] -> skill ID
	public int comboTable[][] = {
			{0, 1, 6},	// first ally: heal, explosion, spirit break
			{3, 7, 4},	// second ally: sweep, attack up, charge
			{2, 8, 6}	// third ally: fire, defense up, spirit break
	};

	// ---- cleanup ----
	public final void release()
	{
		// Drops the action arrays, the turn order and the enemy units. allies is left alone
		// because it is the game's own party array.
		allyActions   = null;
		allyTargets   = null;
		allyTargetIdx = null;
		enemyActions   = null;
		enemyTargets   = null;
		enemyTargetIdx = null;
		// turnOrder is dereferenced before it is nulled, so release may run only once per
		// instance; a second call would dereference null.
		turnOrder.removeAllElements();
		turnOrder = null;
		for (int i = 0; i < enemies.length; i++)
			enemies[i] = null;
		enemies = null;
	}

	// ---- constructor ----
	public BattleMenu(GameThread gt, int battleStage, boolean randomEnemies)
	{
		stage	= battleStage;
		game = gt;
		allies = game.party;
		// spawnUnits returns 1..partySize enemies for a random encounter, or one per entry of the
		// stage's unit group for a fixed battle.
		enemies = spawnUnits(battleStage, randomEnemies);

		// Capacity covers every unit. Allies go in before enemies, which the index arithmetic in
		// paint and playAnimation relies on.
		turnOrder = new Vector(GameThread.partySize + enemies.length);
		for (int i = 0; i < GameThread.partySize; i++)
			turnOrder.addElement(allies[i]);
		for (int i = 0; i < enemies.length; i++)
			turnOrder.addElement(enemies[i]);

		finished = false;
		// sceneState 6 and screen 12 are set before input starts. Screen 12 is the command screen
		// that every return to phase 1 sets again.
		GameThread.sceneState = 6;
		game.sceneManager.setScreen(12, true, false);

		allyActions = null;
		allyTargets = null;
		allyTargetIdx = null;
		// The ally arrays are sized to partySize and the enemy arrays below to the enemy count, so
		// index i always matches allies[i] or enemies[i].
		allyActions = new int[GameThread.partySize];
		allyTargets = new int[GameThread.partySize];
		allyTargetIdx = new int[GameThread.partySize];
		enemyActions = null;
		enemyTargets = null;
		enemyTargetIdx = null;
		enemyActions = new int[enemies.length];
		enemyTargets = new int[enemies.length];
		enemyTargetIdx = new int[enemies.length];

		// Clears per-unit animation state and rolls the first enemy plans before any key is
		// handled.
		randomizeActions();
		game.sceneManager.refreshPotionList();
	}

	// ---- reset units and roll random actions for each enemy ----
	private void randomizeActions()
	{
		// Resets the per-action state of each ally and each enemy: the critical flag, the home
		// position, the frame counter turnCount and pendingDamage. It runs from the constructor
		// and again after every finished action.
		for (int i = 0; i < GameThread.partySize; i++)
		{
			allies[i].critical  = false;
			allies[i].homeX  = allies[i].spawnX;
			allies[i].homeY  = allies[i].spawnY;
			allies[i].turnCount = 0;
			allies[i].pendingDamage = 0;
		}

		for (int i = 0; i < enemies.length; i++)
		{
			enemies[i].critical  = false;
			enemies[i].pendingDamage = 0;
			enemies[i].homeX  = enemies[i].spawnX;
			enemies[i].homeY  = enemies[i].spawnY;
			enemies[i].turnCount = 0;
			// The unsigned shift clears the sign bit, so the remainder lies in 0..99. Rolls 0..29,
			// three in ten, give the enemy a skill; the rest give a basic attack.
			int roll = (GameThread.random.nextInt() >>> 1) % 100;
			enemyActions[i] = (roll < 30) ? 1 : 0;

			if (enemyActions[i] == 1)
			{
				// attack skill: random from {1, 2, 3}
				int skill = (GameThread.random.nextInt() >>> 1) % 3 + 1;
				// For a skill, enemyTargets holds the skill ID 1..3 rather than a unit index;
				// playAnimation reads it back as the skill to play.
				enemyTargets[i] = skill;
				// Skills 2 and 3 get a random ally index in 0..partySize-1. Skill 1 hits a whole
				// side, so its index stays 0.
				enemyTargetIdx[i] = (skill == 2 || skill == 3)
						? (GameThread.random.nextInt() >>> 1) % GameThread.partySize : 0;
			}
			else
			{
				// basic attack on random ally
				enemyTargets[i] = (GameThread.random.nextInt() >>> 1) % GameThread.partySize;
			}
		}
	}

	// ---- input handling ----
	public final void onKey(int key)
	{
		// Key codes come from the caller: 1 and 2 move vertically, 3 and 4 move the target cursor,
		// 6 or 18 confirm and 7 cancels. Any other code is ignored.
		switch (key)
		{
		case 1:
			navigateUp();
			break;
		case 2:
			navigateDown();
			break;
		case 3:
			prevTarget();
			break;
		case 4:
			nextTarget();
			break;
		case 6:
		case 18:
			confirmSelection();
			break;
		case 7:
			cancelSelection();
			break;
		}
	}

	private void navigateUp()
	{
		// In phases 1 and 3, up calls sceneManager.moveDown and navigateDown calls moveUp. The two
		// handlers mirror each other, so change them as a pair.
		switch (phase)
		{
		case 1:		// command selection
		case 3:		// item selection
			game.sceneManager.moveDown();
			break;
		case 2:		// target selection
			break;
		case 5:		// sub-menu
			// Wraps from row 0 to the last row, which is row 2 for the three-row skill menu.
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = menuCount - 1;
			break;
		}
	}

	/**
	 * Steps the enemy cursor back, wrapping from 0 to the last enemy, and recurses past any enemy
	 * in state 3. At least one enemy must be outside state 3, or the recursion never stops.
	 */
	private void prevEnemy()
	{
		enemyIndex--;
		if (enemyIndex < 0)
			enemyIndex = enemies.length - 1;
		if (enemies[enemyIndex].state == 3)
			prevEnemy();
	}

	/**
	 * Same as prevEnemy for the party. It needs at least one ally outside state 3.
	 */
	private void prevAlly()
	{
		allyIndex--;
		if (allyIndex < 0)
			allyIndex = GameThread.partySize - 1;
		if (allies[allyIndex].state == 3)
			prevAlly();
	}

	private void navigateDown()
	{
		switch (phase)
		{
		case 1:
		case 3:
			game.sceneManager.moveUp();
			break;
		case 2:
			break;
		case 5:
			menuIndex++;
			if (menuIndex > menuCount - 1)
				menuIndex = 0;
			break;
		}
	}

	/**
	 * Left and right only act in phase 2. targetIsAlly decides which side's cursor moves.
	 */
	private void nextTarget()
	{
		switch (phase)
		{
		case 2:
			if (targetIsAlly)
				nextAlly();
			else
				nextEnemy();
			break;
		}
	}

	private void prevTarget()
	{
		switch (phase)
		{
		case 2:
			if (targetIsAlly)
				prevAlly();
			else
				prevEnemy();
			break;
		}
	}

	/**
	 * Steps forward and wraps from the last enemy to 0, skipping state 3. With enemyIndex set to 0
	 * first, as in playAnimation's retargeting, the search starts at index 1 and tries enemy 0
	 * last.
	 */
	private void nextEnemy()
	{
		enemyIndex++;
		if (enemyIndex > enemies.length - 1)
			enemyIndex = 0;
		if (enemies[enemyIndex].state == 3)
			nextEnemy();
	}

	/**
	 * Forward counterpart of prevAlly, with the same wrap and the same need for at least one ally
	 * outside state 3.
	 */
	private void nextAlly()
	{
		allyIndex++;
		if (allyIndex > GameThread.partySize - 1)
			allyIndex = 0;
		if (allies[allyIndex].state == 3)
			nextAlly();
	}

	private void confirmSelection()
	{
		switch (phase)
		{
		case 1:	// command selection
			// The highlighted row of the current screen picks the command: 0 attack, 1 skill, 2
			// potion, 3 flee, 4 everyone attacks.
			switch (game.sceneManager.cursors[game.sceneManager.currentScreen])
			{
			case 0:	// attack - single target
				allyActions[cursor] = 0;
				// An attack needs an enemy target, so selection moves to phase 2 with the enemy
				// cursor.
				phase = 2;
				targetIsAlly = false;
				break;
			case 1:	// special moves
				allyActions[cursor] = 1;
				// A skill opens the three-row sub-menu built from this ally's comboTable row.
				phase = 5;
				openMenu();
				break;
			case 2:	// item
				// With no stock counted in slot 6 the potion command is refused with a message,
				// and the same ally stays in phase 1.
				if (game.sceneManager.itemCounts[6] <= 0)
				{
					GameThread.pushMessage("没有药品");
					return;
				}
				allyActions[cursor] = 2;
				// Switches to screen 6, the potion list, and phase 3 handles the pick.
				game.sceneManager.setScreen(6, true, false);
				game.sceneManager.refreshPotionList();
				phase = 3;
				break;
			case 3:	// flee
				{
					// This nextInt is not shifted, so the roll lies in -99..99 and is negative
					// about half the time. From stage 8 upward the stage test makes every flee
					// fail.
					int roll = GameThread.random.nextInt() % 100;
					if (roll < 0 && stage < 8)
					{
						if (!GameThread.nightMode)
							GameConfig.playSound(1);
						else
							GameConfig.playSound(2);
						// sceneState 2 leaves the battle without setting finished. Party members
						// in state 3 come back in state 4 with 1 hp and both buff counters
						// cleared.
						GameThread.sceneState = 2;
						GameThread.pushMessage("成功");
						for (int i = 0; i < GameThread.partySize; i++)
							if (game.party[i].state == 3)
							{
								game.party[i].state = 4;
								game.party[i].hp	  = 1;
								game.party[i].facing = 0;
								game.party[i].defenseBuff	 = 0;
							}
					}
					else
					{
						GameThread.pushMessage("失败");
						for (int i = 0; i < GameThread.partySize; i++)
						{
							// A failed flee costs the whole round. Every ally is marked -1, which
							// paint skips, so in phase 7 only the enemies act.
							allyActions[i] = -1;
							cursor		   = 0;
							phase		   = 7;
						}
					}
				}
				break;
			case 4:	// everyone attacks the first enemy
				// Every ally queues an attack on enemy 0. If that enemy has fallen by the time an
				// ally's turn comes, playAnimation switches to the next enemy outside state 3.
				for (int i = 0; i < GameThread.partySize; i++)
				{
					allyActions[i]   = 0;
					allyTargets[i]   = 0;
					cursor		   	 = 0;
					phase		   	 = 7;
				}
				break;
			default:
				break;
			}
			break;
		case 2:	/* target selection */
			{
				// Stores the target according to the ally's action. An attack stores enemyIndex, a
				// skill stores whichever cursor targetIsAlly selects, and a single-target potion
				// stores the ally cursor.
				switch (allyActions[cursor])
				{
				case 0:
					allyTargets[cursor] = enemyIndex;
					break;
				case 1:
					if (targetIsAlly)
						allyTargetIdx[cursor] = allyIndex;
					else
						allyTargetIdx[cursor] = enemyIndex;
					break;
				case 2:
					allyTargetIdx[cursor] = allyIndex;
					break;
				}

				// Moves cursor to the next ally not in state 3. Running past the last ally ends
				// input: cursor returns to 0 and phase 7 starts resolving the round.
				do
				{
					cursor++;
					if (cursor >= GameThread.partySize)
					{
						cursor = 0;
						phase = 7;
						return;
					}
				} while (allies[cursor].state == 3);
				// Back to command selection on screen 12 for the next ally.
				phase = 1;
				game.sceneManager.setScreen(12, true, false);
			}
			break;
		case 3:	/* item selection */
			{
				// Only a result of 0 or more is taken as a picked potion; otherwise the phase
				// stays 3 and the list remains open.
				int itemId = game.sceneManager.usePotion();
				if (itemId >= 0)
				{
					// The potion id is stored in allyTargets. Setting targetIsAlly makes a
					// following phase 2 walk the party.
					allyTargets[cursor] = itemId;
					targetIsAlly		  = true;

					// Ids above 1 heal the whole party, so no target is needed and input moves to
					// the next ally. Ids 0 and 1 go to phase 2 to pick one ally.
					if (itemId > 1)
					{
						do
						{
							cursor++;
							if (cursor >= GameThread.partySize)
							{
								cursor = 0;
								phase = 7;
								return;
							}
						} while (allies[cursor].state == 3);
						phase = 1;
						game.sceneManager.setScreen(12, true, false);
					}
					else
					{
						phase = 2;
					}
				}
			}
			break;
		case 5:	/* sub-menu: encode skill ID */
			targetIsAlly = false;
			// The sub-menu row maps through comboTable to a skill ID. For example, cursor 1 with
			// row 1 gives ID 7, attack up.
			allyTargets[cursor] = comboTable[cursor][menuIndex];
			// Skills 0, 7 and 8 (heal, attack up, defense up) aim at the party, so the following
			// phase 2 walks allies.
			if (comboTable[cursor][menuIndex] == 0 || 
					comboTable[cursor][menuIndex] == 7 || 
					comboTable[cursor][menuIndex] == 8)
			{
				targetIsAlly = true;
			}

			phase = 2;	/* advance to target selection */

			/* certain skills (group attacks, no target needed) auto-advance */
			if (comboTable[cursor][menuIndex] == 3 || comboTable[cursor][menuIndex] == 1 || comboTable[cursor][menuIndex] == 6)
			{
				// Skills 1, 3 and 6 hit a whole side, so the target step is skipped and input
				// moves straight to the next ally outside state 3.
				do
				{
					cursor++;
					if (cursor >= GameThread.partySize)
					{
						cursor = 0;
						phase = 7;
						return;
					}
				} while (allies[cursor].state == 3);
				phase = 1;
				game.sceneManager.setScreen(12, true, false);
			}
			break;
		default:
			break;
		}
	}

	// ---- initialize next turn ----
	private void beginTurn()
	{
		// Clears the cursors and the menu for a new round, then moves enemyIndex, allyIndex and
		// cursor to the first unit of each side not in state 3.
		enemyIndex	= 0;
		allyIndex	= 0;
		menuIndex	= 0;
		menuCount	= 0;
		targetIsAlly = false;

		if (enemies[0].state == 3)
			nextEnemy();
		if (allies[0].state == 3)
			nextAlly();

		cursor = allyIndex;
		for (int i = 0; i < GameThread.partySize; i++)
		{
			// facing and defenseBuff are round counters for the attack and defense buffs. Only values
			// above 0 count, so they are allowed to run negative. A buff set to 4 during a round
			// reads 3, 2, 1 over the next three rounds and then lapses.
			allies[i].facing--;
			allies[i].defenseBuff--;
		}
		for (int i = 0; i < enemies.length; i++)
		{
			enemies[i].facing--;
			enemies[i].defenseBuff--;
		}
	}

	private void openMenu()
	{
		// Each comboTable row has exactly three skill IDs, hence three rows.
		menuIndex = 0;
		menuCount = 3;
	}

	private void cancelSelection()
	{
		switch (phase)
		{
		case 1:
			// Goes back to the previous ally's command without skipping allies in state 3. At ally
			// 0 nothing changes.
			cursor--;
			if (cursor < 0)
			{
				cursor = 0;
				return;
			}
			break;
		case 2:
			// A potion was taken from the bag when it was picked; cancelling its target puts it back.
			if (allyActions[cursor] == 2)
			{
				game.itemBag.itemCounts[allyTargets[cursor]]++;
				game.sceneManager.refreshPotionList();
			}
		// Phase 2 falls through to here after any potion refund, so a cancel from phase 2, 3 or 5
		// always returns to phase 1 on screen 12 with the same ally.
		case 3:
		case 5:
			game.sceneManager.setScreen(12, true, false);
			phase = 1;
			break;
		}
	}

	// ---- rendering ----
	public final void paint(Graphics g)
	{
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offscreen image is drawn from the
		// origin. The hp bars follow and appear in every phase.
		g.drawImage(game.offscreenImage, 0, 0, 20);
		drawHpBars(g);

		switch (phase)
		{
		case 1: /* command selection - draw battlefield + command menu */
			drawUnits(g, true);
			game.sceneManager.drawBattleMenu(g);
			break;
		case 2: /* target selection - draw units + selection cursor */
			if (targetIsAlly)
			{
				drawUnits(g, true);
				// The target arrow sits 16 px above the marked unit and bobs by one pixel through
				// frameCounter % 2.
				GameConfig.drawSprite(g, GameConfig.spriteImages[2], allies[allyIndex].spawnX + 1, allies[allyIndex].spawnY - 16 + GameConfig.frameCounter % 2, 0, 0, 14, 15, 0, 270);
			}
			else
			{
				drawUnits(g, true);
				GameConfig.drawSprite(g, GameConfig.spriteImages[2], enemies[enemyIndex].spawnX + 1, enemies[enemyIndex].spawnY - 16 + GameConfig.frameCounter % 2, 0, 0, 14, 15, 0, 270);
				int nameY  = enemies[enemyIndex].spawnY - 10;
				String name = enemies[enemyIndex].name;
				// Centres the enemy's name over its sprite: x = spawnX + 8 minus half the text
				// width.
				GameConfig.drawText(g, name, enemies[enemyIndex].spawnX + 8 - (GameConfig.font.stringWidth(name) >> 1), nameY + 5, 20, -1, 0);
			}
			break;
		case 3: /* item selection - draw units + potion menu */
			drawUnits(g, true);
			// The potion list is rebuilt every frame before it is drawn.
			game.sceneManager.refreshPotionList();
			game.sceneManager.drawPotionList(g);
			break;
		case 4:
			break;
		case 5: /* sub-menu - draw units + skill menu */
			drawUnits(g, true);
			drawOptionMenu(g);
			break;
		case 7: /* action resolution - animate turns in order */
			{
				// Each paint call in phase 7 advances at most one animation frame of one unit.
				boolean turnComplete = false;
				int actionType = 0;
				// The outcome is checked before any unit acts. A side that was wiped out during
				// phase 8 therefore ends the battle on the next phase 7 frame.
				if (allEnemiesDead())
				{
					finished = true;
					if (!GameThread.nightMode)
						GameConfig.playSound(1);
					else
						GameConfig.playSound(2);
					grantReward();
				}
				else if (allAlliesDead())
				{
					finished = true;
					applyDefeatPenalty();
					if (!GameThread.nightMode)
						GameConfig.playSound(1);
					else
						GameConfig.playSound(2);
				}
				else
				{
					if (turnPos < GameThread.partySize + enemies.length)
					{
						// Skips units in state 3. If the scan runs past the last unit,
						// turnComplete ends the round.
						Actor unit = (Actor)turnOrder.elementAt(turnPos);
						while (unit.state == 3)
						{
							turnPos++;
							if (turnPos >= GameThread.partySize + enemies.length)
							{
								turnComplete = true;
								break;
							}
							unit = (Actor)turnOrder.elementAt(turnPos);
						}

						if (turnPos < GameThread.partySize + enemies.length)
						{
							// Allies read their own action. A turnPos at or past partySize reads
							// the enemy's action instead; with 3 allies, turnPos 4 reads
							// enemyActions[1].
							int idx = turnPos % GameThread.partySize;
							actionType = allyActions[idx];
							if (turnPos >= GameThread.partySize)
								actionType = enemyActions[turnPos - GameThread.partySize];
						}

						if (!turnComplete)
						{
							// A negative action (from a failed flee) is skipped at once. Otherwise
							// turnPos moves only when playAnimation returns true on the action's
							// last frame.
							if (actionType < 0 || playAnimation(g, actionType))
								turnPos++;
						}
						else
						{
							drawUnits(g, false);
						}
					}
					else
					{
						drawUnits(g, false);
						turnComplete = true;
					}

					/* check if battle outcome determined */
					if (turnComplete)
					{
						// The outcome is checked again at the end of the round, so a fight decided
						// by the last action ends before a new round begins.
						if (allEnemiesDead())
						{
							finished = true;
							if (!GameThread.nightMode)
								GameConfig.playSound(1);
							else
								GameConfig.playSound(2);
							grantReward();
							return;
						}
						if (allAlliesDead())
						{
							applyDefeatPenalty();
							finished = true;
							if (!GameThread.nightMode)
								GameConfig.playSound(1);
							else
								GameConfig.playSound(2);
							return;
						}

						/* begin next turn */
						beginTurn();
						// beginTurn left allyIndex on the first ally outside state 3, so the next
						// round's resolution starts there. Input for the new round begins in phase
						// 1 on screen 12.
						turnPos = allyIndex;
						phase	= 1;
						game.sceneManager.setScreen(12, true, false);
					}
				}
			}
			break;
		case 8: /* falling animation after death */
			drawFallingUnits(g);
			break;
		}
	}

	private void drawOptionMenu(Graphics g)
	{
		// The frame is 60 px wide, centred on the screen. Rows start at y 37 and sit 17 px apart,
		// and each name comes from skillNames through the cursor's comboTable row.
		GameMenu.drawFrame(g, (GameConfig.screenWidth >> 1) - 30, 25, 60, 76);

		for (int i = 0; i < menuCount; i++)
			if (i == menuIndex)
			{
				// The selected row is drawn with a different colour pair from the other rows.
				GameConfig.drawText(g, skillNames[comboTable[cursor][i]], GameConfig.screenWidth >> 1, 37 + 17 * i, 17, -1, -65536);
				g.setColor(-65536);
			}
			else
			{
				g.setColor(-1);
				GameConfig.drawText(g, skillNames[comboTable[cursor][i]], GameConfig.screenWidth >> 1, 37 + 17 * i, 17, 0, -1);
			}
	}

	private void grantReward()
	{
		// Boss flags for stages 10, 11 and 12 are set inside the loop, once per enemy, with the
		// same effect each time.
		int totalGold = 0;
		for (int i = 0; i < enemies.length; i++)
		{
			switch (stage)
			{
			case 10:
				game.sceneManager.firstBossDefeated = true;
				break;
			case 11:
				game.sceneManager.secondBossDefeated = true;
				break;
			case 12:
				game.sceneManager.thirdBossDefeated = true;
				break;
			}
			// highestEnemyId keeps the highest enemy id below 3 seen so far.
			if (enemies[i].id < 3 && enemies[i].id > game.sceneManager.highestEnemyId)
				game.sceneManager.highestEnemyId = enemies[i].id;
			// From stage 8 upward the method returns during the first enemy. No gold, drops or
			// message are given, and only that enemy is checked for highestEnemyId.
			if (stage >= 8)
				return;
			// While a rescue task is active, each enemy whose id equals rescueTargetId adds one
			// kill.
			if (game.sceneManager.rescueTaskActive && enemies[i].id == game.sceneManager.rescueTargetId)
				game.sceneManager.rescueKills++;
			// An enemy with an inventory drops its first entry into the bag.
			if (enemies[i].inventory != null)
				game.itemBag.addItem(enemies[i].inventory[0], true);
			// Each enemy gives 40..60 gold, so three enemies give 120..180 in total.
			totalGold += 40 + (GameThread.random.nextInt() >>> 1) % 21;
		}

		// award gold
		GameThread.player.gold += totalGold;
		if (GameThread.player.gold > 9999999)
			GameThread.player.gold = 9999999;

		GameThread.pushMessage("获得金钱");
	}

	private void applyDefeatPenalty()
	{
		// lose 1/15 of gold
		GameThread.player.gold -= GameThread.player.gold / 15;
		game.mapDirty = true;

		// if at level > 2, go to level 2
		if (MapLoader.currentLevel > 2)
		{
			// From any level above 2 the player is sent to level 2 before the position is set, and
			// that level's object changes are applied to the player.
			game.mapData.loadLevel(2);
			GameThread.player.applyChanges(MapLoader.levelObjects[MapLoader.currentLevel]);
		}

		// reset position based on current level
		int[] startPos = {550, 296, 1415};
		// startPos has three entries, so currentLevel must be 0, 1 or 2 at this point.
		GameThread.player.setPosition(startPos[MapLoader.currentLevel]);

		// respawn all party
		for (int i = 0; i < GameThread.partySize; i++)
		{
			// The whole party returns in state 4 with 1 hp and no buffs, the same revival a
			// successful flee gives to fallen members.
			game.party[i].state = 4;
			game.party[i].hp = 1;
			game.party[i].facing = 0;
			game.party[i].defenseBuff = 0;
		}
	}

	/**
	 * Computes pending damage from attacker to defender (or a whole side)
	 * and stores it in pendingDamage; the skill type and scope select the formula.
	 */
	private void calculateDamage(Actor attacker, Actor defender, int skillType, int scope, boolean attackEnemies)
	{
		// Attack counts 20% higher while facing is above 0. With integer maths, 50 becomes 60.
		int base = attacker.attack;
		if (attacker.facing > 0)
			base = base * 12 / 10;
		// One roll is drawn per call. In a whole-side attack, therefore, either every target is
		// critical or none is.
		int roll = (GameThread.random.nextInt() >>> 1) % 100;

		switch (skillType)
		{
		case 0: /* single target: basic attack */
			{
				// variance is a percentage in 90..110, drawn separately for each target.
				int variance = (GameThread.random.nextInt() >>> 1) % 21 + 90;
				int reduced = defender.defense;
				if (defender.defenseBuff > 0)
					reduced = reduced * 12 / 10;
				// Example: base 60, defense 20 and variance 100 give (60 - 20) * 100 / 100 = 40. A
				// defense above base makes the result negative, and the check below raises only
				// negative values to 1.
				int damage = (base - reduced) * variance / 100;

				// roll is 0..99, so about one hit in ten is critical. A critical doubles the
				// damage and sets the defender's critical flag.
				if (roll < 10)
				{
					damage <<= 1;
					if (defender != null)
						defender.critical = true;
				}

				if (damage < 0)
					damage = 1;
				defender.pendingDamage = damage;
			}
			break;

		case 1: /* skill damage */
			switch (scope)
			{
			// Scopes 1, 3 and 5 apply 80% of the basic formula to every unit of one side, units in
			// state 3 included. Base 60, defense 20 and variance 100 give 40 * 100 * 80 / 10000 =
			// 32.
			case 1:	/* whole side */
			case 3:
			case 5:
				// attackEnemies picks the side. The area skills pass isSelf, so an ally caster
				// hits the enemies and an enemy caster hits the party.
				if (attackEnemies)
				{
					for (int i = 0; i < enemies.length; i++)
					{
						int variance = (GameThread.random.nextInt() >>> 1) % 21 + 90;
						int reduced = enemies[i].defense;
						if (enemies[i].defenseBuff > 0)
							reduced = reduced * 12 / 10;
						enemies[i].pendingDamage = (base - reduced) * variance * 80 / 10000;

						if (roll < 10)
						{
							enemies[i].pendingDamage <<= 1;
							enemies[i].critical = true;
						}

						// A result of 0 or less becomes 80 on the enemy side; the party side below
						// uses 50 instead.
						if (enemies[i].pendingDamage <= 0)
							enemies[i].pendingDamage = 80;
					}
				}
				else
				{
					for (int i = 0; i < GameThread.partySize; i++)
					{
						int variance = (GameThread.random.nextInt() >>> 1) % 21 + 90;
						int reduced = allies[i].defense;
						if (allies[i].defenseBuff > 0)
							reduced = reduced * 12 / 10;
						allies[i].pendingDamage = (base - reduced) * variance * 80 / 10000;

						if (roll < 10)
						{
							allies[i].pendingDamage <<= 1;
							allies[i].critical = true;
						}

						if (allies[i].pendingDamage <= 0)
							allies[i].pendingDamage = 50;
					}
				}
				break;

			// Scope 2 is 150% of the basic formula, with 30 used when the result is 0 or less.
			// Base 60, defense 20 and variance 100 give 60.
			case 2:	/* single target */
				{
					int variance = (GameThread.random.nextInt() >>> 1) % 21 + 90;
					int reduced = defender.defense;
					if (defender.defenseBuff > 0)
						reduced = reduced * 12 / 10;
					int damage = (base - reduced) * variance * 150 / 10000;

					if (roll < 10)
					{
						damage <<= 1;
						defender.critical = true;
					}

					defender.pendingDamage = damage;
					if (defender.pendingDamage <= 0)
						defender.pendingDamage = 30;
				}
				break;
			// Scope 4, used by charge, is also 150%, but a result of 0 or less becomes 65.
			case 4:	/* single target */
				{
					int variance = (GameThread.random.nextInt() >>> 1) % 21 + 90;
					int reduced = defender.defense;
					if (defender.defenseBuff > 0)
						reduced = reduced * 12 / 10;
					int damage = (base - reduced) * variance * 150 / 10000;

					if (roll < 10)
					{
						damage <<= 1;
						defender.critical = true;
					}

					defender.pendingDamage = damage;
					if (defender.pendingDamage <= 0)
						defender.pendingDamage = 65;
				}
				break;
			// Scope 6 is 160%, and a result of 0 or less becomes 99999.
			case 6:	/* single target */
				{
					int variance = (GameThread.random.nextInt() >>> 1) % 21 + 90;
					int reduced = defender.defense;
					if (defender.defenseBuff > 0)
						reduced = reduced * 12 / 10;
					int damage = (base - reduced) * variance * 160 / 10000;

					if (roll < 10)
					{
						damage <<= 1;
						defender.critical = true;
					}

					defender.pendingDamage = damage;
					if (defender.pendingDamage <= 0)
						defender.pendingDamage = 99999;
				}
				break;
			}
			break;
		}
	}

	// ---- reduce actor HP by pending damage ----
	private void takeDamage(Actor unit)
	{
		// Reaching 0 hp only records endTick and enters phase 8. drawFallingUnits sets state 3
		// later.
		unit.hp -= unit.pendingDamage;
		if (unit.hp <= 0)
		{
			endTick = GameConfig.frameCounter;
			phase	= 8;
		}
	}

	private void damageSide(boolean enemySide)
	{
		if (enemySide)
		{
			// Subtracts each unit's pendingDamage from every unit of one side, units in state 3
			// included. Any unit then at or below 0 hp starts the phase 8 wait.
			for (int i = 0; i < enemies.length; i++)
			{
				enemies[i].hp -= enemies[i].pendingDamage;
				if (enemies[i].hp <= 0)
				{
					endTick = GameConfig.frameCounter;
					phase	= 8;
				}
			}
		}
		else
		{
			for (int i = 0; i < GameThread.partySize; i++)
			{
				allies[i].hp -= allies[i].pendingDamage;
				if (allies[i].hp <= 0)
				{
					endTick = GameConfig.frameCounter;
					phase	= 8;
				}
			}
		}
	}

	/**
	 * Draws every ally whatever its state, and every enemy not in state 3, at their spawn
	 * positions.
	 */
	private void drawUnits(Graphics g, boolean flag)
	{
		for (int i = 0; i < GameThread.partySize; i++)
			drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].state != 3)
				drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
	}

	/**
	 * Draws every unit outside state 3 except the two given, which the caller draws itself at
	 * animated positions.
	 */
	private void drawUnitsExcept(Graphics g, Actor skip1, Actor skip2)
	{
		for (int i = 0; i < GameThread.partySize; i++)
			if (allies[i] != skip1 && allies[i] != skip2 && allies[i].state != 3)
				drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i] != skip1 && enemies[i] != skip2 && enemies[i].state != 3)
				drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
	}

	private boolean playAnimation(Graphics g, int actionType)
	{
		// Plays one frame of the action of the unit at turnPos and returns true on its last frame.
		// The frame number is the acting unit's turnCount, raised once per call and zeroed by
		// randomizeActions when the action ends.
		Actor attacker = null;
		Actor defender = null;
		boolean turnDone = false;

		switch (actionType)
		{
		/* ---- basic melee attack ---- */
		case 0:
			{
				int vertOffset = -20;

				// An ally hits allyTargets[turnPos]. If that enemy fell after being chosen, the
				// search restarts from index 1, wraps round, and stores the new index.
				if (turnPos < GameThread.partySize)
				{
					attacker = allies[turnPos];
					if (enemies[allyTargets[turnPos]].state == 3)
					{
						enemyIndex = 0;
						nextEnemy();
						allyTargets[turnPos] = enemyIndex;
					}
					defender = enemies[allyTargets[turnPos]];
				}
				else
				{
					// An enemy stands 20 px above its target and an ally stands 20 px below its
					// target, through the sign of vertOffset in dy.
					vertOffset = 20;
					attacker = enemies[turnPos - GameThread.partySize];
					if (allies[enemyTargets[turnPos - GameThread.partySize]].state == 3)
					{
						allyIndex = 0;
						nextAlly();
						enemyTargets[turnPos - GameThread.partySize] = allyIndex;
					}
					defender = allies[enemyTargets[turnPos - GameThread.partySize]];
				}

				drawUnitsExcept(g, attacker, defender);
				attacker.turnCount++;
				int ax = attacker.spawnX, ay = attacker.spawnY;
				int dx = defender.spawnX, dy = defender.spawnY - vertOffset;

				// Frames: 1 moves halfway and computes the damage, 2 stands at the target, 3..6
				// show the damage number rising by turnCount - 3, and 7 steps back halfway and
				// applies the damage.
				switch (attacker.turnCount)
				{
				case 1:		/* move toward target */
					// Halfway point between spawn and target: ax 20 and dx 100 give 60.
					attacker.homeX = ax + (dx - ax) / 2;
					attacker.homeY = ay + (dy - ay) / 2;
					drawSprite(g, attacker, attacker.homeX, attacker.homeY);
					drawSprite(g, defender, defender.spawnX, defender.spawnY);
					calculateDamage(attacker, defender, 0, 0, true);
					break;
				case 2:		/* at target */
					drawSprite(g, attacker, dx, dy);
					drawSprite(g, defender, defender.spawnX, defender.spawnY);
					break;
				case 3:	/* damage number display */
				case 4:
				case 5:
				case 6:
					{
						drawDamageNumber(g, defender, attacker.turnCount - 3);
						drawSpriteWithLabel(g, attacker, dx, dy);
					}
					break;
				case 7:		/* step back + apply damage */
					attacker.homeX = ax + (dx - ax) / 2;
					attacker.homeY = ay + (dy - ay) / 2;
					drawSprite(g, attacker, attacker.homeX, attacker.homeY);
					drawDamageNumber(g, defender, attacker.turnCount - 3);
					// As in takeDamage, hp at or below 0 only starts the phase 8 wait; the action
					// still ends on this frame.
					defender.hp -= defender.pendingDamage;
					if (defender.hp <= 0)
					{
						endTick = GameConfig.frameCounter;
						phase	= 8;
					}
					turnDone = true;
					break;
				}
				break;
			}

		/* ---- special skill attacks ---- */
		case 1:
			{
				// isSelf is true when an ally acts. actionType is reused to hold the skill ID
				// taken from allyTargets or enemyTargets.
				boolean isSelf = true;
				if (turnPos < GameThread.partySize)
				{
					attacker = allies[turnPos];
					actionType = allyTargets[turnPos];
				}
				else
				{
					isSelf = false;
					attacker = enemies[turnPos - GameThread.partySize];
					actionType = enemyTargets[turnPos - GameThread.partySize];
				}

				/* validate target */
				if (actionType == 2 || actionType == 4 || actionType == 5)
				{
					// Skills 2, 4 and 5 need a defender. A fallen target is replaced by the next
					// unit of the other side outside state 3, searching from index 1, and the
					// queue entry is updated.
					if (isSelf)
					{
						if (enemies[allyTargetIdx[turnPos]].state == 3)
						{
							enemyIndex = 0;
							nextEnemy();
							allyTargetIdx[turnPos] = enemyIndex;
						}
						defender = enemies[allyTargetIdx[turnPos]];
					}
					else
					{
						if (allies[enemyTargetIdx[turnPos - GameThread.partySize]].state == 3)
						{
							allyIndex = 0;
							nextAlly();
							enemyTargetIdx[turnPos - GameThread.partySize] = allyIndex;
						}
						defender = allies[enemyTargetIdx[turnPos - GameThread.partySize]];
					}
				}

				// Because of this step, the cases below see turnCount values 1, 2, 4, 5, 6 and
				// onward: the 2 left by the second call becomes 3 here and then 4 inside the case.
				if (attacker.turnCount == 2)
					attacker.turnCount++;

				switch (actionType)
				{
				case 0: /* single heal */
					{
						attacker.turnCount++;
						Actor target;
						// An ally caster heals the ally stored in allyTargetIdx during selection.
						if (isSelf)
							target = allies[allyTargetIdx[turnPos]];
						else
						{
							if (enemies[allyTargetIdx[turnPos - GameThread.partySize]].state == 3)
							{
								nextEnemy();
								allyTargetIdx[turnPos - GameThread.partySize] = enemyIndex;
							}
							target = enemies[allyTargetIdx[turnPos - GameThread.partySize]];
						}
						drawUnits(g, true);

						// Frames below 6 animate on the caster, frames 6..10 animate on the target
						// with the heal number rising, and the first frame at 11 or more applies
						// the heal.
						if (attacker.turnCount < 6)	/* cast animation */
						{
							int castX = attacker.spawnX - 3;
							int castY = attacker.spawnY - 10;
							spriteIndex = 110;
							// Cases 3 and 4 have no break, so those frames also draw the layers of
							// the later cases; the same pattern recurs in the effect switches
							// below.
							switch (attacker.turnCount)
							{
							case 3:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 4:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 1, 0);
							case 5:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[116], GameConfig.spriteSrcY[116], GameConfig.spriteSrcW[116],
										GameConfig.spriteSrcH[116], 0, 0);
								break;
							}
						}
						else if (attacker.turnCount < 11)
						{
							int healX = target.spawnX - 3;
							int healY = target.spawnY - 10;
							spriteIndex = 110;
							switch (attacker.turnCount)
							{
							case 7:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], healX, healY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 8:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], healX, healY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 9:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], healX, healY, GameConfig.spriteSrcX[116], GameConfig.spriteSrcY[116], GameConfig.spriteSrcW[116],
										GameConfig.spriteSrcH[116], 0, 0);
								break;
							}

							// The shown heal is half of maxHp, so maxHp 120 shows 60. It doubles
							// when the target's critical flag is set.
							int healAmount = target.maxHp >> 1;
							if (target.critical)
								healAmount <<= 1;
							GameThread.drawNumber(g, new StringBuffer().append(healAmount).append("").toString(), target.spawnX + 7, target.spawnY - 6 - attacker.turnCount);
						}
						else	/* done */
						{
							// With critical set, the target gains a full maxHp. Either way the total
							// is capped at maxHp.
							if (target.critical)
								target.hp += target.maxHp;
							else
								target.hp += target.maxHp >> 1;
							if (target.hp > target.maxHp)
								target.hp = target.maxHp;
							turnDone = true;
						}
					}
					break;

				case 1: /* explosion: hits the whole opposing side */
					{
						int ty = 0;
						attacker.turnCount++;
						if (isSelf)
							ty = attacker.spawnY - 30;
						else
							ty = attacker.spawnY + 25;

						int ax = attacker.spawnX, ay = attacker.spawnY;

						// The first frame computes damage for the whole opposing side. It draws
						// the caster halfway toward x 75 and its cast height, 30 px above its
						// spawn for allies or 25 px below for enemies.
						if (attacker.turnCount == 1)
						{
							calculateDamage(attacker, null, 1, 1, isSelf);
							for (int i = 0; i < GameThread.partySize; i++)
								if (allies[i].state != 3 && allies[i] != attacker)
									drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
							for (int i = 0; i < enemies.length; i++)
								if (enemies[i].state != 3)
									drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
							drawSprite(g, attacker, ax + (75 - ax >> 1), ay + (ty - ay >> 1));
						}
						else if (attacker.turnCount < 8)
						{
							// Frames up to 7 show the effect over each target outside state 3
							// together with its damage number. cx centres the effect on the
							// target: spawnX + 7 minus half the sprite width.
							spriteIndex = 107;
							if (isSelf)	/* ally casting: hit enemies */
							{
								for (int i = 0; i < GameThread.partySize; i++)
									if (allies[i].state != 3 && allies[i] != attacker)
										drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
								for (int i = 0; i < enemies.length; i++)
								{
									if (enemies[i].state == 3)
										continue;
									int cx = enemies[i].spawnX + 7 - (GameConfig.spriteSrcW[spriteIndex] >> 1);
									int cy = enemies[i].spawnY + 21 - GameConfig.spriteSrcH[spriteIndex] + 3;
									// drawDamageNumber also redraws the target with a one-pixel
									// shake, so the target is not drawn separately here.
									drawDamageNumber(g, enemies[i], attacker.turnCount - 2);
									switch (attacker.turnCount)
									{
									case 3:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex + 1], GameConfig.spriteSrcY[spriteIndex + 1],
												GameConfig.spriteSrcW[spriteIndex + 1], GameConfig.spriteSrcH[spriteIndex + 1], 0, 0);
									case 5:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex + 1], GameConfig.spriteSrcY[spriteIndex + 1],
												GameConfig.spriteSrcW[spriteIndex + 1], GameConfig.spriteSrcH[spriteIndex + 1], 0, 0);
										break;
									}
								}
								// The caster is drawn at x 65 in its attack pose with the marker
								// sprite.
								drawSpriteWithLabel(g, attacker, 65, ty);
							}
							else	/* enemy casting: hit allies */
							{
								for (int i = 0; i < enemies.length; i++)
									if (enemies[i].state != 3 && enemies[i] != attacker)
										drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
								for (int i = 0; i < GameThread.partySize; i++)
								{
									if (allies[i].state == 3)
										continue;
									int cx = allies[i].spawnX + 7 - (GameConfig.spriteSrcW[spriteIndex] >> 1);
									int cy = allies[i].spawnY + 21 - GameConfig.spriteSrcH[spriteIndex] + 3;
									drawDamageNumber(g, allies[i], attacker.turnCount - 2);
									switch (attacker.turnCount)
									{
									case 3:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex + 1], GameConfig.spriteSrcY[spriteIndex + 1],
												GameConfig.spriteSrcW[spriteIndex + 1], GameConfig.spriteSrcH[spriteIndex + 1], 0, 0);
									case 5:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex + 1], GameConfig.spriteSrcY[spriteIndex + 1],
												GameConfig.spriteSrcW[spriteIndex + 1], GameConfig.spriteSrcH[spriteIndex + 1], 0, 0);
										break;
									}
								}
								drawSpriteWithLabel(g, attacker, 65, ty);
							}
						}
						else	/* apply area damage */
						{
							// The first frame at 8 or more subtracts the side's pendingDamage and
							// ends the action.
							drawUnits(g, false);
							damageSide(isSelf);
							turnDone = true;
						}
					}
					break;

				case 2: /* fire: hits the whole opposing side */
					{
						int ty = 0;
						attacker.turnCount++;
						if (isSelf)
							ty = attacker.spawnY - 30;
						else
							ty = attacker.spawnY + 25;

						int ax = attacker.spawnX, ay = attacker.spawnY;

						if (attacker.turnCount == 1)
						{
							calculateDamage(attacker, null, 1, 1, isSelf);
							for (int i = 0; i < GameThread.partySize; i++)
								if (allies[i].state != 3 && allies[i] != attacker)
									drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
							for (int i = 0; i < enemies.length; i++)
								if (enemies[i].state != 3)
									drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
							drawSprite(g, attacker, ax + (75 - ax >> 1), ay + (ty - ay >> 1));
						}
						else if (attacker.turnCount < 8)
						{
							// Fire follows the same frame plan as explosion and the same scope-1
							// damage. Its effect layers sprite 111 with 107 and 108 through
							// fall-through.
							spriteIndex = 111;
							if (isSelf)	/* ally casting: hit enemies */
							{
								for (int i = 0; i < GameThread.partySize; i++)
									if (allies[i].state != 3 && allies[i] != attacker)
										drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
								for (int i = 0; i < enemies.length; i++)
								{
									if (enemies[i].state == 3)
										continue;
									int cx = enemies[i].spawnX + 7 - (GameConfig.spriteSrcW[spriteIndex] >> 1);
									int cy = enemies[i].spawnY + 21 - GameConfig.spriteSrcH[spriteIndex] + 3;
									drawDamageNumber(g, enemies[i], attacker.turnCount - 2);
									switch (attacker.turnCount)
									{
									case 3:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 1, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[107], GameConfig.spriteSrcY[107],
												GameConfig.spriteSrcW[107], GameConfig.spriteSrcH[107], 0, 0);
									case 5:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[108], GameConfig.spriteSrcY[108],
												GameConfig.spriteSrcW[108], GameConfig.spriteSrcH[108], 0, 0);
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[108], GameConfig.spriteSrcY[108],
												GameConfig.spriteSrcW[108], GameConfig.spriteSrcH[108], 1, 0);
										break;
									}
								}
								drawSpriteWithLabel(g, attacker, 65, ty);
							}
							else	/* enemy casting: hit allies */
							{
								for (int i = 0; i < enemies.length; i++)
									if (enemies[i].state != 3 && enemies[i] != attacker)
										drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
								for (int i = 0; i < GameThread.partySize; i++)
								{
									if (allies[i].state == 3)
										continue;
									int cx = allies[i].spawnX + 7 - (GameConfig.spriteSrcW[spriteIndex] >> 1);
									int cy = allies[i].spawnY + 21 - GameConfig.spriteSrcH[spriteIndex] + 3;
									drawDamageNumber(g, allies[i], attacker.turnCount - 2);
									switch (attacker.turnCount)
									{
									case 3:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 1, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[107], GameConfig.spriteSrcY[107],
												GameConfig.spriteSrcW[107], GameConfig.spriteSrcH[107], 0, 0);
									case 5:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[107], GameConfig.spriteSrcY[107],
												GameConfig.spriteSrcW[107], GameConfig.spriteSrcH[107], 0, 0);
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[107], GameConfig.spriteSrcY[107],
												GameConfig.spriteSrcW[107], GameConfig.spriteSrcH[107], 1, 0);
										break;
									}
								}
								drawSpriteWithLabel(g, attacker, 65, ty);
							}
						}
						else	/* apply area damage */
						{
							drawUnits(g, false);
							damageSide(isSelf);
							turnDone = true;
						}
					}
					break;

				case 3: /* sweep: hits the whole opposing side */
					{
						int ty = 0;
						attacker.turnCount++;
						if (isSelf)
							ty = attacker.spawnY - 30;
						else
							ty = attacker.spawnY + 25;

						int ax = attacker.spawnX, ay = attacker.spawnY;

						if (attacker.turnCount == 1)
						{
							// Sweep passes scope 3, which shares the 80% whole-side branch of
							// calculateDamage with scope 1.
							calculateDamage(attacker, null, 1, 3, isSelf);
							for (int i = 0; i < GameThread.partySize; i++)
								if (allies[i].state != 3 && allies[i] != attacker)
									drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
							for (int i = 0; i < enemies.length; i++)
								if (enemies[i].state != 3)
									drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
							drawSprite(g, attacker, ax + (75 - ax >> 1), ay + (ty - ay >> 1));
						}
						else if (attacker.turnCount < 8)
						{
							spriteIndex = 115;
							if (isSelf)	/* ally casting: hit enemies */
							{
								for (int i = 0; i < GameThread.partySize; i++)
									if (allies[i].state != 3 && allies[i] != attacker)
										drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
								for (int i = 0; i < enemies.length; i++)
								{
									if (enemies[i].state == 3)
										continue;
									drawDamageNumber(g, enemies[i], attacker.turnCount - 2);
									switch (attacker.turnCount)
									{
									case 3:
										// The sweep effect is drawn 15 px left of each target at
										// its spawn height.
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], enemies[i].spawnX - 15, enemies[i].spawnY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], enemies[i].spawnX - 15, enemies[i].spawnY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
										break;
									}
								}
								drawSpriteWithLabel(g, attacker, 75, ty);
							}
							else	/* enemy casting: hit allies */
							{
								for (int i = 0; i < enemies.length; i++)
									if (enemies[i].state != 3 && enemies[i] != attacker)
										drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
								for (int i = 0; i < GameThread.partySize; i++)
								{
									if (allies[i].state == 3)
										continue;
									drawDamageNumber(g, allies[i], attacker.turnCount - 2);
									switch (attacker.turnCount)
									{
									case 3:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], allies[i].spawnX - 15, allies[i].spawnY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], allies[i].spawnX - 15, allies[i].spawnY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
										break;
									}
								}
								drawSpriteWithLabel(g, attacker, 65, ty);
							}
						}
						else	/* apply area damage */
						{
							drawUnits(g, false);
							damageSide(isSelf);
							turnDone = true;
						}
					}
					break;

				case 4: /* charge: single target */
					{
						// Charge moves to 40 px left of an enemy, or to 30 px right of an ally
						// when an enemy charges, and uses scope 4 for 150% damage on one target.
						attacker.turnCount++;
						drawUnitsExcept(g, attacker, defender);
						int ax = attacker.spawnX;
						int tx = defender.spawnX - 40;
						if (!isSelf)
							tx = defender.spawnX + 30;
						int ay = attacker.spawnY;
						int ty = defender.spawnY;

						if (attacker.turnCount == 1)	/* move toward target */
						{
							drawSprite(g, defender, defender.spawnX, defender.spawnY);
							drawSprite(g, attacker, ax + (tx - ax >> 1), ay + (ty - ay >> 1));
							calculateDamage(attacker, defender, 1, 4, true);
						}
						else if (attacker.turnCount == 2)	/* at target */
						{
							drawSprite(g, defender, defender.spawnX, defender.spawnY);
							drawSprite(g, attacker, tx, ty);
						}
						else if (attacker.turnCount < 8)
						{
							drawDamageNumber(g, defender, attacker.turnCount - 3);
							drawSpriteWithLabel(g, attacker, tx, ty);
							spriteIndex = 112;
							int fx = defender.spawnX + 2;
							int fy = defender.spawnY;
							switch (attacker.turnCount)
							{
							case 3:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], fx, fy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 4:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], fx, fy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
								break;
							}
						}
						else	/* apply damage */
						{
							drawUnits(g, false);
							turnDone = true;
							// Damage is applied through takeDamage on the first frame at 8 or
							// more.
							takeDamage(defender);
						}
					}
					break;

				case 5: /* heavy strike */
					{
						attacker.turnCount++;
						drawUnitsExcept(g, attacker, defender);
						int ax = attacker.spawnX;
						int tx = defender.spawnX - 40;
						if (!isSelf)
							tx = defender.spawnX + 30;
						int ay = attacker.spawnY;
						int ty = defender.spawnY;

						if (attacker.turnCount == 1)	/* move toward target */
						{
							drawSprite(g, defender, defender.spawnX, defender.spawnY);
							drawSprite(g, attacker, ax + (tx - ax >> 1), ay + (ty - ay >> 1));
							// Scope 5 takes the whole-side branch of calculateDamage and fills
							// pendingDamage for every enemy. takeDamage later applies only the
							// defender's value.
							calculateDamage(attacker, defender, 1, 5, true);
						}
						else if (attacker.turnCount == 2)	/* at target */
						{
							drawSprite(g, defender, defender.spawnX, defender.spawnY);
							drawSprite(g, attacker, tx, ty);
						}
						else if (attacker.turnCount < 8)
						{
							drawDamageNumber(g, defender, attacker.turnCount - 3);
							drawSpriteWithLabel(g, attacker, tx, ty);
							spriteIndex = 112;
							int fx = defender.spawnX - 8;
							int fy = defender.spawnY;
							switch (attacker.turnCount)
							{
							case 3:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], fx, fy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 4:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], fx, fy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 5:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], fx, fy, GameConfig.spriteSrcX[108], GameConfig.spriteSrcY[108],
										GameConfig.spriteSrcW[108], GameConfig.spriteSrcH[108], 0, 0);
								break;
							}
						}
						else	/* apply damage */
						{
							drawUnits(g, false);
							takeDamage(defender);
							turnDone = true;
						}
					}
					break;

				case 6: /* spirit break: hits the whole opposing side */
					{
						int ty = 0;
						attacker.turnCount++;
						if (isSelf)
							ty = attacker.spawnY - 30;
						else
							ty = attacker.spawnY + 25;

						int ax = attacker.spawnX, ay = attacker.spawnY;

						if (attacker.turnCount == 1)
						{
							calculateDamage(attacker, null, 1, 1, isSelf);
							for (int i = 0; i < GameThread.partySize; i++)
								if (allies[i].state != 3 && allies[i] != attacker)
									drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
							for (int i = 0; i < enemies.length; i++)
								if (enemies[i].state != 3)
									drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
							drawSprite(g, attacker, ax + (75 - ax >> 1), ay + (ty - ay >> 1));
						}
						else if (attacker.turnCount < 8)
						{
							spriteIndex = 113;
							if (isSelf)	/* ally casting: hit enemies */
							{
								for (int i = 0; i < GameThread.partySize; i++)
									if (allies[i].state != 3 && allies[i] != attacker)
										drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
								for (int i = 0; i < enemies.length; i++)
								{
									if (enemies[i].state == 3)
										continue;
									spriteIndex = 113;
									int cx = enemies[i].spawnX - 5;
									int cy = enemies[i].spawnY - 21;
									// After frame 4 the effect drops from 21 px above the target
									// to its own height, and the damage number starts with offset
									// turnCount - 4. Before that the target is drawn still.
									if (attacker.turnCount > 4)
									{
										cy = enemies[i].spawnY;
										drawDamageNumber(g, enemies[i], attacker.turnCount - 4);
									}
									else
									{
										drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
									}
									switch (attacker.turnCount)
									{
									case 3:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 5:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
										break;
									}
								}
								drawSpriteWithLabel(g, attacker, 75, ty);
							}
							else	/* enemy casting: hit allies */
							{
								for (int i = 0; i < enemies.length; i++)
									if (enemies[i].state != 3 && enemies[i] != attacker)
										drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);
								for (int i = 0; i < GameThread.partySize; i++)
								{
									if (allies[i].state == 3)
										continue;
									spriteIndex = 113;
									int cx = allies[i].spawnX - 5;
									int cy = allies[i].spawnY - 21;
									if (attacker.turnCount > 4)
									{
										cy = allies[i].spawnY;
										drawDamageNumber(g, allies[i], attacker.turnCount - 4);
									}
									else
									{
										drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
									}
									switch (attacker.turnCount)
									{
									case 3:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 4:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
									case 5:
										GameConfig.drawSprite(g, GameConfig.spriteImages[6], cx, cy, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
												GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
										break;
									}
								}
								// The enemy caster's pose is drawn at x 140 here, while the other
								// area skills use 65 or 75.
								drawSpriteWithLabel(g, attacker, 140, ty);
							}
						}
						else	/* apply area damage */
						{
							drawUnits(g, false);
							turnDone = true;
							damageSide(isSelf);
						}
					}
					break;

				case 7: /* attack up */
					{
						attacker.turnCount++;
						Actor target;
						if (isSelf)
							target = allies[allyTargetIdx[turnPos]];
						else
						{
							if (enemies[allyTargetIdx[turnPos - GameThread.partySize]].state == 3)
							{
								nextEnemy();
								allyTargetIdx[turnPos - GameThread.partySize] = enemyIndex;
							}
							target = enemies[allyTargetIdx[turnPos - GameThread.partySize]];
						}
						drawUnits(g, true);
						int castX = attacker.spawnX + 2;
						// The cast sprite rises 2 px per frame: turnCount 4 puts it 13 px above
						// spawnY.
						int castY = attacker.spawnY - (attacker.turnCount << 1) - 5;
						spriteIndex = 114;

						if (attacker.turnCount < 6)	/* cast animation */
						{
							switch (attacker.turnCount)
							{
							case 3:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 4:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 1, 0);
							case 5:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
								break;
							}
						}
						else if (attacker.turnCount < 11)
						{
							int buffX = target.spawnX + 2;
							int buffY = target.spawnY + 7;
							spriteIndex = 114;
							switch (attacker.turnCount)
							{
							case 7:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], buffX, buffY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 8:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], buffX, buffY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 1, 0);
							case 9:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], buffX, buffY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
								break;
							}

							// The number shown is a fifth of attack, so attack 50 shows 10. This
							// matches the 20% rise that calculateDamage applies while facing is
							// above 0.
							int bonus = target.attack / 5;
							GameConfig.drawText(g, "攻+", target.spawnX, target.spawnY, 17, -1, -16776961);
							GameThread.drawNumber(g, new StringBuffer().append(bonus).append("").toString(), target.spawnX + 7, target.spawnY - attacker.turnCount);
						}
						else	/* done */
						{
							// facing 4 stays above 0 through three beginTurn decrements, as
							// described there.
							target.facing = 4;
							turnDone = true;
						}
					}
					break;

				case 8: /* defense up */
					{
						attacker.turnCount++;
						Actor target;
						if (isSelf)
							target = allies[allyTargetIdx[turnPos]];
						else
						{
							if (enemies[allyTargetIdx[turnPos - GameThread.partySize]].state == 3)
							{
								nextEnemy();
								allyTargetIdx[turnPos - GameThread.partySize] = enemyIndex;
							}
							target = enemies[allyTargetIdx[turnPos - GameThread.partySize]];
						}
						drawUnits(g, true);

						if (attacker.turnCount < 6)	/* cast animation */
						{
							int castX = attacker.spawnX + 2;
							int castY = attacker.spawnY - (attacker.turnCount << 1) - 5;
							spriteIndex = 114;
							switch (attacker.turnCount)
							{
							case 3:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 4:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 1, 0);
							case 5:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], castX, castY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
								break;
							}
						}
						else if (attacker.turnCount < 11)
						{
							int buffX = target.spawnX + 2;
							int buffY = target.spawnY + 7;
							spriteIndex = 114;
							switch (attacker.turnCount)
							{
							case 7:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], buffX, buffY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
							case 8:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], buffX, buffY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 1, 0);
							case 9:
								GameConfig.drawSprite(g, GameConfig.spriteImages[6], buffX, buffY, GameConfig.spriteSrcX[spriteIndex], GameConfig.spriteSrcY[spriteIndex],
										GameConfig.spriteSrcW[spriteIndex], GameConfig.spriteSrcH[spriteIndex], 0, 0);
								break;
							}

							// The number shown is a fifth of defense, matching the 20% rise
							// calculateDamage gives a defender whose defenseBuff is above 0.
							int bonus = target.defense / 5;
							GameConfig.drawText(g, "防+", target.spawnX, target.spawnY, 17, -1, -16776961);
							GameThread.drawNumber(g, new StringBuffer().append(bonus).append("").toString(), target.spawnX + 7, target.spawnY - attacker.turnCount);
						}
						else	/* done */
						{
							// Same rule for defense: defense counts 20% higher while defenseBuff is
							// above 0.
							target.defenseBuff = 4;
							turnDone = true;
						}
					}
					break;
				}
			}
			break;

		/* ---- item use ---- */
		case 2:
			{
				// Only allies choose items, so the attacker is allies[turnPos]. healAmounts gives
				// the heal as a percentage of maxHp.
				attacker = allies[turnPos];
				int itemId = allyTargets[turnPos];
				int percent = game.sceneManager.healAmounts[itemId];
				boolean singleTarget = false;
				// Ids 0 and 1 heal one ally; if that ally has fallen, the next ally outside state
				// 3 is chosen and stored. Larger ids heal every ally outside state 3.
				if (itemId < 2)
				{
					singleTarget = true;
					if (allies[allyTargetIdx[turnPos]].state == 3)
					{
						nextAlly();
						allyTargetIdx[turnPos] = allyIndex;
					}
					defender = allies[allyTargetIdx[turnPos]];
				}
				attacker.turnCount++;
				drawUnits(g, false);

				switch (attacker.turnCount)
				{
				case 1:	/* growing cross on the user */
				case 2:
				case 3:
				case 4:
				case 5:
					{
						g.setColor(-65536);
						// Frames 1..5 grow a cross on the user: bars of 6 * turnCount by 2 *
						// turnCount, for example 30 by 10 at frame 5.
						int rx = attacker.spawnX + 7 - attacker.turnCount * 3;
						int ry = attacker.spawnY + 10 - attacker.turnCount;
						int rw = attacker.turnCount * 6;
						int rh = attacker.turnCount * 2;
						g.fillRect(rx, ry, rw, rh);
						g.fillRect(attacker.spawnX + 7 - attacker.turnCount, attacker.spawnY + 10 - attacker.turnCount * 3, rh, rw);
					}
					break;
				case 6:	/* shrinking cross on the target(s) + heal amount */
				case 7:
				case 8:
				case 9:
				case 10:
					{
						g.setColor(-65536);
						// Frames 6..10 shrink the cross on the target or targets, with size
						// running from 4 down to 0.
						int size = 10 - attacker.turnCount;
						if (singleTarget)
						{
							int rx = defender.spawnX + 7 - size * 3;
							int ry = defender.spawnY + 10 - size;
							int rw = size * 6;
							int rh = size * 2;
							g.fillRect(rx, ry, rw, rh);
							g.fillRect(defender.spawnX + 7 - size, defender.spawnY + 10 - size * 3, rh, rw);
							// The value shown is maxHp * percent / 100; for example, 200 * 30 /
							// 100 = 60.
							GameThread.drawNumber(g, new StringBuffer().append(defender.maxHp * percent / 100).append("").toString(), defender.spawnX + 7, defender.spawnY - 6 - attacker.turnCount);
						}
						else
						{
							for (int i = 0; i < GameThread.partySize; i++)
							{
								if (allies[i].state == 3)
									continue;
								g.setColor(-65536);
								int rx = allies[i].spawnX + 7 - size * 3;
								int ry = allies[i].spawnY + 10 - size;
								int rw = size * 6;
								int rh = size * 2;
								g.fillRect(rx, ry, rw, rh);
								g.fillRect(allies[i].spawnX + 7 - size, allies[i].spawnY + 10 - size * 3, rh, rw);
								GameThread.drawNumber(g, new StringBuffer().append(allies[i].maxHp * percent / 100).append("").toString(), allies[i].spawnX + 7, allies[i].spawnY - 6 - attacker.turnCount);
							}
						}
					}
					break;
				case 11:	/* apply heal */
					if (itemId < 2)
					{
						// Frame 11 adds the heal, capped at maxHp. The group heal skips allies in
						// state 3.
						defender.hp += defender.maxHp * percent / 100;
						if (defender.hp > defender.maxHp)
							defender.hp = defender.maxHp;
					}
					else
					{
						for (int i = 0; i < GameThread.partySize; i++)
						{
							if (allies[i].state == 3)
								continue;
							allies[i].hp += allies[i].maxHp * percent / 100;
							if (allies[i].hp > allies[i].maxHp)
								allies[i].hp = allies[i].maxHp;
						}
					}
					turnDone = true;
					break;
				}
			}
			break;
		}

		if (turnDone)
		{
			// Runs after every finished action, not once per round. It zeroes turnCount,
			// pendingDamage, the home position and the critical flag on every unit, so the next actor's
			// animation starts from frame 0. It also re-rolls every enemy's plan, so each enemy
			// acts on a plan drawn after the previous action.
			randomizeActions();
			return true;
		}
		return false;
	}

	private void drawFallingUnits(Graphics g)
	{
		// Units still standing are drawn first. Units at or below 0 hp that are not yet in state 3
		// are drawn further down, displaced from their spot.
		for (int i = 0; i < GameThread.partySize; i++)
			if (allies[i].state != 3 && allies[i].hp > 0)
				drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY);
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].state != 3 && enemies[i].hp > 0)
				drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY);

		// Once more than 5 frames have passed since endTick, every unit at or below 0 hp is set to
		// state 3 and resolution resumes in phase 7.
		if (GameConfig.frameCounter - endTick > 5)
		{
			for (int i = 0; i < GameThread.partySize; i++)
				if (allies[i].state != 3 && allies[i].hp <= 0)
					allies[i].state = 3;
			for (int i = 0; i < enemies.length; i++)
				if (enemies[i].state != 3 && enemies[i].hp <= 0)
					enemies[i].state = 3;
			phase = 7;
			return;
		}

		for (int i = 0; i < GameThread.partySize; i++)
			if (allies[i].state != 3 && allies[i].hp <= 0)
				drawSprite(g, allies[i], allies[i].spawnX, allies[i].spawnY - (GameConfig.frameCounter - endTick >> 3));
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].state != 3 && enemies[i].hp <= 0)
				drawSprite(g, enemies[i], enemies[i].spawnX, enemies[i].spawnY + (GameConfig.frameCounter - endTick >> 2));
	}

	private void drawHpBars(Graphics g)
	{
		for (int i = 0; i < GameThread.partySize; i++)
		{
			// A lone party member's label sits at x 20; otherwise labels step 34 px from x 15.
			if (GameThread.partySize == 1)
				GameConfig.drawText(g, GameConfig.partyLabels[i], 20, 96, 20, 0, -1);
			else
				GameConfig.drawText(g, GameConfig.partyLabels[i], 15 + 34 * i, 96, 20, 0, -1);
			g.setColor(-65536);
			// The fill is hp * 28 / maxHp px of the 28 px frame, so hp 50 of 100 fills 14 px.
			g.fillRoundRect(15 + 33 * i, 112, allies[i].hp * 28 / allies[i].maxHp, 6, 2, 2);
			g.setColor(0);
			g.drawRoundRect(15 + 33 * i, 112, 28, 6, 2, 2);
			g.setColor(131, 147, 202);
			g.drawRoundRect(15 + 33 * i - 1, 111, 30, 8, 2, 2);
			g.setColor(36, 170, 112);
			g.drawRoundRect(15 + 33 * i - 2, 110, 31, 9, 2, 2);
		}
	}

	private boolean allAlliesDead()
	{
		// True only when every ally is in state 3. A unit at 0 hp that is still in the phase 8
		// wait keeps its side in the fight.
		for (int i = 0; i < GameThread.partySize; i++)
			if (allies[i].state != 3)
				return false;
		return true;
	}

	private boolean allEnemiesDead()
	{
		// Same test for the enemy side. It decides the win in paint's phase 7.
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].state != 3)
				return false;
		return true;
	}

	private static void drawSprite(Graphics g, Actor a, int x, int y)
	{
		// Draws a unit in its standing pose, using its battle image and sprite index into the
		// GameConfig source-rectangle tables.
		GameConfig.drawSprite(g, GameConfig.spriteImages[a.battleImage], x, y, GameConfig.spriteSrcX[a.battleSprite], GameConfig.spriteSrcY[a.battleSprite], GameConfig.spriteSrcW[a.battleSprite], GameConfig.spriteSrcH[a.battleSprite], 0, 0);
	}

	private static void drawSpriteWithLabel(Graphics g, Actor a, int x, int y)
	{
		// Draws the unit's attack pose, then marker sprite 109 either 15 px above the unit or 18
		// px below it when the unit's id is under 100.
		GameConfig.drawSprite(g, GameConfig.spriteImages[a.attackImage], x, y, GameConfig.spriteSrcX[a.attackSprite], GameConfig.spriteSrcY[a.attackSprite], GameConfig.spriteSrcW[a.attackSprite], GameConfig.spriteSrcH[a.attackSprite], 0, 0);
		int lx = x;
		int ly = y - 15;
		if (a.id < 100)
			ly = y + 18;
		GameConfig.drawSprite(g, GameConfig.spriteImages[6], lx, ly, GameConfig.spriteSrcX[109], GameConfig.spriteSrcY[109], GameConfig.spriteSrcW[109], GameConfig.spriteSrcH[109], 0, 0);
	}

	private void drawDamageNumber(Graphics g, Actor a, int offset)
	{
		// Redraws the unit shaken one pixel left on even frames and one pixel right on odd frames.
		// Its pendingDamage is drawn above, one pixel higher for each step of offset.
		int shakeX = a.spawnX;
		if (GameConfig.frameCounter % 2 == 0)
			shakeX--;
		else
			shakeX++;
		GameConfig.drawSprite(g, GameConfig.spriteImages[a.battleImage], shakeX, a.spawnY, GameConfig.spriteSrcX[a.battleSprite], GameConfig.spriteSrcY[a.battleSprite], GameConfig.spriteSrcW[a.battleSprite], GameConfig.spriteSrcH[a.battleSprite], 0, 0);
		GameThread.drawNumber(g, new StringBuffer().append(a.pendingDamage).append("").toString(), a.spawnX + 8, a.spawnY - offset + 2);
	}

	private Actor[] spawnUnits(int stage, boolean randomSpawn)
	{
		int unitCount;
		// A random encounter gets 1..partySize units, so 1..3 for a party of three. A fixed battle
		// takes one unit per entry of the stage's group.
		if (randomSpawn)
			unitCount = (GameThread.random.nextInt() >>> 1) % GameThread.partySize + 1;
		else
			unitCount = GameConfig.unitGroups[stage].length;
		Actor units[] = new Actor[unitCount];
		for (int i = 0; i < units.length; i++)
		{
			units[i] = new Actor();
			int attack, defense, hp;
			// Every enemy starts from the first row of enemyStats, whatever its type.
			attack	  = GameConfig.enemyStats[0][0];
			defense	  = GameConfig.enemyStats[0][1];
			hp		  = GameConfig.enemyStats[0][2];

			int battleImage = 0, battleSprite = 0, attackImage = 0, attackSprite = 0;


			// Stages 0..10 set the sprite pair here. Other stages keep 0 unless the fixed-battle
			// switch below sets them.
			switch (stage)	/* sprites per stage */
			{
			case 0:
				battleImage = 3; battleSprite = 99; attackImage = 3; attackSprite = 100;
				break;
			case 1:
				battleImage = 4; battleSprite = 105; attackImage = 4; attackSprite = 106;
				break;
			case 2:
				battleImage = 4; battleSprite = 103; attackImage = 4; attackSprite = 104;
				break;
			case 3:
				battleImage = 4; battleSprite = 101; attackImage = 4; attackSprite = 102;
				break;
			case 4:
				battleImage = 4; battleSprite = 101; attackImage = 4; attackSprite = 102;
				break;
			case 5:
				battleImage = 4; battleSprite = 103; attackImage = 4; attackSprite = 104;
				break;
			case 6:
				battleImage = 4; battleSprite = 105; attackImage = 4; attackSprite = 106;
				break;
			case 7:
				battleImage = 4; battleSprite = 105; attackImage = 4; attackSprite = 106;
				break;
			case 8:
			case 9:
				battleImage = 4; battleSprite = 101; attackImage = 4; attackSprite = 102;
				break;
			case 10:
				battleImage = 4; battleSprite = 101; attackImage = 4; attackSprite = 102;
				break;
			}
			int unitType;
			// A random encounter draws each type from the stage group. A fixed battle uses the
			// i-th entry, and stages 11..15 then replace both the type and the sprites.
			if (randomSpawn)
				unitType = GameConfig.unitGroups[stage][(GameThread.random.nextInt() >>> 1) % GameConfig.unitGroups[stage].length];
			else
			{
				unitType = GameConfig.unitGroups[stage][i];
				// set unique sprites for special battles
				switch (stage)
				{
				case 11:
					unitType = 8; battleImage = 4; battleSprite = 103; attackImage = 4; attackSprite = 104;
					break;
				case 12:
					unitType = 9; battleImage = 4; battleSprite = 105; attackImage = 4; attackSprite = 106;
					break;
				case 13:
					unitType = 10; battleImage = 4; battleSprite = 103; attackImage = 4; attackSprite = 104;
					break;
				case 14:
					unitType = 11; battleImage = 4; battleSprite = 105; attackImage = 4; attackSprite = 106;
					break;
				case 15:
					unitType = 12; battleImage = 4; battleSprite = 101; attackImage = 4; attackSprite = 102;
					break;
				}
			}
			// Units stand 34 px apart from x 20, at y 20 or 19 depending on frame parity at spawn
			// time, and take their names from enemyNames by type.
			units[i].init(unitType, GameConfig.enemyNames[unitType], 1, attack, defense, hp, 20 + 34 * i, 20 - GameConfig.frameCounter % 2, battleImage, battleSprite, attackImage, attackSprite);
		}

		return units;
	}
}
