package com.dorlarex.reader.plugin.libby

// title metadata from search/details
data class TitleInfo(
    val id: String,
    val title: String,
    val author: String,
    val coverUrl: String,
    val kind: String,
    val formats: List<Format>,
    // a format has been locked in for this title
    val formatLocked: Boolean = false,
    val subtitle: String = "",
    val series: String = "",
    val seriesOrder: String = "",
    val year: String = "",
    val stars: Double = 0.0,
    val starCount: Int = 0,
    val subjects: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val publisher: String = "",
    val isbn: String = "",
    val description: String = "",
    // null = unknown; fill() takes it from the other page
    val owned: Boolean? = null,
    val preRelease: Boolean = false,
    val releaseDate: String = "",
) {
    val downloadFormat: Format?
        get() {
            val locked = formats.firstOrNull { it.lockedIn }
            if (locked != null || formatLocked) {
                // Once a format is locked in, or formatLocked is set, no other format is ever
                // chosen: a locked format that isn't downloadable, or the flag with no locked
                // entry, gives null.
                return if (locked != null && locked.downloadable) locked else null
            }
            // Otherwise the first id in Format.DOWNLOADABLE's order that this title offers wins;
            // null when none match.
            return Format.DOWNLOADABLE.firstNotNullOfOrNull { id -> formats.find { it.id == id } }
        }

    /**
     * A blank kind is treated as an ebook.
     */
    val isEbook: Boolean get() = kind == "ebook" || kind.isEmpty()
    /**
     * readable when it is an ebook offering ebook-overdrive, and either no
     * format is selected yet or the selected one is ebook-overdrive.
     */
    val readable: Boolean get() {
        if (!isEbook || formats.isEmpty() || formats.none { it.id == Format.WEB_READER }) return false
        val locked = formats.firstOrNull { it.lockedIn }
        if (locked == null && !formatLocked) return true
        // With formatLocked set but no locked entry, this is false.
        return locked?.id == Format.WEB_READER
    }

    /**
     * seriesOrder comes from more only when series is blank, so an order always stays paired with
     * the series it came from; zero stars or starCount count as missing.
     */
    fun fill(more: TitleInfo): TitleInfo = copy(
        title = title.ifBlank { more.title },
        author = author.ifBlank { more.author },
        coverUrl = coverUrl.ifBlank { more.coverUrl },
        kind = kind.ifBlank { more.kind },
        subtitle = subtitle.ifBlank { more.subtitle },
        series = series.ifBlank { more.series },
        seriesOrder = if (series.isBlank()) more.seriesOrder else seriesOrder,
        year = year.ifBlank { more.year },
        stars = if (stars > 0) stars else more.stars,
        starCount = if (starCount > 0) starCount else more.starCount,
        subjects = subjects.ifEmpty { more.subjects },
        languages = languages.ifEmpty { more.languages },
        publisher = publisher.ifBlank { more.publisher },
        isbn = isbn.ifBlank { more.isbn },
        description = description.ifBlank { more.description },
        // owned null means unknown; preRelease is kept if either page reports it
        owned = owned ?: more.owned,
        preRelease = preRelease || more.preRelease,
        releaseDate = releaseDate.ifBlank { more.releaseDate },
    )
}
