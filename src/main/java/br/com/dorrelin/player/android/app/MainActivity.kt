package br.com.dorrelin.player.android.app

/**
 * Inherits all functionality from base MainActivity
 */
class MainActivity : co.dravatra.player.android.MainActivity()
