package net.selvalin.genyou

import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.ParameterizedType
import net.selvalin.genyou.data.local.PhotoDatabase
import net.selvalin.genyou.stubs.HostScreen
import net.selvalin.genyou.stubs.StandIns
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** Does the host's part, then (with launch) starts MainActivity as the host would. */
class AppRule(private val launch: Boolean = true, private val serverUrl: String? = null) : ExternalResource() {
    lateinit var screen: HostScreen

    override fun before() {
        // Each test is a new app process: its database is opened anew.
        PhotoDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        StandIns.install(app())
        serverUrl?.let { StandIns.pointAppAt(app(), it) }
        if (launch) {
            screen = HostScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            screen.settle()
        }
    }
}

fun app(): PhotoAuthApplication = ApplicationProvider.getApplicationContext()

/** The app's own singleton of type T, as its Hilt component holds it. */
inline fun <reified T> singleton(): T {
    val component = app().generatedComponent()
    val field = component.javaClass.declaredFields.first {
        (it.genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull() == T::class.java
    }
    field.isAccessible = true
    return (field.get(component) as javax.inject.Provider<*>).get() as T
}
