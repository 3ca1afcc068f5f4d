package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.ProgrammeEntity

class LigaViewModel(internal val preferences: Preferences) : ViewModel() {

    val selection = MutableStateFlow(BrowseSelection())
    private var restoringBackupV2 = false

    // Mini guia TV: "agora" + "a seguir" por canal. Só para a fonte selecionada;
    // limpo ao trocar de fonte. O conjunto de pedidos já feitos evita repetir trabalho.
    val nowPlaying = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    val upNext = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    val epgAvailable = MutableStateFlow(false)
    /**
     * Keys already asked for under the current source, so each is requested only once.
     */
    val miniEpgRequested = linkedSetOf<String>()
    private var miniEpgSource = ""
    private var miniEpgGeneration = ""
    private val favouriteRows = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    private val switching = MutableStateFlow(false)
    private val listInUse = MutableStateFlow(false)
    private var serverCheckJob: Job? = null

    // Troca de fonte: apaga o estado da grelha da fonte anterior e marca a troca
    // em curso quando já havia uma fonte selecionada.
    fun selectSource(source: String) {
        // Source changes are ignored entirely while this flag is set.
        if (restoringBackupV2) return
        // Reselecting the current source returns here, so its grid, mini guide and favourites are
        // kept.
        if (selection.value.source == source) return
        switching.value = selection.value.source.isNotBlank()   // só há troca se já havia fonte
        listInUse.value = false
        closeSeries()                // série de uma fonte não atravessa para a outra
        closeDetail()                // detalhe aberto não atravessa para a fonte nova
        // Category and search belong to the old source, so both are reset.
        selection.value = selection.value.copy(source = source, categoryId = "", query = "")
        nowPlaying.value = emptyMap()
        upNext.value = emptyMap()
        epgAvailable.value = false
        // Without clearing, channels already requested for the old source would never be requested
        // again for the new one.
        miniEpgRequested.clear()
        miniEpgSource = ""
        miniEpgGeneration = ""
        // Esvazia já para não herdar a fonte anterior enquanto a preferência é gravada.
        favouriteRows.value = emptyMap()
        viewModelScope.launch {
            serverCheckJob?.cancel()           // cancela a verificação da fonte anterior
            preferences.selectSource(source)
            // O select assíncrono pode voltar depois de outra fonte ser escolhida;
            // nesse caso não verifica o servidor da fonte já obsoleta.
            if (selection.value.source != source) return@launch
            checkServer(source)
        }
    }

}
