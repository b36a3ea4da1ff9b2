package com.dorlarex.reader.dict

/**
 * Headwords a word selected in a book could be found under, most likely first. It over-generates
 * and leaves it to the dictionary lookup to tell which of them exist.
 */
object Inflect {
    private fun vowel(c: Char) = c in "aeiou"
    /** [s] without its last letter when that letter is doubled and not a vowel; null otherwise. */
    private fun undoubled(s: String) =
        if (s.length >= 3 && s[s.length - 1] == s[s.length - 2] && !vowel(s.last())) s.dropLast(1) else null
    /** Whether the stem [s] ends in a single vowel followed by a final letter that isn't one. */
    private fun lostAnE(s: String) =
        s.length >= 2 && !vowel(s.last()) && s.last() !in "wxy" && vowel(s[s.length - 2]) &&
            (s.length < 3 || !vowel(s[s.length - 3]))

    fun candidates(word: String): List<String> {
        val out = LinkedHashSet<String>()
        val w = word.trim()
        if (w.isEmpty()) return emptyList()
        out += w                               // verbatim always wins first
        // A multi-word selection is tried whole, then by its first word.
        if (w.any { it.isWhitespace() }) {
            out += candidates(w.split(Regex("\\s+")).first().trim { !it.isLetterOrDigit() })
            return out.toList()
        }
        val straight = w.replace('\u2019', '\'')      // curly apostrophe to straight
        val base = if (straight.endsWith("'s") || straight.endsWith("'d")) straight.dropLast(2)
                   else straight.trimEnd('\'')
        if (base.isNotEmpty()) out += base
        val lower = base.lowercase()
        irregular[lower]?.let { out += it }
        forms(lower, out)
        if ('-' in lower) {
            // Each part longer than one character is tried on its own as well.
            for (part in lower.split('-').filter { it.length > 1 }) {
                out += part
                irregular[part]?.let { out += it }
                forms(part, out)
            }
        }
        return out.toList()
    }

    /**
     * Strips [suf] from [s] when at least [minRest] characters stay, and adds the stem joined with
     * each of [add]; "~" adds the stem [undoubled], "?" adds two forms of the stem in an order
     * that depends on [lostAnE].
     */
    private fun stem(s: String, out: MutableSet<String>, suf: String, add: Array<String>, minRest: Int = 2) {
        if (!s.endsWith(suf) || s.length - suf.length < minRest) return
        val base = s.dropLast(suf.length)
        for (a in add) when (a) {
            "~" -> undoubled(base)?.let { out += it }
            "?" -> {
                if (!lostAnE(base) && base.length > 2) { out += base; out += base + "e" }
                else { out += base + "e"; out += base }
            }
            else -> out += base + a
        }
    }

    /** Adds the stems [w] could be an inflected form of. */
    private fun forms(w: String, out: MutableSet<String>) {
        stem(w, out, "ies", arrayOf("y", "ie"))
        stem(w, out, "ves", arrayOf("f", "fe"))
        stem(w, out, "", arrayOf(""))
        stem(w, out, "es", arrayOf("?", ""))
        if (!w.endsWith("ss") && !w.endsWith("us") && !w.endsWith("is")) stem(w, out, "s", arrayOf(""))
        stem(w, out, "ied", arrayOf("y", "ie"))
        stem(w, out, "ed", arrayOf("?", "~"))
        stem(w, out, "ying", arrayOf("ie"), 1)
        stem(w, out, "ing", arrayOf("?", "~"))
        stem(w, out, "er", arrayOf("?", "~"), 3)
        stem(w, out, "ier", arrayOf("y"))
        stem(w, out, "iest", arrayOf("y"))
        stem(w, out, "est", arrayOf("?", "~"), 3)
        stem(w, out, "en", arrayOf("?", "~"), 3)
        stem(w, out, "ily", arrayOf("y"))
        stem(w, out, "", arrayOf(""))
        stem(w, out, "ically", arrayOf("ic", "ical"))
        stem(w, out, "ly", arrayOf("", "e", "le", "l"), 3)
        stem(w, out, "iness", arrayOf("y"))
        stem(w, out, "ness", arrayOf(""), 3)
        for (suf in listOf("our", "ours", "oured", "ouring")) stem(w, out, suf, arrayOf("or"), 3)
        for (suf in listOf("ise", "ises", "ised", "ising")) stem(w, out, suf, arrayOf("ize"), 3)
        stem(w, out, "isation", arrayOf("ization"), 3)
        stem(w, out, "isations", arrayOf("ization"), 3)
        for (suf in listOf("yse", "yses", "ysed", "ysing")) stem(w, out, suf, arrayOf("yze"), 3)
        stem(w, out, "tre", arrayOf("ter"))
        stem(w, out, "tres", arrayOf("ter"))
        stem(w, out, "ence", arrayOf("ense"), 3)
        stem(w, out, "ogue", arrayOf("og"), 3)
    }

    // Irregular forms, each followed by the word it is a form of.
    private val irregular: Map<String, String> = (
        "am be are be is be was be were be been be being be " +
        "has have had have having have " +
        "does do did do done do doing do " +
        "goes go went go gone go " +
        "said say made make " +
        "took take taken take came come " +
        "saw see seen see knew know known know " +
        "got get gotten get gave give given give " +
        "found find thought think told tell " +
        "became become left leave felt feel " +
        "brought bring began begin begun begin " +
        "kept keep held hold wrote write written write " +
        "stood stand heard hear meant mean met meet " +
        "ran run paid pay " +
        "sat sit spoke speak spoken speak lain lie " +
        "led lead grew grow grown grow lost lose " +
        "fell fall fallen fall sent send built build " +
        "understood understand drew draw drawn draw broke break broken break " +
        "spent spend rose rise risen rise drove drive driven drive " +
        "bought buy wore wear worn wear chose choose chosen choose " +
        "sought seek threw throw thrown throw caught catch " +
        "dealt deal won win forgot forget forgotten forget " +
        "sold sell fought fight flew fly flown fly " +
        "slept sleep taught teach ate eat eaten eat " +
        "sang sing sung sing swam swim swum swim " +
        "drank drink drunk drink shook shake shaken shake " +
        "hung hang struck strike stole steal stolen steal " +
        "tore tear torn tear woke wake woken wake " +
        "blew blow blown blow froze freeze frozen freeze " +
        "hid hide hidden hide bit bite bitten bite " +
        "rode ride ridden ride " +
        "shot shoot crept creep wept weep swept sweep " +
        "bent bend lent lend fed feed fled flee bled bleed bred breed " +
        "sped speed " +
        "slid slide dug dig stuck stick stung sting swung swing flung fling clung cling wrung wring " +
        "sprang spring sprung spring shrank shrink shrunk shrink sank sink sunk sink " +
        "strove strive striven strive wove weave woven weave bore bear borne bear " +
        "swore swear sworn swear forgave forgive forgiven forgive forbade forbid forbidden forbid " +
        "arose arise arisen arise awoke awake awoken awake beaten beat bound bind wound wind " +
        "ground grind shone shine " +
        "lit light knelt kneel dwelt dwell leapt leap dreamt dream burnt burn " +
        "learnt learn spelt spell spilt spill spoilt spoil laid lay trod tread trodden tread slew slay " +
        "slain slay smote smite smitten smite begot beget begotten beget strode stride " +
        // Irregular plurals.
        "men man women woman children child feet foot teeth tooth " +
        "geese goose mice mouse lice louse oxen ox people person brethren brother dice die pence penny " +
        // Latin and Greek plurals.
        "data datum criteria criterion phenomena phenomenon indices index matrices matrix " +
        "vertices vertex analyses analysis crises crisis theses thesis oases oasis " +
        "hypotheses hypothesis parentheses parenthesis cacti cactus fungi fungus " +
        "nuclei nucleus radii radius alumni alumnus stimuli stimulus foci focus larvae larva " +
        "formulae formula antennae antenna vertebrae vertebra bacteria bacterium " +
        "media medium strata stratum memoranda memorandum " +
        // Irregular comparatives and superlatives.
        "better good best good worse bad worst bad farther far farthest far " +
        "further far furthest far elder old eldest old"
    ).split(' ').chunked(2).associate { it[0] to it[1] }
}
