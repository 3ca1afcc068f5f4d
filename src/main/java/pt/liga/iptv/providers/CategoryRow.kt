package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.Module

private suspend fun categoryRow(
    row: Map<String, String>,
    virtual: (String) -> Unit,
    emit: suspend (Category, String) -> Unit,
    provider: StalkerProvider,
    module: Module,
    ordinal: Ref.IntRef,
) {
    val id = row.value("id", "category_id")
    val name = row.value("title", "name")
    // Virtual categories are reported to the callback, then skipped like rows with no id or name.
    if (id.isNotBlank() && isVirtualCategory(id, name)) { virtual(id) }
    if (id.isBlank() || name.isBlank() || isVirtualCategory(id, name)) return
    // Emit also receives the raw id.
    emit(Category(provider.categoryKey(module, id), name, ordinal.element++, AdultContent.identified(row, name = name)), id)
}
