package com.dorlarex.reader.data

/**
 * Builds a book's index on the device, offline.
 *
 *  1. Split the book into sentences (keeping the page of each).
 *  2. Find capitalised words/phrases = candidate NAMES; the everyday
 *     capitalised words ("The", "They", …) are filtered out.
 *  3. Index the sentences under the names that appear in them.
 *
 * A question is then answered by looking up those names; mentions past the
 * reader's page are withheld, because every mention carries a page number.
 */
class BookIndex(
    val pages: Int,
    val entities: List<Entity>,
    private val sentences: List<Sentence>,
) {
    class Entity(val name: String, val aliases: Set<String>, val mentions: List<Mention>) {
        val count get() = mentions.size
        val first get() = mentions.first()
    }
    class Mention(val page: Int, val text: String)
    class Sentence(val page: Int, val text: String)

    fun people(): List<Entity> = entities

    enum class Kind { WHO, WHAT, FIND }

    class Answer(
        val kind: Kind,
        val terms: List<String>,
        val entity: Entity?,          // a matched name, if there was one
        val intro: Mention?,          // first mention within reach
        val mentions: List<Mention>,  // a sample of what happened so far
        val ahead: Int,               // occurrences past your current page (withheld)
    )

    fun ask(question: String, upTo: Int): Answer {
        val (kind, terms) = parse(question)
        if (terms.isEmpty()) {
            return Answer(kind, terms, null, null, emptyList(), 0)
        }
        val entity = match(terms)
        if (entity != null) {
            val shown = entity.mentions.filter { it.page <= upTo }
            val ahead = entity.mentions.size - shown.size
            val intro = shown.firstOrNull()
            val cap = when (kind) { Kind.WHO -> WHO_MENTIONS; else -> WHAT_MENTIONS }
            val where = when (kind) {
                Kind.WHO -> shown.drop(1).takeLast(cap)   // the first one is the intro
                else -> shown.takeLast(cap)                // recent happenings
            }
            return Answer(
                if (kind == Kind.FIND) Kind.WHAT else kind, terms, entity, intro, where, ahead,
            )
        }
        // Not a character we know — search the text for the terms instead.
        val matches = sentences.filter { s ->
            val lc = s.text.lowercase()
            terms.all { lc.contains(it) }
        }
        val reached = matches.filter { it.page <= upTo }
        val shown = reached.takeLast(FIND_MENTIONS).map { Mention(it.page, it.text) }
        val ahead = matches.size - reached.size
        return Answer(kind, terms, null, null, shown, ahead)
    }

    private fun match(terms: List<String>): Entity? {
        val hits = entities.filter { e ->
            val words = (e.name.split(' ') + e.aliases).map { it.lowercase().trim { c -> !c.isLetterOrDigit() } }
            terms.all { t -> words.any { w -> w == t || (t.length >= 3 && w.startsWith(t)) || (w.length >= 3 && t.startsWith(w)) } }
        }
        return hits.maxByOrNull { it.count }
    }

    companion object {
        const val WHO_MENTIONS = 6
        const val WHAT_MENTIONS = 12
        const val FIND_MENTIONS = 20

        private val SENTENCE_END = Regex("""(?<=[.!?])\s+""")
        private val WORD = Regex("""[\p{L}\p{N}][\p{L}\p{N}'’]*""")
        private val SPACE = Regex("""\s+""")
        private val ABBREV = Regex("""\b(Mr|Mrs|Ms|Dr|St)\.""")

        private val TITLES = setOf(
            "", "", "", "", "", "lady", "lord", "miss", "", "saint",
            "captain", "father", "mother", "aunt", "uncle", "professor", "king", "queen",
            "prince", "princess",
        )

        // Capitalised-but-common words that look like names but aren't; never index
        // any of these as a person/place.
        private val STOP = setOf(
            "the", "", "", "and", "but", "", "", "", "yet", "", "", "",
            "she", "they", "", "you", "", "", "her", "", "them", "his", "hers", "",
            "our", "their", "your", "its", "this", "that", "these", "those", "there", "here",
            "then", "than", "when", "where", "what", "who", "whom", "whose", "why", "how", "yes", "",
            "not", "", "", "", "", "", "", "for", "with", "from", "", "", "", "",
            "well", "now", "one", "two", "three", "all", "any", "some", "every", "each", "both",
            "such", "only", "just", "very", "also", "still", "even", "again", "once",
            "chapter", "part", "book", "page", "end", "beginning", "contents", "prologue",
            "epilogue", "note", "notes", "copyright", "author", "introduction", "", "lord", "", "",
            "yes", "hello", "goodbye", "thank", "thanks", "please", "sorry", "indeed", "perhaps",
            "maybe", "today", "tomorrow", "yesterday", "monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday", "sunday", "january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december", "", "", "", "", "",
            "miss", "madam", "sire",
            // Contractions & common verb forms used to probe a character.
            // None of these are names.
            "", "", "didn't", "", "", "", "", "", "",
            "she's", "that's", "there's", "what's", "let's", "", "they're", "you're", "",
            "wasn't", "can't", "", "couldn't", "wouldn't", "shouldn't", "",
            "does", "did", "", "was", "are", "were", "", "been", "being", "have", "has", "had",
            "will", "would", "could", "should", "can", "may", "might", "must", "shall", "",
            "went", "come", "came", "get", "got", "say", "said", "see", "", "", "",
            "think", "thought", "look", "looked", "like", "want", "take", "took", "give", "gave",
            "make", "made", "tell", "told", "", "asked", "yet",
        )

        // Question shapes → what kind of answer they want.
        private val QUESTION: List<Pair<Regex, Kind>> = listOf(
            Regex("""^(who|whom)\s+(is|was|are|were|'s|s)\s+""", RegexOption.IGNORE_CASE) to Kind.WHO,
            Regex("""^who['’]s\s+""", RegexOption.IGNORE_CASE) to Kind.WHO,
            Regex("""^(tell me about|describe|explain)\s+""", RegexOption.IGNORE_CASE) to Kind.WHO,
            Regex("""^what\s+(is|was|are|were|'s|s)\s+""", RegexOption.IGNORE_CASE) to Kind.WHO,
            Regex("""^what\s+(happened|happens|happen|became|becomes)\s+(to|with|at|in|about|of|on)\s+""", RegexOption.IGNORE_CASE) to Kind.WHAT,
            Regex("""^what\s+(happened|happens|happen)\s+""", RegexOption.IGNORE_CASE) to Kind.WHAT,
            Regex("""^(where|when|why|how)\s+(is|was|are|were|did|does|do|has|have|had|will|would|could|can)\s+""", RegexOption.IGNORE_CASE) to Kind.WHAT,
            Regex("""^(what|which)\s+(did|does|do|has|have|had|will|would|could|can)\s+""", RegexOption.IGNORE_CASE) to Kind.WHAT,
        )

        private val ASK_STOP = STOP + setOf(
            "about", "happen", "happened", "happens", "become", "became", "becomes", "story",
            "later", "next", "before", "after", "", "exactly", "really", "anyway",
        )

        private fun key(w: String): String = w.trimEnd('’', '\'').lowercase()

        /** Classify the question and pull out the content words to search for. */
        fun parse(question: String): Pair<Kind, List<String>> {
            var q = question.trim().trimEnd('?', '!', '.', ' ')
            var kind = Kind.FIND
            for ((re, k) in QUESTION) {
                val m = re.find(q)
                if (m != null) { q = q.substring(m.range.last + 1); kind = k; break }
            }
            val terms = WORD.findAll(q.lowercase())
                .map { it.value.trim { c -> !c.isLetterOrDigit() } }
                .filter { it.length >= 2 && it !in ASK_STOP }
                .toList()
            return kind to terms
        }

        fun build(pages: List<String>): BookIndex {
            // 1) sentences with their page numbers
            val sents = ArrayList<Sentence>()
            for ((pi, raw) in pages.withIndex()) {
                val cleaned = raw.replace(ABBREV, "\$1")
                for (s in cleaned.split(SENTENCE_END)) {
                    val t = s.replace(SPACE, " ").trim()
                    if (t.length >= 8 && t.any { it.isLetter() }) sents.add(Sentence(pi, t))
                }
            }
            // 2) count capitalised words seen when not sentence-initial
            val freq = HashMap<String, Int>()
            for (s in sents) {
                val ws = WORD.findAll(s.text).toList()
                for ((i, m) in ws.withIndex()) {
                    if (i == 0) continue                       // sentence-initial words are unreliable
                    val w = m.value
                    if (isName(w)) { val k = key(w); freq[k] = (freq[k] ?: 0) + 1 }
                }
            }
            // 3) collect name phrases from each sentence: a name mid-sentence, a
            //    sentence-initial name also seen mid-sentence elsewhere, or a title
            //    followed by a name.
            val raw = LinkedHashMap<String, ArrayList<Mention>>()
            for (s in sents) {
                val ws = WORD.findAll(s.text).map { it.value }.toList()
                var i = 0
                while (i < ws.size) {
                    val w = ws[i]
                    val start = (i == 0 && isName(w) && (freq[key(w)] ?: 0) > 0) ||   // "Jake told me"
                        (isTitle(w) && i + 1 < ws.size && isName(ws[i + 1]))           // "Aunt Petunia"
                    val mid = i > 0 && isName(w) && (freq[key(w)] ?: 0) >= 1           // "I told Dudley"
                    if (start || mid) {
                        val phrase = ArrayList<String>()
                        var capTitle = isTitle(w)
                        if (isTitle(w)) phrase.add(w.trimEnd('’', '\''))
                        while (true) {
                            if (capTitle) { i++; capTitle = false; continue }
                            if (i < ws.size && isName(ws[i]) && (i > 0 || (freq[key(ws[i])] ?: 0) > 0)) {
                                phrase.add(ws[i].trimEnd('’', '\'')); capTitle = false; i++; continue
                            }
                            break
                        }
                        if (phrase.isNotEmpty() && !phrase.all { isTitle(it) }) {
                            val name = phrase.joinToString(" ")
                            val ml = raw.getOrPut(name) { ArrayList() }
                            if (ml.isEmpty() || ml.last().text != s.text || ml.last().page != s.page)
                                ml.add(Mention(s.page, s.text))
                        }
                    } else i += 1
                }
            }
            // 4) fold a single-word name into the only multi-word name containing it
            //    (e.g. "Vernon" => "Vernon Dursley")
            val singletons = HashMap<String, MutableSet<String>>()  // key(word) -> multi-word names containing it
            for (nm in raw.keys) {
                val parts = nm.split(' ')
                if (parts.size > 1) for (w in parts) if (!isTitle(w) && w.length >= 3)
                    singletons.getOrPut(key(w)) { HashSet() }.add(nm)
            }
            val merged = LinkedHashMap<String, ArrayList<Mention>>()
            val aliases = HashMap<String, MutableSet<String>>()
            for ((nm, ms) in raw) {
                val single = nm.split(' ').size == 1
                val canon = if (single) singletons[key(nm)]?.singleOrNull()?.takeIf { raw.containsKey(it) } else null
                if (canon != null) { merged.getOrPut(canon) { ArrayList() }.addAll(ms); aliases.getOrPut(canon) { HashSet() }.add(nm) }
                else merged.getOrPut(nm) { ArrayList() }.addAll(ms)
            }
            // 5) keep the names that recur (or have several words), sort their
            //    mentions by page and drop repeated (page, text) mentions.
            val entities = merged.filter { (nm, ms) -> ms.size >= 2 || nm.contains(' ') }.map { (nm, ms) ->
                val seen = HashSet<Pair<Int, String>>()
                val dedup = ms.sortedBy { it.page }.filter { seen.add(it.page to it.text) }
                Entity(nm, aliases[nm] ?: emptySet(), dedup)
            }
                .sortedByDescending { it.count }.take(MAX_ENTITIES)
            return BookIndex(pages.size, entities, sents)
        }

        private const val MAX_ENTITIES = 300

        private fun isTitle(w: String) = key(w) in TITLES && w.first().isUpperCase()

        private fun isName(w: String): Boolean {
            val core = w.trimEnd('’', '\'')
            if (core.length < 2 || !core.first().isUpperCase()) return false
            if (core.drop(1).all { it.isUpperCase() && it.isLetter() } && core.length > 2) return false // ALL-CAPS heading
            if (core.drop(1).all { !it.isLowerCase() }) return false
            return key(core) !in STOP && key(core) !in TITLES
        }
    }
}
