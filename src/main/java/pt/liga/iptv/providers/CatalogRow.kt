package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.Module

private suspend fun catalogRow(
    row: Map<String, String>,
    sink: CatalogSink,
    provider: StalkerProvider,
    module: Module,
    ordinal: Ref.IntRef,
) {
    val id = row.value("id", "category_id")
    val name = row.value("title", "name")
    // Virtual categories and unnamed rows are dropped without using up an ordinal.
    if (isVirtualCategory(id, name) || name.isEmpty()) return
    // The ordinal advances only for emitted categories.
    sink.category(Category(provider.categoryKey(module, id), name, ordinal.element++, AdultContent.identified(row, name = name)))
}
