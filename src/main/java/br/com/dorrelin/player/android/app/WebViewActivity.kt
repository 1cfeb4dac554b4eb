package br.com.dorrelin.player.android.app

/**
 * Inherits all functionality from base WebViewActivity
 */
class WebViewActivity : co.dravatra.player.android.WebViewActivity()
