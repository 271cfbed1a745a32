public final class PlayerStats {
	int hp;
	int attack;
	int defense;
	int level;
	int gold;
	int exp;
    boolean hasMonsterBook;
    boolean hasWings;
    boolean hasFireRing;
    boolean hasIceSoul;
    boolean hasThunderCannon;
    boolean hasSwordHilt;
    boolean hasSwordBlade;
    boolean hasSwordOfLight;
    boolean hasStable;
	int keys;
	int torches;
	int bombs;
	
	int bonus;
	
	/**
	 * Item flags start false; gold, exp, keys, torches and bombs start at zero.
	 */
	public PlayerStats() {
		hp = 1000;
		attack = 10;
		defense = 3;
		level = 1;
		gold = 0;
		exp = 0;
		keys = 0;
		torches = 0;
		bombs = 0;
		bonus = 0;
	}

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

	public final void addKey() {
		keys++;
	}

	public final void addTorch() {
		torches++;
	}

	public final void addBomb() {
		bombs++;
	}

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

	public final void useKey() {
		// Never decrements below zero, and a negative count is reset to zero.
		if (keys > 0) {
			keys--;
		} else {
			keys = 0;
		}
	}

	public final void useTorch() {
		if (torches > 0) {
			torches--;
		} else {
			torches = 0;
		}
	}

	public final void useBomb() {
		if (bombs > 0) {
			bombs--;
		} else {
			bombs = 0;
		}
	}
}
