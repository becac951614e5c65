/*
 * Tracks a single player's economy, card stock, quest and objective flags and the selection cursor
 * over areas and stages, and serializes them. Loading runs in two stages: readArrays builds the
 * static tables from a stream, then readState fills saved progress into those same objects, so
 * both must see tables of the same shape. Energy regenerates through tick and recoveryTimer up to
 * levelLimit, which advanceLevel and readState derive from Main's per-level tables. getDayReward
 * reads dayIndex as advanced by updateDay and builds the array that applyBonus consumes, while
 * populateMap fills a GameMap's cells with weighted random card indices.
 */
package unnamed;

import biz.cyridor.isle.Main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds one player's progress, card stock, quests, objectives and stage map. writeState and
 * readState must stay in the same field order.
 */
public final class Player2 {
    /**
     * Stored as the last value of the saved state.
     */
    public boolean gameOver = false;
    
    /**
     * Countdown until tick grants the next energy point. Integer.MAX_VALUE means regeneration is
     * paused; addEnergy sets it when energy reaches levelLimit, and removeEnergy restarts it at
     * 60000 once energy drops below the cap.
     */
    public int recoveryTimer = Integer.MAX_VALUE;
    public int energy = 0;
    public int points = 0;
    public int level = 0;
    /**
     * Starting balances for a fresh player; readState overwrites both.
     */
    public int coins = 1000;
    public int diamonds = 50;
    /**
     * Parallel to cardCounts: cardCounts[i] is how many copies of cards[i] the player holds. Cards
     * are looked up by reference identity, so callers must pass the exact objects stored here.
     */
    public FrameInfo[] cards = null;
    public ResourceInfo[] missions;
    public ItemDef[] unitDefs = null;
    public int[] cardCounts;
    public Rect[] waves;
    public Zone[] quests;
    public TileState[] objectives;
    /**
     * Zero means no reward cycle has started, and updateDay treats it as a reset.
     */
    public long dayStart = 0L;
    /**
     * These four tables are read by getDayReward at the same dayIndex, one column each: coins,
     * score, a card type for pickCardOfType, and diamonds. Each has seven entries, and updateDay
     * wraps dayIndex on prices.length.
     */
    private static final int[] prices = new int[]{25, 50, 100, 200, 300, 400, 500};
    private static final int[] timeSteps = new int[]{0, 50, 100, 150, 200, 250, 300};
    private static final int[] bonusTypes = new int[]{0, 0, 2, 2, 4, 4, 3};
    private static final int[] bonusAmounts = new int[]{0, 0, 0, 0, 0, 0, 5};
    /**
     * Stays -1 until the first completed period. updateDay increments it before getDayReward reads
     * it, so the first reward uses entry 0.
     */
    public int dayIndex = -1;
    public Integer cachedIndex;
    public int phase = 0;
    /**
     * ScoreState entries whose seventh field indexes unitDefs; updateUnitStats sums the exp of
     * those defs into unitPoints.
     */
    public Vector deployments = new Vector();
    public int difficulty = 0;
    public boolean soundOn = true;
    /**
     * Integer indices into cards for stocked cards that are not type 3, in ascending order.
     * getAvailableCard and getAvailableCount take a position in this list, not a card index.
     */
    public Vector availableCards = new Vector();
    /**
     * Points thresholds from EXPIRIENCE_BY_LEVEL: prevLimit for the current level and nextLimit
     * for the next one. For a fresh player nextLimit is 0, so the first advanceLevel call with
     * non-negative points moves level from 0 to 1.
     */
    public int nextLimit = 0;
    public int prevLimit = 0;
    /**
     * Set to 2000 by a successful spendTime and counted down by isCooldownOver.
     */
    private long cooldown;
    /**
     * Energy cap, equal to ENERGY_BY_LEVEL[level - 1] minus 20; for a fresh player it stays 0
     * until level reaches 1.
     */
    public int levelLimit;
    public int unitPoints;
    public int unitTier;
    /**
     * Selection cursor into areas[areaIndex].stages[stageIndex], kept in range by clampSelection.
     */
    public int areaIndex = 0;
    public int stageIndex = 0;
    /**
     * Compared by reference in findNextUnlockedStage.
     */
    public Level currentStage;
    public Sector[] areas;

    /**
     * The deployment list is written as a short count followed by three ints per entry. Every
     * other list is written without a count, because readArrays already fixes its length on load.
     */
    public final void writeState(GameOutputStream out) throws IOException {
        out.writeIntArray(this.cardCounts);

        int i;
        for(i = 0; i < this.quests.length; ++i) {
            this.quests[i].writeTo(out);
        }

        out.writeInt(this.recoveryTimer);
        out.writeInt(this.energy);
        out.writeInt(this.points);
        out.writeInt(this.level);
        out.writeInt(this.coins);
        out.writeInt(this.diamonds);
        out.writeLong(this.dayStart);
        out.writeInt(this.dayIndex);
        out.writeInt(this.phase);
        // readState reads this value back with readShort, so the list must stay within short range
        // to round-trip.
        out.writeShort(this.deployments.size());
        Enumeration entries = this.deployments.elements();

        ScoreState entry;
        while(entries.hasMoreElements()) {
            // Only these three fields are stored; the rest of each entry is refilled from unitDefs
            // on load.
            entry = (ScoreState)entries.nextElement();
            out.writeInt(entry.seventh);
            out.writeInt(entry.second);
            out.writeInt(entry.third);
        }

        for(i = 0; i < this.areas.length; ++i) {
            for(int j = 0; j < this.areas[i].stages.length; ++j) {
                this.areas[i].stages[j].writeTo(out);
            }
        }

        for(i = 0; i < this.objectives.length; ++i) {
            this.objectives[i].writeState(out);
        }

        out.writeInt(this.difficulty);
        out.writeBoolean(this.soundOn);
        out.writeBoolean(this.gameOver);
    }

    /**
     * Needs readArrays to have run first. cards must match the saved cardCounts length, and
     * unitDefs must cover every saved unitIndex.
     */
    public final void readState(GameInputStream in) throws IOException {
        int i;

        this.cardCounts = in.readIntArray();
        // Rebuilt at once so that availableCards matches the loaded counts before anything reads
        // it.
        this.rebuildAvailableCards();

        for(i = 0; i < this.quests.length; ++i) {
            this.quests[i].readFrom(in);
        }

        this.recoveryTimer = in.readInt();
        this.energy = in.readInt();
        this.points = in.readInt();
        this.level = in.readInt();
        this.coins = in.readInt();
        this.diamonds = in.readInt();
        this.dayStart = in.readLong();
        this.dayIndex = in.readInt();
        this.phase = in.readInt();
        short count = in.readShort();
        // The old list is replaced, not cleared.
        this.deployments = new Vector(count);

        for(i = 0; i < count; ++i) {
            ScoreState entry = new ScoreState();
            entry.seventh = in.readInt();
            // Filled from the unit def before second and third are read, so the saved second and
            // third values win over anything copyFrom sets.
            entry.copyFrom(this.unitDefs[entry.seventh]);
            entry.second = in.readInt();
            entry.third = in.readInt();
            this.deployments.addElement(entry);
        }

        for(i = 0; i < this.areas.length; ++i) {
            for(int j = 0; j < this.areas[i].stages.length; ++j) {
                this.areas[i].stages[j].readFrom(in);
            }
        }

        for(i = 0; i < this.objectives.length; ++i) {
            this.objectives[i].readSavedState(in);
        }

        // Derived limits are not saved. They are recomputed from the loaded level, the same way
        // advanceLevel sets them; a save made before level 1 keeps the fresh values.
        if(this.level > 0) {
            int[] limits = Main.getIntArray(Main.EXPIRIENCE_BY_LEVEL);
            // Example: a saved level of 3 gives prevLimit = limits[2], nextLimit = limits[3] and a
            // cap of ENERGY_BY_LEVEL[2] - 20.
            this.prevLimit = limits[this.level - 1];
            this.nextLimit = limits[this.level];
            this.levelLimit = Main.getIntArray(Main.ENERGY_BY_LEVEL)[this.level - 1] - 20;
        }
        // Must follow the deployment loop, since unitPoints and unitTier are computed from the
        // loaded entries.
        this.updateUnitStats();
        // These three values trail the stage and objective data, matching the tail of writeState.
        this.difficulty = in.readInt();
        this.soundOn = in.readBoolean();
        this.gameOver = in.readBoolean();
        // setDifficulty maps the saved value 1 (Russian) back to difficulty 1; any other value becomes 0.
        this.setDifficulty(this.difficulty);
    }

    /**
     * A closed quest gets its timestamp only when canStart allows it and hasTaskAt reports a
     * match. Open quests still receive the call, but the result is ignored.
     */
    public final void updateQuests(int action, int param) {
        for(int i = 0; i < this.quests.length; ++i) {
            if(!this.quests[i].isOpen()) {
                if(this.canStart(this.quests[i]) && this.quests[i].hasTaskAt(action, param)) {
                    // Recorded as wall-clock milliseconds.
                    this.quests[i].lastTimeMillis = System.currentTimeMillis();
                }
            } else {
                this.quests[i].hasTaskAt(action, param);
            }
        }
    }

    /**
     * Returns the first open quest whose finish() succeeds. Open quests checked before it that did
     * not finish are refreshed along the way.
     */
    public final Zone findFinishedQuest() {
        for(int i = 0; i < this.quests.length; ++i) {
            if(this.quests[i].isOpen()) {
                if(this.quests[i].finish()) {
                    return this.quests[i];
                }

                this.quests[i].refresh();
            }
        }

        return null;
    }

    /**
     * height is used as the index of a linked objective, or is negative for none. A match counts
     * only if that linked objective is done or active. Triggering makes this objective active and
     * the linked one done and inactive. If nothing matches, the result is the last active index
     * seen, or -1.
     */
    public final int findTriggeredObjective(int x, int y) {
        int best = -1;
        for(int i = 0; i < this.objectives.length; ++i) {
            if(this.objectives[i].active) {
                best = i;
            }

            // Example: if objectives[2].height is 0 and objectives[0] is done, a hit on
            // objectives[2] marks 2 active and 0 done and inactive, then returns 2. Objectives
            // after the first match are not scanned, so their active state does not affect best.
            if(this.objectives[i].matchesAt(x, y) && (this.objectives[i].height < 0 || this.objectives[this.objectives[i].height].done || this.objectives[this.objectives[i].height].active)) {
                this.objectives[i].active = true;
                if(this.objectives[i].height >= 0) {
                    this.objectives[this.objectives[i].height].done = true;
                    this.objectives[this.objectives[i].height].active = false;
                }

                return i;
            }
        }

        return best;
    }

    /**
     * A quest can start only if its level is not above the player's and every quest listed in
     * extras is done.
     */
    private boolean canStart(Zone zone) {
        // The level check comes first, then extras, whose values are indices into quests.
        if(zone.level > this.level) {
            return false;
        } else if(zone.extras == null) {
            return true;
        } else {
            for(int i = 0; i < zone.extras.length; ++i) {
                if(!this.quests[zone.extras[i]].done) {
                    return false;
                }
            }

            return true;
        }
    }

    public final void tick(long delta) {
        // delta is subtracted in long arithmetic and cast back. At most one energy point is
        // granted per call. A delta larger than the remaining time leaves the timer negative, so
        // later calls keep granting one point each until it turns positive. Once addEnergy reaches
        // the cap it parks the timer at Integer.MAX_VALUE, which stops further grants.
        this.recoveryTimer = (int)(this.recoveryTimer - delta);
        if(this.recoveryTimer <= 0) {
            this.recoveryTimer += 60000;
            this.addEnergy(1, true);
        }

    }

    /**
     * unitTier is the first index whose tier limit is at least the total exp. For example,
     * limits {10, 30, ...} with 25 points gives tier 1. The table must contain a value at or above
     * the total, or the scan runs off the end.
     */
    public final void updateUnitStats() {
        this.unitPoints = 0;

        ItemDef unitDef;
        // The loop update adds the exp of each deployment's unit def after the body looks that def
        // up.
        for(Enumeration entries = this.deployments.elements(); entries.hasMoreElements(); this.unitPoints += unitDef.exp) {
            ScoreState entry = (ScoreState)entries.nextElement();
            unitDef = this.unitDefs[entry.seventh];
        }

        int[] tierLimits = Main.getIntArray(Main.FAME_BY_LEVEL);

        for(this.unitTier = 0; tierLimits[this.unitTier] < this.unitPoints; ++this.unitTier) {
            ;
        }

    }

    /**
     * Moves up at most one level per call, even if points already pass several thresholds. It
     * refills energy to the new cap. When energy is already at or above the cap, addEnergy adds
     * nothing but still clamps energy to levelLimit. The step from level 0 to 1 returns false, and
     * later steps return true.
     */
    public final boolean advanceLevel() {
        if(this.points >= this.nextLimit) {
            ++this.level;
            int[] limits = Main.getIntArray(Main.EXPIRIENCE_BY_LEVEL);
            this.prevLimit = this.nextLimit;
            this.nextLimit = limits[this.level];
            this.levelLimit = Main.getIntArray(Main.ENERGY_BY_LEVEL)[this.level - 1] - 20;
            this.addEnergy(this.levelLimit - this.energy, false);
            if(this.level > 1) {
                return true;
            }
        }

        return false;
    }

    public final void addCard(FrameInfo card) {
        int index = this.indexOfCard(card);
        // Increments the stock and rebuilds availableCards, which adds the card to that list if
        // its count was zero and its type is not 3.
        ++this.cardCounts[index];
        this.rebuildAvailableCards();
    }

    private boolean tryUseCard(FrameInfo card) {
        int index = this.indexOfCard(card);
        return this.useCard(index);
    }

    /**
     * index is a position in cards, not in availableCards. A count of zero leaves everything
     * unchanged and returns false.
     */
    public final boolean useCard(int index) {
        if(this.cardCounts[index] <= 0) {
            return false;
        } else {
            --this.cardCounts[index];
            this.rebuildAvailableCards();
            return true;
        }
    }

    /**
     * Cleared and refilled in card-index order; type 3 cards never appear, even when stocked.
     */
    private Vector rebuildAvailableCards() {
        this.availableCards.removeAllElements();

        for(int i = 0; i < this.cardCounts.length; ++i) {
            if(this.cardCounts[i] > 0 && this.cards[i].type != 3) {
                this.availableCards.addElement(new Integer(i));
            }
        }

        return this.availableCards;
    }

    public final FrameInfo getAvailableCard(int index) {
        // index is a position in availableCards and is mapped to the card index stored there.
        return this.cards[((Integer)this.availableCards.elementAt(index)).intValue()];
    }

    public final int getAvailableCount(int index) {
        return this.cardCounts[((Integer)this.availableCards.elementAt(index)).intValue()];
    }

    /**
     * Matches by reference and returns -1 when the object is not in cards.
     */
    private int indexOfCard(FrameInfo card) {
        for(int i = 0; i < this.cards.length; ++i) {
            if(this.cards[i] == card) {
                return i;
            }
        }

        return -1;
    }

    public final int indexOfUnitDef(ItemDef unitDef) {
        for(int i = 0; i < this.unitDefs.length; ++i) {
            if(this.unitDefs[i] == unitDef) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Type 0 means no card and returns -1. Otherwise it gathers the indices of every card of that
     * type and picks one uniformly with Main.RANDOM, or returns -1 when none match.
     */
    private int pickCardOfType(int type) {
        if(type == 0) {
            return -1;
        } else {
            int[] matches = new int[this.cards.length];
            int found = 0;

            for(int i = 0; i < this.cards.length; ++i) {
                if(this.cards[i].type == type) {
                    matches[found++] = i;
                }
            }

            return found == 0 ? -1 : matches[Main.RANDOM.nextInt(found)];
        }
    }

    /**
     * Reads the static tables in a fixed order: areas, cards, quests, waves, unit defs, missions,
     * objectives. It also resets every card count to zero.
     */
    public final void readArrays(GameInputStream in) throws IOException {
        int count;
        int i;
        // Each Sector reads its own stage list, so the stage counts that writeState and readState
        // loop over come from here.
        for(count = in.readInt(), this.areas = new Sector[count], i = 0; i < count; ++i) {
            this.areas[i] = new Sector();
            this.areas[i].readSector(in);
        }

        this.cards = new FrameInfo[in.readInt()];
        this.cardCounts = new int[this.cards.length];

        for(i = 0; i < this.cards.length; ++i) {
            this.cards[i] = new FrameInfo();
            this.cards[i].readFrom(in);
        }

        for(count = in.readInt(), this.quests = new Zone[count], i = 0; i < count; ++i) {
            this.quests[i] = new Zone();
            this.quests[i].readStructure(in);
        }

        this.waves = new Rect[in.readInt()];

        for(i = 0; i < this.waves.length; ++i) {
            this.waves[i] = new Rect();
            this.waves[i].readFrom(in);
        }

        count = in.readInt();
        this.unitDefs = new ItemDef[count];

        for(i = 0; i < count; ++i) {
            this.unitDefs[i] = new ItemDef();
            this.unitDefs[i].readItemDef(in);
        }

        this.missions = new ResourceInfo[in.readInt()];

        for(i = 0; i < this.missions.length; ++i) {
            this.missions[i] = new ResourceInfo();
            this.missions[i].readFrom(in);
        }

        this.objectives = new TileState[in.readInt()];

        for(i = 0; i < this.objectives.length; ++i) {
            this.objectives[i] = new TileState();
            this.objectives[i].readState(in);
        }

    }

    /**
     * Every card is reported to the quests as action 3. Only type 2 has its own effect: it adds
     * energy below the cap and otherwise returns a message string.
     */
    public final String applyCard(FrameInfo card) {
        this.updateQuests(3, this.findCardIndex(card));
        switch(card.type) {
        case 0:
        case 1:
        case 3:
        default:
            break;
        case 2:
            if(this.energy < this.levelLimit) {
                this.tryUseCard(card);
                this.addEnergy(card.amount, false);
            } else {
                // The message is looked up with Game.localeKey, and the card stays unused.
                return Main.getString(Main.STR_ENERGY_AT_MAXIMUM, Game.localeKey);
            }
        }

        return null;
    }

    public final int spendTime(byte cost) {
        // Returns the shortfall when energy is too low and leaves energy unchanged; for example,
        // energy 3 and cost 5 returns 2. On success it returns 0 and starts a cooldown of 2000 for
        // isCooldownOver.
        int leftover = this.removeEnergy(cost);
        if(leftover == 0) {
            this.cooldown = 2000L;
            return 0;
        } else {
            return leftover;
        }
    }

    public final boolean isStageLocked(Level stage) {
        // A stage is locked while its gridY is above the player's level, unless its unlocked flag
        // is set.
        return stage.gridY > this.level && !stage.unlocked;
    }

    private void addEnergy(int positive, boolean silent) {
        // Amounts of zero or less add nothing and show no text, but the cap check below still
        // runs.
        if(positive > 0) {
            this.energy += positive;
            if(!silent) {
                GameCanvas.instance.showFloatingText(String.valueOf(positive), 0, 1);
            }
        }

        // Reaching the cap clamps energy to levelLimit and pauses regeneration by parking
        // recoveryTimer at Integer.MAX_VALUE.
        if(this.energy >= this.levelLimit) {
            this.recoveryTimer = Integer.MAX_VALUE;
            this.energy = this.levelLimit;
        }

    }

    private int removeEnergy(int energy) {
        // All or nothing: when energy is short, it returns the missing amount and changes nothing.
        if(this.energy < energy) {
            return energy - this.energy;
        } else {
            this.energy -= energy;
            GameCanvas.instance.showFloatingText("-" + energy, 0, 1);
            // Restarts regeneration only if the timer was paused, so a countdown that is already
            // running keeps its progress.
            if(this.energy < this.levelLimit && this.recoveryTimer > 60000) {
                this.recoveryTimer = 60000;
            }

            return 0;
        }
    }

    public final void addScore(int positive) {
        // Non-positive amounts are ignored. addScore, addDiamonds and addCoins share this pattern
        // and differ only in the balance they change and the showFloatingText arguments.
        if(positive > 0) {
            this.points += positive;
            GameCanvas.instance.showFloatingText(String.valueOf(positive), 4, 4);
            Main.playSound(Main.SOUND_EXP_GOLD, 1);
        }

    }

    public final void addDiamonds(int positive) {
        if(positive > 0) {
            this.diamonds += positive;
            GameCanvas.instance.showFloatingText(String.valueOf(positive), 2, 5);
            Main.playSound(Main.SOUND_EXP_GOLD, 1);
        }

    }

    public final boolean spendDiamonds(int negative) {
        // Succeeds when the balance covers the cost, and a cost of 0 changes nothing and shows no
        // text. On failure the balance is unchanged.
        if(this.diamonds >= negative) {
            if(negative != 0) {
                this.diamonds -= negative;
                GameCanvas.instance.showFloatingText("-" + negative, 2, 5);
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean isCooldownOver(long delta) {
        // Each call while cooldown is positive subtracts delta and returns false, including the
        // call that brings it to zero or below; only the next call returns true.
        if(this.cooldown > 0L) {
            this.cooldown -= delta;
            return false;
        } else {
            return true;
        }
    }

    public final void addCoins(int positive) {
        if(positive > 0) {
            this.coins += positive;
            GameCanvas.instance.showFloatingText(String.valueOf(positive), 1, 5);
            Main.playSound(Main.SOUND_EXP_GOLD, 1);
        }

    }

    public final boolean spendCoins(int negative) {
        // Same rules as spendDiamonds, applied to coins.
        if(this.coins >= negative) {
            if(negative != 0) {
                this.coins -= negative;
                GameCanvas.instance.showFloatingText("-" + negative, 1, 5);
            }

            return true;
        } else {
            return false;
        }
    }

    public final int getRecoveryProgress() {
        // Progress toward the next energy point in thousandths: a timer of 45000 gives 1000 - 750
        // = 250. A paused timer above 60000 reports 1000.
        return this.recoveryTimer > 60000 ? 1000 : 1000 - this.recoveryTimer * 1000 / 60000;
    }

    /**
     * Same reference search as indexOfCard.
     */
    public final int findCardIndex(FrameInfo card) {
        for(int i = 0; i < this.cards.length; ++i) {
            if(card == this.cards[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Layout is {coins, score, card index or -1, diamonds}, the same as getDayReward builds.
     */
    public final void applyBonus(int[] bonus) {
        this.addCoins(bonus[0]);
        this.addScore(bonus[1]);
        // A card slot of -1, as pickCardOfType returns when no card applies, skips the card.
        if(bonus[2] >= 0) {
            this.addCard(this.cards[bonus[2]]);
        }

        this.addDiamonds(bonus[3]);
    }

    public final int[] cardIndicesOfType(int type) {
        // Two passes over cards: the first counts matches so that the second can fill an array of
        // exactly that size, in ascending index order.
        int count = 0;

        int i;
        int[] result;
        for(i = 0; i < this.cards.length; ++i) {
            if(this.cards[i].type == type) {
                ++count;
            }
        }

        result = new int[count];
        count = 0;

        for(i = 0; i < this.cards.length; ++i) {
            if(this.cards[i].type == type) {
                result[count++] = i;
            }
        }

        return result;
    }

    /**
     * Same two-pass scheme as cardIndicesOfType, matching unit defs by category.
     */
    public final int[] unitIndicesOfType(int type) {
        int count = 0;

        int i;
        int[] result;
        for(i = 0; i < this.unitDefs.length; ++i) {
            if(this.unitDefs[i].category == type) {
                ++count;
            }
        }

        result = new int[count];
        count = 0;

        for(i = 0; i < this.unitDefs.length; ++i) {
            if(this.unitDefs[i].category == type) {
                result[count++] = i;
            }
        }

        return result;
    }

    /**
     * Returns true when at least one but fewer than two periods of 86400000 have passed since
     * dayStart. Example: an elapsed time of 90000000 moves dayIndex from 6 to 7, which wraps to 0,
     * and dayStart advances by 86400000 rather than to currentTime, which keeps the schedule
     * anchored. An elapsed time of 172800000 or more resets the cycle and returns false, as does a
     * dayStart of 0.
     */
    public final boolean updateDay(long currentTime) {
        if(this.dayStart == 0L) {
            this.resetDay(currentTime);
            return false;
        } else {
            long elapsed = currentTime - this.dayStart;
            if(elapsed >= 86400000L) {
                if(elapsed >= 172800000L) {
                    this.resetDay(currentTime);
                    return false;
                } else {
                    this.dayIndex++;
                    if(this.dayIndex >= prices.length) {
                        this.dayIndex = 0;
                    }

                    this.dayStart += 86400000L;
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    public final int[] getDayReward() {
        // Expects dayIndex in 0..6, which holds after updateDay has returned true. For dayIndex 6
        // it yields 500 coins, 300 score, a random type 3 card index and 5 diamonds; for dayIndex
        // 0 the card slot is -1.
        int[] reward = new int[4];
        reward[0] = prices[this.dayIndex];
        reward[1] = timeSteps[this.dayIndex];
        reward[2] = this.pickCardOfType(bonusTypes[this.dayIndex]);
        reward[3] = bonusAmounts[this.dayIndex];
        return reward;
    }

    private void resetDay(long time) {
        // A dayIndex of -1 makes the next advance land on entry 0.
        this.dayStart = time;
        this.dayIndex = -1;
    }

    public final Level findNextUnlockedStage() {
        // Walks areas and stages in order and returns the first non-bonus stage after
        // currentStage. If currentStage is not found, or no non-bonus stage follows it, the result
        // is the first stage of the first area.
        boolean markedAsLastPlayed = false;

        for(int i = 0; i < this.areas.length; ++i) {
            for(int j = 0; j < this.areas[i].stages.length; ++j) {
                if(markedAsLastPlayed) {
                    if(!this.areas[i].stages[j].isBonus()) {
                        return this.areas[i].stages[j];
                    }
                } else if(this.currentStage == this.areas[i].stages[j]) {
                    markedAsLastPlayed = true;
                }
            }
        }

        return this.areas[0].stages[0];
    }

    public final Level getPreviousStage() {
        // Steps back one stage from the selection without moving it. The first stage of an area
        // falls back to the last stage of the previous area, and the very first stage returns
        // itself.
        int i = this.stageIndex - 1;
        int j = this.areaIndex;
        if(i < 0) {
            if(j > 0) {
                --j;
                i = this.areas[j].stages.length - 1;
            } else {
                i = 0;
            }
        }

        return this.areas[j].stages[i];
    }

    public final Level getCurrentStage() {
        return this.areas[this.areaIndex].stages[this.stageIndex];
    }

    public final Sector getCurrentArea() {
        return this.areas[this.areaIndex];
    }

    public final boolean moveSelection(int direction) {
        // Directions 0 and 1 move between areas, and 2 and 3 move between stages; any other value
        // returns false and leaves the selection unchanged.
        switch(direction) {
        case 0:
            --this.areaIndex;
            break;
        case 1:
            ++this.areaIndex;
            break;
        case 2:
            --this.stageIndex;
            break;
        case 3:
            ++this.stageIndex;
            break;
        default:
            return false;
        }

        this.clampSelection();
        return true;
    }

    private void clampSelection() {
        // The area is clamped first, then the stage wraps across area borders. From areaIndex 1
        // with stageIndex -1 the cursor goes to the last stage of area 0, and past the end of an
        // area it goes to stage 0 of the next area. At the first or last area it stops at the end
        // instead of wrapping.
        if(this.areaIndex < 0) {
            this.areaIndex = 0;
        }

        if(this.areaIndex >= this.areas.length) {
            this.areaIndex = this.areas.length - 1;
        }

        if(this.stageIndex < 0) {
            if(this.areaIndex > 0) {
                --this.areaIndex;
                this.stageIndex = this.areas[this.areaIndex].stages.length - 1;
            } else {
                this.stageIndex = 0;
            }
        } else if(this.stageIndex >= this.areas[this.areaIndex].stages.length) {
            if(this.areaIndex >= this.areas.length - 1) {
                this.stageIndex = this.areas[this.areaIndex].stages.length - 1;
            } else {
                this.stageIndex = 0;
                ++this.areaIndex;
            }
        }

    }

    public final void populateMap(Level level, GameMap map) {
        // level.cursor is reset here, then counts every cell given a type 3 draw plus every
        // special card placed below.
        level.cursor = 0;
        int totalWeight = 0;
        // Card types index the per-type arrays sized by this table, so every card.type must be
        // below its length.
        int[] weightTable = Main.getIntArray(Main.TREASURE_TYPE_CHANCE);
        int[] typeCount = new int[weightTable.length];
        int[] typeStrength = new int[weightTable.length];

        for(int type = 0; type < weightTable.length; ++type) {
            totalWeight += weightTable[type];
        }

        // one entry per weight unit, so a random pick follows the weight table
        int[] typePool = new int[totalWeight];
        // For weights {2, 1}, the pool is {0, 0, 1}, so type 0 is drawn two times in three.
        int filled = 0;

        for(int type = 0; type < weightTable.length; ++type) {
            for(int n = 0; n < weightTable[type]; ++n) {
                typePool[filled++] = type;
            }
        }

        int specialCard = 0;
        int[][] cardsByType = new int[weightTable.length][this.cards.length];

        for(int cardIndex = 0; cardIndex < this.cards.length; ++cardIndex) {
            FrameInfo card = this.cards[cardIndex];
            // Type 3 cards stay out of the per-type pools. The last one in cards becomes
            // specialCard, which stays 0 if there is none.
            if(card.type == 3) {
                specialCard = cardIndex;
            } else {
                cardsByType[card.type][typeCount[card.type]++] = cardIndex;
                typeStrength[card.type] += card.frequency;
            }
        }

        // per type, each card repeated by its frequency
        int[][] cardPool = new int[weightTable.length][];

        for(int type = 0; type < weightTable.length; ++type) {
            // Example: two type 1 cards with frequencies 3 and 1 give cardPool[1] = {a, a, a, b}.
            cardPool[type] = new int[typeStrength[type]];
            int cursor = 0;

            for(int n = 0; n < typeCount[type]; ++n) {
                FrameInfo card = this.cards[cardsByType[type][n]];

                for(int copy = 0; copy < card.frequency; ++copy) {
                    cardPool[type][cursor++] = cardsByType[type][n];
                }
            }
        }

        boolean typeOnePlaced = false;
        Vector emptyCells = new Vector();
        DataPacket[][] cells = map.cells;

        for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[row].length; ++col) {
                // Only cells with minor above 0 get contents. A type 0 draw leaves the cell empty
                // and records it as a candidate for special cards.
                if(cells[row][col].minor > 0) {
                    int type = typePool[Main.RANDOM.nextInt(typePool.length)];
                    if(type == 0) {
                        cells[row][col].indices = new int[0];
                        emptyCells.addElement(new Point(col, row));
                    } else {
                        if(type == 1) {
                            typeOnePlaced = true;
                        }

                        cells[row][col].indices = new int[1];
                        cells[row][col].indices[0] = cardPool[type][Main.RANDOM.nextInt(cardPool[type].length)];
                        if(type == 3) {
                            ++level.cursor;
                        }
                    }
                }
            }
        }

        if(emptyCells.size() >= 2) {
            // Shuffles with 2 x size random swaps of two distinct positions; with fewer than two
            // cells there is nothing to swap.
            for(int n = 0; n < emptyCells.size() * 2; ++n) {
                int first = Main.RANDOM.nextInt(emptyCells.size());

                int second;
                while((second = Main.RANDOM.nextInt(emptyCells.size())) == first) {
                    ;
                }

                Object swapped = emptyCells.elementAt(first);
                emptyCells.setElementAt(emptyCells.elementAt(second), first);
                emptyCells.setElementAt(swapped, second);
            }
        }

        Point cell;
        // The first level.total shuffled empty cells receive specialCard, so there must be at
        // least level.total empty cells.
        for(int n = 0; n < level.total; ++n) {
            cell = (Point)emptyCells.elementAt(n);
            cells[cell.y][cell.x].indices = new int[1];
            cells[cell.y][cell.x].indices[0] = specialCard;
            ++level.cursor;
        }

        // If no type 1 card was drawn, one more shuffled empty cell, the one right after the
        // special cards, gets a random type 1 card.
        if(!typeOnePlaced && emptyCells.size() > level.total) {
            cell = (Point)emptyCells.elementAt(level.total);
            cells[cell.y][cell.x].indices = new int[1];
            cells[cell.y][cell.x].indices[0] = cardPool[1][Main.RANDOM.nextInt(cardPool[1].length)];
        }

    }

    public final int findNearbyCardType(DataPacket[][] map, int x, int y, int type) {
        // Checks the square at each radius, 1 and then 2, clipped to the map. Each square includes
        // the inner cells and the center, so the radius 2 pass scans them again. Returns the first
        // radius that holds a card of the given type, or -1. The width for every row is taken from
        // row 0.
        for(int radius = 1; radius < 3; ++radius) {
            for(int j = Math.max(0, y - radius); j < Math.min(map.length, y + radius + 1); ++j) {
                for(int k = Math.max(0, x - radius); k < Math.min(map[0].length, x + radius + 1); ++k) {
                    if(!map[j][k].isEmpty()) {
                        int[] indices = map[j][k].indices;
                        if(indices != null && indices.length > 0) {
                            for(int n = 0; n < indices.length; ++n) {
                                if(this.cards[indices[n]].type == type) {
                                    return radius;
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Takes the saved or remembered difficulty: only value 1 (Russian) selects difficulty 1; localeKey is the hash of the matching string.
     */
    final void setDifficulty(int level) {
        this.difficulty = 0;
        if(level == 1) {
            this.difficulty = 1;
        }

        Game.localeKey = Main.getStringArray(Main.STRA_LANGS_ID)[this.difficulty].hashCode();
    }

    public final void loadLanguage(int level) {
        // Only level 3 sets difficulty 1. Values 0 to 3 choose a text file path, and any other
        // value keeps the current path.
        this.difficulty = 0;
        if(level == 3) {
            this.difficulty = 1;
        }

        Game.localeKey = Main.getStringArray(Main.STRA_LANGS_ID)[this.difficulty].hashCode();
        switch(level) {
        case 0:
            Game.unicodeFilePath = "/unicode_en.txt";
            break;
        case 1:
            Game.unicodeFilePath = "/unicode_de.txt";
            break;
        case 2:
            Game.unicodeFilePath = "/unicode_fr.txt";
            break;
        case 3:
            Game.unicodeFilePath = "/unicode_ru.txt";
        }

        // The text table is loaded before the store is cleared and the chosen path is saved into
        // it.
        this.loadLanguageFile();
        Game.dataTable.deleteStore();
        Game.dataTable.saveValue(Game.unicodeFilePath);
    }

    private void loadLanguageFile() {
        try {
            // Reads from the path in Game.unicodeFilePath. An IOException is caught and ignored.
            InputStream location = this.getClass().getResourceAsStream(Game.unicodeFilePath);
            Game.textTable.load(null, location, 6653, 450);
            location.close();
        } catch (IOException ignored) {
            ;
        }

    }
}
