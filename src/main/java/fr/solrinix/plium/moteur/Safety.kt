package fr.solrinix.plium.moteur

import java.net.URI

/** Primitives de sanitation partagées entre la composition et l'affichage. */
object Safety {
    /**
     * Extensions de pièces jointes jugées à risque une fois téléchargées.
     */
    private val riskyExtensions = setOf(
        "app", "command", "tool", "sh", "bash", "zsh", "csh", "ksh", "fish",
        "terminal", "term", "scpt", "scptd", "applescript", "osascript", "jxa",
        "workflow", "action", "shortcut",
        "pkg", "mpkg", "dmg", "iso", "jar", "jnlp",
        // Langages et scripts génériques.
        "py", "pyc", "rb", "pl", "php", "js", "jse", "vbs", "vbe", "wsf",
        "exe", "msi", "msix", "appx", "bat", "cmd", "com", "scr", "ps1", "psm1",
        "lnk", "hta", "cpl", "dll", "webloc", "inetloc", "fileloc", "url",
        "desktop", "mobileconfig", "configprofile", "prefpane", "plugin", "kext",
        "dylib", "so", "service", "xpc",
        // Documents capables de macros.
        "docm", "xlsm", "pptm", "dotm", "xlam",
        "html", "htm", "xhtml", "svg", "apk", "reg", "inf", "chm", "msc",
        "gadget", "application",
    )

    /**
     * Retire les caractères de contrôle d'une chaîne affichée ou enregistrée : les C0 (sauf la tabulation), le DEL, les C1, les formats invisibles et le bidi. On retire des code points, jamais la moitié d'une paire de substitution.
     */
    fun clean(text: String): String = buildString(text.length) {
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // CR and LF are dropped here too, so the result is always a single line. The tab is
            // the only control kept.
            if (cp < 0x20 && cp != 0x09) continue      // C0 et CR/LF, sauf la tabulation
            if (cp == 0x7F) continue                    // DEL
            if (cp in 0x80..0x9F) continue               // C1
            if (cp in 0x200B..0x200F) continue           // espaces de largeur nulle, marques bidi
            if (cp in 0x202A..0x202E) continue           // embeddings et remplacements bidi
            if (cp in 0x2066..0x2069) continue           // isolats bidi
            if (cp == 0xFEFF) continue                   // indicateur d'ordre d'octets
            appendCodePoint(cp)
        }
    }

    /** Un en-tête sur une seule ligne : les retours à la ligne deviennent des espaces, puis le texte passe par `clean`. */
    fun headerValue(text: String): String = clean(text.replace('\r', ' ').replace('\n', ' '))

    /**
     * La forme d'une adresse : 254 octets au plus, un seul `@` avec au moins un caractère avant, un point dans le domaine mais ni au début ni à la fin, et aucun espace, contrôle ou caractère réservé.
     */
    fun isValidEmail(email: String): Boolean {
        if (email.isEmpty()) return false
        // The limit counts UTF-8 bytes, not chars, so non-ASCII addresses reach it sooner.
        if (email.toByteArray(Charsets.UTF_8).size > 254) return false
        val parts = email.split("@")
        // Splitting on "@" rejects zero or several `@`. Only the local part must be non-empty,
        // while the domain just needs a dot.
        if (parts.size != 2 || parts[0].isEmpty() || !parts[1].contains('.')) return false
        if (parts[1].startsWith('.') || parts[1].endsWith('.')) return false
        val forbidden = " <>()[],;:\"\\"
        for (c in email) {
            if (c in forbidden) return false
            // Everything at or below the space is rejected. Non-ASCII letters pass this check.
            if (c < '!' || c == '\u007F') return false    // espaces et contrôles
        }
        return true
    }

    /**
     * Un nom de fichier ramené à une composante sûre : séparateurs de chemin et caractères réservés remplacés, `.` de tête retirés, longueur bornée en gardant l'extension.
     */
    fun filename(name: String): String {
        var cleaned = clean(name)
            .replace("/", "-").replace(":", "-").replace("\\", "-")
            .replace("\t", " ")
            .replace("*", "-").replace("?", "-").replace("\"", "'")
            .replace("<", "-").replace(">", "-").replace("|", "-")
            .trim()
        // Un `.` de tête ferait un fichier caché.
        while (cleaned.startsWith(".")) cleaned = cleaned.substring(1)
        // A 130-character "rapport….pdf" keeps its first 100 characters plus ".pdf". The extension
        // is capped at 12 characters, and a name with no dot gets no suffix.
        if (cleaned.length > 120) {
            val ext = cleaned.split(".").let { if (it.size > 1) ".${it.last().take(12)}" else "" }
            cleaned = cleaned.take(100) + ext
        }
        // Fallback for a name that was empty, only dots, or only removed characters.
        return cleaned.ifEmpty { "piece-jointe" }
    }

    /**
     * Le nom porte-t-il une extension de la liste, ou aucune extension ?
     */
    fun isRiskyAttachment(filename: String): Boolean {
        // Lowercasing makes "SETUP.EXE" match the set.
        val dot = filename.lowercase().lastIndexOf('.')
        if (dot < 0) return true   // sans extension, rien ne dit ce que c'est
        val ext = filename.lowercase().substring(dot + 1).trim()
        // Un point final sans extension compte aussi comme à risque.
        if (ext.isEmpty()) return true
        return ext in Safety.riskyExtensions
    }

    /**
     * Le lien mérite-t-il un avertissement avant l'ouverture ? Oui pour une URL illisible, un schéma autre que https, un hôte absent ou vide, des identifiants avant le `@`, un nom IDN (`xn--`) ou une adresse IP.
     */
    fun isSuspiciousLink(url: String): Boolean {
        // java.net.URI throws on characters such as spaces, so such links count as suspicious.
        val parsed = try {
            URI(url)
        } catch (_: Exception) {
            return true   // un lien qu'on ne sait pas lire est suspect
        }
        val scheme = parsed.scheme?.lowercase() ?: return true
        val host = parsed.host?.lowercase() ?: return true
        if (host.isEmpty()) return true

        // Only https passes, so http, mailto and javascript links all warn.
        if (scheme != "https") return true
        // Ce qui se lit avant le @ n'est pas le domaine.
        if (parsed.userInfo != null) return true
        // `xn--` : un nom encodé en Punycode, qui peut imiter un autre domaine.
        if (host.contains("xn--")) return true
        // Une adresse IP : chiffres et points (IPv4) ou `:` (IPv6).
        if (host.all { it.isDigit() || it == '.' } || host.contains(':')) return true
        return false
    }
}
