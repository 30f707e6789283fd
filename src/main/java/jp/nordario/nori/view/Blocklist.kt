/*
 * Decides whether a host is blocked; update stores the switch on every call but rebuilds the host
 * sets only for a new revision.
 */
package jp.nordario.nori.view

object Blocklist {
    private var enabled = false
    private var revision: Int? = null
    private var blockedHosts = emptySet<String>()
    private var allowedHosts = emptySet<String>()

    fun update(record: BlocklistRecord) {
        enabled = record.enabled
        // The lists are parsed again only for a new revision.
        if (record.revision == revision) return
        revision = record.revision
        blockedHosts = parse(record.blockedHosts)
        allowedHosts = parse(record.allowedHosts)
    }

    fun isBlocked(host: String?): Boolean {
        if (!enabled || host.isNullOrEmpty()) return false
        // For cdn.ads.test this gives cdn.ads.test, ads.test and test, so a listed parent blocks
        // its subdomains, and an allowed name at any level overrides that.
        val domains = generateSequence(host.lowercase()) { it.substringAfter('.', "").ifEmpty { null } }.toList()
        return domains.any { it in blockedHosts } && domains.none { it in allowedHosts }
    }

    private fun parse(hosts: String) =
        hosts.lowercase().split(',', ' ', '\t', '\n', '\r').filter { it.isNotEmpty() }.toSet()
}
