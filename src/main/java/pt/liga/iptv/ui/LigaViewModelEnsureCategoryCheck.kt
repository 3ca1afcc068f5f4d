package pt.liga.iptv.ui

private suspend fun LigaViewModel.ensureCategoryCheck(loaded: BrowseSelection, gen: String, first: String) {
    // An empty category short-circuits, so the repository is never queried with it.
    val stillExists = loaded.category.isNotEmpty() && repository.categoryExists(gen, loaded.category)
    if (stillExists) return
    // Empty or missing category: fall back to the first one,
    // but only while the selection is still the one that was checked.
    if (selection.value == loaded) selectCategory(first)
}
