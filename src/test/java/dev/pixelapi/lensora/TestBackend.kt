package dev.pixelapi.lensora

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.stubs.StubServer
import kotlinx.coroutines.runBlocking

/** The stand-in backend of stubs/, started once for this JVM, and the app's signed-in state. */
object TestBackend {
    val server: StubServer = StubServer().start().also {
        System.setProperty("lensora.baseUrl", it.baseUrl)
        System.setProperty("lensora.directOrigin", it.baseUrl)
    }

    /** Registers an account on the server and stores its key as the app's own sign-in does. */
    fun signIn(
        email: String = "tester@example.com",
        credits: Double = 500.0,
        plan: String = "free",
        pro: Boolean = false,
    ): String {
        val key = server.registerAccount(email, credits, plan, pro)
        // DataStore outlives each Robolectric test in this process, so the last test's state is wiped first.
        runBlocking {
            UserStore.clear(ctx())
            UserStore.setApiKey(ctx(), key, email)
        }
        return key
    }

    fun signOut() = runBlocking { UserStore.clear(ctx()) }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        if (intent == null) return ActivityScenario.launch(MainActivity::class.java)
        if (intent.component == null) intent.setClass(ctx(), MainActivity::class.java)
        return ActivityScenario.launch(intent)
    }

    private fun ctx(): Context = ApplicationProvider.getApplicationContext()
}
