public final class PlayerStats {
	int gold;
	int food;
	int population;
	int level;
	int wood;
	int stone;
    boolean hasTower;
    boolean hasFarm;
    boolean hasWall;
    boolean hasMine;
    boolean hasPort;
    boolean hasTemple;
    boolean hasLibrary;
    boolean hasMarket;
    boolean hasStable;
	int skillATurns;
	int skillBTurns;
	int skillCTurns;
	
	int bonus;
	
	/**
	 * Building flags start false; wood, stone and skill turns start at zero.
	 */
	public PlayerStats() {
		gold = 1000;
		food = 10;
		population = 3;
		level = 1;
		wood = 0;
		stone = 0;
		skillATurns = 0;
		skillBTurns = 0;
		skillCTurns = 0;
		bonus = 0;
	}

	/* ---------- Stat typed updater ---------- */

	public final void addGold(int amount) {
		// The add methods do not clamp, so a negative amount can drive a stat below zero.
		gold += amount;
	}

	public final void addFood(int amount) {
		food += amount;
	}

	public final void addPopulation(int amount) {
		population += amount;
	}

	public final void levelUp(int amount) {
		// Level must change first because the gold award reads the new level: from level 1,
		// levelUp(2) gives level 3, +100 gold, +20 food and +6 population.
		this.level += amount;

		// Award stats per level gained
		addGold(50 * (level - 1));
		addFood(10 * amount);
		addPopulation(3 * amount);
	}

	public final void addWood(int amount) {
		wood += amount;
	}

	public final void addStone(int amount) {
		stone += amount;
	}

	public final void activateSkillA() {
		skillATurns++;
	}

	public final void activateSkillB() {
		skillBTurns++;
	}

	public final void activateSkillC() {
		skillCTurns++;
	}

	/* ---------- Stat typed consumer / Cost deductors ---------- */

	public final void spendGold(int amount) {
		// Overspending is not refused; the balance just floors at zero.
		gold -= amount;
		gold = gold < 0 ? 0 : gold;
	}

	public final void spendWood(int amount) {
		wood -= amount;
		wood = wood < 0 ? 0 : wood;
	}

	public final void spendStone(int amount) {
		stone -= amount;
		stone = stone < 0 ? 0 : stone;
	}

	public final void tickSkillA() {
		// Never decrements below zero, and a negative count is reset to zero.
		if (skillATurns > 0) {
			skillATurns--;
		} else {
			skillATurns = 0;
		}
	}

	public final void tickSkillB() {
		if (skillBTurns > 0) {
			skillBTurns--;
		} else {
			skillBTurns = 0;
		}
	}

	public final void tickSkillC() {
		if (skillCTurns > 0) {
			skillCTurns--;
		} else {
			skillCTurns = 0;
		}
	}
}
