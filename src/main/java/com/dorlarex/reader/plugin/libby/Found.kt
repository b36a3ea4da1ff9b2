/*
 * Holds one search's results across library cards: each Entry groups the per-card Hits of one
 * title id, and each source tracks one card's paging. Every update returns a copy. plus applies
 * new pages and folds their hits in through merge, the two with methods replace hits, withLive
 * refreshes availability, and keeping drops cards. sameAsk compares query, subject, filters and
 * card order.
 */
package com.dorlarex.reader.plugin.libby

data class Found(
    val query: String,
    val subject: Subject?,
    val lead: String,
    val filters: SearchFilters,
    val sources: List<Source>,
    val entries: List<Entry>,
    val at: Long,
) {
    val cardIds: List<String> get() = sources.map { it.cardId }
    val several: Boolean get() = sources.size > 1
    val hasMore: Boolean get() = sources.any { it.hasMore }
    val pages: List<Int?> get() = sources.map { it.page?.page }

    fun entry(id: String): Entry? = entries.find { it.id == id }

    fun sameAsk(o: Found): Boolean =
        query == o.query && subject == o.subject && filters == o.filters && cardIds == o.cardIds

    /**
     * Only replaces a hit for a card the entry already holds; it never adds a card to an entry.
     */
    fun with(cardId: String, h: Hit): Found = copy(
        entries = entries.map { e ->
            if (e.id == h.info.id && cardId in (e.at.keys)) {
                Entry(e.id, e.at + (cardId to h))
            } else e
        }
    )

    fun withLive(cardId: String, live: Map<String, Availability>): Found = copy(
        entries = entries.map { e ->
            val h = e.at[cardId]
            val a = live[e.id]
            // Entries without a hit on this card, or without live data for their id, stay as they
            // are.
            if (h != null && a != null) Entry(e.id, e.at + (cardId to h.with(a))) else e
        }
    )

    /** Replaces the matching entry with the given one, keeping only hits from this result's cards; unchanged if none remain. */
    fun with(e: Entry): Found {
        val ours = e.at.filterKeys { it in cardIds }
        if (ours.isEmpty()) return this
        return copy(entries = entries.map { if (it.id == e.id) Entry(e.id, ours) else it })
    }

    /** Narrow to only these cards. null means no source is left. */
    fun keeping(cards: Set<String>): Found? {
        // Returns this unchanged when every current card is kept, even if the set holds extra
        // cards.
        if (cardIds.all { it in cards }) return this
        val ours = sources.filter { it.cardId in cards }
        if (ours.isEmpty()) return null
        val mine = entries.mapNotNull { e ->
            val a = e.at.filterKeys { it in cards }
            // Entries whose hits all came from dropped cards disappear.
            if (a.isEmpty()) null else Entry(e.id, a)
        }
        return copy(sources = ours, entries = mine)
    }

    /** Applies each card's new page to its source and merges the page hits into the entries. */
    operator fun plus(pages: List<Pair<String, SearchPage>>): Found = copy(
        sources = sources.map { s ->
            val p = pages.find { it.first == s.cardId }?.second
            if (p == null) s else s.copy(page = p)
        },
        entries = merge(entries, pages.map { (cardId, p) -> cardId to p.hits }),
    )

    companion object {
        fun merge(known: List<Entry>, pages: List<Pair<String, List<Hit>>>): List<Entry> {
            // Known entries come first, in their old order, with mutable copies of their hit maps.
            val acc: MutableMap<String, MutableMap<String, Hit>> =
                known.associateTo(linkedMapOf()) { it.id to it.at.toMutableMap() }
            // Zero when pages is empty, so the loop does nothing.
            val depth = pages.maxOfOrNull { it.second.size } ?: 0
            // Interleave hits rank by rank across cards so earlier ranks keep their order.
            for (i in 0 until depth) for ((cardId, hits) in pages) {
                val h = hits.getOrNull(i) ?: continue
                if (h.info.id.isBlank()) continue
                // Keeps a card's first hit per id. Example: A gives [x, y] and B gives [y, z], so
                // entries come out as x, y, z.
                acc.getOrPut(h.info.id) { linkedMapOf() }.putIfAbsent(cardId, h)
            }
            return acc.map { (id, at) -> Entry(id, at) }
        }

        const val BY_SORT = "sort"
        const val BY_AVAILABLE = "available"
    }
}
