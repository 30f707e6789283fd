package jp.nordario.nori.view

import f8.a_2 as Field
import f8.e_2

/**
 * Defaults are empty host strings, revision 0 and disabled; revision and enabled can only be
 * changed inside this class.
 */
class BlocklistRecord : e_2 {
    @Field val blockedHosts: String = ""
    @Field val allowedHosts: String = ""
    @Field var revision: Int = 0
        private set
    @Field var enabled: Boolean = false
        private set
}
