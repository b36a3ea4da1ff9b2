package com.dorlarex.reader.plugin.libby

data class Subject(
    val id: String,
    val name: String,
    val count: Int = 0
) {
    companion object {
        /** Merges subject lists by id, summing the counts; most common first, then by name. */
        fun merge(lists: List<List<Subject>>): List<Subject> {
            val byId = LinkedHashMap<String, Subject>()
            for (subject in lists.flatten()) {
                val existing = byId[subject.id]
                // The first-seen entry keeps its name; later duplicates only add their count.
                byId[subject.id] = if (existing == null) subject else existing.copy(count = existing.count + subject.count)
            }
            // Equal counts order by name, ignoring case.
            return byId.values.sortedWith(compareByDescending<Subject> { it.count }.thenBy { it.name.lowercase() })
        }
    }
}
