public final class PlayerStats {
	int hp;
	int attack;
	int defense;
	int level;
	int gold;
	int exp;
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
	 * Item flags start false; gold, exp and skill turns start at zero.
	 */
	public PlayerStats() {
		hp = 1000;
		attack = 10;
		defense = 3;
		level = 1;
		gold = 0;
		exp = 0;
		skillATurns = 0;
		skillBTurns = 0;
		skillCTurns = 0;
		bonus = 0;
	}

	/* ---------- Stat typed updater ---------- */

	public final void addHp(int amount) {
		// The add methods do not clamp, so a negative amount can drive a stat below zero.
		hp += amount;
	}

	public final void addAttack(int amount) {
		attack += amount;
	}

	public final void addDefense(int amount) {
		defense += amount;
	}

	public final void levelUp(int amount) {
		// Level must change first because the HP award reads the new level: from level 1,
		// levelUp(2) gives level 3, +100 HP, +20 attack and +6 defence.
		this.level += amount;

		// Award stats per level gained
		addHp(50 * (level - 1));
		addAttack(10 * amount);
		addDefense(3 * amount);
	}

	public final void addGold(int amount) {
		gold += amount;
	}

	public final void addExp(int amount) {
		exp += amount;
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

	public final void loseHp(int amount) {
		// HP floors at zero.
		hp -= amount;
		hp = hp < 0 ? 0 : hp;
	}

	public final void spendGold(int amount) {
		// Overspending is not refused; the balance just floors at zero.
		gold -= amount;
		gold = gold < 0 ? 0 : gold;
	}

	public final void spendExp(int amount) {
		exp -= amount;
		exp = exp < 0 ? 0 : exp;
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
