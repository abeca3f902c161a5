/*
 * Parses a JSON object string into public fields describing a forward profile, and keeps the raw
 * text and the given persistence item ID alongside them. Every field is read once, in the init
 * block; when the text is not a JSON object, all fields keep their defaults.
 */
package com.evvenex.asnconnector.manager.objectwrapper

import com.evvenex.asn.EnumForwardModes
import com.google.gson.JsonParser

class ForwardProfileWrapper constructor(data: String, asnClientPersistenceItemId: String) {
    internal var data: String
    var asnClientPersistenceItemId: String

    var profilename: String = ""
    var destination: String = ""
    var forwardmode: EnumForwardModes ?= EnumForwardModes.EFORWARDMODEUNKNOWN
    var linefrom: String = ""
    var presenceProfileID: Int = 0
    var delay: Int = 0
    var forwardcontroller: Int = 0

    companion object {
        /**
         * Lookup table keyed by each enum constant's getValue() result, built once and shared by
         * all instances.
         */
        private val map = EnumForwardModes.values().associateBy(EnumForwardModes::getValue)

        fun fromInt(type: Int) = map[type]
    }

    init {
        this.data = data
        this.asnClientPersistenceItemId = asnClientPersistenceItemId

        val parser = JsonParser()
        val element = parser.parse(this.data)


        if (element.isJsonObject) {
            val result = element.asJsonObject
            this.profilename = result["profilename"].asString
            this.presenceProfileID = result["internalid"].asInt
            this.delay = result["delay"].asInt
            this.destination = result["destination"].asString
            this.forwardcontroller = result["forwardcontroller"].asInt
            val forwardmode_int = result["forwardmode"].asInt
            // fromInt yields null for a code that no constant carries, so forwardmode can end up
            // null.
            this.forwardmode = fromInt(forwardmode_int)
            this.linefrom = result["linefrom"].asString
        }
    }
}
