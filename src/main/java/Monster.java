public final class Monster {

	int hp;

	int attack;

	int defense;

	int gold;

	int exp;

	/**
	 * mNum and enseData are accepted but not stored.
	 */
	public Monster(int mNum, int hp, int attack, int defense, int enseData, int gold, int exp) {
		this.hp = hp;
		this.attack = attack;
		this.defense = defense;
		this.gold = gold;
		this.exp = exp;
	}

	/**
	 * Leaves every stat at zero; getMonster returns this for unknown ids.
	 */
	public Monster() { }

	/**
	 * Reduce the monster's hit points, clamping at zero.
	 */
	public final void takeDamage(int damage) {
		hp -= damage;
		hp = hp < 0 ? 0 : hp;
	}
}
