package pt.liga.iptv.ui

// Access-ordered LRU cache holding at most 64 entries.
internal class LigaViewModelSynopsisCache() : LinkedHashMap<String, String>(64, 0.75f, true) {
  /**
   * Access order means reads refresh entries; the 65th insert evicts the stalest.
   */
  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 64
}
