// The start: Robolectric (the host here) creates JalrimexApp and MainActivity, and this class does the
// host's part: the stand-in server, the media library, the phone's parts (Device), the user's "allow"
// to permission requests and answers to pickers; then it runs the steps a user would and prints the
// screen after each. Run by tools/start.sh (not by the test command).
package ru.jalrimex.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.jalrimex.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private fun prop(k: String): String? = System.getProperty("start.$k")?.takeIf { it.isNotBlank() }
    private lateinit var activity: Activity
    private var answered: Any? = null
    private var lastToast: Any? = null

    @Test fun start() {
        ShadowLog.stream = System.out
        val server = StandInServer(File(prop("lyrics") ?: "stubs/none"), prop("covers")?.let(::File))
        server.start(); server.pointApp()
        println("start: stand-in server at ${server.baseUrl}")
        Device.mediaLibrary(prop("music")?.let(::File))
        Device.microphone(prop("mic")?.let { Device.wavSamples(File(it)) })
        Device.wifiLoopback(app)
        Device.startupProviders()
        val uri = prop("uri")
        val intent = if (uri != null) Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity::class.java)
        else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        scenario.onActivity { activity = it }
        settle()
        printScreen("launch")
        for (step in (prop("steps") ?: "").split('\u001f').filter { it.isNotBlank() }) {
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "tap" -> if (Regex(".+@\\d+").matches(arg)) compose.onAllNodes(hasText(arg.substringBeforeLast('@')) or
                    hasContentDescription(arg.substringBeforeLast('@')))[arg.substringAfterLast('@').toInt()].performClick()
                else compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).fetchSemanticsNodes().let {
                    if (it.isNotEmpty()) compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirst().performClick()
                    else compose.onAllNodes(hasText(arg, substring = true) or hasContentDescription(arg, substring = true)).onFirst().performClick()
                }
                "type" -> compose.onAllNodes(hasSetTextAction() and (hasText(arg.substringBefore('='), substring = true) or
                    hasContentDescription(arg.substringBefore('=')))).onFirst().performTextReplacement(arg.substringAfter('='))
                "back" -> (activity as MainActivity).onBackPressedDispatcher.onBackPressed()
                "wait" -> repeat((arg.toDouble() * 100).toInt()) { compose.mainClock.advanceTimeBy(10); Device.advance(10, 10, 10) }
                "pick" -> pick(arg)
                "server" -> if (arg == "stop") server.stop() else { server.start(); server.pointApp() }
                else -> println("start: unknown step $step")
            }
            settle()
            printScreen(step)
        }
        val shot = File(prop("shot") ?: "target/start.png").absoluteFile
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        shot.parentFile?.mkdirs(); shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screenshot $shot")
        println("start: finished=${activity.isFinishing}")
        server.stop()
    }

    /** Answers the picker the app opened: a folder (relative to shared storage) or a file. */
    private fun pick(arg: String) {
        val req = shadowOf(activity).nextStartedActivityForResult ?: return println("start: no picker open")
        val data = if (arg.startsWith("/")) Uri.fromFile(File(arg))
        else DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$arg")
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(data))
    }

    private fun settle() {
        repeat(3) {
            compose.waitForIdle()
            Device.advance(100)
            val req = shadowOf(activity).lastRequestedPermission
            if (req != null && req !== answered) {
                answered = req
                shadowOf(app).grantPermissions(*req.requestedPermissions)
                println("start: allowed ${req.requestedPermissions.joinToString()}")
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode,
                    Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }))
            }
            while (true) {
                val started = shadowOf(app).nextStartedActivity ?: break
                val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
                println("start: activity started: ${inner.action} ${inner.getStringExtra(Intent.EXTRA_TEXT) ?: inner.dataString ?: ""}")
            }
        }
    }

    private fun printScreen(after: String) {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("screen after $after: ${texts.joinToString(" | ")}")
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let { lastToast = it; println("start: toast ${ShadowToast.getTextOfLatestToast()}") }
    }
}
