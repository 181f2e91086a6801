/*
 * Renders one draft as a clickable row in a lazy list, and tapping it stores the draft in
 * model.composing. The top line shows the recipients and, only when a time is scheduled, a clock
 * chip with that time. The subject sits below. Empty recipients or an empty subject fall back to
 * localized placeholder text through L.
 */
package fr.solrinix.plium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.solrinix.plium.moteur.Draft
import fr.solrinix.plium.moteur.L
import java.text.DateFormat
import java.util.Date

/** Une ligne d'un brouillon : destinataire(s), sujet et chip d'envoi programmé. */
@Composable
fun LazyItemScope.ListeBrouillonsItem(
    model: AppModel,
    palette: Palette,
    d: Draft,
) {
    // Clip comes before clickable so the ripple stays inside the rounded corners. Padding comes
    // after, so the padded margin is also tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable { model.composing = d }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Recipients are comma-joined, so [a@x, b@y] gives "a@x, b@y". An empty list yields an
            // empty string, which triggers the placeholder.
            val dest = d.to.joinToString(", ").ifEmpty { L("(sans destinataire)") }
            // A Row measures weighted children after unweighted ones, so the schedule chip gets
            // its width first and the recipients take what remains.
            TexteCourt(texte = dest, style = Typo.sans(13.5f, FontWeight.SemiBold), color = palette.text, modifier = Modifier.weight(1f))
            // The chip appears only when scheduledAt is non-null, and Date reads the value as
            // epoch milliseconds.
            d.scheduledAt?.let { at ->
                Icon(Icons.Outlined.Schedule, contentDescription = null, tint = palette.gold, modifier = Modifier.size(13.dp))
                // The leading space separates the text from the icon, and the SHORT date and time
                // styles follow the model's locale.
                Text(
                    text = " " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, model.locale()).format(Date(at)),
                    color = palette.goldText,
                    style = Typo.sans(11f),
                )
            }
        }
        TexteCourt(
            texte = d.subject.ifEmpty { L("(sans objet)") },
            style = Typo.sans(13f),
            color = palette.secondary,
        )
    }
}
