// Stand-in plumbing, not part of the app: sends the fixed outside hosts that the app's code names
// to stand-in servers on 127.0.0.1, so the app's own HTTP code is what runs in tests and tries.
package stubs

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object Hosts {
    private const val INSTALLED = "stubs.hosts"
    private const val ROUTE = "stubs.route."

    /**
     * Requests for [host] (http or https) go to 127.0.0.1:[port] over plain http. The table lives
     * in system properties because each Robolectric sandbox loads this class anew, while the JVM
     * takes one handler factory for its whole life.
     */
    fun route(host: String, port: Int) {
        install()
        System.setProperty(ROUTE + host, port.toString())
    }

    @Synchronized private fun install() {
        if (System.getProperty(INSTALLED) != null) return
        val plain = mapOf("http" to handler("http"), "https" to handler("https"))
        URL.setURLStreamHandlerFactory { protocol ->
            val fallback = plain[protocol] ?: return@setURLStreamHandlerFactory null
            object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    val port = System.getProperty(ROUTE + u.host)
                        ?: return URL(null, u.toString(), fallback).openConnection()
                    val local = URL(null, "http://127.0.0.1:$port${u.file}", plain.getValue("http"))
                    return local.openConnection()
                }
                override fun getDefaultPort() = if (protocol == "https") 443 else 80
            }
        }
        System.setProperty(INSTALLED, "yes")
    }

    // The JDK's own handlers, reached by name (surefire's argLine exports their packages).
    private fun handler(protocol: String) =
        Class.forName("sun.net.www.protocol.$protocol.Handler").getDeclaredConstructor().newInstance() as URLStreamHandler
}
