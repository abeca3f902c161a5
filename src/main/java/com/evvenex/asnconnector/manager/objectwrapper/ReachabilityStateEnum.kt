/*
 * Maps integer reachability codes 0 to 5 to named states, and returns null for any other code.
 */
package com.evvenex.asnconnector.manager.objectwrapper

enum class ReachabilityStateEnum(val value: Int) {
	NORMAL (0),
	BREAK (1),
	BUSINESS (2),
	HOMEOFFICE (3),
	VACATION (4),
	UNREACHABLE (5);

	companion object {
		fun valueOf(value: Int?): ReachabilityStateEnum? = ReachabilityStateEnum.values().firstOrNull { it.value == value }
	}
}
