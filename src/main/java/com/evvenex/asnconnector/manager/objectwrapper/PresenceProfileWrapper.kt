/*
 * Builds a presence profile from a JSON object string, filling display fields, reachability and
 * absent states, and a readable runtime derived from the seconds value. Defaults are assigned
 * before parsing, so they remain when the text is not a JSON object. The linked forward profile is
 * looked up lazily in PersistenceManager's forward profile map, keyed by forwardGUID, and cached
 * once found.
 */
package com.evvenex.asnconnector.manager.objectwrapper

import com.evvenex.asn.AsnAbsentStateEnum
import com.evvenex.asnconnector.manager.PersistenceManager
import com.google.gson.JsonParser

class PresenceProfileWrapper constructor(data: String, presenceProfileID: String) {
	internal var data: String
	var presenceProfileID: String
	var displayName: String
	var note: String
	var forwardGUID: String
	var runtimeSec: Int
	var runtimeReadableString: String
	var reachabilityState: ReachabilityStateEnum ?= null
	var absentState: AsnAbsentStateEnum

	private var forwardProfileWrapper: ForwardProfileWrapper ?= null


	init {
		this.data = data
		this.presenceProfileID = presenceProfileID

		this.displayName = ""
		this.note = ""
		this.forwardGUID = ""
		this.runtimeSec = 0
		this.absentState = AsnAbsentStateEnum.EABSENTSTATEBUSY
		this.runtimeReadableString = ""
		this.reachabilityState = ReachabilityStateEnum.NORMAL

		val parser = JsonParser()
		val element = parser.parse(this.data)
		if (element.isJsonObject) {
			val result = element.asJsonObject
			this.displayName = result["DisplayName"].asString
			// valueOf returns null for an unmatched integer, which leaves reachabilityState null.
			this.reachabilityState = ReachabilityStateEnum.valueOf(result["ReachabilityState"].asInt)
			this.note = result["Note"].asString
			this.forwardGUID = result["ForwardGUID"].asString
			this.runtimeSec = result["RuntimeSec"].asInt
			this.absentState = fromInteger(result["AbsentState"].asInt)
			this.runtimeReadableString = convertSecondsToMinutesAndHours(this.runtimeSec)
		}
	}

	constructor() : this("", "")

	private fun convertSecondsToMinutesAndHours(seconds : Int): String {
		// Leftover seconds are dropped: 3720 gives "1 h 2 min", 7200 gives "2 h", and anything
		// under 60 gives an empty string.
		val hours: Int = seconds / 3600
		val minutes: Int = seconds % 3600 / 60

		if (hours > 0) {
			return if (minutes == 0) {
				"%d h".format(hours)
			} else {
				"%d h %d min".format(hours, minutes)
			}
		}
		else if (minutes != 0) {
			return "%d min".format(minutes)
		}
		return ""
	}

	/**
	 * Codes outside 0 to 4 fall back to not absent, the same result as code 0.
	 */
	private fun fromInteger(x: Int): AsnAbsentStateEnum {
		return when (x) {
			0 -> AsnAbsentStateEnum.EABSENTSTATENOTABSENT
			1 -> AsnAbsentStateEnum.EABSENTSTATEOUTOFOFFICE
			2 -> AsnAbsentStateEnum.EABSENTSTATEBUSY
			3 -> AsnAbsentStateEnum.EABSENTSTATEDONOTDISTURB
			4 -> AsnAbsentStateEnum.EABSENTSTATENOTSET
			else ->  AsnAbsentStateEnum.EABSENTSTATENOTABSENT
		}
	}


	fun tryToGetLineNumber(persistenceManager: PersistenceManager): String {
		if (this.forwardProfileWrapper == null) {
			this.tryToGetTheForwardProfile(persistenceManager)
		}
		// When no forward profile is found, the ?. call yields null and toString returns the text
		// "null".
		return this.forwardProfileWrapper?.destination.toString()
	}

	fun tryToGetTheForwardProfile(persistenceManager: PersistenceManager): ForwardProfileWrapper? {
		if (this.forwardProfileWrapper == null) {
			// A miss stores null, so the map is queried again on the next call.
			this.forwardProfileWrapper = persistenceManager.hashMapOfForwardProfiles[this.forwardGUID]
		}
		return forwardProfileWrapper
	}

}
