public final class Monster {

	int hp;

	int attack;

	int defense;

	int gold;

	int exp;

	/**
	 * id and unused are accepted but not stored.
	 */
	public Monster(int id, int hp, int attack, int defense, int unused, int gold, int exp) {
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
