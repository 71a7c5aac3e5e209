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
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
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
    private val voice = IntArray(2)

    @Test fun start() {
        ShadowLog.stream = System.out
        val server = StandInServer(File(prop("lyrics") ?: "stubs/none"), prop("covers")?.let(::File))
        server.start(); server.pointApp()
        println("start: stand-in server at ${server.baseUrl}")
        Device.mediaLibrary(prop("music")?.let(::File))
        Device.microphone(prop("mic")?.let { Device.wavSamples(File(it)) })
        Device.wifiLoopback(app)
        Device.ownDeviceId(app)
        // The speaker: singers' voices (48 kHz mono lanes) are reported after each step.
        ShadowAudioTrack.addAudioDataListener { _, bytes, fmt ->
            if (fmt.sampleRate == 48000 && fmt.channelCount == 1) synchronized(voice) {
                voice[0] += bytes.size / 2
                for (i in 0 until bytes.size - 1 step 2) voice[1] = maxOf(voice[1], abs((bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)))
            }
        }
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
                "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
                "toggle" -> compose.onAllNodes(isToggleable())[arg.toInt()].performClick()
                "slide" -> compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[arg.substringBefore('=').toInt()]
                    .performSemanticsAction(SemanticsActions.SetProgress) { it(arg.substringAfter('=').toFloat()) }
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

    /**
     * Types into the field whose text or label holds [label]; else into the first field after the
     * text [label] on screen (a label or placeholder shown beside the field).
     */
    private fun type(label: String, text: String) {
        val own = hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label))
        if (compose.onAllNodes(own).fetchSemanticsNodes().isNotEmpty()) return compose.onAllNodes(own).onFirst().performTextReplacement(text)
        val order = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { order += n; n.children.forEach(::walk) }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        val at = order.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { label in it.text } == true }
        val field = order.drop(at + 1).firstOrNull { at >= 0 && SemanticsActions.SetText in it.config }
            ?: return println("start: no text field for $label")
        compose.onNode(SemanticsMatcher("node ${field.id}") { it.id == field.id }, useUnmergedTree = true).performTextReplacement(text)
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
            n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { texts += if (it == ToggleableState.On) "<вкл>" else "<выкл>" }
            if (SemanticsActions.SetProgress in n.config) n.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
                ?.let { texts += "<%.2f из %.2f…%.2f>".format(it.current, it.range.start, it.range.endInclusive) }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("screen after $after: ${texts.joinToString(" | ")}")
        synchronized(voice) { if (voice[0] > 0) println("start: speaker played ${voice[0]} voice samples, peak ${voice[1]}"); voice.fill(0) }
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let { lastToast = it; println("start: toast ${ShadowToast.getTextOfLatestToast()}") }
    }
}
