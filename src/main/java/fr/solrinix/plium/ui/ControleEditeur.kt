/*
 * Bridges a Compose screen and a contenteditable HTML page: method calls become JavaScript strings
 * handed to the executer callback, and the page posts JSON messages back that recevoir dispatches
 * to the callbacks or to the observable formatting flags. The page built by page defines the
 * window.plium functions those strings call and the PliumBridge.message calls that produce the
 * messages, so both halves must agree on these names. Nothing reaches the page until executer is
 * assigned, and every plium command except focus ends by posting a fresh change message.
 */
package fr.solrinix.plium.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Passerelle entre Compose et l'éditeur HTML : envoi de commandes via
 * [executer] (injection JS), réception d'événements via [recevoir]
 * (protocole JSON).
 *
 * Protocole page→app : {"t":"change","html":…,"text":…}, {"t":"trigger"},
 * {"t":"sel","ranged":…,"b":…,"i":…,"u":…}, {"t":"open","url":…}.
 */
class ControleEditeur {
    /** Exécute du JavaScript dans la page de l'éditeur. */
    var executer: ((String) -> Unit)? = null

    /**
     * Compose state written only by "sel" messages, so anything reading these flags recomposes
     * when the page's selection or bold, italic or underline state changes.
     */
    var aSelection by mutableStateOf(false)
    var gras by mutableStateOf(false)
    var italique by mutableStateOf(false)
    var souligne by mutableStateOf(false)

    /** (html, texte) à chaque modification. */
    var onChange: (html: String, texte: String) -> Unit = { _, _ -> }

    /** Un « ; » a été saisi en début de ligne. */
    var onDeclencheur: () -> Unit = {}

    /** Un lien a été cliqué avec Ctrl ou Cmd. */
    var onLien: (String) -> Unit = {}

    /**
     * Turns a string into a double-quoted JavaScript literal, or the bare literal null for null;
     * backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. Example: a"b followed by a newline becomes "a\"b\n". Carriage returns are dropped
     * rather than escaped, and </ becomes <\/, which JavaScript reads back as the same two
     * characters.
     */
    private fun quoteJs(s: String?): String {
        if (s == null) return "null"
        val echappe = s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")
            .replace("</", "<\\/")
        return "\"$echappe\""
    }

    /**
     * While executer is null the safe call does nothing and returns null, so commands issued
     * before the page is wired are lost; a null valeur reaches execCommand as null.
     */
    fun commande(nom: String, valeur: String? = null) =
        executer?.invoke("plium.cmd(${quoteJs(nom)},${quoteJs(valeur)})")

    fun remplacer(html: String) = executer?.invoke("plium.set(${quoteJs(html)})")

    fun inserer(html: String) = executer?.invoke("plium.insert(${quoteJs(html)})")

    fun lien(url: String) = executer?.invoke("plium.link(${quoteJs(url)})")

    fun retirerDeclencheur() = executer?.invoke("plium.dropTrigger()")

    fun focus() = executer?.invoke("plium.focus()")

    /** Traite un message page→app. */
    fun recevoir(message: String) {
        try {
            // A message that is not JSON, or not a JSON object, throws here and is dropped by the
            // catch; an object whose t is missing or unknown matches no branch and is also
            // ignored.
            val o = Json.parseToJsonElement(message) as JsonObject
            when (o.texte("t")) {
                "change" -> onChange(o.texte("html") ?: "", o.texte("text") ?: "")
                "trigger" -> onDeclencheur()
                "open" -> o.texte("url")?.let(onLien)
                "sel" -> {
                    // A flag is set only when its field reads as true; a missing or false field
                    // clears the previous state.
                    aSelection = o.oui("ranged") == true
                    gras = o.oui("b") == true
                    italique = o.oui("i") == true
                    souligne = o.oui("u") == true
                }
            }
        } catch (_: Exception) { /* message invalide : ignoré */ }
    }

    companion object {
        /** Page HTML de l'éditeur et pont JavaScript ; la taille de police
         *  vaut 15 px × [echelle]. */
        fun page(corps: String, sombre: Boolean, echelle: Float, indication: String): String {
            val fond = if (sombre) "#1b2130" else "#ffffff"
            val texte = if (sombre) "#e4e7ee" else "#1a1a1a"
            val lien = if (sombre) "#9dbcff" else "#2f6feb"
            // Truncated, not rounded: echelle 1.25 gives 18.75, so 18 px.
            val taille = (15 * echelle).toInt()
            // corps is inserted as raw markup, while indication only has its double quotes turned
            // into &quot; for the attribute. In the script, an input whose caret follows a ; at
            // the start of the text or of a line posts trigger, and dropTrigger deletes the ; just
            // before the caret and puts the caret back at that spot.
            return """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:$fond;color:$texte;height:100%}
#ed{min-height:100%;box-sizing:border-box;padding:10px 4px 40px 4px;outline:none;font-family:-apple-system,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;font-size:${taille}px;line-height:1.5;word-wrap:break-word;overflow-wrap:anywhere}
#ed:empty:before{content:attr(data-placeholder);color:#8792a3}
#ed a{color:$lien} #ed blockquote{margin:6px 0;padding-left:12px;border-left:2px solid #c9d2de;color:#5b6b82} #ed p{margin:0 0 12px 0}</style></head>
<body><div id="ed" contenteditable="true" data-placeholder="${indication.replace("\"", "&quot;")}">$corps</div>
<script>(function(){
var ed=document.getElementById('ed');
function post(o){try{PliumBridge.message(JSON.stringify(o));}catch(e){}}
function send(){post({t:'change',html:ed.innerHTML,text:ed.innerText});}
ed.addEventListener('input',function(){send();
 var s=window.getSelection(); if(!s.rangeCount)return; var r=s.getRangeAt(0); var n=r.startContainer;
 if(n.nodeType==3){var before=n.textContent.substring(0,r.startOffset);
  if(before==';'||/\n;$/.test(before)){post({t:'trigger'});}}
});
document.addEventListener('selectionchange',function(){var s=window.getSelection();
 post({t:'sel',ranged:!!(s&&!s.isCollapsed&&ed.contains(s.anchorNode)),b:document.queryCommandState('bold'),i:document.queryCommandState('italic'),u:document.queryCommandState('underline')});});
document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a'); if(a&&(e.ctrlKey||e.metaKey)){post({t:'open',url:a.href});}});
window.plium={
 cmd:function(n,v){ed.focus();document.execCommand(n,false,v);send();},
 set:function(h){ed.innerHTML=h;send();},
 insert:function(h){ed.focus();document.execCommand('insertHTML',false,h);send();},
 link:function(u){ed.focus();document.execCommand('createLink',false,u);send();},
 focus:function(){ed.focus();},
 dropTrigger:function(){var s=window.getSelection(); if(s.rangeCount){var r=s.getRangeAt(0); var n=r.startContainer;
  if(n.nodeType==3&&r.startOffset>0&&n.textContent.charAt(r.startOffset-1)==';'){var o=r.startOffset-1;n.deleteData(o,1);var nr=document.createRange();nr.setStart(n,o);nr.collapse(true);s.removeAllRanges();s.addRange(nr);}}
  send();}
};
})();</script></body></html>"""
        }
    }
}
