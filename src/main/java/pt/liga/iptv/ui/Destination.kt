/*
 * Lists the navigation destinations, each paired with its Portuguese display label.
 */
package pt.liga.iptv.ui

enum class Destination(val label: String) {
    HOME("Início"), TV("TV"), GUIDE("Guia e Replay"), REPLAY("Replay"), MOVIES("Filmes"),
    SERIES("Séries"), SEARCH("Pesquisa"), SETTINGS("Definições"), FAVOURITES("Favoritos"), RECENT("Recentes")
}
