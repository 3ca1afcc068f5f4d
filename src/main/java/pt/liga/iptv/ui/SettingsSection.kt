/*
 * Lists the four settings sections, each with a Portuguese label and a short description.
 */
package pt.liga.iptv.ui

enum class SettingsSection(val label: String, val description: String) {
    GENERAL("Geral", "Preferências e informações da aplicação"),
    LISTS("Listas", "Gerir fontes e EPG"),
    DEVICES("Dispositivos", "Identidade, transferências e backups"),
    ADVANCED("Avançado", "Estado técnico, diagnóstico e logs"),
}
