package co.dravatra.player.android

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the player as Android does, with Robolectric as the host; not a test (Surefire's default
 * patterns skip it). `mvn -q test -Dtest=Start -Dplayer.url=http://localhost:8080/` enters the URL
 * as a user would and prints what the screens show.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    // The network is set up first so the check can pass.
    Host.network()
    val player = Host.player(::println)
    println(player.findViewById<TextView>(R.id.versionLabel)!!.text)
    System.getProperty("player.url")?.let { url ->
      val dialog = Host.konami(player)
      println("Dialog: ${shadowOf(dialog).title}, entering $url")
      Host.answer(dialog, url)
    }
    // Without -Dplayer.url the default URL is kept, and Loaded prints null if no page loads within
    // 30 s.
    println("Loaded: ${Host.load(player, 30_000) { println("Status: $it") }}")
  }
}
