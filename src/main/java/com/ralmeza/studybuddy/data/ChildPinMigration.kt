package com.ralmeza.studybuddy.data

/**
 * The one-time legacy-child-PIN migration, as pure logic (no platform crypto, no
 * `FamilyState` mutation); the caller supplies [hash]. A child whose `pinKind != "number"`
 * (legacy PIN) is reset to the fixed [DEFAULT_PIN] and re-hashed that way.
 */
object ChildPinMigration {
	/** The fixed reset PIN. */
	const val DEFAULT_PIN = "1234"

	/** True if ANY child has a legacy (non-hash, `pinKind != "number"`) PIN and needs the reset. */
	fun needed(children: List<ChildProfile>): Boolean = children.any { it.pinKind != "number" }

	/**
	 * Returns [children] with every legacy-PIN child reset to [DEFAULT_PIN]: `pinKind="number"`,
	 * `pin=hash(DEFAULT_PIN)`, `pinDefaulted=true`. Non-legacy children are returned UNCHANGED.
	 */
	fun migrate(children: List<ChildProfile>, hash: (String) -> HashedSecret): List<ChildProfile> =
		children.map { c ->
			if (c.pinKind != "number") {
				// Afterwards pinKind is "number", so needed() turns false and a second run changes
				// nothing.
				c.copy(pin = hash(DEFAULT_PIN), pinKind = "number", pinDefaulted = true)
			} else {
				// Same instance, existing pin and pinDefaulted kept.
				c
			}
		}
}
