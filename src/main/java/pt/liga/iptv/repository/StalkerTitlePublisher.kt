/*
 * Rebuilds a source's movie and series feeds by copying the titles of one kind, plus their
 * categories, from both modules' input generations into a fresh generation id. It then saves the
 * feed row, records empty types, stages series for trees and removes the old generation.
 */
package pt.liga.iptv.repository

import java.util.UUID
import pt.liga.iptv.domain.Module
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDao

class StalkerTitlePublisher(
    private val dao: LigaDao,
    private val generationStore: GenerationStore,
    private val obsolete:(String)->Set<String>,
    private val markObsolete:(String,String)->Unit
) {
    suspend fun publish(source:String,revision:String){
        listOf(Module.MOVIES,Module.SERIES).forEach{module->
            val kind=if(module==Module.MOVIES)"MOVIE" else "SERIES"
            val other=if(module==Module.MOVIES)Module.SERIES else Module.MOVIES
            // The "INPUT:" feed wins over the plain module feed; blank generations are dropped and
            // a generation shared by both modules is copied once.
            val feeds=listOf(module,other).mapNotNull {dao.feed(source,"INPUT:${it.name}") ?: dao.feed(source,it.name)}.filter{it.generation.isNotBlank()}.distinctBy{it.generation}
            val target=UUID.randomUUID().toString()
            var items=0;var ordinal=0;var hasObsoleteInput=false;var categoryOrdinal=0
            feeds.forEach{input->
                dao.copyKind(input.generation,target,kind,ordinal)
                val summary=dao.titleCopySummary(target)
                val copied=summary.items
                ordinal=summary.nextOrdinal
                // The summary counts every item in target, so copied above items means this
                // obsolete input added titles.
                if(input.generation in obsolete(source)&&copied>items)hasObsoleteInput=true
                items=copied
                // Category ordinals keep counting across inputs; inserts go in batches of 500.
                dao.kindCategories(input.generation,kind).chunked(500).forEach{batch->
                    dao.insertCategories(batch.map{item->item.copy(generation=target,ordinal=categoryOrdinal++)})
                }
            }
            val old=dao.feed(source,module.name)
            dao.saveFeed(FeedEntity(source,module.name,if(items>0)target else "",System.currentTimeMillis(),items,if(hasObsoleteInput)"Inclui cache anterior de uma API ainda não actualizada." else ""))
            // With nothing copied, the feed keeps a blank generation, the unused target is removed
            // and the revision is recorded as absent.
            if(items==0){
                generationStore.removeGeneration(target)
                dao.saveFeed(FeedEntity(source,"ABSENTTYPE:${module.name}",error=revision))
                if(module==Module.SERIES)dao.deleteFeed(source,"STAGING:TREES")
            }else dao.deleteFeed(source,"ABSENTTYPE:${module.name}")
            if(hasObsoleteInput)markObsolete(source,target)
            if(module==Module.SERIES&&items>0)dao.saveFeed(FeedEntity(source,"STAGING:TREES",target,error=revision))
            // drop the previously published generation unless it is still one of the inputs
            old?.generation?.let{g-> if(g!=target&&feeds.none{it.generation==g})generationStore.removePortalGeneration(g)}
        }
    }
}
