/*
 * Expo record holding blocked and allowed host strings, a revision number and an enabled flag.
 */
package jp.nordario.nori.view

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class BlocklistRecord : Record {
    @Field val blockedHosts: String = ""
    @Field val allowedHosts: String = ""
    @Field var revision: Int = 0
        private set
    @Field var enabled: Boolean = false
        private set
}
