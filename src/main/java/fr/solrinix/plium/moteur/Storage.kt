package fr.solrinix.plium.moteur

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stockage en JSON dans le dossier de l'app.
 */
object Storage {

    /**
     * install must run before any other call, or access throws.
     */
    lateinit var directory: File
        private set

    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
    }

    fun install(base: File) {
        base.mkdirs()
        directory = base
        // Accès en lecture/écriture réservé au propriétaire.
        try {
            // Clearing access for everyone first, then granting it back to the owner only, leaves
            // the folder private; reversing the order would drop owner access.
            base.setReadable(false, false); base.setReadable(true, true)
            base.setWritable(false, false); base.setWritable(true, true)
        } catch (_: Exception) {}
    }

    fun file(name: String) = File(directory, name)

    // Un fichier absent ou illisible donne null.
    fun <T> read(name: String, serializer: KSerializer<T>): T? {
        val f = file(name)
        if (!f.exists()) return null
        // Any decode error yields null, so loaders fall back to empty data and the next save
        // overwrites the bad file.
        return try { json.decodeFromString(serializer, f.readText()) } catch (_: Exception) { null }
    }

    // Écriture dans un fichier temporaire, puis renommage.
    fun <T> write(value: T, name: String, serializer: KSerializer<T>) {
        val f = file(name)
        // The temp file sits beside the target, so the rename stays in one directory.
        val tmp = File(directory, "$name.tmp")
        try {
            tmp.writeText(json.encodeToString(serializer, value))
            // The new file replaces the old one in a single move, so a failure leaves the old file
            // in place.
            java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Exception) {}
    }

    fun loadAccounts(): List<MailAccount> = read("comptes.json", ListSerializer(MailAccount.serializer())) ?: emptyList()
    fun saveAccounts(accounts: List<MailAccount>) = write(accounts, "comptes.json", ListSerializer(MailAccount.serializer()))

    fun loadCache(accountID: String): AccountCache = read("cache-$accountID.json", AccountCache.serializer()) ?: AccountCache()
    fun saveCache(cache: AccountCache, accountID: String) = write(cache, "cache-$accountID.json", AccountCache.serializer())

    fun loadDrafts(): List<Draft> = read("brouillons.json", ListSerializer(Draft.serializer())) ?: emptyList()
    fun saveDrafts(drafts: List<Draft>) = write(drafts, "brouillons.json", ListSerializer(Draft.serializer()))

    fun loadSignatures(): List<Signature> = read("signatures.json", ListSerializer(Signature.serializer())) ?: emptyList()
    fun saveSignatures(list: List<Signature>) = write(list, "signatures.json", ListSerializer(Signature.serializer()))

    fun loadTemplates(): List<Template> = read("modeles.json", ListSerializer(Template.serializer())) ?: emptyList()
    fun saveTemplates(list: List<Template>) = write(list, "modeles.json", ListSerializer(Template.serializer()))

    /** Suppression des données locales d'un compte. */
    fun removeAccountData(accountID: String) {
        file("cache-$accountID.json").delete()
        messagesDirectory(accountID).deleteRecursively()
    }

    // MARK: - Messages complets

    private fun messagesDirectory(accountID: String) = File(directory, "messages/$accountID")

    fun rawMessageFile(meta: MessageMeta): File {
        // Hash FNV-1a du nom de dossier : stable d'un lancement à l'autre,
        // pour qu'un message téléchargé soit retrouvé.
        var hash = 1469598103934665603uL
        for (b in meta.folderPath.toByteArray(Charsets.UTF_8)) {
            // Unsigned multiplication wraps modulo 2^64.
            hash = (hash xor b.toUByte().toULong()) * 1099511628211uL
        }
        // Any folder path maps to one hex name with no separators, up to 16 characters.
        val folder = File(messagesDirectory(meta.accountID), hash.toString(16))
        folder.mkdirs()
        return File(folder, "${meta.uid}.eml")
    }

    /** Nettoie les .eml plus anciens que [days]. */
    fun pruneRawMessages(days: Int = 45) {
        // The Long literal keeps this in Long: 45 days is 3,888,000,000 ms, above the Int range.
        val limit = System.currentTimeMillis() - days * 86_400_000L
        File(directory, "messages").walkTopDown()
            .filter { it.isFile && it.extension == "eml" && it.lastModified() < limit }
            .forEach { it.delete() }
    }
}
