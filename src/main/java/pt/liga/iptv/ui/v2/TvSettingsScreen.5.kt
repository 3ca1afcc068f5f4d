package pt.liga.iptv.ui.v2
