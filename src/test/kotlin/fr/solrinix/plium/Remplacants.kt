package fr.solrinix.plium

import java.io.File
import java.net.ServerSocket
import java.net.URLClassLoader
import javax.tools.ToolProvider

/** Les remplaçants de stubs/, compilés et lancés une fois dans la JVM des tests, chacun sur un port libre. */
object Remplacants {
    private val chargeur by lazy {
        val sortie = File("target/stubs-classes").apply { mkdirs() }
        val sources = File("stubs").listFiles { f -> f.name.endsWith(".java") }!!.map { it.path }
        check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", sortie.path, *sources.toTypedArray()) == 0)
        URLClassLoader(arrayOf(sortie.toURI().toURL()), javaClass.classLoader)
    }
    private val lances = HashMap<String, Pair<Class<*>, String>>()

    /** La classe du remplaçant [nom], lancé au besoin, et son adresse http://127.0.0.1:port. */
    @Synchronized fun lancer(nom: String): Pair<Class<*>, String> = lances.getOrPut(nom) {
        val port = ServerSocket(0).use { it.localPort }
        val c = chargeur.loadClass(nom)
        c.getMethod("main", Array<String>::class.java).invoke(null, arrayOf(port.toString()))
        c to "http://127.0.0.1:$port"
    }

    /** Un champ statique du remplaçant (son état en mémoire). */
    fun etat(c: Class<*>, champ: String): Any? = c.getDeclaredField(champ).apply { isAccessible = true }.get(null)
}
