package dev.pixelapi.lensora

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import dev.pixelapi.lensora.network.UserStore
import dev.pixelapi.lensora.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The stand-in backend of stubs/, started once for this JVM, and the app's signed-in state. */
object TestBackend {
    /**
     * Built on first use of this object. At that moment both the base URL and the direct origin
     * properties are pointed at this server.
     */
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
        // A new store before the key is written, so nothing from an earlier test remains.
        freshStore()
        runBlocking { UserStore.setApiKey(ctx(), key, email) }
        return key
    }

    fun signOut() = freshStore()

    private var storeScope: CoroutineScope? = null

    /**
     * UserStore's DataStore outlives each Robolectric test in this process, and an edit left waiting on a finished
     * test's main thread would block every later one: each test gets a new, empty store in its own files dir.
     */
    private fun freshStore() {
        // Stops the previous store's coroutines before its delegate is replaced.
        storeScope?.cancel()
        // SupervisorJob: a failed child does not cancel the whole store scope.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob()).also { storeScope = it }
        // Reflection on the generated file class and its dataStore delegate. Renaming that
        // property or its file makes this throw.
        val delegate = Class.forName("dev.pixelapi.lensora.network.UserStoreKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        // Replaces the instance the delegate caches, so every later UserStore call uses the new
        // store.
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }
            .set(delegate, PreferenceDataStoreFactory.create(scope = scope) { ctx().preferencesDataStoreFile("lensora_user") })
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        if (intent == null) return ActivityScenario.launch(MainActivity::class.java)
        // An explicit component opens MainActivity without intent resolution.
        if (intent.component == null) intent.setClass(ctx(), MainActivity::class.java)
        return ActivityScenario.launch(intent)
    }

    private fun ctx(): Context = ApplicationProvider.getApplicationContext()
}
