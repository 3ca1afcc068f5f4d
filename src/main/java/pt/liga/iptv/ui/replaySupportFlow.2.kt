/*
 * Emits one source's replay support into the collector, as false for a blank id and otherwise
 * driven by the repository's support stream. flatMapLatest cancels the previous inner flow each
 * time that stream emits again.
 */
package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

// A blank source id reports replay as unsupported without touching the repository.
private suspend fun FlowCollector<Any?>.replaySupportFlow(
    viewModel: LigaViewModel,
    sourceId: String
) = emitAll(
    if (sourceId.isBlank()) {
        flowOf(false)
    } else {
        flow {
            emitAll(
                viewModel.repository.replaySupport(sourceId).flatMapLatest { support ->
                    when {
                        // Only an explicit portable == false switches to the probe feed; a support
                        // whose portable is null falls through to the next branch.
                        support?.portable == false -> viewModel.repository.replayProbeFeed(sourceId)
                        support != null -> flowOf(support)
                        else -> {
                            // This runs on every null support emission, before the guide probe.
                            viewModel.maybeReprobe(sourceId)
                            val portable = viewModel.maybeProbeGuide(sourceId)
                            if (portable == null) {
                                flowOf(null)
                            } else {
                                // The collector gets the probed value first and then null.
                                flowOf<Any?>(null).onStart { emit(portable) }
                            }
                        }
                    }
                }
            )
        }
    }
)
