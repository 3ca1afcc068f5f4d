package pt.liga.iptv.providers

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.ProviderFailure

class M3uParserTest {
    private fun parse(text: String, base: String = "http://lista.example/pasta/lista.m3u"): Pair<ImportReport, List<CatalogItem>> {
        val items = mutableListOf<CatalogItem>()
        val sink = object : CatalogSink {
            override suspend fun category(category: Category) {}
            override suspend fun item(item: CatalogItem) { items += item }
        }
        val report = runBlocking { M3uParser().parse(text.byteInputStream(), "UTF-8", base, sink) }
        return report to items
    }

    @Test
    fun attributesTitleAndHeadersFollowTheirRules() {
        val (report, items) = parse(
            """
            #EXTM3U url-tvg="guia.xml.gz"
            #EXTINF:-1 TVG-ID="rtp1.pt" tvg-name="O'Neil, B" tvg-logo=logo.png group-title='PT | Notícias',Canal, com vírgula
            #EXTVLCOPT:http-referrer=http://antigo.example/
            #EXTVLCOPT:http-user-agent=Caixa
            canal/1.ts|Referer=http%3A%2F%2Fnovo.example%2F&X-Outro=a%20b
            """.trimIndent(),
        )
        assertEquals("guia.xml.gz", report.epgUrl)
        val item = items.single()
        // Keys are lowercased, the title is what follows the first comma outside quotes.
        assertEquals("rtp1.pt", item.epgId)
        assertEquals("Canal, com vírgula", item.name)
        assertEquals("PT | Notícias", item.categoryName)
        // A relative location resolves against the list; inline headers win over #EXTVLCOPT.
        assertEquals("http://lista.example/pasta/canal/1.ts", item.playback)
        assertEquals(mapOf("Referer" to "http://novo.example/", "User-Agent" to "Caixa", "X-Outro" to "a b"), item.headers)
    }

    @Test
    fun brokenEntriesAreCountedAndGroupsComeFromExtgrp() {
        val (report, items) = parse(
            """
            #EXTM3U
            #EXTINF:-1,Sem endereço
            #EXTINF:-1,Com credenciais
            http://user:pass@cdn.example/a.ts
            #EXTINF:-1,Bom
            #EXTGRP:Desporto
            http://cdn.example/b.ts
            http://cdn.example/sem-extinf.ts
            #EXTINF:-1,Último sem endereço
            """.trimIndent(),
        )
        assertEquals(listOf("Bom"), items.map { it.name })
        assertEquals("Desporto", items.single().categoryName)
        assertEquals(ImportReport(1, 4, ""), report)
    }

    @Test
    fun aBodyThatIsNoPlaylistFailsWithItsKind() {
        val bodies = listOf(
            "<!DOCTYPE html><html>\nhttp://cdn.example/a.ts" to "m3u-header-html",
            "{\"error\":1}" to "m3u-header-json",
            "\n\n" to "m3u-header-empty",
        )
        for ((body, stage) in bodies) {
            val failure = runCatching { parse(body) }.exceptionOrNull() as ProviderFailure
            assertEquals(ProviderFailure.Reason.FORMAT, failure.reason)
            assertEquals(stage, failure.stage)
        }
    }

    @Test
    fun classificationWeighsTypePathTitleAndCategory() {
        val classifier = M3uClassifier()
        fun kind(meta: Map<String, String>, title: String, category: String = "", at: String = "http://cdn.example/stream/1.ts") =
            classifier.classify(meta, title, category, at.toHttpUrl())
        // An explicit live type wins even over complete series metadata.
        assertEquals(ContentKind.LIVE, kind(mapOf("tvg-type" to "live", "series-name" to "S", "season" to "1", "episode" to "2"), "S").kind)
        assertEquals(M3uClassifier.Result(ContentKind.EPISODE, "Marés Vivas", 1, 2, "episode-title"), kind(emptyMap(), "Marés Vivas - S01E02"))
        assertEquals(M3uClassifier.Result(ContentKind.EPISODE, "Show", 1, 5, "path"), kind(emptyMap(), "Show 1x05", at = "http://cdn.example/series/u/p/9.mp4"))
        assertEquals(M3uClassifier.Result(ContentKind.MOVIE, evidence = "path"), kind(emptyMap(), "Filme", at = "http://cdn.example/movie/u/p/9.mp4"))
        // A country tag before the group name is ignored; an unknown group stays live.
        assertEquals(M3uClassifier.Result(ContentKind.MOVIE, evidence = "category"), kind(emptyMap(), "Filme", "PT | Filmes"))
        assertEquals(M3uClassifier.Result(ContentKind.LIVE), kind(emptyMap(), "Canal", "Variedades"))
    }
}
