/*
 * Converts a dictionary entry's raw text into an ordered list of typed blocks by scanning its
 * lines once and tracking the one block that is currently open. parse reads each line's
 * indentation and leading marker to decide whether it opens a head, sense, sub-sense, note, phrase
 * or quotation, or continues the open block. The local start and flush share that block's kind,
 * level, label, indent and buffered body, so a block is emitted only when the next one starts, a
 * blank line appears or input ends. Headword lines go through header, which extracts
 * backslash-delimited spellings and expands part-of-speech and field codes. Body text passes
 * through tidy and labels, and quotations also through quotes.
 */
package com.dorlarex.reader.dict

import java.text.Normalizer

/**
 * Turns raw dictionary definition text (escape markup preserved) into structured
 * blocks: the headword, numbered senses, quotations, notes and phrase sections.
 * [unescape] resolves named entities and accent escape sequences.
 */
object Format {

    /** Part-of-speech abbreviations → readable names. */
    private val POS: List<Pair<String, String>> = listOf(
        "v. t." to "transitive verb", "v. i." to "intransitive verb", "p. p." to "past participle",
        "p. pr." to "present participle", "vb. n." to "verbal noun",
        "prop. n." to "proper noun", "n. pl." to "plural noun",
        "n. sing." to "singular noun", "n." to "noun", "v." to "verb",
        "a." to "adjective", "adj." to "adjective", "adv." to "adverb",
        "pl." to "plural", "sing." to "singular", "imp." to "past tense",
        "prep." to "preposition", "conj." to "conjunction",
        "interj." to "interjection", "pron." to "pronoun",
        "superl." to "superlative", "compar." to "comparative",
        "fem." to "feminine", "masc." to "masculine", "pref." to "prefix",
        "suff." to "suffix",
    )

    /** Field codes → field names. */
    private val FIELDS: Map<String, String> = mapOf(
        "Zoöl" to "Zoology", "Zool" to "Zoology", "Bot" to "Botany",
        "Naut" to "Nautical", "Math" to "Mathematics", "Med" to "Medicine",
        "Mus" to "Music", "Anat" to "Anatomy", "Chem" to "Chemistry",
        "Arch" to "Architecture", "Astron" to "Astronomy", "Mil" to "Military",
        "Eccl" to "Ecclesiastical", "Geol" to "Geology", "Gram" to "Grammar",
        "Print" to "Printing", "Physiol" to "Physiology", "Mech" to "Mechanics",
        "Engin" to "Engineering", "Elec" to "Electricity", "Min" to "Mineralogy",
        "Fort" to "Fortification", "Her" to "Heraldry", "Philos" to "Philosophy",
        "Theol" to "Theology", "Ornith" to "Ornithology", "Entom" to "Entomology",
        "Surg" to "Surgery", "Paint" to "Painting", "Sculp" to "Sculpture",
        "Rhet" to "Rhetoric", "Metaph" to "Metaphysics", "Biol" to "Biology",
        "Phys" to "Physics", "Geom" to "Geometry", "Alg" to "Algebra",
        "Com" to "Commerce", "Manuf" to "Manufacturing", "Agric" to "Agriculture",
        "Hort" to "Horticulture", "Myth" to "Mythology", "Antiq" to "Antiquities",
        "Pathol" to "Pathology", "Pharm" to "Pharmacy", "Photog" to "Photography",
        "Script" to "Scripture", "Bib" to "Bible", "Anc" to "Ancient",
        "Rom" to "Roman", "Gr" to "Greek", "Eng" to "English",
        "Mach" to "Machinery", "Carp" to "Carpentry", "Masonry" to "Masonry",
        "Zoögeog" to "Zoogeography",
    )

    /** Inline abbreviations / register labels → readable text. */
    private val LABELS: List<Pair<String, String>> = listOf(
        "[Obs.]" to "[Obsolete]", "[R.]" to "[Rare]", "[Colloq.]" to "[Colloquial]",
        "[Colloq. U. S.]" to "[Colloquial, U.S.]", "[Prov. Eng.]" to "[Provincial English]",
        "[Scot.]" to "[Scottish]", "" to "", "[Poetic.]" to "[Poetic]",
        "[Archaic.]" to "[Archaic]", "[Slang.]" to "[Slang]", "[Cant.]" to "[Cant]",
        "Fig.:" to "Figuratively:", "(Fig.)" to "(Figurative)",
        "Specif.:" to "Specifically:", "i. e.," to "that is,", "e. g.," to "for example,",
    )

    /** Accent escape markers → the text composed after the base letter. */
    private val MARKS: Map<Char, String> = mapOf(
        '=' to "\u0304", '"' to "\u0308", '`' to "\u0300", '\'' to "\u0301",
        '^' to "\u0302", '~' to "\u0303", ',' to "\u0327", '*' to "\u030A",
    )

    /** Named entities → their text. */
    private val NAMED: Map<String, String> = mapOf(
        "" to "", "" to "", "" to "", "" to "",
        "amac" to "ā", "emac" to "ē", "imac" to "ī",
        "omac" to "ō", "umac" to "ū", "ymac" to "ȳ",
        "oomac" to "oo", "oo" to "oo", "root" to "√",
        "" to "", "sect" to "§", "para" to "¶",
        "pound" to "£", "hand" to "☞", "dagger" to "†",
        "cross" to "✝", "ddagger" to "‡", "prime" to "′",
        "dprime" to "″", "min" to "′", "sec" to "″",
        "frac12" to "½", "frac13" to "⅓", "frac14" to "¼",
        "frac34" to "¾", "frac23" to "⅔", "frac15" to "⅕",
        "frac18" to "⅛", "times" to "×", "div" to "÷",
        "" to "", "" to "", "" to "",
        "thorn" to "þ", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        // Greek letters.
        "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ",
        "epsilon" to "ε", "zeta" to "ζ", "eta" to "η", "theta" to "θ",
        "iota" to "ι", "kappa" to "κ", "lambda" to "λ", "mu" to "μ",
        "nu" to "ν", "xi" to "ξ", "omicron" to "ο", "pi" to "π",
        "rho" to "ρ", "sigma" to "σ", "tau" to "τ", "upsilon" to "υ",
        "phi" to "φ", "chi" to "χ", "psi" to "ψ", "omega" to "ω",
        "Alpha" to "Α", "Delta" to "Δ", "Omega" to "Ω", "" to "",
        "Sigma" to "Σ",
    )

    fun parse(raw: String, word: String): List<Block> {
        val out = ArrayList<Block>()
        // kind 0 means no open block; 1 is a sense, 2 a quote, 3 a note and 4 a phrase. indent is
        // the open block's text column, while bodyIndent is the column of the latest non-quote
        // block and is the baseline for spotting quotations.
        var kind = 0; var level = 1; var label = ""; var indent = 3; var bodyIndent = 3
        val body = StringBuilder()

        // Drops a block whose tidied text is empty, but still resets kind and body, so the next
        // body line starts fresh.
        fun flush() {
            if (kind == 0) return
            val t = tidy(body.toString())
            if (t.isNotEmpty()) {
                when (kind) {
                    1 -> out.add(Block.Sense(level, label, labels(t)))
                    3 -> out.add(Block.Note(label, labels(t)))
                    4 -> out.add(Block.Phrase(label, labels(t)))
                    2 -> {
                        // The source is a trailing "--" plus hyphen-free text, so "He came. --
                        // Milton" gives quote "He came." and source "Milton". A source containing
                        // a hyphen does not match, and the whole text becomes the quotation with
                        // an empty source.
                        val m = Regex("""\s*--\s*([^-]+)$""").find(t)
                        val say = if (m != null) t.substring(0, m.range.first) else t
                        out.add(Block.Quote(quotes(say), m?.groupValues?.get(1) ?: "", level))
                    }
                }
            }
            kind = 0; body.setLength(0)
        }

        // Flushes first so the previous block is emitted with its own state before the fields are
        // overwritten; seed becomes the new body's first text.
        fun start(knd: Int, lvl: Int, lab: String, ind: Int, seed: String) {
            flush(); kind = knd; level = lvl; label = lab; indent = ind
            if (knd != 2) bodyIndent = ind   // new quote is relative to the sense, not the prior quote
            body.append(seed)
        }

        val lines = raw.replace("\r", "").split('\n')
        var i = 0
        while (i < lines.size) {
            // i advances before the line is handled, so the head-continuation loop below reads
            // lines[i] as the following line.
            val line = lines[i].trimEnd(); i++
            val trimmed = line.trim()
            // A blank line closes the open block, so the next body line counts as an orphan and
            // becomes an unlabeled sense.
            if (trimmed.isEmpty()) { flush(); continue }
            // Counts leading whitespace characters, with a tab counting as one column.
            val ind = line.length - line.trimStart().length
            // Source footers are skipped without flushing, so a block continues across them.
            if (isFooter(trimmed)) continue

            // A quote line dedented past the quote's own indentation closes the quote.
            if (kind == 2 && ind < indent) flush()

            // Headword/etymology block.
            if (ind == 0) {
                flush()
                // A short line of only letters and spaces becomes a head that keeps the caller's
                // word and lowercases the line as grammar, for example "Noun" gives grammar
                // "noun".
                val simpleWord = trimmed.all { it.isLetter() || it == ' ' } &&
                    !trimmed.contains('\\') && !trimmed.contains(',') && trimmed.length < 32
                if (simpleWord) { out.add(Block.Head(word, trimmed.lowercase())); continue }
                var head = trimmed
                while (i < lines.size) {
                    val nt = lines[i].trim()
                    // The next line is appended while the head still has an unclosed bracket, the
                    // next line starts with "[", or it is a short lowercase abbreviation such as
                    // "n." or "v. t."; a blank or footer line stops the loop.
                    val hasGrammar = depth(head) > 0 ||
                        nt.startsWith("[") ||
                        Regex("""[a-z]{1,5}\.(?:\s.*)?""").matches(nt)
                    val grammarCont = nt.isNotEmpty() && hasGrammar && !isFooter(nt)
                    if (!grammarCont) break
                    head += " " + nt; i++
                }
                out.add(header(head, word)); continue
            }

            // Numbered sense.
            var gt = Regex("""^(\d+)\.\s+(.*)""").find(trimmed)
            // indent is the column after "N. ": "  12. Text" has ind 2, so indent is 6 and a
            // quotation needs column 11 or more.
            if (gt != null && ind <= 6) {
                start(1, 1, gt.groupValues[1] + ".", ind + gt.groupValues[1].length + 2, gt.groupValues[2])
                continue
            }

            // Sub-sense, one level deeper.
            gt = Regex("""^\(([a-z])\)\s+(.*)""").find(trimmed)
            // While a quote is open, "(a) ..." lines are appended to the quote. ind + 4 is the
            // width of "(a) ".
            if (gt != null && kind != 2 && ind <= 10) {
                start(1, 2, "(" + gt.groupValues[1] + ")", ind + 4, gt.groupValues[2])
                continue
            }

            // Note block: Note / Syn / Usage / Ant.
            gt = RE_NOTE.find(trimmed)
            // Only "Syn" and "Ant" are spelled out; "Note" and "Usage" keep their names.
            if (gt != null && ind <= 6) {
                val name = gt.groupValues[1]
                val disp = when (name) {
                    "Syn" -> "Synonyms"
                    "Ant" -> "Antonyms"
                    else -> name
                }
                start(3, 1, disp, ind + gt.groupValues[1].length + 2, gt.groupValues[2])
                continue
            }

            // Phrase section, only near the left margin.
            gt = Regex("""^\{([^}]+)\},?\s*(.*)""").find(trimmed)
            // The phrase name is unescaped; any text after the closing brace and an optional comma
            // seeds the body.
            if (gt != null && ind <= 3) {
                start(4, 1, unescape(gt.groupValues[1]), ind + 3, gt.groupValues[2])
                continue
            }

            // Deeply indented lines start a quotation.
            if (kind != 2 && ind >= bodyIndent + 5) {
                // The quote takes the current level so it attaches to the enclosing sense.
                // bodyIndent stays unchanged, so later quotes are still measured against the
                // sense.
                start(2, level, "", ind, trimmed)
                continue
            }

            // Orphan first body line before any sense marker: promote to a sense.
            if (kind == 0) {
                // Text before any marker becomes a level-1 sense with an empty label.
                start(1, 1, "", ind, trimmed)
                continue
            }

            // Wrapped body / quote continuation — append to current block.
            body.append(' ').append(trimmed)
        }
        // Emits whatever block is still open at the end of input.
        flush()
        return out
    }

    /**
     * words joins the distinct spellings found between backslashes, and idx is the end of the last
     * one; the text after it is treated as the grammar region.
     */
    private fun header(raw: String, word: String): Block.Head {
        val line = unescape(raw)
        var words = ""; var idx = -1
        val syll = Regex("""\\([^\\]+)\\""").findAll(line)
            .map { syllables(it.groupValues[1]) }
            .filter { it.length > 0 }
            .toList()
        if (syll.isNotEmpty()) {
            words = syll.distinct().joinToString(", ")
            val m2 = Regex("""\\([^\\]+)\\""").findAll(line).last()
            idx = m2.range.last
        }
        if (words.isEmpty()) {
            // With no spelling, the text before the first comma, " (" or " [" is used, or the
            // caller's word if that is empty.
            words = line.substringBefore(',').substringBefore(" (").substringBefore(" [").trim().ifEmpty { word }
        }
        var after = if (syll.isNotEmpty()) line.substring(idx + 1) else line.substring(minOf(words.length, line.length))
        // Parenthesized groups that do not start with a capital are dropped. Capitalized ones are
        // read as field codes next, and each match overwrites field.
        after = after.replace(Regex("""\((?![A-Z])[^()]*\)"""), " ")
        // Only the last field annotation is kept.
        var field = ""
        after = Regex("""\(([A-Z][^()]*)\)""").replace(after) { field = fieldName(it.groupValues[1]); " " }
        after = after.replace(Regex("""\[[A-Z][^\]]*\]"""), " ").replace("{", "").replace("}", "")
        after = after.replace(Regex("""\s+"""), " ").trim()
        after = after.trim(',', ';', ' ')
        var grammar = grammar(after)
        if (field.isNotEmpty()) {
            // For example, after "n." and field "Bot" the result is "noun; Botany".
            grammar = if (grammar.isEmpty()) field else grammar + "; " + field
        }
        return Block.Head(words, grammar)
    }

    /**
     * "ab*bey" becomes "ab-bey"; runs such as "ab**bey" collapse to one hyphen, and hyphens at
     * either end are trimmed.
     */
    private fun syllables(s: String): String = s.replace(Regex("""[|`']"""), "")
        .replace("\"", "-").replace("*", "-")
        .trim('-').replace(Regex("""-(?=-)"""), "")

    private fun grammar(s: String): String {
        if (s.isEmpty()) return ""
        var t = s
        // List order matters: "v. t." is replaced before "v.", so it becomes "transitive verb" and
        // not "verb t.". (?!\w) stops a code from matching the start of a longer word.
        for ((tok, word) in POS) t = t.replace(Regex("\\b" + Regex.escape(tok) + "(?!\\w)"), word)
        t = t.replace(Regex("""[\[\]]"""), "")
        // "v. t. & i." becomes "transitive verb & i.", then "transitive verb and i" once the
        // trailing dot is trimmed.
        t = t.replace(" & ", " and ").replace(Regex("""\s+"""), " ").trim().trimEnd('.', ',', ';', ' ')
        return t
    }

    private fun fieldName(code: String): String =
        code.split(Regex("""\s*[&,]\s*""")).joinToString(", ") {
            FIELDS[it.trim().trimEnd('.')] ?: it.trim().trimEnd('.')
        }

    /**
     * The whole line must be one bracket that starts with a four-digit number and a space, one of
     * the listed tags, or "+".
     */
    private fun isFooter(l: String): Boolean = RE_SOURCE.matches(l)

    /** Bracket balance of [s]: opening minus closing brackets. */
    private fun depth(s: String): Int {
        // Complete short escapes such as "[amac]" are removed first, so only unclosed brackets
        // count: "\ab\, n. [Cf." gives 1.
        val t = Regex("""\[[^\[\]\s]{1,8}\]""").replace(s, "")
        return t.count { it == '[' } - t.count { it == ']' }
    }

    private fun tidy(input: String): String {
        var s = unescape(input)
        // Braces are removed, semicolons are spaced as "; " and whitespace before a comma is
        // dropped.
        s = s.replace(Regex("""[{}]"""), "").replace(Regex("""\s*;\s*"""), "; ").replace(Regex("""\s+,\s*"""), ", ")
        // Doubled backticks and apostrophes become curly quotes, which quotes later strips from
        // the ends of quotations.
        s = s.replace("``", "“").replace("''", "”")
        s = s.replace(Regex("""\s+"""), " ").trim()
        return s
    }

    /**
     * Strips doubled-backtick and doubled-apostrophe pairs, then any straight or curly double
     * quotes at either end.
     */
    private fun quotes(s: String): String =
        s.replace("``", "").replace("''", "").replace(Regex("""^[“"]+|[”"]+$"""), "").trim()

    private fun labels(s: String): String {
        var t = s
        for ((code, word) in LABELS) t = t.replace(code, word)
        // A leading capitalized parenthetical is expanded, so "(Bot.) A plant" becomes "(Botany) A
        // plant", with one space kept if any followed.
        t = Regex("""^\(([A-Z][^()]*)\)(\s*)""").replace(t) { "(" + fieldName(it.groupValues[1]) + ")" + if (it.groupValues[2].isEmpty()) "" else " " }
        return t
    }

    /** Unescape markup: named entities and accent sequences become text; short
     *  all-letter escapes become the bare letters; anything else stays verbatim. */
    fun unescape(input: String): String = input.replace(Regex("""\[([^\[\]\s]{1,8})\]""")) { m ->
        val e = m.groupValues[1]
        // Named entities are looked up first, so they take precedence over the letter rules below.
        NAMED[e]?.let { return@replace it }
        if (e.length == 2 && MARKS.containsKey(e[0]) && e[1].isLetter()) {
            // A marker followed by a letter composes into one character: "['e]" gives "é".
            return@replace Normalizer.normalize(e[1].toString() + MARKS[e[0]]!!, Normalizer.Form.NFC)
        }
        if (e.length == 2 && e[0].isLetter() && e[1] == '^') {
            // A letter followed by "^" gets a breve, so "[a^]" gives "ă", while "[^a]" gets a
            // circumflex.
            return@replace Normalizer.normalize(e[0].toString() + "\u0306", Normalizer.Form.NFC)
        }
        // Three-character escapes of this form keep only their leading letter.
        if (e.length == 3 && e.endsWith("it") && e[0].isLetter()) {
            return@replace e[0].toString()
        }
        if (e.length <= 3 && e.all { it.isLetter() }) return@replace e
        // Escapes containing punctuation, such as "[Obs.]", stay bracketed, which lets labels
        // still match them after tidy.
        m.value
    }

    private val RE_SOURCE = Regex("""^\[(\d{4} |WordNet|PJC|Webster|GG|RDH|AS|\+)[^\]]*\]$""")
    /**
     * The colon is required, so "Note." without a colon is treated as ordinary body text.
     */
    private val RE_NOTE = Regex("""^(Note|Syn|Usage|Ant)\.?: ?(.*)""")

    /**
     * parse returns these blocks in document order, with each quote placed after the sense it
     * belongs to.
     */
    sealed class Block {
        /** Headword(s) and their grammar line. */
        class Head(val words: String, val grammar: String) : Block()
        /** A sense at `level` with its number `label` and its `text`. */
        class Sense(val level: Int, val label: String, val text: String) : Block()
        /** A quotation with its source, attached to sense `level`. */
        class Quote(val text: String, val source: String, val level: Int) : Block()
        /** A note block (Note / Synonyms / Usage / Antonyms). */
        class Note(val label: String, val text: String) : Block()
        /** A named phrase section. */
        class Phrase(val name: String, val text: String) : Block()
    }
}
